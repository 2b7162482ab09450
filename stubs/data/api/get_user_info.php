{"code": 200, "msg": "ok", "data": {"vip_days": 12, "expires_at": "2027-01-01"}}

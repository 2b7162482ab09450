{"code": 200, "msg": "ok", "data": {"enabled": true,
  "packages": [
    {"id": 1, "name": "月度会员", "days": 30, "price": "15.00", "original_price": "20.00", "description": "全部频道一个月", "features": ["全部频道解锁", "高清画质播放"]},
    {"id": 2, "name": "年度会员", "days": 365, "price": "128.00", "description": "全部频道一年", "features": []}
  ],
  "pay_types": [{"type": "alipay", "name": "支付宝"}, {"type": "wechat", "name": "微信", "web": true}]
}}

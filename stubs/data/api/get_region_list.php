{"success": true, "provinces": ["北京", "上海", "广东"], "isps": ["电信", "联通", "移动"]}

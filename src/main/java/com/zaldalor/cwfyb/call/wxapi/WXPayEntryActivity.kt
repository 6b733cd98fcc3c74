package com.zaldalor.cwfyb.call.wxapi

import com.jarvan.fluwx.wxapi.FluwxWXEntryActivity

// 微信支付结果回调入口
class WXPayEntryActivity : FluwxWXEntryActivity()

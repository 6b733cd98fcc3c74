/*
 * An entry activity that adds nothing to FluwxWXEntryActivity and inherits all of its behavior.
 */
package com.zaldalor.cwfyb.call.wxapi

import com.jarvan.fluwx.wxapi.FluwxWXEntryActivity

class WXEntryActivity : FluwxWXEntryActivity()

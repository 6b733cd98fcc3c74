// Stand-in for the WeChat sign-in/pay plugin's (fluwx) FluwxWXEntryActivity, written from the
// project's callers (WXEntryActivity, WXPayEntryActivity).
package com.jarvan.fluwx.wxapi;

import android.app.Activity;
import android.os.Bundle;

/** Entry activity the WeChat app opens with a result; it has no SDK to hand it to, so it closes. */
public class FluwxWXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}

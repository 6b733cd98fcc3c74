// Stand-in for the vivo push SDK's OpenClientPushMessageReceiver, written from the project's
// callers (VivoPushReceiver).
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base class of the app's vivo push receiver. The push service (or a console) sends the app's
 * subclass ACTION_RECEIVE with EXTRA_EVENT = EVENT_REG_ID and the reg id in EXTRA_REG_ID;
 * onReceive hands it to onReceiveRegId.
 */
public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE";
    public static final String EXTRA_EVENT = "vivo_push_event";
    public static final String EVENT_REG_ID = "reg_id";
    public static final String EXTRA_REG_ID = "vivo_push_reg_id";

    public void onReceiveRegId(Context context, String regId) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) return;
        if (EVENT_REG_ID.equals(intent.getStringExtra(EXTRA_EVENT))) {
            String regId = intent.getStringExtra(EXTRA_REG_ID);
            if (regId != null && !regId.trim().isEmpty()) onReceiveRegId(context, regId);
        }
    }
}

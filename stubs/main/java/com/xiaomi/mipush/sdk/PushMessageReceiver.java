// Stand-in for the Xiaomi MiPush SDK's PushMessageReceiver, written from the project's callers
// (XiaomiPushReceiver).
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Base class of the app's MiPush receiver. MiPushClient.registerPush (or a console) sends the
 * app's subclass ACTION_RECEIVE_MESSAGE with EXTRA_COMMAND = MiPushClient.COMMAND_REGISTER,
 * EXTRA_RESULT_CODE (long, 0 = success), EXTRA_REASON and EXTRA_COMMAND_ARGUMENTS (a string array
 * list whose first item is the reg id); onReceive hands it to onReceiveRegisterResult.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String EXTRA_COMMAND = "mipush_command";
    public static final String EXTRA_RESULT_CODE = "mipush_result_code";
    public static final String EXTRA_REASON = "mipush_reason";
    public static final String EXTRA_COMMAND_ARGUMENTS = "mipush_command_arguments";

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) return;
        String command = intent.getStringExtra(EXTRA_COMMAND);
        if (!MiPushClient.COMMAND_REGISTER.equals(command)) return;
        onReceiveRegisterResult(context, new MiPushCommandMessage(
                command,
                intent.getLongExtra(EXTRA_RESULT_CODE, 0L),
                intent.getStringExtra(EXTRA_REASON),
                intent.getStringArrayListExtra(EXTRA_COMMAND_ARGUMENTS)));
    }
}

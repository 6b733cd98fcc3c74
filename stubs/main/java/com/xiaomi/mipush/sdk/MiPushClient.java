// Stand-in for the Xiaomi MiPush SDK's MiPushClient, written from the project's callers
// (XiaomiPushAdapter).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Locale;
import pushstandin.InstallTokens;

/**
 * Supports Xiaomi and Redmi devices. registerPush answers with an explicit broadcast to the app's
 * own PushMessageReceiver (see PushMessageReceiver for the action and extras). The reg id is
 * issued once per app install and kept in the install tokens (InstallTokens).
 */
public final class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    private static final long ERROR_NOT_SUPPORTED = 70000001L;
    private static final long ERROR_INVALID_CREDENTIALS = 70000002L;

    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        Context app = context.getApplicationContext();
        String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        long code;
        String reason;
        ArrayList<String> arguments = new ArrayList<>();
        if (!brand.contains("xiaomi") && !brand.contains("redmi")) {
            code = ERROR_NOT_SUPPORTED;
            reason = "MiPush is not supported on this device";
        } else if (isBlank(appId) || isBlank(appKey)) {
            code = ERROR_INVALID_CREDENTIALS;
            reason = "app id or app key is missing";
        } else {
            code = 0L;
            reason = null;
            arguments.add(InstallTokens.issue(app, "MI"));
        }
        Intent result = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_COMMAND, COMMAND_REGISTER)
                .putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, code)
                .putExtra(PushMessageReceiver.EXTRA_REASON, reason)
                .putStringArrayListExtra(PushMessageReceiver.EXTRA_COMMAND_ARGUMENTS, arguments);
        app.sendBroadcast(result);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}

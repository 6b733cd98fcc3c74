// Stand-in for the OPPO (Heytap) push SDK's HeytapPushManager, written from the project's callers
// (OppoPushAdapter, and MainActivity's reflective requestNotificationPermission call).
package com.heytap.msp.push;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.Locale;
import pushstandin.InstallTokens;

/**
 * Supports OPPO, realme and OnePlus devices. The register id is issued once per app install and
 * kept in the install tokens (InstallTokens); register results arrive on the main thread.
 */
public final class HeytapPushManager {
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_NOT_INITIALIZED = -1;
    private static final int CODE_NOT_SUPPORTED = -2;
    private static final int CODE_INVALID_CREDENTIALS = -3;

    private static volatile Context appContext;

    private HeytapPushManager() {
    }

    public static void init(Context context, boolean debug) {
        appContext = context.getApplicationContext();
    }

    public static boolean isSupportPush(Context context) {
        String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        return brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus");
    }

    public static void register(Context context, String appKey, String appSecret,
                                final ICallBackResultService callback) {
        final Context app = context.getApplicationContext();
        final String pkg = app.getPackageName();
        final int code;
        final String registerId;
        final String message;
        if (appContext == null) {
            code = CODE_NOT_INITIALIZED;
            registerId = null;
            message = "init must be called before register";
        } else if (!isSupportPush(app)) {
            code = CODE_NOT_SUPPORTED;
            registerId = null;
            message = "push is not supported on this device";
        } else if (isBlank(appKey) || isBlank(appSecret)) {
            code = CODE_INVALID_CREDENTIALS;
            registerId = null;
            message = "app key or app secret is missing";
        } else {
            code = CODE_SUCCESS;
            registerId = InstallTokens.issue(app, "OPPO");
            message = "success";
        }
        if (callback == null) return;
        new Handler(Looper.getMainLooper()).post(
                () -> callback.onRegister(code, registerId, pkg, message));
    }

    /** Opens the system notification settings for the app given to init; a no-op before init. */
    public static void requestNotificationPermission() {
        Context app = appContext;
        if (app == null || !isSupportPush(app)) return;
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            app.startActivity(intent);
        } catch (RuntimeException ignored) {
            // No settings screen to show.
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}

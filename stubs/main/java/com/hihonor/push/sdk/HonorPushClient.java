// Stand-in for the Honor push SDK's HonorPushClient, written from the project's callers
// (HonorPushAdapter).
package com.hihonor.push.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;
import pushstandin.InstallTokens;

/**
 * Supports HONOR devices. The app id is the manifest meta-data "com.hihonor.push.app_id". The
 * token is issued once per app install and kept in the install tokens (InstallTokens).
 */
public final class HonorPushClient {
    private static final String META_APP_ID = "com.hihonor.push.app_id";
    private static final int ERROR_NOT_INITIALIZED = 8001;
    private static final int ERROR_NOT_SUPPORTED = 8002;
    private static final int ERROR_NO_APP_ID = 8003;
    private static final HonorPushClient INSTANCE = new HonorPushClient();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile Context appContext;

    private HonorPushClient() {
    }

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public boolean checkSupportHonorPush(Context context) {
        String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        return brand.contains("honor");
    }

    /** With autoInitEnabled the token is fetched now and handed to the app's HonorMessageService. */
    public void init(Context context, boolean autoInitEnabled) {
        final Context app = context.getApplicationContext();
        appContext = app;
        if (!autoInitEnabled) return;
        getPushToken(new HonorPushCallback<String>() {
            @Override
            public void onSuccess(String token) {
                startMessageService(app, token);
            }

            @Override
            public void onFailure(int errorCode, String errorString) {
            }
        });
    }

    public void getPushToken(final HonorPushCallback<String> callback) {
        Context app = appContext;
        if (app == null) {
            fail(callback, ERROR_NOT_INITIALIZED, "init must be called before getPushToken");
        } else if (!checkSupportHonorPush(app)) {
            fail(callback, ERROR_NOT_SUPPORTED, "Honor Push is not supported on this device");
        } else if (appId(app).isEmpty()) {
            fail(callback, ERROR_NO_APP_ID, "meta-data " + META_APP_ID + " is missing");
        } else {
            // This stub takes the token from InstallTokens on the calling thread, with no network
            // request, unlike the Honor push SDK, which obtains the token from the Honor push
            // service.
            final String token = InstallTokens.issue(app, "HONOR");
            if (callback != null) mainHandler.post(() -> callback.onSuccess(token));
        }
    }

    private void fail(final HonorPushCallback<String> callback, final int code, final String text) {
        if (callback != null) mainHandler.post(() -> callback.onFailure(code, text));
    }

    private static String appId(Context app) {
        try {
            ApplicationInfo info = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            Object value = meta == null ? null : meta.get(META_APP_ID);
            return value == null ? "" : value.toString().trim();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static void startMessageService(Context app, String token) {
        Intent query = new Intent(HonorMessageService.ACTION_MESSAGING_EVENT)
                .setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(query, 0);
        if (services == null || services.isEmpty()) return;
        Intent intent = new Intent(query)
                .setComponent(new ComponentName(app.getPackageName(),
                        services.get(0).serviceInfo.name))
                .putExtra(HonorMessageService.EXTRA_EVENT, HonorMessageService.EVENT_NEW_TOKEN)
                .putExtra(HonorMessageService.EXTRA_TOKEN, token);
        try {
            app.startService(intent);
        } catch (RuntimeException ignored) {
            // Background start not allowed; the token is still kept for getPushToken.
        }
    }
}

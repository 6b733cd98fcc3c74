// Stand-in for the vivo push SDK's PushClient, written from the project's callers
// (VivoPushAdapter).
package com.vivo.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.vivo.push.listener.IPushQueryActionListener;

import java.util.Locale;
import pushstandin.InstallTokens;

/**
 * Supports vivo devices. The app id and key are the manifest meta-data "com.vivo.push.app_id" and
 * "com.vivo.push.api_key". turnOnPush issues the reg id once per app install and keeps it in the
 * install tokens (InstallTokens); getRegId returns it once push has been turned on.
 */
public final class PushClient {
    private static final int STATE_SUCCESS = 0;
    private static final int ERROR_NOT_INITIALIZED = 101;
    private static final int ERROR_PRIVACY_NOT_AGREED = 102;
    private static final int ERROR_NOT_SUPPORTED = 103;
    private static final int ERROR_NO_CREDENTIALS = 104;
    private static final int ERROR_NOT_TURNED_ON = 105;
    private static PushClient instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile PushConfig config;

    private PushClient(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) instance = new PushClient(context.getApplicationContext());
        return instance;
    }

    public void initialize(PushConfig pushConfig) {
        this.config = pushConfig;
    }

    public void turnOnPush(final IPushActionListener listener) {
        final int state = checkState();
        // The reg id is made on the device through InstallTokens, unlike the vivo SDK, which gets
        // it from vivo's push server.
        if (state == STATE_SUCCESS) InstallTokens.issue(appContext, "VIVO");
        if (listener != null) mainHandler.post(() -> listener.onStateChanged(state));
    }

    public void getRegId(final IPushQueryActionListener listener) {
        int state = checkState();
        final String regId = state == STATE_SUCCESS ? InstallTokens.find(appContext, "VIVO") : null;
        final Integer error = state != STATE_SUCCESS ? Integer.valueOf(state) : regId == null ? ERROR_NOT_TURNED_ON : null;
        if (listener == null) return;
        mainHandler.post(() -> {
            if (error == null) {
                listener.onSuccess(regId);
            } else {
                listener.onFail(error);
            }
        });
    }

    private int checkState() {
        PushConfig current = config;
        if (current == null) return ERROR_NOT_INITIALIZED;
        if (!current.privacyStatementAgreed) return ERROR_PRIVACY_NOT_AGREED;
        String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        if (!brand.contains("vivo")) return ERROR_NOT_SUPPORTED;
        if (metaData("com.vivo.push.app_id").isEmpty() || metaData("com.vivo.push.api_key").isEmpty()) {
            return ERROR_NO_CREDENTIALS;
        }
        return STATE_SUCCESS;
    }

    private String metaData(String name) {
        try {
            Bundle meta = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            Object value = meta == null ? null : meta.get(name);
            return value == null ? "" : value.toString().trim();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

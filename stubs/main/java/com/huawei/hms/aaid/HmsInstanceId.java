// Stand-in for the Huawei HMS Push SDK's HmsInstanceId, written from the project's callers
// (HuaweiPushAdapter).
package com.huawei.hms.aaid;

import android.content.Context;
import android.os.Build;

import com.huawei.agconnect.config.AGConnectServicesConfig;

import java.util.Locale;
import pushstandin.InstallTokens;

/**
 * Supports HUAWEI devices. getToken blocks, checks the app id against the AGConnect config's
 * client/app_id and the "HCM" scope, and throws on failure. The token is issued once per app
 * install and kept in the install tokens (InstallTokens).
 */
public final class HmsInstanceId {
    private final Context appContext;

    private HmsInstanceId(Context appContext) {
        this.appContext = appContext;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context.getApplicationContext());
    }

    public String getToken(String appId, String scope) {
        String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        if (!brand.contains("huawei")) {
            throw new IllegalStateException("HMS Core is not available on this device");
        }
        if (appId == null || appId.trim().isEmpty()) {
            throw new IllegalArgumentException("appId is missing");
        }
        if (!"HCM".equals(scope)) {
            throw new IllegalArgumentException("Unsupported token scope: " + scope);
        }
        String configured = AGConnectServicesConfig.fromContext(appContext).getString("client/app_id");
        if (configured == null || !configured.trim().equals(appId.trim())) {
            throw new IllegalArgumentException("appId does not match agconnect-services.json");
        }
        return InstallTokens.issue(appContext, "HW");
    }
}

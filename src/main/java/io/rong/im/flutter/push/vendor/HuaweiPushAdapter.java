/*
 * Gets a Huawei push token synchronously, using the app_id read from the AGConnect configuration,
 * and reports it under vendor code HW.
 */
package io.rong.im.flutter.push.vendor;

import android.content.Context;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;

import io.rong.im.flutter.push.PushTokenDispatcher;
import io.rong.im.flutter.push.VendorPushAdapter;
import io.rong.im.flutter.push.VendorPushConfig;

public final class HuaweiPushAdapter implements VendorPushAdapter {
    @Override
    public String vendor() {
        return "HW";
    }

    @Override
    public void register(final Context context, VendorPushConfig config) throws Exception {
        String appId = AGConnectServicesConfig.fromContext(context)
                .getString("client/app_id");
        // A null or blank app_id is reported as invalid_config, and registration stops before any
        // token request.
        if (appId == null || appId.trim().isEmpty()) {
            PushTokenDispatcher.onError(vendor(), "invalid_config", "Huawei client/app_id is missing");
            return;
        }

        String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
        // A null or blank token is dropped here with no error dispatched. Exceptions from getToken
        // go to the caller through throws Exception.
        if (token != null && !token.trim().isEmpty()) {
            PushTokenDispatcher.onToken(context, vendor(), token);
        }
    }
}

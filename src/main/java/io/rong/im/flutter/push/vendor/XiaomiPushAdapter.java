/*
 * Starts Xiaomi push registration with the app id and key from VendorPushConfig, under vendor code
 * MI.
 */
package io.rong.im.flutter.push.vendor;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;

import io.rong.im.flutter.push.VendorPushAdapter;
import io.rong.im.flutter.push.VendorPushConfig;

public final class XiaomiPushAdapter implements VendorPushAdapter {
    @Override
    public String vendor() {
        return "MI";
    }

    @Override
    public void register(Context context, VendorPushConfig config) {
        // Nothing is dispatched here. Register results are handled in
        // XiaomiPushReceiver.onReceiveRegisterResult.
        MiPushClient.registerPush(context, config.xiaomiAppId, config.xiaomiAppKey);
    }
}

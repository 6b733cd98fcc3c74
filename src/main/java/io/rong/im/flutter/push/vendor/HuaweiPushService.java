/*
 * Passes new tokens and token failures from the Huawei message service to PushTokenDispatcher
 * under vendor code HW, after the superclass handler runs.
 */
package io.rong.im.flutter.push.vendor;

import com.huawei.hms.push.HmsMessageService;

import io.rong.im.flutter.push.PushTokenDispatcher;

public final class HuaweiPushService extends HmsMessageService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushTokenDispatcher.onToken(this, "HW", token);
    }

    @Override
    public void onTokenError(Exception e) {
        super.onTokenError(e);
        // A null exception gives an empty message rather than a NullPointerException.
        PushTokenDispatcher.onError("HW", "token_failed", e == null ? "" : e.getMessage());
    }
}

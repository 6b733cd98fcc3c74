/*
 * Passes each new Honor token that this message service receives to PushTokenDispatcher under
 * vendor code HONOR, after the superclass handler runs.
 */
package io.rong.im.flutter.push.vendor;

import com.hihonor.push.sdk.HonorMessageService;

import io.rong.im.flutter.push.PushTokenDispatcher;

public final class HonorPushService extends HonorMessageService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushTokenDispatcher.onToken(this, "HONOR", token);
    }
}

/*
 * Passes each registration id that the vivo SDK delivers to this receiver to PushTokenDispatcher
 * under vendor code VIVO, with no checks.
 */
package io.rong.im.flutter.push.vendor;

import android.content.Context;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import io.rong.im.flutter.push.PushTokenDispatcher;

public final class VivoPushReceiver extends OpenClientPushMessageReceiver {
    @Override
    public void onReceiveRegId(Context context, String token) {
        PushTokenDispatcher.onToken(context, "VIVO", token);
    }
}

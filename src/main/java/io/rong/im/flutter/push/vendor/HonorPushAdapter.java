/*
 * Registers the app with Honor Push and reports the result through PushTokenDispatcher under
 * vendor code HONOR. Device support is checked first; an unsupported device gets an unavailable
 * error, and the SDK is then neither initialised nor asked for a token. The token comes back later
 * in a callback, so register returns before anything is dispatched.
 */
package io.rong.im.flutter.push.vendor;

import android.content.Context;

import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;

import io.rong.im.flutter.push.PushTokenDispatcher;
import io.rong.im.flutter.push.VendorPushAdapter;
import io.rong.im.flutter.push.VendorPushConfig;

public final class HonorPushAdapter implements VendorPushAdapter {
    @Override
    public String vendor() {
        return "HONOR";
    }

    @Override
    public void register(final Context context, VendorPushConfig config) {
        HonorPushClient client = HonorPushClient.getInstance();
        if (!client.checkSupportHonorPush(context)) {
            PushTokenDispatcher.onError(vendor(), "unavailable", "Honor Push is unavailable");
            return;
        }
        client.init(context, false);
        client.getPushToken(new HonorPushCallback<String>() {
            @Override
            public void onSuccess(String token) {
                PushTokenDispatcher.onToken(context, vendor(), token);
            }

            @Override
            public void onFailure(int errorCode, String errorString) {
                // The numeric SDK error code is passed on as a string, together with the SDK's own
                // error text.
                PushTokenDispatcher.onError(vendor(), Integer.toString(errorCode), errorString);
            }
        });
    }
}

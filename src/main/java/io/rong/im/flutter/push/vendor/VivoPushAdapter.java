/*
 * Registers with vivo push in two asynchronous steps: turnOnPush is called, and its state callback
 * then asks for the registration id. That id is dispatched under vendor code VIVO. A failure at
 * either step is reported as an error with its code.
 */
package io.rong.im.flutter.push.vendor;

import android.content.Context;

import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.vivo.push.PushConfig;
import com.vivo.push.listener.IPushQueryActionListener;

import io.rong.im.flutter.push.PushTokenDispatcher;
import io.rong.im.flutter.push.VendorPushAdapter;
import io.rong.im.flutter.push.VendorPushConfig;

public final class VivoPushAdapter implements VendorPushAdapter {
    @Override
    public String vendor() {
        return "VIVO";
    }

    @Override
    public void register(final Context context, VendorPushConfig config) throws Exception {
        // The privacy statement is accepted in the config, and initialize runs with that config
        // before turnOnPush is called.
        PushConfig pushConfig = new PushConfig.Builder()
                .agreePrivacyStatement(true)
                .build();
        final PushClient client = PushClient.getInstance(context);
        client.initialize(pushConfig);
        client.turnOnPush(new IPushActionListener() {
            @Override
            public void onStateChanged(int state) {
                // States 0 and 1 both count as success. Any other state is reported, and no
                // registration id is requested.
                if (state != 0 && state != 1) {
                    PushTokenDispatcher.onError(vendor(), Integer.toString(state), "Vivo Push registration failed");
                    return;
                }
                // client is declared final so this anonymous listener can capture it and make the
                // second call.
                client.getRegId(new IPushQueryActionListener() {
                    @Override
                    public void onSuccess(String token) {
                        PushTokenDispatcher.onToken(context, vendor(), token);
                    }

                    @Override
                    public void onFail(Integer errorCode) {
                        PushTokenDispatcher.onError(vendor(), String.valueOf(errorCode), "Vivo Push token query failed");
                    }
                });
            }
        });
    }
}

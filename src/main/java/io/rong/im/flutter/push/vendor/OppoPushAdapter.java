/*
 * Registers with Heytap push for OPPO devices and creates a default notification channel. register
 * makes sure the channel exists, initialises the SDK and checks device support. Only then does it
 * register, using the app key and secret from VendorPushConfig. The registration id arrives in
 * onRegister and is dispatched under vendor code OPPO. Failures reported through onRegister or
 * onError are dispatched as errors.
 */
package io.rong.im.flutter.push.vendor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;

import io.rong.im.flutter.push.PushTokenDispatcher;
import io.rong.im.flutter.push.VendorPushAdapter;
import io.rong.im.flutter.push.VendorPushConfig;

public final class OppoPushAdapter implements VendorPushAdapter {
    @Override
    public String vendor() {
        return "OPPO";
    }

    @Override
    public void register(final Context context, VendorPushConfig config) {
        // The channel is created before the support check, so it exists even on devices where push
        // is unavailable.
        createDefaultChannel(context);
        HeytapPushManager.init(context, true);
        // Support is checked after init. An unsupported device is reported as unavailable and is
        // not registered.
        if (!HeytapPushManager.isSupportPush(context)) {
            PushTokenDispatcher.onError(vendor(), "unavailable", "OPPO Push is unavailable");
            return;
        }
        HeytapPushManager.register(
                context,
                config.oppoAppKey,
                config.oppoAppSecret,
                new ICallBackResultService() {
                    @Override
                    public void onRegister(int code, String registerId, String appPackage, String message) {
                        // Code 0 means success. Any other code is reported with a fixed message
                        // instead of the SDK's message text.
                        if (code == 0) {
                            PushTokenDispatcher.onToken(context, vendor(), registerId);
                        } else {
                            PushTokenDispatcher.onError(vendor(), Integer.toString(code), "OPPO Push registration failed");
                        }
                    }

                    // These callbacks are required by the interface but do nothing.
                    @Override
                    public void onUnRegister(int code, String appPackage, String message) {
                    }

                    @Override
                    public void onSetPushTime(int code, String message) {
                    }

                    @Override
                    public void onGetPushStatus(int code, int status) {
                    }

                    @Override
                    public void onGetNotificationStatus(int code, int status) {
                    }

                    @Override
                    public void onError(int code, String message, String appPackage, String extra) {
                        PushTokenDispatcher.onError(vendor(), Integer.toString(code), message);
                    }
                }
        );
    }

    /**
     * Creates channel rc_notification_id at most once. It returns early below API 26, when no
     * NotificationManager is available, or when the channel already exists, so repeated calls add
     * nothing.
     */
    static void createDefaultChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || manager.getNotificationChannel("rc_notification_id") != null) {
            return;
        }

        int labelResourceId = context.getResources().getIdentifier(
                "rc_notification_channel_name",
                "string",
                context.getPackageName()
        );
        // The label comes from the app's rc_notification_channel_name string resource when one
        // exists. getIdentifier returns 0 when the resource is missing, and the label then falls
        // back to Notifications.
        String label = labelResourceId == 0 ? "Notifications" : context.getString(labelResourceId);
        NotificationChannel channel = new NotificationChannel(
                "rc_notification_id",
                label,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.enableLights(true);
        channel.setLightColor(Color.GREEN);
        manager.createNotificationChannel(channel);
    }
}

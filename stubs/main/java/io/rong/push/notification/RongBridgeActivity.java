// Stand-in for the RongCloud push SDK's RongBridgeActivity (the notification tap target), written
// from the project's callers (NativeNotificationHandler, PushClickReceiver).
package io.rong.push.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.rong.im.flutter.push.NativeNotificationHandler;
import io.rong.im.flutter.push.PushClickReceiver;

/**
 * Takes the tap intent built by NativeNotificationHandler, hands its event id and data to
 * PushClickReceiver in an intent of the same shape, and finishes. The receiver runs directly with
 * this activity as context, so the launcher activity starts while the app is in the foreground.
 */
public class RongBridgeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent tap = getIntent();
        Intent click = new Intent(this, PushClickReceiver.class);
        if (tap != null) {
            try {
                String eventId = tap.getStringExtra(NativeNotificationHandler.EXTRA_CLICK_EVENT_ID);
                String data = tap.getStringExtra(NativeNotificationHandler.EXTRA_DATA);
                if (eventId != null) click.putExtra(NativeNotificationHandler.EXTRA_CLICK_EVENT_ID, eventId);
                if (data != null) click.putExtra(NativeNotificationHandler.EXTRA_DATA, data);
            } catch (RuntimeException ignored) {
                // Unreadable extras: the app is still opened, without event or data.
            }
        }
        new PushClickReceiver().onReceive(this, click);
        finish();
    }
}

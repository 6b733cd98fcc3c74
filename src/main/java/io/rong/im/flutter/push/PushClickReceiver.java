/*
 * Handles a notification tap broadcast. For a non-blank event id it records a click in
 * PushEventStore. It then starts the app's launch activity with the event id and any data extra
 * attached. A failure to build or start the launch intent is ignored.
 */
package io.rong.im.flutter.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PushClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent clickIntent) {
        if (context == null || clickIntent == null) return;
        String eventId;
        try {
            eventId = clickIntent.getStringExtra(NativeNotificationHandler.EXTRA_CLICK_EVENT_ID);
        } catch (RuntimeException ignored) {
            return;
        }
        boolean hasEvent = eventId != null && !eventId.trim().isEmpty();
        // The click is recorded before the launch attempt, so it counts even when no launch intent
        // exists or the start fails.
        if (hasEvent) new PushEventStore(context).markClicked(eventId);
        Intent launch;
        try {
            launch = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            if (launch == null) return;
            // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP brings an
            // existing launch activity to the front rather than stacking a new one.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (hasEvent) {
                launch.putExtra(NativeNotificationHandler.EXTRA_CLICK_EVENT_ID, eventId);
            }
        } catch (RuntimeException ignored) {
            return;
        }
        try {
            // Custom data is optional; a failure to read it does not stop the launch.
            String data = null;
            try {
                data = clickIntent.getStringExtra(NativeNotificationHandler.EXTRA_DATA);
            } catch (RuntimeException ignored) {
            }
            if (data != null) launch.putExtra(NativeNotificationHandler.EXTRA_DATA, data);
            context.startActivity(launch);
        } catch (RuntimeException ignored) {
            // The click has already been recorded; a failed start is ignored.
        }
    }
}

/*
 * Turns a push message intent into a system notification. It reads the title, body, data and
 * event-id extras, makes sure the notification channel exists, and posts a notification whose tap
 * opens RongBridgeActivity with the event id and data. When an event id is present, PushEventStore
 * must accept the display record before the notification is posted. That record is removed again
 * if posting throws.
 */
package io.rong.im.flutter.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import io.rong.push.notification.RongBridgeActivity;

import java.util.concurrent.atomic.AtomicInteger;

public final class NativeNotificationHandler {
    public static final String ACTION_PUSH_MESSAGE = "io.rong.im.flutter.PUSH_MESSAGE";
    public static final String EXTRA_TITLE = "rcim_title";
    public static final String EXTRA_BODY = "rcim_body";
    public static final String EXTRA_DATA = "rcim_data";
    public static final String EXTRA_EVENT_ID = "rcim_event_id";
    public static final String EXTRA_CLICK_EVENT_ID = "rcim_click_event_id";
    private static final String CHANNEL_ID = "rcim_push";
    /**
     * Seeded from the clock with the sign bit masked off, so the first id is non-negative and
     * differs between process starts. Each message without an event id takes the next value.
     */
    private static final AtomicInteger UNTRACKED_NOTIFICATION_ID =
            new AtomicInteger((int) (System.currentTimeMillis() & 0x7fffffffL));

    private NativeNotificationHandler() {}

    public static void handleMessage(Context context, Intent messageIntent) {
        if (context == null || messageIntent == null) return;
        // Used as the title when the intent has none and the app label cannot be read.
        String applicationLabel = "RongCloud";
        try {
            CharSequence label = context.getApplicationInfo()
                    .loadLabel(context.getPackageManager());
            if (label != null && label.length() > 0) applicationLabel = label.toString();
        } catch (RuntimeException ignored) {
        }
        String title = stringExtra(messageIntent, EXTRA_TITLE, applicationLabel);
        String body = stringExtra(messageIntent, EXTRA_BODY, "");
        // Messages with a blank body are dropped without a notification.
        if (body.trim().isEmpty()) return;
        String data = stringExtra(messageIntent, EXTRA_DATA, null);
        String eventId = stringExtra(messageIntent, EXTRA_EVENT_ID, null);

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // When notifications are disabled, nothing is recorded and nothing is posted.
        if (!manager.areNotificationsEnabled()) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Calling this for every message is harmless, because an existing channel with the
                // same id is kept.
                manager.createNotificationChannel(new NotificationChannel(
                        CHANNEL_ID, "RongCloud Push", NotificationManager.IMPORTANCE_DEFAULT));
            }
        } catch (RuntimeException ignored) {
            return;
        }
        try {
            // Hashing the event id means a repeated event replaces its notification instead of
            // adding a second one. The same number is the PendingIntent request code, so each
            // notification keeps its own click extras even with FLAG_UPDATE_CURRENT.
            int notificationId = eventId == null
                    ? UNTRACKED_NOTIFICATION_ID.incrementAndGet()
                    : eventId.hashCode();
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // Android 12 and later require PendingIntents to declare whether they are mutable.
            flags |= PendingIntent.FLAG_IMMUTABLE;
            Intent click = new Intent(context, RongBridgeActivity.class);
            if (eventId != null) click.putExtra(EXTRA_CLICK_EVENT_ID, eventId);
            if (data != null) click.putExtra(EXTRA_DATA, data);
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context, notificationId, click, flags);

            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, CHANNEL_ID)
                    : new Notification.Builder(context);
            ApplicationInfo info = context.getApplicationInfo();
            int icon = info == null ? 0 : info.icon;
            // Falls back to the platform default icon when the app declares none.
            if (icon == 0) icon = android.R.drawable.sym_def_app_icon;
            builder.setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);

            // Skip the notification when the event cannot be recorded as displayed.
            if (eventId != null
                    && !new PushEventStore(context).markDisplayed(eventId)) {
                return;
            }
            manager.notify(notificationId, builder.build());
        } catch (RuntimeException ignored) {
            // Display did not happen, so a retry must be able to record displayed.
            if (eventId != null) new PushEventStore(context).removeDisplayed(eventId);
        }
    }

    private static String stringExtra(Intent intent, String name, String fallback) {
        try {
            String value = intent.getStringExtra(name);
            // Blank values count as missing, so a title of "  " becomes the application label.
            return value == null || value.trim().isEmpty() ? fallback : value;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

}

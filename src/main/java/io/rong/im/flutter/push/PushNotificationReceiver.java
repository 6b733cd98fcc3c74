/*
 * Broadcast entry point that passes the received context and intent unchanged to
 * NativeNotificationHandler.handleMessage and does nothing else.
 */
package io.rong.im.flutter.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Forwards received push broadcasts to the native notification handler. */
public final class PushNotificationReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    NativeNotificationHandler.handleMessage(context, intent);
  }
}

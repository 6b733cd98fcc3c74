// Stand-in for the Honor push SDK's HonorMessageService, written from the project's callers
// (HonorPushService).
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base class of the app's Honor push service. The push service (HonorPushClient, or a console)
 * starts the app's subclass with ACTION_MESSAGING_EVENT, EXTRA_EVENT = EVENT_NEW_TOKEN and the
 * token in EXTRA_TOKEN; onStartCommand hands it to onNewToken.
 */
public abstract class HonorMessageService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.hihonor.push.action.MESSAGING_EVENT";
    public static final String EXTRA_EVENT = "honor_push_event";
    public static final String EVENT_NEW_TOKEN = "new_token";
    public static final String EXTRA_TOKEN = "honor_push_token";

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())
                && EVENT_NEW_TOKEN.equals(intent.getStringExtra(EXTRA_EVENT))) {
            String token = intent.getStringExtra(EXTRA_TOKEN);
            if (token != null && !token.trim().isEmpty()) onNewToken(token);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stand-in for the Huawei HMS Push SDK's HmsMessageService, written from the project's callers
// (HuaweiPushService).
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base class of the app's HMS push service. The push service (or a console) starts the app's
 * subclass with ACTION_MESSAGING_EVENT and EXTRA_EVENT: EVENT_NEW_TOKEN with the token in
 * EXTRA_TOKEN goes to onNewToken; EVENT_TOKEN_ERROR with EXTRA_ERROR_MESSAGE goes to onTokenError.
 */
public abstract class HmsMessageService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT";
    public static final String EXTRA_EVENT = "hms_push_event";
    public static final String EVENT_NEW_TOKEN = "new_token";
    public static final String EVENT_TOKEN_ERROR = "token_error";
    public static final String EXTRA_TOKEN = "hms_push_token";
    public static final String EXTRA_ERROR_MESSAGE = "hms_push_error_message";

    public void onNewToken(String token) {
    }

    public void onTokenError(Exception e) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            String event = intent.getStringExtra(EXTRA_EVENT);
            if (EVENT_NEW_TOKEN.equals(event)) {
                String token = intent.getStringExtra(EXTRA_TOKEN);
                if (token != null && !token.trim().isEmpty()) onNewToken(token);
            } else if (EVENT_TOKEN_ERROR.equals(event)) {
                onTokenError(new Exception(intent.getStringExtra(EXTRA_ERROR_MESSAGE)));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

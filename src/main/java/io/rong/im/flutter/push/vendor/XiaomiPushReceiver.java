/*
 * Turns the result of a Xiaomi register command into a token report or an error report under
 * vendor code MI.
 */
package io.rong.im.flutter.push.vendor;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import io.rong.im.flutter.push.PushTokenDispatcher;

import java.util.List;

public final class XiaomiPushReceiver extends PushMessageReceiver {
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        // A null message, or the result of any other command, is ignored.
        if (message == null || !"register".equals(message.getCommand())) {
            return;
        }
        List<String> arguments = message.getCommandArguments();
        // The token is the first command argument. If there are no arguments it is null, and a
        // successful result would then dispatch that null token.
        String token = arguments == null || arguments.isEmpty() ? null : arguments.get(0);
        if (message.getResultCode() == 0) {
            PushTokenDispatcher.onToken(context, "MI", token);
        } else {
            // The long result code is passed on as a string, together with the SDK's reason text.
            PushTokenDispatcher.onError("MI", Long.toString(message.getResultCode()), message.getReason());
        }
    }
}

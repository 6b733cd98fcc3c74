// Stand-in for the Xiaomi MiPush SDK's MiPushCommandMessage, written from the project's callers
// (XiaomiPushReceiver).
package com.xiaomi.mipush.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Result of a MiPush command such as "register"; result code 0 means success. */
public final class MiPushCommandMessage {
    private final String command;
    private final long resultCode;
    private final String reason;
    private final List<String> commandArguments;

    MiPushCommandMessage(String command, long resultCode, String reason, List<String> commandArguments) {
        this.command = command;
        this.resultCode = resultCode;
        this.reason = reason;
        this.commandArguments = commandArguments == null
                ? null : Collections.unmodifiableList(new ArrayList<>(commandArguments));
    }

    public String getCommand() {
        return command;
    }

    public long getResultCode() {
        return resultCode;
    }

    public String getReason() {
        return reason;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }
}

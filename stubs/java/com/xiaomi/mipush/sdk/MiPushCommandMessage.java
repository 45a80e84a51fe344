// Stand-in for Xiaomi MiPush SDK: com.xiaomi.mipush.sdk.MiPushCommandMessage (the result of a
// register / set-alias ... command).
package com.xiaomi.mipush.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the MiPush SDK's class, this stub gives no failure reason, as getReason does there.
 */
public class MiPushCommandMessage {
    private final String command;
    private final List<String> commandArguments;
    private final long resultCode;

    public MiPushCommandMessage(String command, List<String> commandArguments, long resultCode) {
        this.command = command;
        this.commandArguments = commandArguments == null ? new ArrayList<String>() : commandArguments;
        this.resultCode = resultCode;
    }

    public String getCommand() {
        return command;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    public long getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        return "MiPushCommandMessage{command=" + command + ", arguments=" + commandArguments + ", resultCode=" + resultCode + "}";
    }
}

// Stand-in for Xiaomi MiPush SDK: com.xiaomi.mipush.sdk.PushMessageReceiver. A push reaches the
// app as a broadcast to this receiver, and onReceive hands it to the callbacks:
//   com.xiaomi.mipush.RECEIVE_MESSAGE  a message: String extras "content", "topic", "alias" and a
//       Bundle "extra" of string pairs; boolean "passThrough" true for a pass-through message
//       (onReceivePassThroughMessage), false for a notification the user tapped
//       (onNotificationMessageClicked, then onReceiveMessage). With a String "command" it is a
//       command's result instead: String list "arguments", long "resultCode" (onCommandResult).
//   com.xiaomi.mipush.MESSAGE_ARRIVED  a notification shown, as a message (onNotificationMessageArrived).
//   com.xiaomi.mipush.ERROR            a failed command, as a command's result (onCommandResult).
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A register result arrives only through onCommandResult, unlike MiPush, whose receiver
        // also hands it to onReceiveRegisterResult, which this stub lacks.
        if (intent.hasExtra("command") || "com.xiaomi.mipush.ERROR".equals(intent.getAction())) {
            onCommandResult(context, new MiPushCommandMessage(intent.getStringExtra("command"),
                    intent.getStringArrayListExtra("arguments"), intent.getLongExtra("resultCode", 0)));
            return;
        }
        Map<String, String> extra = new HashMap<>();
        Bundle pairs = intent.getBundleExtra("extra");
        if (pairs != null) {
            for (String key : pairs.keySet()) extra.put(key, pairs.getString(key));
        }
        MiPushMessage message = new MiPushMessage(intent.getStringExtra("content"), intent.getStringExtra("topic"),
                intent.getStringExtra("alias"), extra);
        if ("com.xiaomi.mipush.MESSAGE_ARRIVED".equals(intent.getAction())) {
            onNotificationMessageArrived(context, message);
        } else if (intent.getBooleanExtra("passThrough", false)) {
            onReceivePassThroughMessage(context, message);
        } else {
            onNotificationMessageClicked(context, message);
            onReceiveMessage(context, message);
        }
    }

    public void onReceiveMessage(Context context, MiPushMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}

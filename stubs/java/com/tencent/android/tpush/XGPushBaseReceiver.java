// Stand-in for Tencent XG push SDK: com.tencent.android.tpush.XGPushBaseReceiver. A push reaches
// the app as a broadcast to this receiver, and onReceive hands it to the callbacks:
//   com.tencent.android.tpush.action.PUSH_MESSAGE  a pass-through message: String extras "title",
//       "content", "custom_content" (onTextMessage).
//   com.tencent.android.tpush.action.FEEDBACK      a notification the user tapped or cleared: long
//       "action_type" (XGPushClickedResult's types), String "custom_content" (onNotifactionClickedResult).
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only these two actions are handled, so this stub never calls onRegisterResult,
        // onUnregisterResult, the tag callbacks or onNotifactionShowedResult, which the XG SDK
        // calls when it reports those results.
        if ("com.tencent.android.tpush.action.PUSH_MESSAGE".equals(intent.getAction())) {
            onTextMessage(context, new XGPushTextMessage(intent.getStringExtra("title"), intent.getStringExtra("content"),
                    intent.getStringExtra("custom_content")));
        } else if ("com.tencent.android.tpush.action.FEEDBACK".equals(intent.getAction())) {
            onNotifactionClickedResult(context, new XGPushClickedResult(intent.getLongExtra("action_type",
                    XGPushClickedResult.NOTIFACTION_CLICKED_TYPE), intent.getStringExtra("custom_content")));
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);
}

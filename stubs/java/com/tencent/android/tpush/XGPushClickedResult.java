// Stand-in for Tencent XG push SDK: com.tencent.android.tpush.XGPushClickedResult (a notification
// that was clicked or cleared).
package com.tencent.android.tpush;

/**
 * Unlike XG's XGPushClickedResult, this stub lacks the message id, title and content getters.
 */
public class XGPushClickedResult {
    public static final int NOTIFACTION_CLICKED_TYPE = 0;
    public static final int NOTIFACTION_DELETED_TYPE = 2;

    private final long actionType;
    private final String customContent;

    public XGPushClickedResult(long actionType, String customContent) {
        this.actionType = actionType;
        this.customContent = customContent;
    }

    public long getActionType() {
        return actionType;
    }

    public String getCustomContent() {
        return customContent;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult [actionType=" + actionType + ", customContent=" + customContent + "]";
    }
}

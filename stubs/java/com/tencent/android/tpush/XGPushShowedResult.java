// Stand-in for Tencent XG push SDK: com.tencent.android.tpush.XGPushShowedResult (a notification
// that was shown).
package com.tencent.android.tpush;

/**
 * Unlike the XG class, offers no getTitle, getContent or getCustomContent.
 */
public class XGPushShowedResult {
    private final String title;
    private final String content;
    private final String customContent;

    public XGPushShowedResult(String title, String content, String customContent) {
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }

    @Override
    public String toString() {
        return "XGPushShowedResult [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
    }
}

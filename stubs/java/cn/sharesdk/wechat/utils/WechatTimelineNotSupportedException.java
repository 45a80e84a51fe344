// Stand-in for MobTech ShareSDK: cn.sharesdk.wechat.utils.WechatTimelineNotSupportedException,
// reported when the installed WeChat is too old to share to Moments.
package cn.sharesdk.wechat.utils;

public class WechatTimelineNotSupportedException extends Exception {
    public WechatTimelineNotSupportedException() {
        super("WeChat client does not support Moments");
    }
}

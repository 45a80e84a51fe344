// Stand-in for Tencent XG push SDK: com.tencent.android.tpush.XGPushConfig. The settings are kept
// in memory; no access id, key or token exists, since no push server is reached.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
    static boolean debug;
    static boolean otherPush;
    static boolean fcmPush;
    static boolean huaweiDebug;
    static boolean locationEnable;
    static boolean reportApplist;
    static boolean reportDebugMode;
    static String miPushAppId;
    static String miPushAppKey;

    public static void enableDebug(Context context, boolean enable) {
        debug = enable;
    }

    public static void enableOtherPush(Context context, boolean enable) {
        otherPush = enable;
    }

    public static void enableFcmPush(Context context, boolean enable) {
        fcmPush = enable;
    }

    public static void setHuaweiDebug(boolean enable) {
        huaweiDebug = enable;
    }

    public static void setLocationEnable(Context context, boolean enable) {
        locationEnable = enable;
    }

    public static void setReportApplistEnable(Context context, boolean enable) {
        reportApplist = enable;
    }

    public static void setReportDebugMode(Context context, boolean enable) {
        reportDebugMode = enable;
    }

    public static void setMiPushAppId(Context context, String appId) {
        miPushAppId = appId;
    }

    public static void setMiPushAppKey(Context context, String appKey) {
        miPushAppKey = appKey;
    }

    /**
     * This and getAccessKey give fixed values here (0 and null), whereas the XG SDK returns the
     * access id and key configured for the app.
     */
    public static long getAccessId(Context context) {
        return 0L;
    }

    public static String getAccessKey(Context context) {
        return null;
    }

    /** No device token: the device was never registered with a push server. */
    public static String getToken(Context context) {
        return null;
    }
}

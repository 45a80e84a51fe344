// Stand-in for Xiaomi MiStat statistics SDK: com.xiaomi.mistatistic.sdk.MiStatInterface. Nothing
// is uploaded.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;

public class MiStatInterface {

    public static void initialize(Context context, String appId, String appKey, String channel) {
    }

    public static void setUploadPolicy(int policy, long interval) {
    }

    /**
     * Empty in this stub, unlike MiStat, which records uncaught exceptions.
     */
    public static void enableExceptionCatcher(boolean enable) {
    }

    public static void enableLog() {
    }
}

// Stand-in for Tencent Bugly crash reporting: com.tencent.bugly.crashreport.CrashReport. No crash
// is reported anywhere.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    /**
     * Empty in this stub, unlike Bugly, which installs an uncaught-exception handler.
     */
    public static void initCrashReport(Context context, String appId, boolean debug) {
    }
}

// Stand-in for Tencent XG push SDK: com.tencent.android.tpush.logging.TLogger, written to logcat.
package com.tencent.android.tpush.logging;

import android.util.Log;

public class TLogger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void ee(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}

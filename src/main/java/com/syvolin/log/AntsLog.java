/*
 * Static wrappers over android.util.Log. The debug flag is one static shared by all callers and is
 * read on every d and i call, so a change applies from the next line logged.
 */
package com.syvolin.log;

import android.util.Log;

/**
 * The app's log facade over android.util.Log. Debug and info lines are written only while the
 * debug switch is on (AntsApplication turns it off at start); warnings and errors always are.
 * The one-argument forms log under the default tag.
 */
public class AntsLog {
    private static final String TAG = "AntsLog";
    /**
     * Starts true, so anything logged before setDebug(false) is written.
     */
    private static boolean debug = true;

    public static void setDebug(boolean debug) {
        AntsLog.debug = debug;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            // String.valueOf turns a null message into the text null instead of handing null to
            // Log.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void D(String msg) {
        d(TAG, msg);
    }

    public static void I(String msg) {
        i(TAG, msg);
    }

    public static void E(String msg) {
        e(TAG, msg);
    }
}

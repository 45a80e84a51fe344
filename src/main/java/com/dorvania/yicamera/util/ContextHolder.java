/*
 * Keeps an application context and a Handler bound to the main looper in static fields; init must
 * run before either is used.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ContextHolder {
    private static Context appContext;
    private static Handler mainHandler;

    public static void init(Context context) {
        ContextHolder.appContext = context;
        mainHandler = new Handler(Looper.getMainLooper());
    }
}

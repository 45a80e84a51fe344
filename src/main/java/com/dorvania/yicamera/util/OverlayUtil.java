/*
 * Decides whether the floating window may be shown: below API 23 the answer is always true, and
 * from API 23 on the user's per-app overlay setting decides.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Whether the app may draw the floating player window over other apps.
 */
public class OverlayUtil {

    /** Before Android 6 the manifest permission alone allows it. */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }
}

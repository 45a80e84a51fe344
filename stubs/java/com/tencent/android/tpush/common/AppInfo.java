// Stand-in for Tencent XG push SDK: com.tencent.android.tpush.common.AppInfo.
package com.tencent.android.tpush.common;

import android.content.Context;
import android.os.Build;

public class AppInfo {

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}

// Stand-in for Tencent's data-acquisition library (bundled with XG push):
// com.tencent.bigdata.dataacquisition.DeviceInfos.
package com.tencent.bigdata.dataacquisition;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

public class DeviceInfos {

    public static String getDeviceModel(Context context) {
        return Build.MODEL;
    }

    /** The active network's type name ("WIFI", "MOBILE" ...), or "unknown" without one. */
    public static String getLinkedWay(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? "unknown" : info.getTypeName();
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}

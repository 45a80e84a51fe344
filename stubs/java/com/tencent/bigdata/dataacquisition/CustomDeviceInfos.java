// Stand-in for Tencent's data-acquisition library (bundled with XG push):
// com.tencent.bigdata.dataacquisition.CustomDeviceInfos.
package com.tencent.bigdata.dataacquisition;

import android.content.Context;
import android.provider.Settings;

public class CustomDeviceInfos {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}

// Stand-in for Tencent XG push SDK: com.tencent.android.tpush.XGPushManager. Binding an account
// needs the push server, which is not here, so it reports a failure to the callback.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {

    public static void appendAccount(Context context, String account, XGIOperateCallback callback) {
        if (callback != null) {
            // Always fails here; the XG SDK binds the account on its server.
            callback.onFail(account, -1, "push service not available");
        }
    }

    public static void delAccount(Context context, String account) {
    }

    public static void delAllAccount(Context context) {
    }

    public static void unregisterPush(Context context) {
    }
}

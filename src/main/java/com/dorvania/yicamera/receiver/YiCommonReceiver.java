/*
 * Logs every broadcast action it receives and, on a connectivity change, hands the context to
 * CameraManagerProxy.checkConnectionChange; all other actions are only logged.
 */
package com.dorvania.yicamera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorvania.yicamera.base.CameraManagerProxy;
import com.syvolin.log.AntsLog;

public class YiCommonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        AntsLog.d("YiCommonReceiver", " action: " + action);
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            CameraManagerProxy.checkConnectionChange(context);
        }
    }
}

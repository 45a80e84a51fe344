// Stand-in for Tencent XG push SDK: com.tencent.android.tpush.service.XGVipPushService, the push
// connection service. There is no push server to connect to, so it stops once started.
package com.tencent.android.tpush.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class XGVipPushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

// Stand-in for JPush Android SDK: cn.jpush.android.service.JPushMessageReceiver. There is no push
// service here to broadcast messages, so it handles nothing.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}

/*
 * Every minute, starting one minute after creation, a timer posts message 10000 to a Handler,
 * which asks the shared stats manager to upload pending events. The service cannot be bound.
 */
package com.dorvania.yicamera.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dorvania.yicamera.base.UploadStatsManager;
import com.syvolin.log.AntsLog;

import java.util.Timer;
import java.util.TimerTask;

public class UploadStatsService extends Service {
    private Timer timer;
    private UploadStatsManager statsManager;
    /**
     * The no-argument Handler attaches to the looper of the thread that creates the service, so
     * uploads run there rather than on the timer thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10000:
                    statsManager.uploadPendingEvents(UploadStatsService.this);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AntsLog.d("UploadStatsService", "on create");
        statsManager = UploadStatsManager.getInstance();
        statsManager.initCommonParams(this);
        // A daemon timer, so its thread does not keep the process alive; onDestroy cancels it.
        timer = new Timer(true);
        timer.schedule(statsTask, 60 * 1000, 60 * 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AntsLog.d("UploadStatsService", "on destroy");
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Only posts a message; the upload itself happens in the Handler.
     */
    TimerTask statsTask = new TimerTask() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 10000;
            handler.sendMessage(msg);
        }
    };
}

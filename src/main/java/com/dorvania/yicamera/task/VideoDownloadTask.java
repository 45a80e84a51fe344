/*
 * Downloads an alert video on a background thread and reports to a listener on the UI thread. The
 * whole response body is read into memory, passed through PacketDecoder.decryptPacket with
 * alertInfo.mediaUrl when that is non-empty, and written to the target path; doInBackground
 * returns that path on success or null on failure. The activity is held weakly, so a finished or
 * collected activity gets neither its loading dismissed nor the listener called.
 */
package com.dorvania.yicamera.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.util.PacketDecoder;
import com.syvolin.log.AntsLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoDownloadTask extends AsyncTask<String, Object, String> {
    private final String tag = "VideoDownTask";
    private WeakReference<BaseActivity> activityRef;
    private AlertInfo alertInfo;
    private VideoDownloadListener listener;

    public VideoDownloadTask(AlertInfo alertInfo, BaseActivity activity, VideoDownloadListener listener) {
        this.alertInfo = alertInfo;
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        boolean success = false;
        FileOutputStream os = null;
        File file = null;
        String code = null;

        try {
            AntsLog.d(tag, "download video, url:" + params[0] + ", path:" + params[1]);
            URL url = new URL(params[0]);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(15 * 1000);
            // Read before the body so a later failure can still be reported with it; e.g. a 404
            // makes getInputStream throw, leaving code "404".
            code = "" + conn.getResponseCode();

            InputStream in = conn.getInputStream();
            file = new File(params[1]);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            int len = 0;
            while ((len = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            byte[] inData = outputStream.toByteArray();
            outputStream.close();
            if (!TextUtils.isEmpty(alertInfo.mediaUrl)) {
                inData = PacketDecoder.decryptPacket(inData, alertInfo.mediaUrl);
            }

            if (!file.exists()) {
                file.createNewFile();
            }
            os = new FileOutputStream(file);
            os.write(inData);
            // Set once write returns; a later close failure is only logged and does not undo it.
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Reached with file set only after getInputStream succeeded; removes partial output,
            // and also any file that already sat at the path.
            if (file != null && file.exists()) {
                file.delete();
            }
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        String resultPath = success ? params[1] : null;
        // If connecting failed before a response code, code stays null and no statistic is sent.
        if (resultPath == null && code != null && activityRef != null) {
            StatisticHelper.sendDownloadAlertVideoFail(activityRef.get(), code);
        }
        return resultPath;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if (activityRef == null) {
            return;
        }
        BaseActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.dismissLoading();
        if (listener != null) {
            if (s != null) {
                listener.onSuccess(alertInfo, s);
            } else {
                listener.onFailure(alertInfo);
            }
        }
    }

    public interface VideoDownloadListener {
        void onSuccess(AlertInfo alarmInfo, String result);

        void onFailure(AlertInfo alarmInfo);
    }
}

/*
 * Downloads the ad alert image described by the ad at position 4 of a JSON string passed in the
 * start intent. The image is cached under a name made from the URL's last path segment. After the
 * image is on disk, the JSON and local path are stored in ConfigStore. Only the first non-null
 * start after creation does this work. A 30-second delayed stopSelf ends the service whether or
 * not the download finished.
 */
package com.dorvania.yicamera.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.dorvania.yicamera.config.AdsAlertJson;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.util.FileUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;

/**
 * 下载广告提醒图片并保存到本地，30秒后自动停止
 */

public class DownloadAdsAlertService extends Service {
    private Handler handler = new Handler();
    /**
     * Guards against repeated start commands; it resets only when a new instance is created.
     */
    private boolean started = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart that delivers no intent stops only this start id and asks the system not to
        // restart the service again.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        if(!started) {
            started = true;
            // intent is non-null here; a restart with a null intent stops the service above.
            boolean isDownLoadAdsAlert = intent.getBooleanExtra("ADS_ALERT_NEED_DOWNLOAD", false);
            String m_adsalert_Strjson = intent.getStringExtra("ADS_ALERT_JSON_STRING");
            final AdsAlertJson adsAlertJson = new AdsAlertJson(m_adsalert_Strjson);
            // May return null; then no download happens, but the stop timer is still posted.
            final AdsAlertJson.AdItem adItem = adsAlertJson.getAdByPosition(4);
            if (isDownLoadAdsAlert && null != adItem && !TextUtils.isEmpty(adItem.getImgUrl())) {
                downloadPicture(adItem.getImgUrl(), "ads_alert", new FileUtils.PathCallback() {
                    @Override
                    public void onPathReady(String path) {
                        //图片存储并更新本地广告列表参数
                        AntsLog.d("DownloadAdsAlertService","AdsAlert onSaveCompleted strSavedPath=" + path);
                        // Both values are stored together only once the file exists, so the saved
                        // JSON never refers to a picture that was not saved.
                        ConfigStore.saveAdsAlert(adsAlertJson);
                        ConfigStore.saveAdsAlertPic(path);
                    }
                });
                AntsLog.d("DownloadAdsAlertService", "need download:");
            }
            // Runs on the main-thread handler. An HTTP callback arriving after the stop still
            // writes the file and updates ConfigStore.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            }, 30*1000);
        }
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * An existing cache file is reused without a network request. Otherwise the response is
     * accepted only with a jpeg, png or gif content type, and the callback fires only after the
     * bytes are written. A failure is just logged.
     */
    private void downloadPicture(final String url, String dir, final FileUtils.PathCallback callback) {
        File cacheFile = buildCacheFile(url, dir);//路径
        if (null == cacheFile) {
            return;
        }
        final String path = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            AntsLog.d("DownloadAdsAlertService", "downloadPic is already in local, url:" + url + ", local path:" + path);
            callback.onPathReady(path);
        } else {
            AntsLog.d("DownloadAdsAlertService", "downloadPic start download picture, url:" + url);
            AsyncHttpClient client = new AsyncHttpClient();
            String[] allowedTypes = new String[]{"image/jpeg", "image/png","image/gif"};
            // URL encoding is turned off, so the request uses the URL exactly as given.
            client.setURLEncodingEnabled(false);
            client.get(url, new BinaryHttpResponseHandler(allowedTypes) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(path);
                        out.write(binaryData);
                        callback.onPathReady(path);
                        AntsLog.d("DownloadAdsAlertService", "Finish download picture path:" + path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    AntsLog.d("DownloadAdsAlertService", "onFailure download picture error = " + error);
                }
            });
        }
    }

    /**
     * 生成缓存文件对象
     */
    private File buildCacheFile(String url, String dir) {
        File file = null;
        try {
            // Uses the text after the last '/', e.g. ".../img/a.png" gives "a.png" and a file
            // "ads_alert_a.png". Any exception leaves the result null, and the download is
            // skipped.
            String path = url.substring(url.lastIndexOf('/') + 1, url.length());
            path = buildCachePath(dir, path);
            file = new File(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 生成路径
     */
    private String buildCachePath(String dir, String id) {
        // Uses the external cache directory when storage is mounted or not removable and that
        // directory exists; otherwise it falls back to the internal cache directory.
        String pathDir = "mounted".equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable() ?
                null == getExternalCacheDir() ? getCacheDir().getAbsolutePath() : getExternalCacheDir().getAbsolutePath() : getCacheDir().getAbsolutePath();
        return pathDir + "/" + dir + "_" + id;
    }
}

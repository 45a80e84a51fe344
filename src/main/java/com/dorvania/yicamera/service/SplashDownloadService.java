/*
 * onCreate compares the current config with the stored cloud-storage and ad-animation data and
 * downloads their images when a refresh is needed. onStartCommand, depending on intent flags,
 * requests a splash ad through ApiClient and stores it as JSON preferences, or prunes and
 * refreshes AdsManager ad images in AdsDbManager. Images are cached with the same URL-to-file
 * naming as the ad alert download. A 30-second timer posted in onCreate stops the service.
 */
package com.dorvania.yicamera.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.dorvania.yicamera.ads.AdsDbManager;
import com.dorvania.yicamera.ads.AdsManager;
import com.dorvania.yicamera.api.ApiClient;
import com.dorvania.yicamera.api.callback.SplashAdCallback;
import com.dorvania.yicamera.bean.gson.AdsInfo;
import com.dorvania.yicamera.bean.gson.MiSplashAdInfos;
import com.dorvania.yicamera.bean.gson.SplashConfig;
import com.dorvania.yicamera.config.AdAnimationJson;
import com.dorvania.yicamera.config.CloudStorageJson;
import com.dorvania.yicamera.config.ConfigJson;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.SplashCacheUtil;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;

/**
 * 下载云存储、广告动画及广告图片到本地缓存
 */

public class SplashDownloadService extends Service {
    private Handler handler = new Handler();
    /**
     * Counts successful cloud image saves across callbacks, so the cloud config is saved only once
     * every URL has produced a file.
     */
    private int cloudDownloadCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        AntsLog.d("SplashDownloadService", "start onCreate.");
        final ConfigJson mConfigJson = ConfigStore.getConfig();
        final CloudStorageJson localCloudStorage = ConfigStore.getCloudStorage();
        final AdAnimationJson localAdAnimation = ConfigStore.getAdAnimation();
        String cloudStoragePic = ConfigStore.getCloudStoragePic(0);
        String adAnimationPic = ConfigStore.getAdAnimationPic();
        // needsRefresh decides from the remote entry, the stored entry and the stored first
        // picture whether to download.
        if (CloudStorageJson.needsRefresh(mConfigJson.cloudStorage, localCloudStorage, cloudStoragePic)) {
            if (null != mConfigJson.cloudStorage.urls) {
                final int urlCount = mConfigJson.cloudStorage.urls.size();
                for (int i = 0; i < urlCount; i++) {
                    final String url = mConfigJson.cloudStorage.urls.get(i);
                    if (!TextUtils.isEmpty(url)) {
                        // The loop position is captured so the callback can look up the matching
                        // slot in indexes.
                        final int index = i;
                        downloadPicture(url, "cloud", new FileUtils.PathCallback() {
                            @Override
                            public void onPathReady(String path) {
                                ++cloudDownloadCount;
                                AntsLog.d("SplashDownloadService", "cloudStorage cloudDownCount : " + cloudDownloadCount);
                                // Only a full set saves the config, e.g. with 3 URLs where 2
                                // succeed, the count stops at 2 and the old config stays while the
                                // 2 pictures are still recorded.
                                if (cloudDownloadCount == urlCount) {
                                    ConfigStore.saveCloudStorage(mConfigJson.cloudStorage);
                                }
                                // Requires indexes to have an entry for every URL position, or get
                                // throws.
                                ConfigStore.saveCloudStoragePic(mConfigJson.cloudStorage.indexes.get(index).intValue(), path);
                            }
                        });
                    }
                }
            }
        }
        if (AdAnimationJson.needsRefresh(mConfigJson.adAnimation, localAdAnimation, adAnimationPic)) {
            AntsLog.d("picPath", "mConfigJson.adAnimationJson.url : " + mConfigJson.adAnimation.url);
            if (!TextUtils.isEmpty(mConfigJson.adAnimation.url)) {
                downloadPicture(mConfigJson.adAnimation.url, "adanimation", new FileUtils.PathCallback() {
                    @Override
                    public void onPathReady(String path) {
                        ConfigStore.saveAdAnimation(mConfigJson.adAnimation);
                        ConfigStore.saveAdAnimationPic(path);
                    }
                });
            }
        }
        // Posted once per created instance; later start commands do not extend it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        }, 30*1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Both flags can be set in one intent, so a splash request and an ad refresh may run
            // in the same start.
            boolean isMIServiceStart = intent.getBooleanExtra("IS_SERVICE_START_FOR_MI", false);
            if (isMIServiceStart) {
                // Defaults to 0 when the extra is missing; the value is stored as-is in the splash
                // config.
                int miSplashShowRatio = intent.getIntExtra("SERVICE_MI_SPLASH_RATIO", 0);
                SplashConfig splashConfig = new SplashConfig();
                splashConfig.adType = "mi";
                splashConfig.ratio = miSplashShowRatio;
                requestMiSplash(splashConfig, getBaseContext());
            }
            boolean isAdsServiceStart = intent.getBooleanExtra("IS_SERVICE_START_FOR_ADS", false);
            if (isAdsServiceStart) {
                List<AdsInfo> ads = AdsManager.getInstance().getAds();
                // Stored ads missing from the current list are removed before new images are
                // fetched.
                AdsDbManager.getInstance().deleteAdsNotIn(ads);

                if (ads != null && !ads.isEmpty()) {
                    for (final AdsInfo ad : ads) {
                        if (ad.needDownload()) {
                            // On success the ad gets its cache path and the current time, then it
                            // is saved; a failed download leaves the stored record unchanged.
                            downloadPicture(ad.imgUrl, "ads", new FileUtils.PathCallback() {
                                @Override
                                public void onPathReady(String path) {
                                    ad.localPath = path;
                                    ad.updateDate = System.currentTimeMillis();
                                    AdsDbManager.getInstance().saveAd(ad);
                                }
                            });
                        }
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public IBinder onBind(Intent intent) {
        AntsLog.d("SplashDownloadService", "start IBinder.");
        return null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        AntsLog.d("SplashDownloadService", "start onDestroy.");
    }

    /**
     * Same cache-or-download logic as in the ad alert service. Here a failure is dropped silently,
     * so the callback never fires for that URL.
     */
    private void downloadPicture(final String url, String dir, final FileUtils.PathCallback callback) {
        File cacheFile = buildCacheFile(url, dir);//路径
        if (null == cacheFile) {
            return;
        }
        final String path = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            AntsLog.d("SplashDownloadService", "downloadPic is already in local, url:" + url + ", local path:" + path);
            callback.onPathReady(path);
        } else {
            AntsLog.d("SplashDownloadService", "downloadPic start download picture, url:" + url);
            AsyncHttpClient client = new AsyncHttpClient();
            String[] allowedTypes = new String[]{"image/png", "image/jpeg", "image/gif"};
            client.setURLEncodingEnabled(false);
            client.get(url, new BinaryHttpResponseHandler(allowedTypes) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(path);
                        out.write(binaryData);
                        callback.onPathReady(path);
                        AntsLog.d("SplashDownloadService", "Finish download picture path:" + path);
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

                }
            });
        }
    }

    private File buildCacheFile(String url, String dir) {
        File file = null;
        try {
            // The cache name is the directory tag, an underscore and the URL's last segment, e.g.
            // "cloud_a.png".
            String path = url.substring(url.lastIndexOf('/') + 1, url.length());
            path = buildCachePath(dir, path);
            file = new File(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    private String buildCachePath(String dir, String id) {
        // External cache when storage is mounted or not removable and the directory exists;
        // otherwise the internal cache.
        String pathDir = "mounted".equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable() ?
                null == getExternalCacheDir() ? getCacheDir().getAbsolutePath() : getExternalCacheDir().getAbsolutePath() : getCacheDir().getAbsolutePath();
        return pathDir + "/" + dir + "_" + id;
    }

    /**
     * Set by requestMiSplash and read inside its callbacks; a second request overwrites them
     * before earlier callbacks finish.
     */
    private MiSplashAdInfos miSplashAdInfos;
    private SplashConfig splashConfig;

    /**
     * 小米开机获取
     */
    private void requestMiSplash(SplashConfig config, Context context) {
        this.splashConfig = config;
        ApiClient.getDefault().getSplashAds(context, new SplashAdCallback<MiSplashAdInfos>() {
            @Override
            public void onData(MiSplashAdInfos miAdRecordList) {
                miSplashAdInfos = miAdRecordList;
                // Only target type 1 with a non-empty image URL leads to a download; other types
                // store nothing.
                if (miSplashAdInfos.getTargetType() == 1) {
                    String adUrl = miSplashAdInfos.getSplashImageURL();
                    if (!TextUtils.isEmpty(adUrl)) {
                        // The file name is "MI_SPLASH_" plus the text after the last
                        // File.separator, which is "/" on Android.
                        String saveFileName = "MI_SPLASH_" + adUrl.substring(adUrl.lastIndexOf(File.separator) + 1);
                        // Called before the download starts, whether or not the download later
                        // succeeds.
                        SplashCacheUtil.saveSplashCache();
                        FileUtils.downloadToCache(getBaseContext(), adUrl, saveFileName, new FileUtils.PathCallback() {
                            @Override
                            public void onPathReady(String path) {
                                // The cached path is attached to the ad info, which is nested in
                                // splashConfig, serialized with Gson and stored under
                                // "SPLASH_AD_INFO".
                                miSplashAdInfos.localCacheAddress = path;
                                splashConfig.miSplashAdInfos = miSplashAdInfos;
                                String strSplashJson = new Gson().toJson(splashConfig);
                                PreferenceHelper.getInstance().putString("SPLASH_AD_INFO", strSplashJson);
                            }
                        });
                    }
                }
            }

            @Override
            public void onException(Exception ex) {
            }

            @Override
            public void onCodeError(int errorCode, String msg) {
            }
        });
    }
}

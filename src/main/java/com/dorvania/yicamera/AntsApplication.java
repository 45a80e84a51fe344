/*
 * Application subclass that sets up the app process. onCreate turns on JPush, disables SDK debug
 * logging and copies legacy preferences. It then initializes the database and cache singletons,
 * loads native libraries and starts the camera and Glnk stacks, push, statistics, crash reporting
 * and a connectivity receiver. getInstance hands out the stored static instance. onTerminate tears
 * down the native stacks, and a change of system language calls ActivityStack's exit.
 */
package com.dorvania.yicamera;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.dorvania.yicamera.ads.AdsDbManager;
import com.dorvania.yicamera.ads.AlertDbManager;
import com.dorvania.yicamera.ads.CloudImageDbManager;
import com.dorvania.yicamera.ads.CloudRecordDbManager;
import com.dorvania.yicamera.ads.DeviceDbManager;
import com.dorvania.yicamera.ads.DeviceShareDbManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.ads.GalleryDbManager;
import com.dorvania.yicamera.ads.LocalCacheManager;
import com.dorvania.yicamera.ads.MessageDbManager;
import com.dorvania.yicamera.ads.TimelapsedDbManager;
import com.dorvania.yicamera.ads.TimelapsedVideoDbManager;
import com.dorvania.yicamera.api.ApiClient;
import com.dorvania.yicamera.base.ActivityStack;
import com.dorvania.yicamera.base.CloudRecordManager;
import com.dorvania.yicamera.base.MiPushHelper;
import com.dorvania.yicamera.base.PasswordInvalidHandler;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.base.XgPushHelper;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.receiver.YiCommonReceiver;
import com.dorvania.yicamera.util.AlbumUtil;
import com.dorvania.yicamera.util.CityLocator;
import com.dorvania.yicamera.util.ContextHolder;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.SplashCacheUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.tutk.IOTC.TutkCamera;
import com.umeng.analytics.MobclickAgent;
import com.xiaomi.fastvideo.MiLog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.log.AntsLog;

import glnk.ants.MyRuntime;
import glnk.client.GlnkClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Locale;

public class AntsApplication extends MultiDexApplication {
    /**
     * Set only in onCreate, so getInstance returns null if it is called before the platform
     * creates the application.
     */
    private static AntsApplication instance;
    /**
     * Captured once in the constructor and never reassigned in the shown code, so
     * onConfigurationChanged always compares against the language the process started with, not
     * the last one seen.
     */
    private Locale locale;
    public static boolean isLogEnabled = false;
    public static boolean isMonitorEnabled = false;
    private static String TAG = "AntsApplication";

    public AntsApplication() {
        this.locale = Locale.getDefault();
    }

    /**
     * Parses the literal "true", so JPush debug mode is always on. This runs first in onCreate,
     * before instance is set.
     */
    private void initJPush() {
        JPushInterface.setDebugMode( Boolean.parseBoolean("true"));
        JPushInterface.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.initJPush();

        AntsApplication.instance = this;
        AntsLog.setDebug(false);
        MiLog.setDebug(false);
        AntsLog.i(AntsApplication.TAG, "onCreate");
        // PreferenceHelper.init is called inside this method, so PreferenceHelper is usable only
        // from here on, ahead of the managers and UserManager below.
        this.migratePreferences();
        AlbumUtil.getInstance().setContext(this.getApplicationContext());
        DeviceDbManager.getInstance().init(this.getApplicationContext());
        AlertDbManager.getInstance().init(this.getApplicationContext());
        LocalCacheManager.getInstance().init(this.getApplicationContext());
        CloudRecordDbManager.getInstance().init(this.getApplicationContext());
        CloudRecordManager.getInstance().setContext(this.getApplicationContext());
        DeviceShareDbManager.getInstance().init(this.getApplicationContext());
        MessageDbManager.getInstance().init(this.getApplicationContext());
        AdsDbManager.getInstance().init(this.getApplicationContext());
        TimelapsedVideoDbManager.getInstance().init(this.getApplicationContext());
        TimelapsedDbManager.getInstance().init(this.getApplicationContext());
        CloudImageDbManager.getInstance().init(this.getApplicationContext());
        GalleryDbManager.getInstance().initialize(this.getApplicationContext());
        // DensityUtil.init receives the application first, and the static size fields it exposes
        // are overwritten from the display metrics further down.
        DensityUtil.init(this);
        ContextHolder.init(this);
        RegionHelper.init(this);
        // Libraries load before TutkCamera.init and initGlnkClient, so those SDKs find their
        // native code already in the process.
        this.loadNativeLibraries();
        TutkCamera.init();
        initGlnkClient();
        DevicesManager.initTnp(true);
        DevicesManager.getInstance();
        DisplayMetrics systemMetrics = this.getResources().getDisplayMetrics();
        // Width takes the shorter side and height the longer, whatever the orientation. A
        // landscape 1920x1080 report gives screenWidth 1080 and screenHeight 1920, the same as
        // portrait 1080x1920; a square screen gets the same value for both.
        DensityUtil.screenWidth = systemMetrics.widthPixels < systemMetrics.heightPixels ? systemMetrics.widthPixels : systemMetrics.heightPixels;
        DensityUtil.screenHeight = systemMetrics.widthPixels > systemMetrics.heightPixels ? systemMetrics.widthPixels : systemMetrics.heightPixels;
        DensityUtil.density = systemMetrics.density;
        DensityUtil.densityDpi = systemMetrics.densityDpi;
        AntsLog.d(AntsApplication.TAG, "screen width:" + DensityUtil.screenWidth + ", height:" + DensityUtil.screenHeight + ", density:" + DensityUtil.density + ", densityDpi:" + DensityUtil.densityDpi);
        MiPushHelper.registerMiPush(this.getApplicationContext());
        XgPushHelper.init(this);
        // RegionHelper.init above must run before this check. The Xiaomi statistics SDK is
        // initialized only for the China region and is left untouched elsewhere.
        if (RegionHelper.isChina()) {
            AntsLog.D("This is china version.");
            MiStatInterface.initialize(this, "YOUR_MISTAT_APP_ID", "YOUR_MISTAT_APP_KEY",
                    RegionHelper.channel);
            MiStatInterface.setUploadPolicy(3, 0L);
            MiStatInterface.enableExceptionCatcher(true);
            MiStatInterface.enableLog();
        }
        UserManager.getInstance().saveUserInfo(this);
        MobclickAgent.setDebugMode(true);
        // Password failures reported by AntsCamera go to a handler built on the application
        // context, so the handler stays valid beyond any single activity.
        AntsCamera.registerPasswordErrorHandler(new PasswordInvalidHandler(this.getApplicationContext()));
        CityLocator.requestCityCode();
        ApiClient.init(this);
        SplashCacheUtil.loadSplashCache();
        CrashReport.initCrashReport(this.getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // The receiver is registered from the application, so YiCommonReceiver gets
        // connectivity-change broadcasts while the process is alive, not only while some activity
        // is.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        YiCommonReceiver myReceiver = new YiCommonReceiver();
        registerReceiver(myReceiver, filter);
    }

    public static AntsApplication getInstance() {
        return AntsApplication.instance;
    }

    @Override
    public void onTerminate() {
        // Undoes the native stacks started in onCreate: TutkCamera, GlnkClient and TNP. Android
        // calls onTerminate only in emulated processes, not on production devices, so this is not
        // a dependable shutdown path.
        super.onTerminate();
        AntsLog.i(AntsApplication.TAG, "onTerminate");
        TutkCamera.uninit();
        GlnkClient.getInstance().release();
        DevicesManager.deinitTnp();
    }

    private void initGlnkClient() {
        // On an unsupported runtime the user sees a short toast, and GlnkClient is neither
        // initialized nor started; onCreate carries on either way.
        if (!MyRuntime.supported()) {
            Toast.makeText(this, this.getString(R.string.toast_do_not_support_sdk), Toast.LENGTH_SHORT).show();
        } else {
            // Order matters here: init configures the client, status auto-update is switched on,
            // and only then is the client started.
            GlnkClient.getInstance().init(this, "yicamera", "20141229", this.getPackageName(), 1, 1);
            GlnkClient.getInstance().setStatusAutoUpdate(true);
            GlnkClient.getInstance().start();
            AntsLog.i(AntsApplication.TAG, "Glnk version:" + GlnkClient.getGlnkCVersion() + ";build date:" + GlnkClient.getGlnkBuildDate());
        }
    }

    private void loadNativeLibraries() {
        // A switch value of exactly 0 selects the standard libraries, and any other value picks
        // the T variants.
        int isLoadTestLib = ConfigStore.getLogSwitch();
        ArrayList libList = new ArrayList(Arrays.asList("VoAACEncoder", "PPPP_API", "faad", "YiDecodeAAC", "G726Android", "stlport_shared", "audioproc", "anativehelper", "asp", "glnkio", "videodraw", "yuvrgb", "webrtc_vad", "webrtc_ns", "webrtc_agc", "webrtc_aecm", "webrtc_filter", "ijkffmpeg", "FFmpegUtil", "FFMuxing", "mi_decoder", "h265decoder"));
        // the "T" variants of the TUTK libraries are loaded when the switch is set
        if (isLoadTestLib == 0) {
            libList.add("IOTCAPIs");
            libList.add("AVAPIs");
        } else {
            libList.add("IOTCAPIsT");
            libList.add("AVAPIsT");
        }

        // Libraries load one at a time in list order: 22 fixed names, then the two chosen above,
        // 24 in all. An exception from one call is printed, and the loop moves on to the next
        // name.
        Iterator libListIterator = libList.iterator();
        while (libListIterator.hasNext()) {
            String libName = (String) libListIterator.next();
            try {
                System.loadLibrary(libName);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // moves the old "profile" preferences over to PreferenceHelper
    private void migratePreferences() {
        // Mode 0 is MODE_PRIVATE. The whole file is read and then cleared with a synchronous
        // commit before anything is copied, so on later launches getAll is empty and the copy loop
        // is skipped.
        SharedPreferences sp = this.getSharedPreferences("profile", 0);
        Map<String, ?> allEntries = sp.getAll();
        sp.edit().clear().commit();
        // Runs on every launch, including when there is nothing to migrate.
        PreferenceHelper.init(this.getApplicationContext(), 1);
        if (!allEntries.isEmpty()) {
            Iterator entriesIterator = allEntries.entrySet().iterator();
            while (entriesIterator.hasNext()) {
                Map.Entry<String, ?> entry = (Map.Entry<String, ?>)entriesIterator.next();
                String key = entry.getKey();
                Object value = entry.getValue();
                // Only String, Integer, Long and Boolean values are copied, each under its old
                // key. Values of other types, such as Float or string sets, are not written to
                // PreferenceHelper.
                if (value instanceof String) {
                    PreferenceHelper.getInstance().putString(key, (String) value);
                }

                if (value instanceof Integer) {
                    PreferenceHelper.getInstance().putInt(key, (int) value);
                }

                if (value instanceof Long) {
                    PreferenceHelper.getInstance().putLong(key, (long) value);
                }

                if (value instanceof Boolean) {
                    PreferenceHelper.getInstance().putBoolean(key, (boolean) value);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AntsLog.D("AntsApplication onConfigurationChanged");
        // Only the language code is compared. A switch from en_US to en_GB does nothing, while a
        // switch from zh to en logs the change and calls ActivityStack's exit.
        if (!newConfig.locale.getLanguage().equals(this.locale.getLanguage())) {
            AntsLog.D("system Language changed, old language: " + this.locale.getLanguage() + " new language: " + newConfig.locale.getLanguage());
            ActivityStack.getInstance().exit(this);
        }

    }
}

/*
 * Runs the launch screen. In onCreate it reads a push event type from the launch link, starts
 * stats upload, fetches ads and server config, starts camera connections in the background, and
 * picks a splash from the ad config that an earlier launch saved to preferences. The splash is a
 * Yi image ad, a cached Mi image, a GDT SDK ad drawn into its own layout, or just the brand screen
 * with a countdown. Every path ends in enterNextScreen, reached from the countdown finishing, the
 * skip button, an ad click, or a GDT no-ad or dismiss event. enterNextScreen routes to the login,
 * guide or main screen and finishes this activity.
 */
package com.dorvania.yicamera.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.R;
import com.dorvania.yicamera.api.ApiClient;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.BaseApiClient;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.ads.AdsManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.config.AdAnimationJson;
import com.dorvania.yicamera.config.CloudStorageJson;
import com.dorvania.yicamera.config.ConfigJson;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.activity.login.LoginAreaSelectActivity;
import com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivity;
import com.dorvania.yicamera.activity.login.WelcomeGuideActivity;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.CloudApi;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.base.XgPushHelper;
import com.dorvania.yicamera.base.MiPushHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.bean.gson.AdsInfo;
import com.dorvania.yicamera.bean.gson.MiSplashAdInfos;
import com.dorvania.yicamera.bean.gson.SplashConfig;
import com.dorvania.yicamera.bean.gson.SplashServerConfig;
import com.dorvania.yicamera.permission.PermissionHelper;
import com.dorvania.yicamera.receiver.PushState;
import com.dorvania.yicamera.service.SplashDownloadService;
import com.dorvania.yicamera.service.UploadStatsService;
import com.dorvania.yicamera.util.CountdownTimer;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.DeviceUtil;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.TimeUtil;
import com.bumptech.glide.Glide;
import com.google.gson.JsonSyntaxException;
import com.google.gson.Gson;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.tencent.android.tpush.service.XGVipPushService;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.log.AntsLog;

import glnk.client.GlnkClient;

import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements SplashADListener {
    private RelativeLayout splashLayout, gdtSplashLayout, brandLayout;
    private ImageView splashImage, yiLogo;
    private TextView skipButton;
    private TextView timeCountView;
    private CountdownTimer countDownTimer;
    /**
     * Read once when the activity is built; onCreate, showSplashAd and enterNextScreen all test
     * this same object for login state.
     */
    private UserInfo userInfo= UserManager.getInstance().getUser();
    /**
     * Countdown length in milliseconds. It stays 1000 when no ad is shown, becomes 3000 for a Yi
     * ad, or takes the configured duration for a cached Mi ad.
     */
    private long splashDuration = 1000;
    //设置是否有广告图片
    private boolean hasSplashContent = false;
    //设置广告是否点击
    private boolean splashClicked = false;
    /**
     * Starts as yi and is replaced by the stored config's adType in showSplashAd; the lifecycle
     * and key handlers act specially only when it equals tencent.
     */
    private String adType = "yi";
    //GDT 开屏广告关闭与切回前台之间的同步标志
    private boolean adResumeFlag = false;
    private static int sSplashCode = 1;

    /**
     * Checked in loadServerConfig before the Mi splash extras are added to the service intent.
     */
    private String[] requiredPermissions = new String [] {Manifest.permission.READ_PHONE_STATE};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //已被带到前台时直接结束
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT )!= 0){
            // Finishing here skips all setup, so no services, ads or push work run when the launch
            // only brings an existing task forward.
            finish();
        }else{
            AntsApplication.isMonitorEnabled = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_splash);

            RegionHelper.init(this);
            //从链接中读取推送事件类型
            Intent intent = getIntent();
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String eventType = uri.getQueryParameter("eventType");
                    if (!TextUtils.isEmpty(eventType)) {
                        // A non-numeric eventType is ignored.
                        try {
                            // For example, eventType=3 stores count 3 and raises the PushState
                            // flag.
                            PushState.setCount(Integer.parseInt(eventType));
                            PushState.setFlag(true);
                        } catch (NumberFormatException e) {
                            AntsLog.d("SplashActivity", "Invalid eventType: " + eventType);
                        }
                    }
                }
            }
            // Views must exist before showSplashAd, which toggles their visibility and attaches
            // click listeners.
            initViews();
            startUploadStatsService();

            AdsManager.getInstance().refresh();
            loadAds();
            // showSplashAd reads SPLASH_AD_INFO before loadServerConfig below requests fresh
            // config, so a splash setting saved by that request applies only from a later launch.
            showSplashAd();
            CameraManagerProxy.loadP2pInfo(this);
            connectCameras();
            loadServerConfig();
            final Context context = getApplicationContext();
            if (!userInfo.isLoggedIn()) {
                //未登录时延迟1秒注销推送
                runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MiPushHelper.unregisterMiPush(context);
                        XgPushHelper.unregisterAccount(context, "");
                    }
                }, 1000);
                //延迟2秒再注册小米推送
                runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MiPushHelper.registerMiPush(context);
                    }
                }, 2000);
            }
            startService(new Intent(this, XGVipPushService.class));

            StatisticHelper.onClick(this, StatisticHelper.ClickEvent.PAGE_SPLASH);
        }
    }

    private void initViews() {
        splashLayout = (RelativeLayout) findView(R.id.splash_rl);
        gdtSplashLayout = (RelativeLayout) findView(R.id.gdt_splash_rl);
        splashImage = (ImageView) findView(R.id.ivSplash);
        skipButton = (TextView) findViewById(R.id.tvSplashSkip);
        skipButton.getBackground().setAlpha(80); // 取值 0~255, 数值越小越透明
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancelling first keeps onFinish from calling enterNextScreen again after the
                // skip.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                enterNextScreen();
            }
        });
        timeCountView = (TextView) findViewById(R.id.timeCount);
        timeCountView.getBackground().setAlpha(80); // 取值 0~255, 数值越小越透明

        brandLayout = (RelativeLayout) findView(R.id.brand_rl);
        yiLogo = (ImageView) findView(R.id.ivYiLogo);

        TextView tvChineseTitle = (TextView) findView(R.id.tvChineseTitle);
        if(DeviceUtil.isGoogleVariant()) {
            tvChineseTitle.setVisibility(View.GONE);
        }
    }

    private void loadAds() {
        CloudApi.getAds(new CloudCallback<List<AdsInfo>>() {
            @Override
            public void onSuccess(int errorCode, List<AdsInfo> ads) {
                // A null list leaves the ad manager unchanged; a non-null list is stored, and the
                // download service is started with IS_SERVICE_START_FOR_ADS set.
                if (ads != null) {
                    AdsManager.getInstance().setAds(ads);
                    Intent intent = new Intent(SplashActivity.this, SplashDownloadService.class);
                    intent.putExtra("IS_SERVICE_START_FOR_ADS",true);
                    startService(intent);
                }
            }

            @Override
            public void onError(int errorCode, Bundle bundle) {

            }
        });
    }
    private void startUploadStatsService() {
        Intent intent = new Intent(this, UploadStatsService.class);
        startService(intent);
    }

    @Override
    public void onADPresent() {
        // Hides splashLayout once the GDT ad is on screen in gdtSplashLayout.
        splashLayout.setVisibility(View.GONE);
    }

    @Override
    public void onADDismissed() {
        skipWhenAdDismissed();
    }

    @Override
    public void onADClicked() {
        AntsLog.i("SplashActivity", "GDTSplashAdClicked!");
    }

    @Override
    public void onNoAD(AdError adError) {
        if (adError != null) {
            AntsLog.i("SplashActivity", "LoadGDTSplashADFail,errCode=" + adError.getErrorMsg());
        }
        // This path starts no countdown, so this call is what moves the user on when GDT has no
        // ad.
        enterNextScreen();
    }

    @Override
    public void onADTick(long l) {

    }

    /**
     * GDT 开屏广告 onADDismissed 和 手机切回前台 onResume 的并发处理
     */
    private void skipWhenAdDismissed() {
        if ("tencent".equals(adType)) {
            // Whichever of onResume and onADDismissed arrives first only raises the flag, and the
            // one that finds it raised moves on. For example, if the ad is dismissed while the app
            // is in the background, onPause has cleared the flag and this call raises it; the next
            // onResume then leaves the splash.
            if (adResumeFlag) {
                enterNextScreen();
            } else {
                adResumeFlag = true;
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if ("tencent".equals(adType)) {
            // With the flag cleared, a dismissal that arrives while paused only raises it, and
            // leaving waits for onResume.
            adResumeFlag = false;
        }
        // Reports whether splash content was shown and whether it was clicked, each time the
        // activity pauses.
        StatisticHelper.sendOpenSplash(this, hasSplashContent, splashClicked);
    }

    /**
     * GDT 开屏广告 onADDismissed 和 手机切回前台 onResume 的并发处理
     */
    @Override
    protected void onResume() {
        super.onResume();
        if ("tencent".equals(adType)) {
            // The flag was set by a dismissal while paused, so skipWhenAdDismissed goes straight
            // to enterNextScreen.
            if (adResumeFlag) {
                skipWhenAdDismissed();
            }
            // After the first resume the flag is up, so a dismissal in the foreground leaves at
            // once.
            adResumeFlag = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling prevents a pending onFinish from starting another screen after this activity
        // is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a GDT ad may be showing, Back and Home are consumed so they cannot close the
        // splash.
        if ("tencent".equals(adType) && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void connectCameras() {
        // A plain thread keeps the device loop and the connect calls off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<DeviceInfo> mList = DevicesManager.getInstance().getDevices();
                for (DeviceInfo deviceInfo : mList) {
                    AntsCamera camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
                    // A camera object is fetched for every device, but only devices with port 0 or
                    // 2 connect directly; the others are registered with GlnkClient by uid.
                    if (deviceInfo.port != 0 && deviceInfo.port != 2) {
                        GlnkClient.getInstance().addGID(deviceInfo.uid);
                    }else{
                        camera.connect();
                    }
                }
            }
        }).start();
    }

    private void loadServerConfig() {
        // The saved cloud storage price is cleared before the request is made.
        ConfigStore.saveCloudStoragePrice("");
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the version name cannot be read, no config request is sent.
        if (!TextUtils.isEmpty(version)) {
            String isDogFood = "0";
            if (RegionHelper.isDogfood) {
                isDogFood = "1";
            }
            PreferenceHelper prefs = PreferenceHelper.getInstance();
            String cityCode = prefs.getString("KEY_CITY_CODE", "");

            new BaseApiClient().getAppConfigWithCity(UserManager.getInstance().getUser().getUserName(), version, isDogFood, RegionHelper.getCountryCode(), RegionHelper.resolveLocale(), cityCode, new ApiResponseHandler() {
                @Override
                public void handleJsonResult(int errorCode, JSONObject jsonObject) {
                    AntsLog.d("SplashActivity", "loadServerConfig success response : " + jsonObject);
                    int code = jsonObject.optInt("code", -1);
                    JSONObject data = jsonObject.optJSONObject("data");
                    // Only code 20000 with a data object is processed; any other reply is only
                    // logged.
                    if (code == 20000 && data != null) {
                        Intent serviceIntent = new Intent(SplashActivity.this, SplashDownloadService.class);
                        boolean isServiceStartNeeded = false;

                        String splashInfo = data.optString("3rdparty_ads");
                        SplashServerConfig serverConfig = new Gson().fromJson(splashInfo,SplashServerConfig.class);
                        // A null parse result skips the splash settings block entirely.
                        if (serverConfig != null) {
                            serverConfig.adChannel = "yi"; //广告渠道统一使用艺频自有
                        }
                        if (serverConfig != null && serverConfig.adChannel != null) {
                            PreferenceHelper.getInstance().put("splashBackgroundShowSwitch",serverConfig.isOpenBackgroundSwitch());
                            PreferenceHelper.getInstance().put("splashAdsIsShow",serverConfig.minBGSwitchInternal);
                            String adChannel = serverConfig.adChannel;
                            SplashConfig splashConfig = new SplashConfig();
                            splashConfig.adType = adChannel;
                            splashConfig.gdtShowTimes = serverConfig.displayTimes;
                            // The yi and tencent branches write SPLASH_AD_INFO for showSplashAd to
                            // parse on a later launch. The mi branch writes nothing and only asks
                            // for the download service, and channels not listed change nothing.
                            switch (adChannel){
                                case "yi":
                                    // Ratio 100 makes shouldShowAd always pass for this config.
                                    splashConfig.ratio = 100;
                                    String splashAdInfo = new Gson().toJson(splashConfig);
                                    PreferenceHelper.getInstance().put("SPLASH_AD_INFO",splashAdInfo);
                                    break;
                                case "tencent":
                                    //为腾讯广告准备字符串
                                    splashConfig.ratio = serverConfig.getTencentRatio();
                                    String gdtInfo = new Gson().toJson(splashConfig);
                                    PreferenceHelper.getInstance().put("SPLASH_AD_INFO",gdtInfo);
                                    break;
                                case "mi":
                                    //小米广告需要单独启动
                                    if(PermissionHelper.getInstance(SplashActivity.this).hasPermissions(requiredPermissions) && !DensityUtil.isTablet()){
                                        isServiceStartNeeded = true;
                                        serviceIntent.putExtra("IS_SERVICE_START_FOR_MI", true);
                                        serviceIntent.putExtra("SERVICE_MI_SPLASH_RATIO",serverConfig.getMiRatio());
                                    }
                            }
                        }

                        // The whole data object is saved first, then some of its parts are saved
                        // separately.
                        ConfigJson configJson = new ConfigJson(data);
                        ConfigStore.saveConfig(configJson);
                        ConfigStore.saveP2pResolution(configJson.p2pResolution);
                        ConfigStore.saveProductPages(configJson.productPages);
                        ConfigStore.savePrivilegePages(configJson.privilegePages);

                        CloudStorageJson serverCloudStorage = configJson.cloudStorage;
                        AdAnimationJson serverAdAnimation = configJson.adAnimation;

                        CloudStorageJson localCloudStorage = ConfigStore.getCloudStorage();
                        AdAnimationJson localAdAnimation = ConfigStore.getAdAnimation();
                        String localIconUrl = ConfigStore.getCloudStoragePic(0);
                        String localAnimationUrl = ConfigStore.getAdAnimationPic();
                        // serviceIntent starts once if the cloud storage or ad animation content
                        // must be refreshed against the local copies, or if the Mi branch asked
                        // for it; without the Mi extras it carries no flags.
                        if (CloudStorageJson.needsRefresh(serverCloudStorage, localCloudStorage, localIconUrl)
                                || AdAnimationJson.needsRefresh(serverAdAnimation, localAdAnimation, localAnimationUrl)
                                || isServiceStartNeeded) {
                            startService(serviceIntent);
                        }
                    }
                }
                @Override
                public void handleStringResult(int errorCode, String responseString) {
                    AntsLog.d("SplashActivity", "loadServerConfig failure.");
                }
            });
        }
    }

    private void startCountDown() {
        // Counts down splashDuration in one-second steps; the label uses integer division, so 2500
        // ms remaining shows 2s.
        countDownTimer = new CountdownTimer(splashDuration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (timeCountView != null) {
                    timeCountView.setText(millisUntilFinished / 1000 + "s");
                }
            }

            @Override
            public void onFinish() {
                // The normal exit when no click or skip happened first.
                enterNextScreen();
            }
        };
        countDownTimer.start();

    }

    private void setAdViewsVisible(boolean isVisible) {
        // true shows the brand layout and logo and hides the countdown and skip button; false
        // reverses all four, which the image callbacks do once an ad image is ready.
        brandLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        yiLogo.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        timeCountView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        skipButton.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    private void showSplashImage(String imagePath) {
        // An empty path loads nothing, so the brand view stays and no skip button appears.
        if (!TextUtils.isEmpty(imagePath)) {
            AntsLog.d("SplashActivity", "imagePath : " + imagePath);
            // Paths ending in .gif load as animated GIFs; other images load without a fade.
            if (imagePath.endsWith(".gif")) {
                Glide.with(this).load(imagePath).asGif().into(new com.bumptech.glide.request.target.SimpleTarget<com.bumptech.glide.load.resource.gif.GifDrawable>() {
                    @Override
                    public void onResourceReady(com.bumptech.glide.load.resource.gif.GifDrawable resource,
                            com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.gif.GifDrawable> glideAnimation) {
                        splashImage.setImageDrawable(resource);
                        // The skip button and countdown appear only after the image is ready.
                        setAdViewsVisible(false);
                    }
                });
            } else {
                Glide.with(this).load(imagePath).dontAnimate().into(new com.bumptech.glide.request.target.SimpleTarget<com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                    @Override
                    public void onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource,
                            com.bumptech.glide.request.animation.GlideAnimation<? super com.bumptech.glide.load.resource.drawable.GlideDrawable> glideAnimation) {
                        splashImage.setImageDrawable(resource);
                        setAdViewsVisible(false);
                    }
                });
            }
        }
    }

    private void enterNextScreen() {
        // A stored weak-password flag sends even a logged-in user down the logged-out branch.
        boolean isWeekPassword = PreferenceHelper.getInstance().getBoolean("USER_IS_WEEK_PASSWORD");
        if (userInfo.isLoggedIn() && !isWeekPassword) {
            // An account that is logged in but not valid is logged out and sent to login.
            if (!userInfo.isAccountValid()) {
                AntsLog.d("SplashActivity", "User's userType or accessToken is not store, need to re-login.");
                UserManager.getInstance().logout(getApplicationContext());
                startActivity(new Intent(this, LoginPlatformInternationalActivity.class));
            } else {
                AntsLog.d("SplashActivity", "User is cached locally.");
                // FIRST_LOGIN_FLAG defaults to true, so a missing entry sends the user to the
                // welcome guide.
                if(getPrefs().getBoolean("FIRST_LOGIN_FLAG", true)) {
                    startActivity(new Intent(this, WelcomeGuideActivity.class));
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                }
            }
        } else {
            AntsLog.d("SplashActivity", "User is empty.");
            String countryCode = getPrefs().getString("LoginSelectedCountry");
            // Region China or a previously chosen country skips the area picker.
            if (RegionHelper.isChina() || !TextUtils.isEmpty(countryCode)) {
                startActivity(new Intent(this, LoginPlatformInternationalActivity.class));
            } else {
                startActivity(new Intent(this, LoginAreaSelectActivity.class));
            }
        }
        // Every branch finishes here, so the splash does not stay on the back stack.
        finish();
    }

    private void showSplashAd() {
        // Starts in brand mode; an ad image switches to countdown mode once it loads.
        setAdViewsVisible(true);
        String splashInfo = PreferenceHelper.getInstance().getString("SPLASH_AD_INFO");

        //仅登录用户显示开屏广告
        if(userInfo.isLoggedIn()) {
            // With no saved config only the countdown runs, using the default 1000 ms.
            if (TextUtils.isEmpty(splashInfo)) {
                startCountDown();
            } else {
                boolean exceptionFlag = false;
                SplashConfig splashConfig = null;
                try {
                    splashConfig = new Gson().fromJson(splashInfo, SplashConfig.class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    exceptionFlag = true;
                    AntsLog.E("Parse splashConfig failed,splashAdJson = " + splashInfo);
                    e.printStackTrace();
                }
                if (!exceptionFlag && splashConfig != null) {
                    // adType may become tencent here, which turns on the lifecycle and key
                    // handling for the GDT ad.
                    adType = splashConfig.adType;
                    final int gdtShowTimes = splashConfig.gdtShowTimes;
                    AntsLog.d("gdtShowTimes", "gdtShowTimes:" + gdtShowTimes);
                    switch (adType) {
                        case "yi":
                            showYiSplashAd();
                            break;

                        case "tencent":
                            // ADS_GDT_KEY holds the time of the last GDT show, and the stored
                            // count applies only when that time is today.
                            boolean isSameDay = TimeUtil.isRecordedToday(PreferenceHelper.getInstance().getLong("ADS_GDT_KEY"));
                            int showtimes = 0;
                            if (isSameDay) {
                                showtimes = PreferenceHelper.getInstance().getInt("ADS_GDT_KEY_SHOW", 0);
                            }

                            // The random ratio test runs first. For example, with gdtShowTimes 3
                            // and two shows today, count 2 is below 3, so the ad shows and 3 is
                            // stored, and the next launch that day gets the Yi ad. On a new day
                            // the count restarts from 0 and becomes 1.
                            if (shouldShowAd(splashConfig.ratio) && (!isSameDay || showtimes < gdtShowTimes)) {
                                showtimes++;
                                PreferenceHelper.getInstance().put("ADS_GDT_KEY", System.currentTimeMillis());
                                PreferenceHelper.getInstance().put("ADS_GDT_KEY_SHOW", showtimes);
                                findView(R.id.gdt_splash_yi_logo).setVisibility(View.VISIBLE);
                                // No countdown starts on this path; onADDismissed or onNoAD leads
                                // to the next screen.
                                new SplashAD(this, gdtSplashLayout, null, "YOUR_GDT_APP_ID", "YOUR_GDT_SPLASH_POS_ID", this, 0);
                            } else {
                                showYiSplashAd();
                            }
                            break;

                        case "mi":
                            // Tablets get no Mi ad, only the countdown.
                            if (DensityUtil.isTablet()) {
                                startCountDown();
                            } else {
                                //先判断随机数
                                if (!shouldShowAd(splashConfig.ratio)) {
                                    showYiSplashAd();
                                } else {
                                    MiSplashAdInfos miSplashAdInfos = splashConfig.miSplashAdInfos;
                                    if (miSplashAdInfos != null) {
                                        String localPath = miSplashAdInfos.getLocalCacheAddress();
                                        String imageUrl = miSplashAdInfos.getSplashImageURL();
                                        final String url = miSplashAdInfos.getSplashJumpURL();
                                        // Only a locally cached image is shown; without one, the
                                        // plain countdown runs with the current duration.
                                        if (!TextUtils.isEmpty(localPath)) {
                                            splashDuration = miSplashAdInfos.getSplashDuration();
                                            hasSplashContent = true;
                                            showSplashImage(localPath);
                                            final List<String> reportShows = miSplashAdInfos.getReportShowLinks();
                                            //上报广告显示
                                            for (String reportShow : reportShows) {
                                                ApiClient.getDefault().requestUrl(reportShow, null);
                                            }
                                            final List<String> reportClicks = miSplashAdInfos.getReportClickLinks();
                                            splashImage.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    //上报广告点击
                                                    for (String reportClick : reportClicks) {
                                                        ApiClient.getDefault().requestUrl(reportClick, null);
                                                    }
                                                    splashClicked = true;
                                                    if (countDownTimer != null) {
                                                        countDownTimer.cancel();
                                                    }
                                                    // The next screen is started before the ad link is
                                                    // handled.
                                                    enterNextScreen();
                                                    AdsManager.handleUrl(SplashActivity.this, url);
                                                }
                                            });
                                        }
                                    }
                                    // Runs whether or not a Mi image was shown, using the
                                    // configured duration if one was.
                                    startCountDown();
                                }
                            }
                            break;
                        default:
                            startCountDown();
                            break;
                    }
                } else {
                    startCountDown();
                }
            }
        }else {
            startCountDown();
        }
    }

    /**
     * Shows the stored floating ad only when it is valid and of type 0, with a 3000 ms countdown
     * and a click handler that opens adsUrl after moving on; otherwise only the countdown runs.
     */
    private void showYiSplashAd() {
        AdsInfo adsInfo = AdsManager.getInstance().getFloatingAd();
        if (adsInfo != null && adsInfo.isValid() && adsInfo.type == 0) {
            adType = "yi";
            splashDuration = 3000;
            final String adsUrl = adsInfo.adsUrl;
            String imgUrl = adsInfo.imgUrl;
            showSplashImage(adsInfo.localPath);
            hasSplashContent = true;
            splashImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    splashClicked = true;
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    enterNextScreen();
                    if (!TextUtils.isEmpty(adsUrl)) {
                        AdsManager.handleUrl(SplashActivity.this, adsUrl);
                    }
                }
            });

        }
        // The countdown starts in both cases, so this splash always ends.
        startCountDown();
    }

    /**
     * Passes with a chance of ratio out of 100: a negative ratio never passes and 100 or more
     * always does. For example, ratio 30 passes when nextInt(100) yields 0 to 29, which is 30 of
     * its 100 values.
     */
    private boolean shouldShowAd(int ratio){
        boolean result = false;
        if(ratio >= 0){
            if(ratio >= 100){
                result = true;
            }else{
                Random random = new Random();
                int randomInt = random.nextInt(100);
                if(randomInt < ratio){
                    result = true;
                }
            }
        }
        return result;
    }
}

/*
 * Wraps okhttputils GET requests in a process-wide singleton. init builds the shared OkHttp client
 * and the instance, and each method adds its query parameters and passes the reply to the callback
 * it was given, which parses it. Every URL except those of getModelInfo and requestUrl goes
 * through BaseApiClient.host first.
 */
package com.dorvania.yicamera.api;

import android.content.Context;
import android.location.Location;

import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.api.callback.BaiduCityCallback;
import com.dorvania.yicamera.api.callback.IpApiCallback;
import com.dorvania.yicamera.api.callback.PlatformResultCallback;
import com.dorvania.yicamera.api.callback.SplashAdCallback;
import com.dorvania.yicamera.bean.gson.MiSplashAdInfos;
import com.dorvania.yicamera.config.RegionHelper;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.log.LoggerInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * OkHttp client (through okhttputils) for the calls answered outside the signed platform API: the
 * IP and reverse-geocode city lookups, the splash ads, ad report links and the device model
 * information. init must run once before getInstance.
 */
public class ApiClient {
    private static final String IP_LOCATION_URL = "http://ip-api.example/json";
    private static final String GEOCODER_URL = "http://api.map.example/geocoder/v2/";
    private static final String SPLASH_AD_URL = "https://ad.mi.example/splash/ads";

    private static ApiClient instance;

    public static void init(AntsApplication application) {
        // Connecting times out after 15 s and reading after 20 s; the logger interceptor logs each
        // request under the tag "ApiClient".
        OkHttpUtils.initClient(new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(new LoggerInterceptor("ApiClient", true))
                .build());
        // A later init replaces any instance that getDefault created earlier.
        instance = new ApiClient();
    }

    public static ApiClient getInstance() {
        // This is null until init or getDefault has run.
        return instance;
    }

    /** The client on okhttputils' default OkHttp client, for calls made before init. */
    public static ApiClient getDefault() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * The city of this phone's IP address: the reply has status "success" and city.
     */
    public void getIpLocation(IpApiCallback callback) {
        OkHttpUtils.get().url(BaseApiClient.host(IP_LOCATION_URL)).build().execute(callback);
    }

    /**
     * The city code of a position: the reply has status 0 and result.cityCode.
     */
    public void reverseGeocode(Location location, BaiduCityCallback callback) {
        // location is sent as latitude then longitude joined by a comma, for example
        // "31.23,121.47".
        OkHttpUtils.get().url(BaseApiClient.host(GEOCODER_URL))
                .addParams("location", location.getLatitude() + "," + location.getLongitude())
                .addParams("output", "json")
                .build().execute(callback);
    }

    /**
     * The splash ads for this phone: code 0 and adInfos, parsed whole into MiSplashAdInfos.
     */
    public void getSplashAds(Context context, SplashAdCallback<MiSplashAdInfos> callback) {
        // language and country are the values RegionHelper resolves at the time of the call.
        OkHttpUtils.get().url(BaseApiClient.host(SPLASH_AD_URL))
                .addParams("package", context.getPackageName())
                .addParams("language", RegionHelper.resolveLocale())
                .addParams("country", RegionHelper.getCountryCode())
                .build().execute(callback);
    }

    /**
     * Calls a report link (ad shown or clicked); the answer is not read.
     */
    public void requestUrl(String url, Object tag) {
        // A null callback makes the call fire and forget; the tag lets OkHttpUtils cancel calls by
        // that tag.
        OkHttpUtils.get().url(url).tag(tag).build().execute(null);
    }

    /**
     * The platform information of a device model (by its serial or QR code): code 20000 and data
     * with firmwareBranch, firmwareName, abilities, vendorSummaryUrl.
     */
    public void getModelInfo(String deviceCode, PlatformResultCallback callback) {
        // A new BaseApiClient builds the platform URL here; only code is added as a parameter, and
        // this method adds no signature.
        OkHttpUtils.get().url(new BaseApiClient().buildPltUrl("/v5/devices/model_info"))
                .addParams("code", deviceCode)
                .build().execute(callback);
    }
}

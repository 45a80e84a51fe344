/*
 * Prunes splash pictures from the app's cache folder. loadSplashCache reads the stored ad JSON to
 * find the path to keep, and saveSplashCache keeps none. Both hand that choice to deletePictures,
 * which removes every cache file whose name has the MI_SPLASH_ prefix, except the kept path.
 */
package com.dorvania.yicamera.util;

import android.text.TextUtils;

import com.dorvania.yicamera.AntsApplication;

import org.json.JSONObject;

import java.io.File;

/**
 * Keeps only the current splash ad picture in the cache folder, where FileUtils.downloadToCache
 * puts the pictures as "MI_SPLASH_&lt;name&gt;". The current one is the picture that the splash
 * ad stored under "SPLASH_AD_INFO" names.
 */
public class SplashCacheUtil {
    private static final String PREFIX = "MI_SPLASH_";

    /** At start: deletes cached splash pictures that the stored splash ad does not use. */
    public static void loadSplashCache() {
        // Starting from "" means that missing or unparsable JSON, or an ad without a path, deletes
        // every splash picture.
        String keep = "";
        try {
            JSONObject config = new JSONObject(PreferenceHelper.getInstance().getString("SPLASH_AD_INFO"));
            JSONObject ad = config.optJSONObject("miSplashAdInfos");
            if (ad != null) {
                keep = ad.optString("localCacheAddress");
            }
        } catch (Exception e) {
            // no stored splash ad
        }
        deletePictures(keep);
    }

    /** Before a new splash picture is cached: deletes the ones cached before. */
    public static void saveSplashCache() {
        deletePictures("");
    }

    private static void deletePictures(String keepPath) {
        File[] files = AntsApplication.getInstance().getCacheDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // The kept path must equal the file's absolute path exactly; files without the prefix
            // are never touched.
            if (file.getName().startsWith(PREFIX) && (TextUtils.isEmpty(keepPath) || !file.getAbsolutePath().equals(keepPath))) {
                file.delete();
            }
        }
    }
}

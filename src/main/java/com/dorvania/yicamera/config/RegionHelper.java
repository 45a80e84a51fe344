/*
 * Holds region state in static fields: channel and distribution from the app package, the selected
 * country from preferences, a normalized locale derived from the device locale, and AppConfig
 * flags plus a time zone offset chosen by country. init fills these in order, because the locale
 * and the flags both depend on the country being set first. setCountry later changes the country
 * and re-applies the flags, while the locale and countryCode stay as init left them.
 */
package com.dorvania.yicamera.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dorvania.yicamera.util.PreferenceHelper;
import com.syvolin.log.AntsLog;

import java.util.Locale;
import java.util.TimeZone;

public class RegionHelper {

    /**
     * Default used until init runs, and again when the manifest value is missing.
     */
    public static String channel = "xiaomi";
    public static String distribution = "china";

    /**
     * Overwritten by init and on every getTimeZoneId call.
     */
    private static String timeZoneId = "Asia/Shanghai";
    private static String locale = "zh-CN";

    /**
     * Empty until a country is chosen, so before that every region check returns false.
     */
    private static String country = "";
    /**
     * Starts as "CHN" while country starts empty, so the two differ until init copies country into
     * it.
     */
    private static String countryCode = "CHN";

    public static boolean isDogfood = false;

    public static void init(Context context) {
        channel = getChannel(context);
        distribution = getDistribution(context);
        timeZoneId = TimeZone.getDefault().getID();

        // Reads the stored selection; an empty value leaves country unchanged.
        String selectedCountry = PreferenceHelper.getInstance().getString("LoginSelectedCountry", "");
        if (!TextUtils.isEmpty(selectedCountry)) {
            // "IDN" and "PHL" are folded into "SEA" and written back, so later launches read "SEA"
            // directly.
            if (selectedCountry.equals("IDN") || selectedCountry.equals("PHL")) {
                selectedCountry = "SEA";
                PreferenceHelper.getInstance().putString("LoginSelectedCountry", selectedCountry);
            }
            country = selectedCountry;
        }
        // Runs after country is set, because its China branch depends on it.
        resolveLocale();
        applyRegionFlags();

        // isDogfood is set for exactly two channel values and cleared for any other.
        if (channel.equals("dogfood") || channel.equals("googledogfood")) {
            isDogfood = true;
        } else {
            isDogfood = false;
        }
        // Copied only here, so setCountry does not change it.
        countryCode = country;
    }

    /**
     * Starts from AppConfig.reset, then sets flags for the first matching country. "ISR", "EU" and
     * "SEA" get the same set, and "CHN" gets only regionEnabled and regionExtraEnabled. An
     * unmatched country, such as an empty one, keeps whatever reset left.
     */
    private static void applyRegionFlags() {
        AppConfig.reset();
        if (isUsa()) {
            AppConfig.usaEnabled = true;
            AppConfig.regionEnabled = true;
            AppConfig.nonChinaEnabled = true;
            AppConfig.nonChinaExtraEnabled = true;
            AppConfig.regionExtraEnabled = true;
        } else if (isIsrael() || isEu()) {
            AppConfig.isrEuSeaEnabled = true;
            AppConfig.regionEnabled = true;
            AppConfig.nonChinaEnabled = true;
            AppConfig.nonChinaExtraEnabled = true;
            AppConfig.regionExtraEnabled = true;
        } else if (isSoutheastAsia()) {
            AppConfig.isrEuSeaEnabled = true;
            AppConfig.regionEnabled = true;
            AppConfig.nonChinaEnabled = true;
            AppConfig.nonChinaExtraEnabled = true;
            AppConfig.regionExtraEnabled = true;
        } else if (isTaiwan() || isKorea()) {
            AppConfig.regionEnabled = true;
            AppConfig.nonChinaEnabled = true;
            AppConfig.nonChinaExtraEnabled = true;
            AppConfig.regionExtraEnabled = true;
        } else if (isChina()) {
            AppConfig.regionEnabled = true;
            AppConfig.regionExtraEnabled = true;
        } else if (isJapan()) {
            AppConfig.regionEnabled = true;
            AppConfig.nonChinaEnabled = true;
            AppConfig.nonChinaExtraEnabled = true;
            AppConfig.regionExtraEnabled = true;
        }

        // Offset in hours: 8 for "CHN" or "TWN", 9 for "KOR", and 0 for anything else, including
        // an empty country.
        if (isChina() || isTaiwan()) {
            AppConfig.timeZoneOffset = 8;
        } else if (isKorea()) {
            AppConfig.timeZoneOffset = 9;
        } else {
            AppConfig.timeZoneOffset = 0;
        }
    }

    /**
     * Re-reads the default zone on each call, so a change made while running is picked up.
     */
    public static String getTimeZoneId() {
        timeZoneId = TimeZone.getDefault().getID();
        return timeZoneId;
    }

    /**
     * Builds language-country from the default locale and maps it onto a fixed set of tags. For
     * country "CHN", anything but "zh-CN" becomes "en-US". Elsewhere, "zh-CN" and "zh-TW" stay and
     * other languages map by prefix, so "fr-CA" gives "fr-FR", while "zh-HK" or "pt-BR" give
     * "en-US".
     */
    public static String resolveLocale() {
        Locale l = Locale.getDefault();
        // This local shadows the static field, which is reached as RegionHelper.country below.
        String country = l.getCountry();
        String locale = l.getLanguage() + "-" + country;
        if (RegionHelper.country.equals("CHN")) {
            if (!"zh-CN".equals(locale)) {
                locale = "en-US";
            }
        } else {
            if ("zh-CN".equals(locale) || "zh-TW".equals(locale)) {
                // zh-CN and zh-TW are kept unchanged
            } else if (locale.startsWith("ko")) {
                locale = "ko-KR";
            } else if (locale.startsWith("en")) {
                locale = "en-US";
            } else if (locale.startsWith("fr")) {
                locale = "fr-FR";
            } else if (locale.startsWith("es")) {
                locale = "es-ES";
            } else if (locale.startsWith("it")) {
                locale = "it-IT";
            } else if (locale.startsWith("de")) {
                locale = "de-DE";
            } else if (locale.startsWith("ja")) {
                locale = "ja-JP";
            } else {
                locale = "en-US";
            }
        }
        RegionHelper.locale = locale;
        return RegionHelper.locale;
    }

    public static String getCountry() {
        return country;
    }

    public static String getCountryCode() {
        return countryCode;
    }

    /**
     * These checks are exact, case-sensitive comparisons against the stored code.
     */
    public static boolean isChina() {
        return country.equals("CHN");
    }

    public static boolean isTaiwan() {
        return country.equals("TWN");
    }

    public static boolean isKorea() {
        return country.equals("KOR");
    }

    public static boolean isUsa() {
        return country.equals("USA");
    }

    public static boolean isIsrael() {
        return country.equals("ISR");
    }

    public static boolean isEu() {
        return country.equals("EU");
    }

    public static boolean isSoutheastAsia() {
        return country.equals("SEA");
    }

    public static boolean isJapan() {
        return country.equals("JPN");
    }

    /**
     * Persists the value under the same key init reads, then recomputes the flags.
     */
    public static void setCountry(String country) {
        RegionHelper.country = country;
        PreferenceHelper.getInstance().putString("LoginSelectedCountry", RegionHelper.country);
        applyRegionFlags();
    }


    /**
     * An empty or missing meta value falls back to the same default as the channel field.
     */
    private static String getChannel(Context context) {
        String c = readManifestMeta(context, "UMENG_CHANNEL");
        return TextUtils.isEmpty(c) ? "xiaomi" : c;
    }

    /**
     * Returns a fixed value; the context is not used.
     */
    private static String getDistribution(Context context) {
        return "international";
    }

    /**
     * Returns null when the package lookup fails.
     */
    private static String readManifestMeta(Context context, String key) {
        String value = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            value = appInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            AntsLog.d("get manifest meta data error", e.toString());
        }
        return value;
    }

}

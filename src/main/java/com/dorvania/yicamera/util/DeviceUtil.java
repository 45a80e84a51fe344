/*
 * Independent static helpers for devices: decoding hex ciphertext, choosing a model-name string
 * from a device and its info response, mapping the app region to a server-region code, decoding
 * image bytes, comparing doubles exactly, and turning alarm weekday lists into localized text. No
 * state is shared between calls.
 */
package com.dorvania.yicamera.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.log.AntsLog;

import java.math.BigDecimal;

public class DeviceUtil {

    public static String getDefaultPassword(String uid) {
        return "888888";
    }

    /**
     * Decodes res from hex and decrypts it with a key made from key's bytes in the platform
     * default charset; any exception yields "".
     */
    public static String decryptString(String key, String res) {
        String result = "";
        try {
            AesDecryptor decryptor = new AesDecryptor(key.getBytes());
            result = new String(decryptor.decrypt(hexToBytes(res)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean isGoogleVariant() {
        return "google".equals("360");
    }

    /**
     * Returns null for null or odd-length input. Each pair of hex digits becomes one byte, so
     * "0aff" gives 10 and -1. Non-hex characters throw NumberFormatException.
     */
    public static byte[] hexToBytes(String paramString) {
        if (paramString != null) {
            int i = paramString.length();
            if (i % 2 != 1) {
                byte[] arrayOfByte = new byte[i / 2];
                for (int j = 0; j != i / 2; j++)
                    arrayOfByte[j] = ((byte) Integer.parseInt(paramString.substring(j * 2, j * 2 + 2), 16));
                return arrayOfByte;
            }
        }
        return null;
    }

    /**
     * Returns "" when the uid is unknown or the device has no serial. Otherwise it returns the
     * whole serial when showIncompleteString is true, or else at most its first ten characters.
     */
    public static String getShowDeviceId(String uid, boolean showIncompleteString) {
        String showDeviceId = "";

        DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        AntsLog.d("", "showDeviceId info=" + deviceInfo);
        if (deviceInfo == null) {
            return showDeviceId;
        }
        showDeviceId = deviceInfo.sn;
        AntsLog.d("", "showDeviceId info.showDid=" + deviceInfo.sn);
        if (TextUtils.isEmpty(showDeviceId)) {
            return "";
        }
        if (showIncompleteString) {
            return showDeviceId;
        } else {
            return showDeviceId.substring(0, Math.min(10, showDeviceId.length()));
        }
    }

    public static String getModelName() {
        return "familymonitor-y10y22-manual";
    }

    /**
     * Model checks run in a fixed order, so a device matching more than one gets the first name,
     * and the common model returns its coverUrl. Other devices fall back on region, then on
     * version_type when interface_version is 7 or more, and on language for older firmware.
     */
    public static String getDeviceModelName(DeviceInfo deviceInfo, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp) {
        if (deviceInfo == null || deviceInfoResp == null) {
            return "familymonitor";
        }
        if (deviceInfo.isModelHtwo1()) {
            return deviceInfoResp.version_type == 100 || deviceInfoResp.version_type == 103 ? "familymonitor-h21-dogfood" : "familymonitor-h21";
        } else if (deviceInfo.isModelH19()) {
            return "familymonitor-h19";
        } else if (deviceInfo.isModelH20()) {
            return "familymonitor-h20";
        } else if (deviceInfo.isModelY20()) {
            return "familymonitor-y20";
        } else if (deviceInfo.isModelH30()) {
            return "familymonitor-h30";
        } else if (deviceInfo.isModelV1() && deviceInfoResp.hardware_version == 10) {
            return "familymonitor-y18";
        } else if (deviceInfo.isModelY10()) {
            return "familymonitor-y10";
        } else if (deviceInfo.isModelY19()) {
            return "familymonitor-y19";
        } else if (deviceInfo.isModelCommon()) {
            return deviceInfo.coverUrl;
        }
        if (RegionHelper.isChina()) {
            return "familymonitor";
        } else if (deviceInfoResp.interface_version >= 7) {
            if (deviceInfoResp.version_type == 1) {
                return "familymonitor";
            } else if (deviceInfoResp.version_type == 2) {
                return "familymonitor-kor";
            } else if (deviceInfoResp.version_type == 3) {
                return "familymonitor";
            } else if (deviceInfoResp.version_type == 4) {
                return "familymonitor-isr";
            } else if (deviceInfoResp.version_type == 5) {
                return "familymonitor-sea";
            } else {
                return "familymonitor";
            }
        } else if (deviceInfoResp.language == 2) {
            return "familymonitor-kor";
        }
        return "familymonitor";
    }

    /**
     * Regions are checked in order; any region not listed maps to "mieu".
     */
    public static String getRegionCode() {
        if (RegionHelper.isChina()) {
            return "micn";
        } else if (RegionHelper.isUsa()) {
            return "mius";
        } else if (RegionHelper.isKorea() || RegionHelper.isTaiwan() || RegionHelper.isSoutheastAsia() || RegionHelper.isJapan()) {
            return "aws";
        }
        return "mieu";
    }

    /**
     * Returns null for empty data or bytes that BitmapFactory cannot decode.
     */
    public static Drawable decodeDrawable(Resources resources, byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        } else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null)
                return new BitmapDrawable(resources, bitmap);
        }
        return null;
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so 0.1+0.2 compared with 0.3 returns 1.
     */
    public static int compareDecimal(double value1, double value2) {
        BigDecimal decimal1 = new BigDecimal(value1);
        BigDecimal decimal2 = new BigDecimal(value2);
        return decimal1.compareTo(decimal2);
    }

    /**
     * Builds the display text for a comma-separated list of alarm weekdays (1-7).
     */
    public static String formatAlarmDays(Context context, String alertWeeks) {
        String weeklyContext;
        if (TextUtils.isEmpty(alertWeeks)) {
            weeklyContext = context.getString(R.string.camera_setting_alarm_customize_once);
        } else if (alertWeeks.equals("2,3,4,5,6")) {
            weeklyContext = context.getString(R.string.camera_alarm_customize_workday);
        } else if (alertWeeks.equals("1,7")) {
            weeklyContext = context.getString(R.string.camera_alarm_customize_weekend);
        } else if (alertWeeks.equals("1,2,3,4,5,6,7")) {
            weeklyContext = context.getString(R.string.camera_alarm_customize_everyday);
        } else {
            StringBuilder builder = new StringBuilder();
            String[] array = alertWeeks.split(",");
            String[] calendarTime = context.getResources().getStringArray(R.array.alert_calendar_time);
            for (String week : array) {
                // Each day number n picks entry n-1, so "1,3" joins entries 0 and 2; a number
                // outside the array's range throws.
                builder.append(calendarTime[Integer.parseInt(week) - 1]).append("、");
            }
            // Drops the final "、" separator.
            weeklyContext = builder.toString().substring(0, builder.length() - 1);
        }
        return weeklyContext;
    }

}

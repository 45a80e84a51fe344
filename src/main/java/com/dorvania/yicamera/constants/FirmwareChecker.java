package com.dorvania.yicamera.constants;

import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionHelper;

public class FirmwareChecker {
    public static boolean enabled = false;
    public static String note = "";

    // App ID
    public static String appId = "your.app.id";
    /** Model read from the app-version QR code, which picks the barcode tips animation. */
    public static String deviceModel = "";
    /** Whether the chosen camera type is a Mi one. */
    public static boolean flag = false;
    /** The Wi-Fi of the last configuration and whether its saved password was cleared then. */
    public static String lastWifiName = "";
    public static boolean lastPasswordCleared = false;

    // 1.9.1.0G;  1.8.7.0B; 1.8 7.0A;  2.1.1;
    public static boolean isFirmwareSupported(String version, DeviceInfo deviceInfo) {
        // Uses plain String.compareTo, so versions are ordered character by character. Works only
        // while the compared versions keep the same digit widths; "1.10" would sort below "1.9".
        if (RegionHelper.isChina()) {
            // Each clause passes when the device is not that model, so an unknown model is always
            // supported.
            return (!deviceInfo.isModelH19() || version.compareTo("1.9.1.0G_201701161401") >= 0) &&
                    (!deviceInfo.isModelV1() || version.compareTo("1.8.7.0B_201703271516") >= 0);
        } else {
            // Outside China the V1 floor differs ("0A" build) and an extra minimum applies to the
            // model checked by isModelHtwo1.
            return (!deviceInfo.isModelH19() || version.compareTo("1.9.1.0G_201701161401") >= 0) &&
                    (!deviceInfo.isModelV1() || version.compareTo("1.8.7.0A_201702081101") >= 0) &&
                    (!deviceInfo.isModelHtwo1() || version.compareTo("2.1.1_20161111195700") >= 0);
        }
    }
}

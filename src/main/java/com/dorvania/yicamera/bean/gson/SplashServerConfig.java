/*
 * Plain settings holder. Only miRatio, tencentRatio and openBackgroundSwitch have getters; the
 * other fields are read directly.
 */
package com.dorvania.yicamera.bean.gson;

/**
 * The splash ad settings of the app config ("3rdparty_ads"; field names are its JSON keys).
 */
public class SplashServerConfig {
    public String adChannel;
    public int displayTimes;
    /**
     * Keeps this spelling as it stands, because it has to match the key.
     */
    public int minBGSwitchInternal;
    public int miRatio;
    public int tencentRatio;
    public boolean openBackgroundSwitch;

    public int getMiRatio() {
        return miRatio;
    }

    public int getTencentRatio() {
        return tencentRatio;
    }

    public boolean isOpenBackgroundSwitch() {
        return openBackgroundSwitch;
    }
}

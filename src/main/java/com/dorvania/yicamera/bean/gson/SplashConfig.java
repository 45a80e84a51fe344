/*
 * Plain holder with no logic. miSplashAdInfos nests the whole Mi reply, including
 * localCacheAddress, inside the saved JSON.
 */
package com.dorvania.yicamera.bean.gson;

/**
 * The splash ad chosen for the next start, kept as JSON in the preferences: the ad channel, the
 * percentage of starts that show it, how often a Tencent ad is shown a day and the Mi ad with its
 * cached image.
 */
public class SplashConfig {
    public String adType;
    public int ratio;
    public int gdtShowTimes;
    public MiSplashAdInfos miSplashAdInfos;
}

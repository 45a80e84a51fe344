/*
 * Holds the splash ad reply and exposes its first ad through flat getters, so callers never index
 * adInfos themselves.
 */
package com.dorvania.yicamera.bean.gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The reply of the splash ad server (field names are its JSON keys): the ads of this start, of
 * which the first is shown. localCacheAddress is where its image was saved.
 */
public class MiSplashAdInfos {
    public int code;
    public List<AdInfo> adInfos;
    public String localCacheAddress;

    public static class AdInfo {
        public int targetType;
        public String splashImageURL;
        public String splashJumpURL;
        public int splashDuration;
        public List<String> reportShowLinks;
        public List<String> reportClickLinks;
    }

    private AdInfo first() {
        // Falls back to a fresh empty AdInfo when the list is null or empty, so the getters return
        // 0 or null instead of throwing. For example, an empty reply makes getSplashDuration()
        // return 0.
        return adInfos == null || adInfos.isEmpty() ? new AdInfo() : adInfos.get(0);
    }

    public String getLocalCacheAddress() {
        return localCacheAddress;
    }

    public int getTargetType() {
        return first().targetType;
    }

    public String getSplashImageURL() {
        return first().splashImageURL;
    }

    public String getSplashJumpURL() {
        return first().splashJumpURL;
    }

    public int getSplashDuration() {
        return first().splashDuration;
    }

    public List<String> getReportShowLinks() {
        List<String> links = first().reportShowLinks;
        // A missing link list becomes a new empty list, so callers can loop over the result
        // without a null check. The fallback is not stored back.
        return links == null ? new ArrayList<String>() : links;
    }

    public List<String> getReportClickLinks() {
        List<String> links = first().reportClickLinks;
        return links == null ? new ArrayList<String>() : links;
    }
}

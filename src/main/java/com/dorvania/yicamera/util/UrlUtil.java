package com.dorvania.yicamera.util;

/**
 * URL helpers.
 */
public class UrlUtil {

    /** Wraps an encrypted picture's URL and key in the local URL that CameraDataFetcher decrypts. */
    public static String buildUrl(String url, String password) {
        return LocalUrlCodec.buildLocalUrl(url, password);
    }
}

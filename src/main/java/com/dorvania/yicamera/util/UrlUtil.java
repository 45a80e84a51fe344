package com.dorvania.yicamera.util;

import android.net.Uri;

/**
 * URL helpers.
 */
public class UrlUtil {

    /** Adds the picture password to the URL as the "password" query parameter. */
    public static String buildUrl(String url, String password) {
        return Uri.parse(url).buildUpon().appendQueryParameter("password", password).build().toString();
    }
}

package com.dorvania.yicamera.util;

import android.net.Uri;
import android.util.Pair;

import com.syvolin.camera.util.Base64;

public class LocalUrlCodec {

    /**
     * 把原始URL与密钥封装在（伪）URL中
     */
    public static String buildLocalUrl(String targetUrl, String key) {
        String origin = new String(Base64.encode(targetUrl.getBytes()));
        // Both values go through Uri.encode so that Base64 characters such as '+', '/' and '='
        // survive as query values.
        String safeUrl = "shttp://local?secret=" + Uri.encode(key) + "&origin=" + Uri.encode(origin);
        return safeUrl;
    }

    /**
     * 从（伪）URL中解析出原始URL与密钥
     */
    public static Pair<String, String> parseLocalUrl(String localUrl) {
        Uri uri = Uri.parse(localUrl);
        String origin = new String(Base64.decode(uri.getQueryParameter("origin")));
        String secret = uri.getQueryParameter("secret");
        return new Pair<>(origin, secret);
    }
}

/*
 * Computes an HMAC-SHA256 over a string with the key held by a lazily created singleton and
 * returns it as single-line Base64; callers obtain the shared instance via getInstance, then call
 * sign.
 */
package com.dorvania.yicamera.util;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 使用HmacSHA256对字符串签名，结果以Base64返回
 */

public class HmacSigner {

    private static HmacSigner instance = null;
    private String secretKey = "YOUR_HMAC_SECRET_KEY";

    private HmacSigner() {

    }

    public static synchronized HmacSigner getInstance() {
        if (instance == null) instance = new HmacSigner();
        return instance;
    }

    public String sign(String content) {
        Mac hmacSha256;
        // Returns null if the Mac cannot be created or initialized; the key bytes are UTF-8, while
        // the content bytes use the platform default charset.
        try {
            hmacSha256 = Mac.getInstance("HmacSHA256");
            SecretKeySpec key_spec = new SecretKeySpec(secretKey.getBytes("UTF-8"), hmacSha256.getAlgorithm());
            hmacSha256.init(key_spec);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        byte[] rst = hmacSha256.doFinal(content.getBytes());
        return new String(Base64.encode(rst, Base64.NO_WRAP));
    }

}

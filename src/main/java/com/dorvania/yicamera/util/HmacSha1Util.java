/*
 * Computes HMAC-SHA1 signatures of UTF-8 text as single-line Base64. A private helper does the
 * work and returns null on any failure, and the two public methods pass their data and key
 * straight to it; one of them also writes the input and the signature to the debug log.
 */
package com.dorvania.yicamera.util;

import android.util.Base64;

import com.syvolin.log.AntsLog;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA1 digests, Base64 encoded on one line like HmacSigner's HMAC-SHA256 ones. Text and key
 * are UTF-8 encoded.
 */
public class HmacSha1Util {
    private static final String TAG = "HmacSha1Util";

    /** Returns null if the Mac cannot be created or initialised. */
    private static String hmacSha1(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // The key bytes are wrapped under the Mac's own algorithm name, so the key spec and
            // the digest always agree.
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), mac.getAlgorithm()));
            return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            AntsLog.e(TAG, "hmacSha1: " + e);
            return null;
        }
    }

    /** Signs a request's parameter string with the secret and logs what was signed. */
    public static String hmacSha1Logged(String data, String secret) {
        String result = hmacSha1(data, secret);
        AntsLog.d(TAG, "sign \"" + data + "\" -> " + result);
        return result;
    }

    /** The digest of a value keyed by the device uid, so the value itself is never sent. */
    public static String hmacSha1WithDefaultSalt(String value, String uid) {
        return hmacSha1(value, uid);
    }
}

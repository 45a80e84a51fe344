/*
 * Decrypts a slice of a byte array with AES/ECB without padding, using the ASCII bytes of a string
 * as the key. Any failure is printed and returned as null, so callers check for null instead of
 * catching.
 */
package com.dorvania.yicamera.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    /**
     * Example: offset 4 and length 32 decrypt input[4..35] into a new 32-byte array. The length
     * must be a multiple of 16 because no padding is removed.
     */
    public static byte[] decrypt(byte[] input, int offset, int length, String defKey) {
        byte[] inputCrypt = null;
        try {
            CipherHolder cipherHolder = createCipher(defKey);
            inputCrypt = cipherHolder.cipher.doFinal(input, offset, length);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return inputCrypt;
    }

    /**
     * A key string of 16, 24 or 32 ASCII characters gives AES-128, -192 or -256. Other lengths
     * make init fail and leave cipher null, and decrypt's catch then returns null.
     */
    private static CipherHolder createCipher(String defKey) {
        Cipher cipher = null;
        try {
            byte[] key = defKey.getBytes("ASCII");
            SecretKeySpec aesKeySpec = new SecretKeySpec(key, "AES");
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, aesKeySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new CipherHolder(defKey, cipher);
    }

    static class CipherHolder {
        public String key;
        public Cipher cipher;

        public CipherHolder(String key, Cipher cipher) {
            this.key = key;
            this.cipher = cipher;
        }
    }
}

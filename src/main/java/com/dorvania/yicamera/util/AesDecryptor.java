/*
 * Decrypts whole byte arrays with AES in ECB mode with PKCS7 padding, using either a
 * caller-supplied key or a fresh random 256-bit key. Each decrypt call builds a new Cipher from
 * the stored key, so an instance carries no cipher state between calls.
 */
package com.dorvania.yicamera.util;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * aes解密操作
 */

public class AesDecryptor {

    private String transformation = "AES/ECB/PKCS7Padding";
    private  final String algorithm = "AES";
    private SecretKey key;
    private  byte[] keyBytes;

    /**
     * Uses a random 256-bit key, and keyBytes keeps the raw 32 bytes that key was built from.
     */
    public AesDecryptor() {
        keyBytes = generateKey();
        key = new SecretKeySpec(keyBytes, algorithm);
    }

    public AesDecryptor(byte[] keyBytes) {
        key = new SecretKeySpec(keyBytes, algorithm);
    }

    private byte[] generateKey() {
        KeyGenerator keyGenerator = null;
        try {
            keyGenerator = KeyGenerator.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        keyGenerator.init(256);
        SecretKey key = keyGenerator.generateKey();
        return key.getEncoded();
    }

    /**
     * Throws if the key does not match, the input is not a multiple of 16 bytes, or the padding is
     * bad; the catch passes the exception on unchanged.
     */
    public byte[] decrypt(byte[] bin) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(bin);
        } catch (Exception e) {
            throw e;
        }
    }
}

/*
 * Decrypts a packet whose first four bytes hold the valid length, using at most the first 16 key
 * characters, and zeroes every byte past that length. Returns null when decryption fails.
 */
package com.dorvania.yicamera.util;

import com.tutk.IOTC.Packet;

import java.util.Arrays;

public class PacketDecoder {

    public static byte[] decryptPacket(byte[] input, String defKey) {
        byte[] outputBytes = null;
        // Cutting the key to 16 characters gives a 16-byte AES-128 key when the text is ASCII.
        if (defKey.length() > 16) {
            defKey = defKey.substring(0, 16);
        }

        try {
            int size = Packet.byteArrayToInt(input, 0, false);
            int contentSize = input.length - 4;
            byte[] contentBytes = AesUtil.decrypt(input, 4, contentSize, defKey);
            if (contentBytes != null) {
                outputBytes = contentBytes;
                //有效长度之后的字节补0
                if (size < outputBytes.length) {
                    // Example: size 20 with 32 decrypted bytes zeroes bytes 20 to 31, and the
                    // array keeps its full decrypted length.
                    Arrays.fill(outputBytes, size, outputBytes.length, (byte) 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            outputBytes = null;
        }
        return outputBytes;
    }
}

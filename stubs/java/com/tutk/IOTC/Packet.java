// Stand-in for the TUTK (Kalay) SDK's Packet byte helpers.
package com.tutk.IOTC;

public class Packet {
    /** Reads 4 bytes at offset as an int, big-endian if bigEndian, else little-endian. */
    public static int byteArrayToInt(byte[] b, int offset, boolean bigEndian) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            int shift = bigEndian ? 24 - 8 * i : 8 * i;
            value |= (b[offset + i] & 0xff) << shift;
        }
        return value;
    }
}

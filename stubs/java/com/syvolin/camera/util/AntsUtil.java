// Stand-in for the camera SDK's AntsUtil image helper.
package com.syvolin.camera.util;

public class AntsUtil {
    /** Planar I420 (Y, U, V planes) to semi-planar NV21 (Y plane, then interleaved V/U). */
    public static byte[] yuv420pToyuv420sp(byte[] yuv420p, int width, int height) {
        int ySize = width * height;
        int quarter = ySize / 4;
        byte[] out = new byte[ySize + 2 * quarter];
        System.arraycopy(yuv420p, 0, out, 0, ySize);
        for (int i = 0; i < quarter; i++) {
            out[ySize + 2 * i] = yuv420p[ySize + quarter + i];
            out[ySize + 2 * i + 1] = yuv420p[ySize + i];
        }
        return out;
    }
}

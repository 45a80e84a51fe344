/*
 * Holds one frame's YUV bytes with their width and height, and can be serialized or deep-copied.
 */
package com.syvolin.camera.sdk;

import java.io.Serializable;

public class YUVData implements Serializable {
    private static final long serialVersionUID = 1;
    public int height;
    public byte[] yuvbuf;
    public int width;

    public YUVData() {
    }

    /**
     * Stores the array reference as given, so the caller and this object share the bytes.
     */
    public YUVData(byte[] yuvbuf, int width, int height) {
        this.yuvbuf = yuvbuf;
        this.width = width;
        this.height = height;
    }

    /**
     * Copies the byte array so the copy does not share bytes with the original; returns null when
     * yuvbuf is null.
     */
    @Override
    public YUVData clone() {
        if (this.yuvbuf == null) {
            return null;
        }
        YUVData rst = new YUVData();
        rst.width = this.width;
        rst.height = this.height;
        rst.yuvbuf = (byte[]) this.yuvbuf.clone();
        return rst;
    }
}

// Stand-in for the Xiaomi fastvideo library's VideoFrame: a decoded frame as reported to
// DecodeOneVideoFrameCallback.
package com.xiaomi.fastvideo;

public class VideoFrame {
    /** Seconds. */
    public long timeStamp;
}

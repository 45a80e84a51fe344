// Stand-in for the Xiaomi fastvideo library's DecodeOneVideoFrameCallback.
package com.xiaomi.fastvideo;

public interface DecodeOneVideoFrameCallback {
    void onDecodeOneVideoFrameFinish(VideoFrame frame);
}

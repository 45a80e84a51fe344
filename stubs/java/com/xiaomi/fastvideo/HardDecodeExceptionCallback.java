// Stand-in for the Xiaomi fastvideo library's HardDecodeExceptionCallback: decoder failures and
// timing reported to the player's owner.
package com.xiaomi.fastvideo;

public interface HardDecodeExceptionCallback {
    void onHardDecodeException(Exception e);

    void onOtherException(Throwable t);

    void onDecodePerformance(long time);
}

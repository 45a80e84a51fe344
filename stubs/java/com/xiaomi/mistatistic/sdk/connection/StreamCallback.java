// Stand-in for Xiaomi MiStat statistics SDK: com.xiaomi.mistatistic.sdk.connection.StreamCallback
// (told when a monitored stream fails or is closed).
package com.xiaomi.mistatistic.sdk.connection;

public interface StreamCallback {
    void reportError(Exception e);

    void onStreamClosed();
}

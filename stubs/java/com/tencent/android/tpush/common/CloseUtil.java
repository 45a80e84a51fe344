// Stand-in for Tencent XG push SDK: com.tencent.android.tpush.common.CloseUtil.
package com.tencent.android.tpush.common;

import java.io.Closeable;
import java.net.Socket;

public class CloseUtil {

    public static void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }
}

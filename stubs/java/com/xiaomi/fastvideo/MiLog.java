// Stand-in for the Xiaomi fastvideo library's log switch.
package com.xiaomi.fastvideo;

public class MiLog {
    static boolean debug;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }
}

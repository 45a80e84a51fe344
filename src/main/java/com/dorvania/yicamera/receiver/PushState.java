/*
 * Keeps a static flag and count shared across the process; the flag can be read and set, the count
 * only set.
 */
package com.dorvania.yicamera.receiver;

public class PushState {
    private static Boolean flag = false;
    private static int count = 0;

    public static Boolean getFlag() {
        return flag;
    }

    public static void setFlag(Boolean flag) {
        PushState.flag = flag;
    }

    public static void setCount(int count) {
        PushState.count = count;
    }
}

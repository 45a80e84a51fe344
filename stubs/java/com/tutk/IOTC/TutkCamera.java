// Stand-in for the TUTK (Kalay) IOTC/AV SDK's start and stop: the cameras here are the plain
// stand-in in com.syvolin.camera.sdk, which needs no P2P module, so both do nothing.
package com.tutk.IOTC;

public class TutkCamera {
    public static void init() {
    }

    public static void uninit() {
    }
}

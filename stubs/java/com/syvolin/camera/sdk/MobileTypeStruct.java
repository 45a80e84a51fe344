// Stand-in for the camera SDK's MobileTypeStruct: talk-audio tuning values of one phone type.
package com.syvolin.camera.sdk;

public class MobileTypeStruct {
    public int delay;
    public int threshold;
    public int gainMax;
    public int gainOld;
    public int gainNew;

    public MobileTypeStruct(int delay, int threshold, int gainMax, int gainOld, int gainNew) {
        this.delay = delay;
        this.threshold = threshold;
        this.gainMax = gainMax;
        this.gainOld = gainOld;
        this.gainNew = gainNew;
    }
}

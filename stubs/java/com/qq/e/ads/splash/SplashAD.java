// Stand-in for Tencent GDT ads SDK: com.qq.e.ads.splash.SplashAD. There is no ad service, so every
// request reports no ad to the listener (on the main thread, after the constructor returns), and
// the caller falls back as it does for an empty fill.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    /** The ad service's code for "no ad to show". */
    private static final int NO_AD = 5004;

    /**
     * Uses only the listener; the GDT SDK would fetch within fetchDelay and show the ad in
     * container.
     */
    public SplashAD(Activity activity, ViewGroup container, View skipContainer, String appId,
                    String posId, final SplashADListener listener, int fetchDelay) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(new AdError(NO_AD, "no ad"));
            }
        });
    }
}

// Stand-in for the "mxupdateandroidmodule" banner/ads module: com.keien.mxupdateandroidmodule.MxBannerManage.
// There is no banner service, so an update answers with no banners (two empty lists), on the main
// thread.
package com.keien.mxupdateandroidmodule;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.keien.mxupdateandroidmodule.utils.Backbean;

import java.util.ArrayList;

public class MxBannerManage {

    public MxBannerManage(Activity activity) {
    }

    public void update(String appId, final Backbean callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.Callblackbean(new ArrayList<String>(), new ArrayList<String>());
            }
        });
    }
}

// Stand-in for the R class of the banner module (package com.hzaizb.live): its ids are the app's
// own, as a library's R ids are once merged into the app.
package com.hzaizb.live;

public final class R {
    public static final class id {
        public static final int mxcounent = com.dorvania.yicamera.R.id.mxcounent;
    }
}

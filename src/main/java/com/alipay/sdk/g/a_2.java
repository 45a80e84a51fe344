/*
 * Holds an Activity and a ProgressDialog: a() reports whether the dialog is showing, and b() calls
 * c() before posting a task that carries a text argument. Both post to the UI thread only while
 * the activity is non-null and not finishing.
 */
package com.alipay.sdk.g;

import android.app.Activity;
import android.app.ProgressDialog;

public final class a_2 {
    ProgressDialog b;
    Activity a;

    public a_2(Activity activity) {
        this.a = activity;
    }

    public final boolean a() {
        return this.b != null && this.b.isShowing();
    }

    public final void b() {
        c();
        b showTask = new b(this, "\u6b63\u5728\u52a0\u8f7d");
        if (this.a != null && !this.a.isFinishing()) {
            this.a.runOnUiThread(showTask);
        }
    }

    public final void c() {
        c dismissTask = new c(this);
        if (this.a != null && !this.a.isFinishing()) {
            this.a.runOnUiThread(dismissTask);
        }
    }
}

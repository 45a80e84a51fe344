// Stand-in for an Alipay SDK internal (com.alipay.sdk.g.b, shrunk name): the task that shows the
// loading dialog of com.alipay.sdk.g.a_2 with a message.
package com.alipay.sdk.g;

import android.app.ProgressDialog;

final class b implements Runnable {
    private final a_2 loading;
    private final String message;

    b(a_2 loading, String message) {
        this.loading = loading;
        this.message = message;
    }

    @Override
    public void run() {
        if (loading.b == null) {
            loading.b = new ProgressDialog(loading.a);
        }
        loading.b.setMessage(message);
        loading.b.setCancelable(false);
        loading.b.show();
    }
}

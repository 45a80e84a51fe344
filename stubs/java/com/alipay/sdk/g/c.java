// Stand-in for an Alipay SDK internal (com.alipay.sdk.g.c, shrunk name): the task that dismisses
// the loading dialog of com.alipay.sdk.g.a_2.
package com.alipay.sdk.g;

final class c implements Runnable {
    private final a_2 loading;

    c(a_2 loading) {
        this.loading = loading;
    }

    @Override
    public void run() {
        if (loading.b != null && loading.b.isShowing()) {
            loading.b.dismiss();
        }
        loading.b = null;
    }
}

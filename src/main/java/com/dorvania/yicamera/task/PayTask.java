/*
 * Runs a payment request off the UI thread and turns its outcome into an app result code.
 * doInBackground passes execute's first argument to an SDK object built on the activity and
 * extracts a status string with PayResultParser; onPostExecute, on the UI thread, maps that status
 * to a callback code and, in most cases, an order status update through CloudApi2.
 */
package com.dorvania.yicamera.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.util.PayResultParser;

public class PayTask extends AsyncTask<String, Object, String> {
    private Activity activity;
    private String orderInfo;
    private String tradeNo;
    private PayCallback callback;

    public PayTask(Activity activity, String orderInfo, String tradeNo, PayCallback callback) {
        this.orderInfo = orderInfo;
        this.callback = callback;
        this.activity = activity;
        this.tradeNo = tradeNo;
    }

    @Override
    protected String doInBackground(String... params) {
        com.alipay.sdk.app.b aliPay = new com.alipay.sdk.app.b(activity);
        String sResult = aliPay.a(params[0]);
        PayResultParser parser = new PayResultParser(sResult);
        return parser.getResultStatus();
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Mapping: "9000" gives 5000 plus a success statistic and order status 2; "8000" gives
        // 5003 and status 1; "6001" gives 5002 with no order update; anything else, null included,
        // gives 5001 and status -1.
        if (TextUtils.equals(s, "9000")) {
            // callback is used without a null check, so it must be supplied.
            callback.onResult(5000);
            StatisticHelper.sendPayCloudStorageSuccess(activity, true);
            CloudApi2.updateOrderStatus(tradeNo, 2);
        } else {
            if (TextUtils.equals(s, "8000")) {
                callback.onResult(5003);
                CloudApi2.updateOrderStatus(tradeNo, 1);
            } else if (TextUtils.equals(s, "6001")) {
                callback.onResult(5002);
            } else {
                callback.onResult(5001);
                CloudApi2.updateOrderStatus(tradeNo, -1);
            }
        }
    }

    public interface PayCallback {
        void onResult(int result);
    }

}

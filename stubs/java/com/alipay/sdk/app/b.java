// Stand-in for the Alipay SDK's pay task (com.alipay.sdk.app.PayTask, called under its shrunk name
// com.alipay.sdk.app.b): a(orderInfo) is pay(orderInfo). There is no Alipay here, so every payment
// ends unpaid: it answers as the SDK does when the user leaves the payment (resultStatus 6001,
// cancelled). Only a test's own call to setResultStatusForTest may change that answer.
package com.alipay.sdk.app;

import android.app.Activity;

public class b {
    /** The SDK's status for a payment the user cancelled. */
    private static final String CANCELLED = "6001";

    private static volatile String testResultStatus;

    public b(Activity activity) {
    }

    /** Pays the signed order string and returns the SDK's result string. */
    public String a(String orderInfo) {
        // Returns at once and ignores orderInfo, unlike the SDK's pay, which opens the Alipay
        // payment screen and waits while the user pays.
        String status = testResultStatus != null ? testResultStatus : CANCELLED;
        return "resultStatus={" + status + "};memo={};result={}";
    }

    /**
     * Test hook, called by nothing in the app: makes later payments answer with this resultStatus
     * (e.g. "9000" for paid); null restores the cancelled answer.
     */
    public static void setResultStatusForTest(String resultStatus) {
        testResultStatus = resultStatus;
    }
}

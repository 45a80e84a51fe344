/*
 * Follows a cloud storage order for a bound camera through CloudApi2 and ServerApi. The order is
 * created and the app reports a payment result. The test checks that status, service time and
 * cloud expiry stay the same until the back end itself marks the order paid.
 */
package com.dorvania.yicamera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.bean.FileInfo;
import com.dorvania.yicamera.bean.UserInfo;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

public class CloudOrderTest extends BackendTest {

    /**
     * Keeps only the data and ignores success and code, so a failure that carries no data leaves
     * null and await times out.
     */
    static <T> CloudApi2.ResultCallback<T> into(AtomicReference<T> result) {
        return new CloudApi2.ResultCallback<T>() {
            @Override
            public void onResult(boolean success, int code, T data) {
                result.set(data);
            }
        };
    }

    /**
     * Fails unless the camera has exactly one order, and returns that order.
     */
    static CloudOrderInfo onlyOrder(String uid) {
        AtomicReference<List<CloudOrderInfo>> orders = new AtomicReference<>();
        CloudApi2.queryCloudOrderInfos(uid, false, into(orders));
        assertEquals(1, await(orders).size());
        return orders.get().get(0);
    }

    static FileInfo cloudState(String uid) {
        AtomicReference<FileInfo> state = new AtomicReference<>();
        CloudApi2.fetchCloudStatus(uid, into(state));
        return await(state);
    }

    @Test
    public void anOrderStaysUnpaidWhateverTheAppReportsUntilPaymentIsConfirmed() throws Exception {
        UserInfo user = logIn("13800000004");
        bindCamera("TNPUSAQ-000125-ABCDE");
        AtomicReference<Map<String, Object>> created = new AtomicReference<>();
        CloudApi2.createCloudOrder("TNPUSAQ-000125-ABCDE", "2", "USD", "1", "", "", into(created));
        String orderCode = (String) await(created).get("orderCode");
        // A new order has status 1.
        assertEquals(1, onlyOrder("TNPUSAQ-000125-ABCDE").status);

        AtomicReference<Integer> code = new AtomicReference<>();
        // The app's own payment report is accepted with code 20000, yet it changes none of the
        // values checked below.
        new ServerApi(user.getToken(), user.getTokenSecret()).reportPaymentResult(user.getUserName(), orderCode, "2",
                UserSessionTest.codeOf(code));
        assertEquals(20000, (int) await(code));
        CloudOrderInfo order = onlyOrder("TNPUSAQ-000125-ABCDE");
        assertEquals(orderCode, order.orderCode);
        assertEquals(1, order.status);
        // While unpaid, the order has a service time of 12 and the camera's cloud time stays 0.
        assertEquals(12, order.serviceTime);
        assertEquals(0, cloudState("TNPUSAQ-000125-ABCDE").time);

        // Only the back end's confirmation moves the order to status 2 and pushes the cloud time
        // past now.
        StandInServer.setPaid(orderCode);
        assertEquals(2, onlyOrder("TNPUSAQ-000125-ABCDE").status);
        assertTrue(cloudState("TNPUSAQ-000125-ABCDE").time > System.currentTimeMillis());
    }
}

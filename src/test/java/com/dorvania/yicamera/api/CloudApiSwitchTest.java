/*
 * Checks that switching the user to account type 1 in the CHN region, with an access token saved,
 * routes cloud calls through a different client. After saveUserInfo, HttpClientFactory reports
 * mode 2. A camera bound and renamed through getClient(true) is listed by that client and not by
 * getClient(false).
 */
package com.dorvania.yicamera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvania.yicamera.api.http.CloudApi;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

public class CloudApiSwitchTest extends BackendTest {

    /**
     * Only onSuccess is overridden, so a failure leaves the reference null and await fails on
     * timeout.
     */
    static <T> CloudCallback<T> into(AtomicReference<T> result) {
        return new CloudCallback<T>() {
            @Override
            public void onSuccess(int code, T t) {
                result.set(t);
            }
        };
    }

    static List<DeviceInfo> devices(CloudApi client) {
        AtomicReference<List<DeviceInfo>> list = new AtomicReference<>();
        client.getDeviceList("", "", UserManager.getInstance().getUser().getUserName(), into(list));
        return await(list);
    }

    @Test
    public void aXiaomiAccountInChinaReachesItsCamerasThroughTheMiPlatform() throws Exception {
        RegionHelper.setCountry("CHN");
        logIn("13800000005");
        // The user type, the token preference and saveUserInfo together change the mode; the
        // assertion checks this before any call is made.
        UserManager.getInstance().getUser().setUserType("1");
        PreferenceHelper.getInstance().putString("USER_Mi_ACCCESS_TOKEN", "mi-token-5");
        UserManager.getInstance().saveUserInfo(RuntimeEnvironment.getApplication());
        assertEquals(2, HttpClientFactory.getMode());

        AtomicReference<String> key = new AtomicReference<>();
        // The bind key comes from the same client that later lists the device.
        HttpClientFactory.getClient(true).getDeviceToken("", into(key));
        StandInServer.bindDevice(await(key), "ABC123", 0);
        DeviceInfo camera = devices(HttpClientFactory.getClient(true)).get(0);
        assertEquals("ABC123", camera.uid);
        // The device id is the uid with a "yunyi." prefix.
        assertEquals("yunyi.ABC123", camera.did);
        assertTrue(camera.supportsCloudStorage());

        camera.nickName = "Garden";
        AtomicReference<Boolean> renamed = new AtomicReference<>();
        HttpClientFactory.getClient(true).updateDevice("", camera, into(renamed));
        assertTrue(await(renamed));
        assertEquals("Garden", devices(HttpClientFactory.getClient(true)).get(0).nickName);
        // The other client lists nothing, so the two clients see separate device lists.
        assertTrue(devices(HttpClientFactory.getClient(false)).isEmpty());
    }
}

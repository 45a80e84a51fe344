/*
 * Checks the device list kept by DevicesManager and DeviceDbManager. After binding, a refresh
 * lists the camera, and a rename reaches both the back end and the store. The owner's stored
 * camera is marked as a favourite.
 */
package com.dorvania.yicamera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvania.yicamera.ads.DeviceDbManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class DeviceRegistryTest extends BackendTest {

    /**
     * Refreshes the device list and returns its status code, negated on failure so a failed call
     * never equals a success code; for example, a failure with 500 returns -500.
     */
    static int refresh() {
        AtomicReference<Integer> code = new AtomicReference<>();
        DevicesManager.getInstance().refreshDevices(RuntimeEnvironment.getApplication(),
                (success, statusCode, object) -> code.set(success ? statusCode : -statusCode));
        return await(code);
    }

    @Test
    public void boundCameraIsListedAndRenamedOnTheServerAndInTheStore() throws Exception {
        logIn("13800000002");
        bindCamera("TNPUSAQ-000123-ABCDE");
        assertEquals(20000, refresh());
        DeviceInfo camera = DevicesManager.getInstance().findDeviceByUid("TNPUSAQ-000123-ABCDE");
        // A freshly bound camera's nickname defaults to its uid.
        assertEquals("TNPUSAQ-000123-ABCDE", camera.nickName);

        AtomicReference<Integer> code = new AtomicReference<>();
        DevicesManager.getInstance().setDeviceAlias(camera, "Porch", (success, statusCode, object) -> code.set(statusCode));
        // setDeviceAlias must answer 20000 before the store and the server are checked.
        assertEquals(20000, (int) await(code));

        List<DeviceInfo> stored = DeviceDbManager.getInstance().getAllDevices();
        assertEquals(1, stored.size());
        assertEquals("Porch", stored.get(0).nickName);

        AtomicReference<List<DeviceInfo>> listed = new AtomicReference<>();
        HttpClientFactory.getClient(false).getDeviceList("", "", UserManager.getInstance().getUser().getUserName(),
                new CloudCallback<List<DeviceInfo>>() {
                    @Override
                    public void onSuccess(int code, List<DeviceInfo> devices) {
                        listed.set(devices);
                    }
                });
        // Reading the list directly from the client shows the server kept the new name, not only
        // the store.
        assertEquals("Porch", await(listed).get(0).nickName);
        // The owner's own camera is stored as a favourite, unlike the shared one in
        // ShareAndGroupTest.
        assertTrue(stored.get(0).favorite);
    }
}

/*
 * Follows a timelapse through CloudApi and TimelapsedManager. The camera model is marked as
 * supporting lapse video, and a one-hour timelapse is started and synced into the store. It is
 * then stopped on the server and finally deleted from both the store and the back end.
 */
package com.dorvania.yicamera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.CloudApi;
import com.dorvania.yicamera.base.TimelapsedManager;
import com.dorvania.yicamera.bean.TimelapsedPhotography;
import com.dorvania.yicamera.dialog.LoadCallback;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

public class TimelapseSyncTest extends BackendTest {

    /**
     * Reads one page of up to 20 timelapses from the default start time to one minute past now, so
     * one that has just started falls inside; only the first list delivered is kept.
     */
    static List<TimelapsedPhotography> page() {
        AtomicReference<List<TimelapsedPhotography>> items = new AtomicReference<>();
        TimelapsedManager.getInstance().refreshHeader("", TimelapsedPhotography.getDefaultStartTime(), System.currentTimeMillis() + 60000,
                0, 20, new LoadCallback<List<TimelapsedPhotography>>() {
                    @Override
                    public void onSuccess(List<TimelapsedPhotography> bean) {
                        items.compareAndSet(null, bean);
                    }

                    @Override
                    public void onFailure() {
                    }
                });
        return await(items);
    }

    @Test
    public void aStartedTimelapseIsSyncedIntoTheStoreStoppedAndDeleted() throws Exception {
        // The model is published under the code the camera uid begins with, so the bound camera
        // counts as supporting lapse video.
        StandInServer.publishModel("TNPUS", new JSONObject("{\"lapse_video\": {\"support\": \"y\"}}"));
        logIn("13800000006");
        bindCamera("TNPUSAQ-000126-ABCDE");
        assertEquals(20000, DeviceRegistryTest.refresh());
        // The timelapse calls wait until the refreshed list holds a platform device.
        awaitTrue(() -> DevicesManager.getInstance().hasPlatformDevice());

        // The end is in seconds: if now is 1000 s, end is 4600 s, and with a 3600-second span the
        // start read back must be 1000.
        long end = System.currentTimeMillis() / 1000 + 3600;
        AtomicReference<Boolean> started = new AtomicReference<>();
        CloudApi.verifyCode("TNPUSAQ-000126-ABCDE", String.valueOf(end), "3600", CloudApiSwitchTest.into(started));
        assertTrue(await(started));
        List<TimelapsedPhotography> items = page();
        assertEquals(1, items.size());
        assertEquals("TNPUSAQ-000126-ABCDE", items.get(0).devUid);
        assertEquals(end - 3600, items.get(0).startTime);
        // A running timelapse syncs with state 4.
        assertEquals(4, items.get(0).state);

        AtomicReference<Boolean> stopped = new AtomicReference<>();
        // The timelapse is stopped with "5", and listing by the same "5" then finds the one item
        // on the server.
        CloudApi.updateItemName("TNPUSAQ-000126-ABCDE", "5", CloudApiSwitchTest.into(stopped));
        assertTrue(await(stopped));
        AtomicReference<List<TimelapsedPhotography>> onServer = new AtomicReference<>();
        CloudApi.getTimelapseList("TNPUSAQ-000126-ABCDE", 0, end, "5", 0, 100, CloudApiSwitchTest.into(onServer));
        assertEquals(1, await(onServer).size());

        AtomicReference<Boolean> deleted = new AtomicReference<>();
        TimelapsedManager.getInstance().deleteTimelapses(items, deleted::set);
        assertTrue(await(deleted));
        // After deletion the store page is empty, and an unfiltered server list is empty as well.
        assertTrue(page().isEmpty());
        onServer.set(null);
        CloudApi.getTimelapseList("TNPUSAQ-000126-ABCDE", 0, end, "", 0, 100, CloudApiSwitchTest.into(onServer));
        assertTrue(await(onServer).isEmpty());
    }
}

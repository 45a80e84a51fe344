/*
 * Covers AlertManager's two ways of reading alerts: a header refresh that pulls from the back end,
 * and a footer refresh that reads the local store. The test adds three alerts to a bound camera
 * and reads them from the server. It then marks one as read in AlertDbManager and deletes the
 * newest. Finally it checks that the stored page reflects both changes.
 */
package com.dorvania.yicamera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvania.yicamera.ads.AlertDbManager;
import com.dorvania.yicamera.ads.AlertManager;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.dialog.LoadCallback;
import com.dorvania.yicamera.dialog.ResultCallback;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

public class AlertCacheTest extends BackendTest {

    /**
     * Loads one page of up to 20 alerts starting a week ago. A server fetch reaches one minute
     * past now, so alerts stamped just before still fall inside the window. compareAndSet keeps
     * the first list delivered, and a failure leaves null, so await fails on timeout.
     */
    static List<AlertInfo> page(String user, boolean fromServer) {
        AtomicReference<List<AlertInfo>> alerts = new AtomicReference<>();
        LoadCallback<List<AlertInfo>> callback = new LoadCallback<List<AlertInfo>>() {
            @Override
            public void onSuccess(List<AlertInfo> bean) {
                alerts.compareAndSet(null, bean);
            }

            @Override
            public void onFailure() {
            }
        };
        long now = System.currentTimeMillis();
        if (fromServer) {
            AlertManager.getInstance().getHeaderRefresh(user, "", null, AlertInfo.getOneWeekAgo(), now + 60000, 0, 20, callback);
        } else {
            AlertManager.getInstance().getFooterRefresh(user, false, "", null, AlertInfo.getOneWeekAgo(), now, 0, 20, callback);
        }
        return await(alerts);
    }

    @Test
    public void alertsArePagedIntoTheStoreMarkedReadAndDeleted() throws Exception {
        String user = logIn("13800000003").getUserName();
        bindCamera("TNPUSAQ-000124-ABCDE");
        assertEquals(20000, DeviceRegistryTest.refresh());
        long now = System.currentTimeMillis();
        StandInServer.addAlert("TNPUSAQ-000124-ABCDE", now - 180000, 0, 1, "http://pic/1.jpg", "");
        StandInServer.addAlert("TNPUSAQ-000124-ABCDE", now - 120000, 0, 2, "http://pic/2.jpg", "http://video/2.mp4");
        StandInServer.addAlert("TNPUSAQ-000124-ABCDE", now - 60000, 0, 1, "http://pic/3.jpg", "");

        // Server pages come newest first, so the alert from one minute ago leads.
        List<AlertInfo> alerts = page(user, true);
        assertEquals(3, alerts.size());
        assertEquals(now - 60000, alerts.get(0).timestamp);
        assertEquals(4, alerts.get(1).type);
        // For the alert that has a video, picture holds the video URL.
        assertEquals("http://video/2.mp4", alerts.get(1).picture);

        AlertInfo read = alerts.get(1);
        read.count = 1;
        // Setting count to 1 and saving the alert is how it is marked as read in the store.
        AlertDbManager.getInstance().updateAlertInfo(read);
        AtomicReference<Boolean> deleted = new AtomicReference<>();
        AlertManager.getInstance().deleteAlerts(user, Collections.singletonList(alerts.get(0)), deleted::set);
        assertTrue(await(deleted));

        alerts = page(user, false);
        assertEquals(2, alerts.size());
        // After the deletion the read alert leads the stored page and keeps its count, with its
        // image URL now in xPoints.
        assertTrue(read.isSameAs(alerts.get(0)));
        assertEquals(1, alerts.get(0).count);
        assertEquals("http://pic/2.jpg", alerts.get(0).xPoints);
        assertEquals(0, alerts.get(1).count);
        // The unread oldest alert, three minutes old, comes last.
        assertEquals(now - 180000, alerts.get(1).timestamp);
    }
}

/*
 * Checks that the network details a camera reported to the back end reach its settings hub and two
 * network screens. The camera is created with the network_info ability. StandInServer then records
 * its SSID, IP, MAC and signal, and the device list is refreshed so the app picks up that report
 * before the hub opens. From the hub, one row leads to the info screen and another to the
 * monitoring screen, and each row is read through CameraOptionsTest.description.
 */
package com.dorvania.yicamera.activity.camera.setting;

import static com.dorvania.yicamera.activity.camera.setting.CameraOptionsTest.description;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.camera;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.openSettings;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.config.RegionHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.backend.StandInServer;

/** The camera's network details and its network check (from the signal it reported), from its settings hub. */
public class CameraNetworkTest extends ScreenTest {

    @Before
    public void usaRegion() {
        // Runs before each test, so every screen and lookup in it uses the same region.
        RegionHelper.setCountry("USA");
    }

    @Test
    public void networkDetailsTheCameraReportedAndTheCheckRatingAreShown() throws Exception {
        String uid = "TNPUSAQ-003101-ABCDE";
        camera("13800003101", uid, "{network_info: {support: y}}");
        // The report is lodged after camera() has already loaded the device list, which is why a
        // second refresh follows.
        StandInServer.reportNetwork(uid, new JSONObject("{ssid: HomeNet, ip: '192.168.1.23', mac: 'AA:BB:CC:00:11:22', signal_quality: '80'}"));
        boolean[] done = {false};
        // refreshDevices answers asynchronously; the callback only flips the one-element array,
        // and awaitTrue polls it, so the hub opens on the refreshed device.
        DevicesManager.getInstance().refreshDevices(RuntimeEnvironment.getApplication(), (ok, code, data) -> done[0] = true);
        awaitTrue(() -> done[0]);

        CameraSettingActivity hub = openSettings(uid);
        assertEquals("HomeNet", description(hub, R.id.llNetworkInfo));
        hub.findViewById(R.id.llNetworkInfo).performClick();
        CameraNetworkInfoActivity info = follow(hub, CameraNetworkInfoActivity.class);
        assertEquals("HomeNet", description(info, R.id.llWifiName));
        assertEquals("192.168.1.23", description(info, R.id.llIP));
        assertEquals("AA:BB:CC:00:11:22", description(info, R.id.llMAC));
        // The reported signal_quality string "80" appears with a percent sign appended.
        assertEquals("80%", description(info, R.id.llWifiStrength));
        // The report holds no router field, and this row shows the no-connect string.
        assertEquals(info.getString(R.string.network_info_no_connect), description(info, R.id.llRouterConnect));

        hub.findViewById(R.id.llNetworkMonitor).performClick();
        CameraNetworkMonitoringActivity check = follow(hub, CameraNetworkMonitoringActivity.class);
        // With a reported quality of 80, the check screen shows the good rating.
        assertEquals(check.getString(R.string.camera_setting_camera_network_monitoring_good),
                ((TextView) check.findViewById(R.id.networkState)).getText().toString());
        assertEquals("ID:" + uid, ((TextView) check.findViewById(R.id.networkMonitoringId)).getText().toString());
        // The recycler is expected to hold exactly one entry for the single camera checked.
        assertEquals(1, ((RecyclerView) check.findViewById(R.id.networkRecyclerView)).getAdapter().getItemCount());
    }
}

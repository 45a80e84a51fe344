/*
 * Checks the SD card screen reached from the hub: the size line, formatting and unmounting.
 * cameraState connects the camera for a device and returns its deviceInfo, so a test can set card
 * fields before any screen reads them. The screens then act on that camera, and the results are
 * read back through onCamera. openCard waits until the hub's card row can be clicked before
 * following it.
 */
package com.dorvania.yicamera.activity.camera.setting;

import static com.dorvania.yicamera.activity.camera.setting.CameraOptionsTest.description;
import static com.dorvania.yicamera.activity.camera.setting.CameraOptionsTest.onCamera;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.camera;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.confirm;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.openSettings;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.returnTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp;

import org.junit.Before;
import org.junit.Test;

/** The camera's SD card, from its settings hub: space, format, unmount. */
public class CameraSDCardTest extends ScreenTest {

    @Before
    public void usaRegion() {
        RegionHelper.setCountry("USA");
    }

    /** The stand-in camera's own state, before any screen has asked it. */
    static SMsgAVIoctrlDeviceInfoResp cameraState(DeviceInfo device) {
        // Connects before reading; the tests set fields on the returned object and expect the
        // screens to show them.
        CameraManagerProxy.getCamera(device.toP2PDevice()).connect();
        return CameraManagerProxy.getCamera(device.toP2PDevice()).getCameraInfo().deviceInfo;
    }

    static CameraSDCardSettingActivity openCard(CameraSettingActivity hub) {
        // The card row gets its listener only after the hub has loaded the camera, so an earlier
        // click would open nothing.
        awaitTrue(() -> hub.findViewById(R.id.llSDcard).hasOnClickListeners());
        hub.findViewById(R.id.llSDcard).performClick();
        return follow(hub, CameraSDCardSettingActivity.class);
    }

    @Test
    public void formattedCardIsEmptyOnTheCameraAndTheAppReturnsHome() throws Exception {
        String uid = "TNPUSAQ-002801-ABCDE";
        SMsgAVIoctrlDeviceInfoResp card = cameraState(camera("13800002801", uid, "{storage_status: {support: y}}"));
        // Sizes are given in multiples of 1048576: 8388608 total and 2097152 free appear as 8 and
        // 2 on the size line.
        card.total = 8 * 1048576;
        card.free = 2 * 1048576;
        CameraSDCardSettingActivity sd = openCard(openSettings(uid));
        assertEquals(sd.getString(R.string.sdcard_size, 2f, 8f), ((TextView) sd.findViewById(R.id.tvSDCardSize)).getText().toString());

        sd.findViewById(R.id.llFormatSDcard2).performClick();
        idle();
        // Confirming the format sends the app back to MainActivity and finishes this screen; the
        // camera then reports as much free space as total.
        confirm(sd);
        awaitNextStarted(sd, MainActivity.class);
        assertTrue(sd.isFinishing());
        assertEquals(onCamera(uid).total, onCamera(uid).free);
    }

    @Test
    public void unmountedCardLeavesTheHubShowingNoCard() throws Exception {
        String uid = "TNPUSAQ-002802-ABCDE";
        // v2_extend_safe_remove_sd is set to 1 before the hub opens, and the test then uses the
        // unmount row.
        cameraState(camera("13800002802", uid, "{storage_status: {support: y}}")).v2_extend_safe_remove_sd = 1;
        CameraSettingActivity hub = openSettings(uid);
        CameraSDCardSettingActivity sd = openCard(hub);
        sd.findViewById(R.id.llUmountSDcard).performClick();
        idle();
        returnTo(hub, sd);
        // After unmounting, the camera reports tfstat 5, and the hub's card row is hidden while
        // its description reads sdcard_not_find.
        assertEquals(5, onCamera(uid).tfstat);
        assertEquals(View.GONE, hub.findViewById(R.id.llSDcard).getVisibility());
        assertEquals(hub.getString(R.string.sdcard_not_find), description(hub, R.id.llSDcard));
    }
}

/*
 * Covers the settings hub of one camera: its toggles, removing the camera and renaming it, checked
 * on the camera, the server list and the local device store. It also holds the helpers the other
 * setting tests import. camera() signs in, publishes the model's abilities, binds the uid and
 * refreshes the device list. openSettings and withUid start a screen with the uid extra, confirm
 * taps a dialog's right button, and returnTo delivers a finished sub-screen's result to its
 * parent.
 */
package com.dorvania.yicamera.activity.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.ads.DeviceDbManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

/** The settings of one camera: the hub, removing it and renaming it. */
public class CameraSettingTest extends ScreenTest {

    @Before
    public void usaRegion() {
        RegionHelper.setCountry("USA");
    }

    /** A signed-in user's camera whose model has the given abilities, loaded into the device list. */
    static DeviceInfo camera(String mobile, String uid, String abilities) throws Exception {
        signIn(mobile);
        // The number of ability keys, such as 8 for ABILITIES or 0 for "{}", is the count the
        // loaded device must report.
        int count = new JSONObject(abilities).length();
        // The model key is the uid's first five characters, "TNPUS" for "TNPUSAQ-002301-ABCDE".
        StandInServer.publishModel(uid.substring(0, 5), new JSONObject(abilities));
        BackendTest.bindCamera(uid);
        boolean[] done = {false};
        DevicesManager.getInstance().refreshDevices(RuntimeEnvironment.getApplication(), (ok, code, data) -> done[0] = true);
        // Waits for three things: the callback, the device being present, and its ability count
        // matching, so a list loaded before the model's abilities is not accepted.
        awaitTrue(() -> done[0] && DevicesManager.getInstance().findDeviceByUid(uid) != null
                && DevicesManager.getInstance().findDeviceByUid(uid).abilities.size() == count);
        return DevicesManager.getInstance().findDeviceByUid(uid);
    }

    /** That user on a new phone, signed in through the login screen of the region: the camera tab. */
    public static MainActivity signInOnNewPhone(int region, String account) {
        // Clears the region set before each test, so the sign-in starts with no country chosen.
        RegionHelper.setCountry("");
        return signInThroughLoginScreen(region, account, "Secret#123");
    }

    /** A new user with that camera, signed in on a new phone: the settings hub from the camera card's gear. */
    public static CameraSettingActivity hubOfNewUser(int region, String account, String uid, int model) throws Exception {
        userWithCameras(account, model, uid);
        return gear(signInOnNewPhone(region, account), uid);
    }

    static Intent withUid(Class<?> screen, String uid) {
        // Every setting screen here receives its camera through the uid extra.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("uid", uid);
    }

    static CameraSettingActivity openSettings(String uid) {
        return open(CameraSettingActivity.class, withUid(CameraSettingActivity.class, uid));
    }

    /** Taps the right-hand (confirm) button of the dialog the screen shows. */
    static void confirm(android.support.v4.app.FragmentActivity screen) {
        // Only a dialog shown under this tag and of this type works; another fragment type fails
        // the cast.
        SimpleDialogFragment dialog = (SimpleDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment");
        dialog.getView().findViewById(R.id.btnAntsDialogRight).performClick();
        idle();
    }

    static List<DeviceInfo> serverList() {
        AtomicReference<List<DeviceInfo>> listed = new AtomicReference<>();
        // Asks the server for the signed-in user's list; the result leaves the callback through
        // the AtomicReference.
        HttpClientFactory.getClient(false).getDeviceList("", "", UserManager.getInstance().getUser().getUserName(),
                new CloudCallback<List<DeviceInfo>>() {
                    @Override
                    public void onSuccess(int code, List<DeviceInfo> devices) {
                        listed.set(devices);
                    }
                });
        awaitTrue(() -> listed.get() != null);
        return listed.get();
    }

    @Test
    public void removedCameraLeavesTheServerAndTheStoreAndTheHubReturnsHome() throws Exception {
        camera("13800002301", "TNPUSAQ-002301-ABCDE", "{motion_detect_record: {support: y}, ipcam_onoff: {support: y}}");
        CameraSettingActivity hub = openSettings("TNPUSAQ-002301-ABCDE");
        assertEquals("TNPUSAQ-002301-ABCDE", nameShown(hub));
        // Waits until the hub has loaded the camera and shows the live switch on, so the clicks
        // act on loaded state.
        awaitTrue(() -> ((zjSwitch) ((LabelLayout) hub.findViewById(R.id.llLive)).getIndicatorView()).isChecked());
        hub.findViewById(R.id.llMotionDetect).performClick();
        hub.findViewById(R.id.llLive).performClick();
        idle();
        // One tap each makes record_mode 1 and close_camera 1 on the camera.
        assertEquals(1, CameraOptionsTest.onCamera("TNPUSAQ-002301-ABCDE").record_mode);
        assertEquals(1, CameraOptionsTest.onCamera("TNPUSAQ-002301-ABCDE").close_camera);
        assertEquals(View.GONE, hub.findViewById(R.id.llDeviceInfo).getVisibility());

        hub.findViewById(R.id.btnCameraRemove).performClick();
        idle();
        // The removal takes effect only after the dialog is confirmed; then the hub returns to
        // MainActivity and finishes itself.
        confirm(hub);
        awaitNextStarted(hub, MainActivity.class);
        assertTrue(hub.isFinishing());
        assertEquals(hub.getString(R.string.success_to_delete_device), ShadowToast.getTextOfLatestToast());
        // The camera must be gone from all three places: the server list, the local store and the
        // device manager.
        assertTrue(serverList().isEmpty());
        assertTrue(DeviceDbManager.getInstance().getAllDevices().isEmpty());
        assertNull(DevicesManager.getInstance().findDeviceByUid("TNPUSAQ-002301-ABCDE"));
    }

    static String nameShown(CameraSettingActivity hub) {
        return ((TextView) ((LabelLayout) hub.findViewById(R.id.llCameraName)).getDescriptionView()).getText().toString();
    }

    static String storedName() {
        return DeviceDbManager.getInstance().getAllDevices().get(0).nickName;
    }

    @Test
    public void renamedCameraShowsItsNewNameOnTheHubTheServerAndTheStore() throws Exception {
        camera("13800002401", "TNPUSAQ-002401-ABCDE", "{}");
        CameraSettingActivity hub = openSettings("TNPUSAQ-002401-ABCDE");
        hub.findViewById(R.id.llCameraName).performClick();
        CameraChangeNameActivity rename = follow(hub, CameraChangeNameActivity.class);
        ((EditText) rename.findViewById(R.id.edtNickName)).setText("  Porch ");
        rename.findViewById(R.id.btnSave).performClick();
        awaitTrue(rename::isFinishing);
        returnTo(hub, rename);

        // The same trimmed name is checked on the hub, on the server and in the local store.
        assertEquals("Porch", nameShown(hub));
        assertEquals("Porch", serverList().get(0).nickName);
        assertEquals("Porch", storedName());
    }

    /** A camera removed from the account on another phone: the server refuses the new name. */
    @Test
    public void refusedRenameKeepsTheScreenOpenAndTheStoredName() throws Exception {
        camera("13800002402", "TNPUSAQ-002402-ABCDE", "{}");
        AtomicReference<Integer> gone = new AtomicReference<>();
        // Deletes the camera on the server directly, while the local store still holds it.
        HttpClientFactory.getClient(false).deleteDevice(UserManager.getInstance().getUser().getUserName(), "TNPUSAQ-002402-ABCDE",
                new CloudCallback<Void>() {
                    @Override
                    public void onSuccess(int code, Void v) {
                        gone.set(code);
                    }
                });
        // Waits until the delete has answered, so the rename below meets a server that no longer
        // has the camera.
        awaitTrue(() -> gone.get() != null);

        CameraChangeNameActivity rename = open(CameraChangeNameActivity.class,
                withUid(CameraChangeNameActivity.class, "TNPUSAQ-002402-ABCDE").putExtra("CAMERA_SETTING_NAME_FROM", 1));
        ((EditText) rename.findViewById(R.id.edtNickName)).setText("Porch");
        rename.findViewById(R.id.btnSave).performClick();
        // The refusal shows as the failed_to_update_device toast; the screen stays open and the
        // stored name keeps the uid.
        awaitTrue(() -> rename.getString(R.string.failed_to_update_device).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(rename.isFinishing());
        assertEquals("TNPUSAQ-002402-ABCDE", storedName());
    }

    /** Hands the result the sub-screen finished with back to the screen that started it. */
    static void returnTo(Activity parent, Activity child) {
        // The child must already be finishing; its start intent, result code and result data go to
        // the parent, and idle() lets the parent act on them.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }
}

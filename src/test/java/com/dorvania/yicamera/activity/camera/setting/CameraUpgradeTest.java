/*
 * Tests a firmware upgrade started from a camera's settings. release uploads a firmware file by
 * HTTP PUT to StandInServer and publishes version 2.0.0 for model TNPUS at that URL. openUpgrade
 * waits until the settings hub has learned of the offer, then walks from the hub through the base
 * settings to the upgrade screen. awaitDialog advances the main looper's clock until a given
 * dialog text shows. The first test follows a good download to the reboot prompt and checks the
 * new version on reopening. The second publishes without uploading, so the camera's fetch fails.
 */
package com.dorvania.yicamera.activity.camera.setting;

import static com.dorvania.yicamera.activity.camera.setting.CameraOptionsTest.onCamera;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.camera;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.confirm;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.fragment.CameraListFragmentTest;
import com.dorvania.yicamera.fragment.CameraUpgradeProgressFragment;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.view.LabelLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import standin.backend.StandInServer;

/** Upgrading a camera's firmware from its settings. */
public class CameraUpgradeTest extends ScreenTest {

    @Before
    public void usaRegion() {
        RegionHelper.setCountry("USA");
    }

    /** The vendor releases version 2.0.0 for the model TNPUS; the file is served if it has one. */
    static void release(byte[] file) throws Exception {
        // The same URL is both the upload target and what publishFirmware announces, so with a
        // null file the announced URL has nothing uploaded to it by this call.
        String url = StandInServer.baseUrl() + "/upload/firmware/TNPUS-2.0.0.bin";
        if (file != null) {
            // setDoOutput(true) is what allows a request body to be written; closing the stream in
            // the try block comes before getResponseCode, which sends the request and reads the
            // status.
            HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            try (OutputStream out = put.getOutputStream()) {
                out.write(file);
            }
            // Stops here if the upload was refused, rather than letting the test run on against a
            // missing file.
            assertEquals(200, put.getResponseCode());
        }
        // Publishing happens in both cases; with a null file the offer exists but the file does
        // not, which is how the second test gets a download failure.
        StandInServer.publishFirmware("TNPUS", "2.0.0", url);
    }

    /** From the settings hub, once it has heard of the release, to the upgrade screen. */
    static CameraUpgradeActivity openUpgrade(CameraSettingActivity hub) throws Exception {
        // updateInfo is read by reflection, and setAccessible lets get work even though the field
        // is not public.
        Field offer = CameraSettingActivity.class.getDeclaredField("updateInfo");
        offer.setAccessible(true);
        awaitTrue(() -> {
            try {
                return ((DeviceUpdateInfo) offer.get(hub)).needUpdate;
            } catch (IllegalAccessException e) {
                // IllegalAccessException is checked, so it is wrapped to fit the lambda's boolean
                // return.
                throw new IllegalStateException(e);
            }
        });
        // The upgrade screen is two steps deep: the hub's camera-setting row opens the base
        // settings, whose version row opens the upgrade screen.
        hub.findViewById(R.id.llCameraSetting).performClick();
        CameraSettingBaseActivity base = follow(hub, CameraSettingBaseActivity.class);
        base.findViewById(R.id.llVersion).performClick();
        return follow(base, CameraUpgradeActivity.class);
    }

    /** Lets the screen poll the camera every two seconds until the dialog with this message shows. */
    static void awaitDialog(FragmentActivity screen, int message) {
        awaitTrue(() -> {
            // Each poll advances the paused main looper by one second, so a two-second polling
            // timer fires after every second poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // getView stays null until the dialog's view is created, hence the null checks before
            // reading its content text.
            SimpleDialogFragment dialog = (SimpleDialogFragment) screen.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment");
            return dialog != null && dialog.getView() != null && screen.getString(message)
                    .contentEquals(((TextView) dialog.getView().findViewById(R.id.tvAntsDialogContent)).getText());
        });
    }

    @Test
    public void offeredFirmwareIsDownloadedByTheCameraWithProgressThenItRebootsOnIt() throws Exception {
        String uid = "TNPUSAQ-002701-ABCDE";
        MainActivity home = CameraListFragmentTest.signedInWithCamera("gus@example.com", uid, "{OTA_update: {support: y}}", "{}");
        // A 300 KiB body of 300 * 1024 = 307200 bytes, large enough for the download to report
        // progress.
        release(new byte[300 * 1024]);
        CameraUpgradeActivity upgrade = openUpgrade(gear(home, uid));
        assertEquals("2.0.0", ((TextView) upgrade.findViewById(R.id.tvNewVersionNo)).getText().toString());

        upgrade.findViewById(R.id.btnUpgrade).performClick();
        idle();
        // Confirming the upgrade dialog starts the download and puts the progress fragment in
        // place at once.
        confirm(upgrade);
        assertTrue(upgrade.getSupportFragmentManager().findFragmentByTag("progress") instanceof CameraUpgradeProgressFragment);
        awaitDialog(upgrade, R.string.sure_to_reboot_upgrade_tf);
        // update_stat reads 2 at the reboot prompt, 0 after the reboot is confirmed and 3 after a
        // failed download in the next test.
        assertEquals(100, onCamera(uid).update_progress);
        assertEquals(2, onCamera(uid).update_stat);

        confirm(upgrade);
        // Confirming the reboot sends the user home and finishes the upgrade screen.
        awaitNextStarted(upgrade, MainActivity.class);
        assertTrue(upgrade.isFinishing());
        assertEquals(0, onCamera(uid).update_stat);
        CameraSettingActivity again = gear(home, uid);
        // Waits until the latest dialog is closed so the tap below reaches the row.
        awaitTrue(() -> !ShadowDialog.getLatestDialog().isShowing());
        again.findViewById(R.id.llCameraSetting).performClick();
        LabelLayout version = follow(again, CameraSettingBaseActivity.class).findViewById(R.id.llVersion);
        // The base settings' version row shows the new version formatted with the current_version
        // string.
        assertEquals(again.getString(R.string.current_version, "2.0.0"), version.getSubtitleView().getText().toString());
    }

    @Test
    public void firmwareTheCameraCannotFetchEndsInTheFailureNoticeAndTheButtonComesBack() throws Exception {
        String uid = "TNPUSAQ-002702-ABCDE";
        camera("13800002702", uid, "{OTA_update: {support: y}}");
        // Publishes the offer without uploading a file, so the camera cannot fetch it.
        release(null);
        CameraUpgradeActivity upgrade = openUpgrade(openSettings(uid));
        // The button is held before the click so its enabled state can be checked after the
        // failure.
        View button = upgrade.findViewById(R.id.btnUpgrade);
        button.performClick();
        idle();
        confirm(upgrade);
        awaitDialog(upgrade, R.string.upgrade_download_failed);
        assertEquals(3, onCamera(uid).update_stat);
        assertTrue(button.isEnabled());
        // The progress fragment is gone once the failure notice shows.
        assertTrue(upgrade.getSupportFragmentManager().findFragmentByTag("progress") == null);
    }
}

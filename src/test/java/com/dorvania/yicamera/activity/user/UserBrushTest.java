/*
 * Drives the firmware-restore flow of the "My" tab end to end: a restore zip is put on the back
 * end's download host, the welcome, download, reset, hotspot and flash screens are stepped through
 * in order, and each is reached with follow from the one before it. The camera receiver opened by
 * cameraHotspot is kept in a field so cameraOff can close it after every test, and the camera-host
 * system property set in the setup is cleared there too. A second test starts at the flash screen
 * with a zip saved as the manual path and checks the failure screen.
 */
package com.dorvania.yicamera.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.camera.connection.PairingTest;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.service.UpdateFirmwareTcpServiceTest;
import com.dorvania.yicamera.util.DeviceUtil;
import com.dorvania.yicamera.util.Md5Util;
import com.syvolin.camera.sdk.CameraFirmwareReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.backend.StandInServer;

/**
 * Restoring a camera's firmware from the "My" tab: the restore package is downloaded, then pushed
 * to the camera through its hotspot.
 */
public class UserBrushTest extends ScreenTest {
    /**
     * Receiver that stands for the camera; it stays null when a test fails before opening it,
     * which is why cameraOff checks for null before closing.
     */
    private CameraFirmwareReceiver camera;

    @Before
    public void cameraHotspotOnThisMachine() {
        // Set before every test so the screens see the loopback address as the camera host;
        // cleared in cameraOff so later test classes do not inherit it.
        System.setProperty("yicamera.camera.host", "127.0.0.1");
    }

    @After
    public void cameraOff() throws Exception {
        if (camera != null) {
            camera.close();
        }
        // Cleared after the receiver is closed, so nothing that is still shutting down reads a
        // missing host.
        System.clearProperty("yicamera.camera.host");
    }

    @Test
    public void restorePackageIsDownloadedAndFlashedThroughTheHotspot() throws Exception {
        signIn("13800008001");
        // The raw image bytes are kept because the flash screen's label is later checked against
        // their MD5.
        byte[] image = UpdateFirmwareTcpServiceTest.image();
        // The zip is uploaded with PUT under /upload/restore/, and the firmware listing on the
        // next line points at that same directory, so the download screen fetches exactly this
        // file.
        vendorHosts(StandInServer.baseUrl() + "/upload/restore/restore.zip", UpdateFirmwareTcpServiceTest.restoreZip(image));
        // Published for the model name this device reports, so the app's firmware lookup finds a
        // restore entry for it.
        StandInServer.publishFirmware(DeviceUtil.getModelName(), "v2.1.0", StandInServer.baseUrl() + "/upload/restore/");
        camera = UpdateFirmwareTcpServiceTest.cameraHotspot(0);

        Activity welcome = open(UserBrushWelcomeActivity.class);
        welcome.findViewById(R.id.btnStart).performClick();
        Activity download = follow(welcome, UserBrushDownloadActivity.class);
        View downloaded = download.findViewById(R.id.btnNext);
        // Next is only enabled once the download has finished, so the test waits for it rather
        // than clicking straight away.
        awaitTrue(downloaded::isEnabled);
        downloaded.performClick();
        Activity reset = follow(download, UserBrushStartHotspotActivity.class);
        reset.findViewById(R.id.btnNext).performClick();

        // The phone is moved onto the restore hotspot before the connect screen opens, because
        // that screen reads the current Wi-Fi name into tvCurWifi.
        PairingTest.onWifi("syvolin_restore");
        Activity hotspot = follow(reset, UserBrushConnectHotspotActivity.class);
        String shown = ((TextView) hotspot.findViewById(R.id.tvCurWifi)).getText().toString();
        assertTrue(shown, shown.contains("syvolin_restore"));
        // Called before Next so that the flashing service the next screen starts can bind.
        UpdateFirmwareTcpServiceTest.hostBindsService();
        hotspot.findViewById(R.id.btnNext).performClick();

        Activity flash = follow(hotspot, UserBrushUpdateFirmwareActivity.class);
        View done = flash.findViewById(R.id.btnNext);
        UpdateFirmwareTcpServiceTest.awaitLong(() -> done.getVisibility() == View.VISIBLE);
        // The label is the version prefix plus the first 8 hex characters of the image's MD5; for
        // example, a digest starting "0123abcd" would show the prefix followed by "0123abcd".
        assertEquals(flash.getString(R.string.user_brush_update_firmware_version) + Md5Util.md5Hex(image).substring(0, 8),
                ((TextView) flash.findViewById(R.id.tvFirmware)).getText().toString());
        // On success only Next is shown, and Retry stays invisible.
        assertEquals(View.INVISIBLE, flash.findViewById(R.id.btnRetry).getVisibility());
        done.performClick();
        // Next on the finished flash screen returns to MainActivity.
        awaitNextStarted(flash, MainActivity.class);
    }

    /** An empty image fails the camera's size check: the screen offers Retry, not Next, and names the hotspot. */
    @Test
    public void imageTheCameraRefusesEndsOnRetryWithTheHotspotHint() throws Exception {
        // The zip is written by hand into the cache directory, so the download steps are skipped
        // entirely.
        File restore = new File(RuntimeEnvironment.getApplication().getCacheDir(), "restore.zip");
        try (FileOutputStream out = new FileOutputStream(restore)) {
            out.write(UpdateFirmwareTcpServiceTest.restoreZip(new byte[0]));
        }
        // Saving the path as the manual firmware path is what lets the flash screen, opened
        // directly, find a package to send.
        ConfigStore.saveFirmwareManualPath(restore.getPath());
        camera = UpdateFirmwareTcpServiceTest.cameraHotspot(0);
        PairingTest.onWifi("Home");
        UpdateFirmwareTcpServiceTest.hostBindsService();

        Activity flash = open(UserBrushUpdateFirmwareActivity.class);
        View retry = flash.findViewById(R.id.btnRetry);
        UpdateFirmwareTcpServiceTest.awaitLong(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(flash.getString(R.string.user_brush_update_firmware_fail), ((TextView) flash.findViewById(R.id.tvTransfer)).getText().toString());
        // On failure the roles are swapped: Retry is shown and Next stays invisible.
        assertEquals(View.INVISIBLE, flash.findViewById(R.id.btnNext).getVisibility());
        assertTrue(((TextView) flash.findViewById(R.id.tvCurWifi)).getText().toString().contains("syvolin_restore"));
    }

    /** The vendor putting a file on its download host. */
    private static void vendorHosts(String url, byte[] file) throws Exception {
        // The download host accepts uploads at the same URL the app later downloads from; anything
        // but a 200 answer fails the test before any screen opens.
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(file);
        }
        assertEquals(200, put.getResponseCode());
    }
}

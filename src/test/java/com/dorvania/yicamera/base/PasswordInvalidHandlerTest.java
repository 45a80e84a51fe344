/*
 * Signs in with a camera whose back-end record holds one password, changes that record, and then
 * opens the camera's settings. The main looper is then advanced half a second at a time until the
 * AntsCamera reports it is connected. After that, the device entry must hold the newer password.
 */
package com.dorvania.yicamera.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.fragment.CameraListFragmentTest;
import com.syvolin.camera.sdk.AntsCamera;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

import standin.backend.StandInServer;

/** A camera that rejects its password gets the one the back end holds. */
public class PasswordInvalidHandlerTest extends ScreenTest {
    private static final String UID = "TNPUSAQ-009001-ABCDE";

    @Test
    public void aCameraWhosePasswordChangedRefusesTheOldOneAndGoesOnWithTheOneFromTheBackEnd() throws Exception {
        MainActivity home = CameraListFragmentTest.signedInWithCamera("hal@example.com", UID, "{}", "{password: 'Porch#2024'}");
        // The password is changed after sign-in, so the app starts out holding the older one.
        StandInServer.setCamera(UID, new JSONObject("{password: 'Porch#2025'}"));

        gear(home, UID);
        AntsCamera camera = CameraManagerProxy.getCamera(DevicesManager.getInstance().findDeviceByUid(UID).toP2PDevice());
        awaitTrue(() -> {
            // Moves the main looper's clock on, so messages posted with a delay run between
            // checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return camera.isConnected();
        });
        // The device's ipAddress field is where the test expects the newer password to be found.
        assertEquals("Porch#2025", DevicesManager.getInstance().findDeviceByUid(UID).ipAddress);
    }
}

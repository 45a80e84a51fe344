package com.dorvania.yicamera.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.DeviceUtil;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.PasswordInvalidProcesser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

/** Job #90: a camera that rejects its password gets the one the back end holds. */
public class PasswordInvalidHandlerTest extends ScreenTest {
    private static final String UID = "TNPUSAQ-009001-ABCDE";

    @Test
    public void aRejectedPasswordIsReplacedByTheOneFromTheBackEnd() throws Exception {
        RegionHelper.setCountry("USA");
        signIn("13800009001");
        BackendTest.bindCamera(UID);
        DevicesManager.getInstance().refreshDevices(RuntimeEnvironment.getApplication(), (ok, code, data) -> { });
        awaitTrue(() -> DevicesManager.getInstance().findDeviceByUid(UID) != null);
        DevicesManager.getInstance().updateDeviceLocally(UID, "stale-password");
        AntsCamera camera = CameraManagerProxy.getCamera(DevicesManager.getInstance().findDeviceByUid(UID).toP2PDevice());
        assertTrue(camera.isSamePasswrod("stale-password"));

        // The SDK hands the rejection to the processor the application registered.
        Field registered = AntsCamera.class.getDeclaredField("passwordErrorHandler");
        registered.setAccessible(true);
        PasswordInvalidProcesser processor = (PasswordInvalidProcesser) registered.get(null);
        assertTrue(processor instanceof PasswordInvalidHandler);
        processor.onPasswordInvalid(camera);

        String expected = DeviceUtil.getDefaultPassword(UID);
        awaitTrue(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return camera.isSamePasswrod(expected);
        });
        assertEquals(expected, DevicesManager.getInstance().findDeviceByUid(UID).ipAddress);
    }
}

/*
 * Runs a firmware restore end to end against a CameraFirmwareReceiver on loopback. A system
 * property points the service at this machine, the service is bound the way the system would bind
 * it, and every message it posts to its handler is recorded. The query must be answered by a
 * message that the handler turns into startUpload. Progress messages then follow, up to a final
 * message carrying the image's MD5 prefix. The receiver listens on fixed ports, so it is opened
 * with retries and closed after each test.
 */
package com.dorvania.yicamera.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.util.Md5Util;
import com.syvolin.camera.sdk.CameraFirmwareReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The bound service pushing a restore image over the camera's hotspot. The camera's
 * firmware receiver listens on this machine, where yicamera.camera.host points the service.
 */
public class UpdateFirmwareTcpServiceTest extends ScreenTest {
    /**
     * Opened by the test and closed in cameraOff, which frees its ports for the next test even
     * after a failure.
     */
    private CameraFirmwareReceiver camera;

    @Before
    public void cameraHotspotOnThisMachine() {
        // Set before the service is created, so the service connects to the local receiver.
        System.setProperty("yicamera.camera.host", "127.0.0.1");
    }

    @After
    public void cameraOff() throws Exception {
        if (camera != null) {
            camera.close();
        }
        System.clearProperty("yicamera.camera.host");
    }

    @Test
    public void imageMatchingTheCameraIsUploadedCheckedAndTheCameraRebooted() throws Exception {
        byte[] image = image();
        File restore = new File(RuntimeEnvironment.getApplication().getCacheDir(), "restore.zip");
        try (FileOutputStream out = new FileOutputStream(restore)) {
            out.write(restoreZip(image));
        }
        ConfigStore.saveFirmwareManualPath(restore.getPath());
        camera = cameraHotspot(0);

        UpdateFirmwareTcpService service = ((UpdateFirmwareTcpService.LocalBinder) hostBindsService()).getService();
        List<Message> posted = new ArrayList<>();
        service.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Copied, because the looper recycles the message once handleMessage returns.
                posted.add(Message.obtain(message));
                // The upload starts only after the query is answered with this message, as a
                // caller of the service would do it.
                if (message.what == 3) {
                    service.startUpload();
                }
            }
        });
        service.startQuery();
        awaitLong(() -> !posted.isEmpty() && posted.get(posted.size() - 1).what == 2);

        int last = 0;
        // Skips the first message and the last three; every message between must be a what-5
        // progress, no lower than the one before and at most 70; for example 3, 5/10, 5/40, 5/70,
        // then 80, 90 and 2 passes.
        for (Message m : posted.subList(1, posted.size() - 3)) {
            assertTrue(m.what == 5 && m.arg1 >= last && m.arg1 <= 70);
            last = m.arg1;
        }
        assertEquals(70, last);
        assertEquals(3, posted.get(0).what);
        assertEquals(80, posted.get(posted.size() - 3).arg1);
        assertEquals(90, posted.get(posted.size() - 2).arg1);
        // The final message carries the first eight hex digits of the y10 entry's MD5, which
        // proves the service picked that entry out of the zip for this camera.
        assertEquals(Md5Util.md5Hex(image).substring(0, 8), posted.get(posted.size() - 1).obj);
        // After success the restore file is deleted and the saved manual path is cleared.
        assertFalse(restore.exists());
        assertEquals("", ConfigStore.getFirmwareManualPath());
    }

    /** A camera's firmware image: bytes the camera only checks by size and MD5. */
    public static byte[] image() {
        byte[] image = new byte[40000];
        // A fixed seed gives the same 40000 bytes on every run.
        new Random(82).nextBytes(image);
        return image;
    }

    /** A restore package holding images for several cameras; the y10 one is this image. */
    public static byte[] restoreZip(byte[] y10Image) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // An image for another model comes first, so taking the first entry would send the
            // wrong bytes.
            zip.putNextEntry(new ZipEntry("restore/home_y22.bin"));
            zip.write(new byte[1000]);
            zip.putNextEntry(new ZipEntry("restore/home_y10.bin"));
            zip.write(y10Image);
        }
        return bytes.toByteArray();
    }

    /**
     * The camera in restore mode, listening on its fixed ports; a test run elsewhere on this
     * machine may hold them for a while.
     */
    public static CameraFirmwareReceiver cameraHotspot(int devType) throws Exception {
        // Retries every half second, for up to three minutes, while another test run holds the
        // ports.
        long end = System.currentTimeMillis() + 180_000;
        while (true) {
            CameraFirmwareReceiver receiver = new CameraFirmwareReceiver(devType);
            try {
                receiver.start();
                return receiver;
            } catch (BindException busy) {
                try {
                    // A receiver that failed to bind may have opened only some of its sockets;
                    // closing it may throw, and that is ignored.
                    receiver.close();
                } catch (Exception notBothOpen) {
                }
                if (System.currentTimeMillis() > end) {
                    throw busy;
                }
                Thread.sleep(500);
            }
        }
    }

    /** The system creating the service for a bindService call, as it would on a device. */
    public static IBinder hostBindsService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, UpdateFirmwareTcpService.class);
        // Robolectric creates the service and returns its binder; registering it makes later
        // bindService calls from app code receive this same binder.
        IBinder binder = Robolectric.setupService(UpdateFirmwareTcpService.class).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateFirmwareTcpService.class), binder);
        return binder;
    }

    /** Waits for the camera, which reports its update steps only every six seconds. */
    public static void awaitLong(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 90_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Advances the main looper's clock by 100 ms on each pass so delayed posts run, and
            // sleeps so the receiver's threads can progress; gives up after 90 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("no answer from the camera", condition.getAsBoolean());
    }
}

/*
 * Loads the native glnkio library, then initialises and starts the GlnkClient singleton with
 * automatic status updates. It checks the codes addGID returns for a new ID, a repeated ID and an
 * empty ID. It then checks that, once the main looper has run its queued tasks, the one added
 * device is reported with status 1. Because the client is a singleton, it is released after each
 * test.
 */
package glnk.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

import glnk.io.OnDeviceStatusChangedListener;

/** The Glnk client started as AntsApplication starts it, reporting device states. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GlnkClientTest {

    @After
    public void release() {
        // getInstance hands back the same client the test started, so releasing it here keeps one
        // test's devices and state out of the next.
        GlnkClient.getInstance().release();
    }

    @Test
    public void addedDevicesAreReportedOnline() {
        // AntsApplication.loadNativeLibraries loads the Glnk library before the client starts
        System.loadLibrary("glnkio");
        Application app = RuntimeEnvironment.getApplication();
        GlnkClient client = GlnkClient.getInstance();
        client.init(app, "yicamera", "20141229", app.getPackageName(), 1, 1);
        client.setStatusAutoUpdate(true);
        client.start();

        // A new ID gives 0. Adding the same ID again gives -3, and an empty ID gives -1.
        assertEquals(0, client.addGID("GID0001"));
        assertEquals(-3, client.addGID("GID0001"));
        assertEquals(-1, client.addGID(""));
        final Map<String, Integer> states = new LinkedHashMap<>();
        // The test expects the report to reach a listener that is set only after addGID. So the
        // status must be delivered later on the main looper, which the idle() below runs.
        client.setOnDeviceStatusChangedListener(new OnDeviceStatusChangedListener() {
            @Override
            public void onChanged(String gid, int status) {
                states.put(gid, status);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // LinkedHashMap keeps the order of the reports, so the string must show one entry only:
        // GID0001 with status 1.
        assertEquals("{GID0001=1}", states.toString());
    }
}

package com.dorvania.yicamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.backend.StandInServer;

/**
 * Screens run in the app as it starts (AntsApplication) against the back-end stand-in, which is
 * emptied before each test; a test that signs in is signed out after it, as at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    @BeforeClass
    public static void startBackEnd() {
        StandInServer.start();
    }

    /** An empty back end, and no region chosen yet, as on a new phone. */
    @Before
    public void emptyBackEnd() {
        StandInServer.reset();
        RegionHelper.setCountry("");
    }

    @After
    public void signOut() {
        if (UserManager.getInstance().getUser().isLoggedIn()) {
            UserManager.getInstance().logout(RuntimeEnvironment.getApplication());
        }
    }

    /** A user the back end knows, signed in through UserManager and saved as the login screen does. */
    public static UserInfo signIn(String mobile) {
        return BackendTest.logIn(mobile);
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    public static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The next screen the activity starts, waiting for the back end's answers on the main looper. */
    public static Intent awaitNextStarted(Activity activity, Class<? extends Activity> expected) {
        Intent[] next = new Intent[1];
        awaitTrue(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Opens the screen the activity started next, with the intent it was started with. */
    public static <T extends Activity> T follow(Activity activity, Class<T> expected) {
        return open(expected, awaitNextStarted(activity, expected));
    }

    public static void awaitTrue(BooleanSupplier condition) {
        BackendTest.awaitTrue(condition);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

/*
 * Base class for the back-end tests. Each test starts and resets StandInServer and rebuilds
 * preferences, the region, the HTTP client and the app's singletons, so no state leaks between
 * tests. logIn and bindCamera build the usual starting point of a signed-in user with a camera.
 * await and awaitTrue let a test block until a callback run on the main looper has set a result.
 */
package com.dorvania.yicamera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dorvania.yicamera.ads.AlertDbManager;
import com.dorvania.yicamera.ads.AlertManager;
import com.dorvania.yicamera.ads.DeviceDbManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.ads.MessageDbManager;
import com.dorvania.yicamera.ads.TimelapsedDbManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.TimelapsedManager;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.backend.StandInServer;

/**
 * The back-end stand-in started on a free port for each test, with the preferences the clients
 * read; await idles the main looper, where the clients answer, until a result arrives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class BackendTest {

    /** The app's singletons, made afresh for each test as at a process start. */
    private static final Class<?>[] SINGLETONS = {UserManager.class, DevicesManager.class, DeviceDbManager.class,
            AlertManager.class, AlertDbManager.class, TimelapsedManager.class, TimelapsedDbManager.class, MessageDbManager.class};

    @Before
    public void startBackend() throws Exception {
        StandInServer.start();
        // Reset runs after start so each test begins with an empty back end.
        StandInServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceHelper.init(app, 1);
        RegionHelper.setCountry("");
        HttpClientFactory.reset();
        // Setting each class's static instance field to null makes the next getInstance build a
        // fresh object. Every listed class must declare a static field named instance, or
        // getDeclaredField throws and the test fails before it begins.
        for (Class<?> c : SINGLETONS) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // The store managers are initialised after the reset because the new instances have not
        // yet been given the application.
        DeviceDbManager.getInstance().init(app);
        AlertDbManager.getInstance().init(app);
        TimelapsedDbManager.getInstance().init(app);
        MessageDbManager.getInstance().init(app);
    }

    @After
    public void stopBackend() {
        StandInServer.stop();
    }

    /**
     * Signs up a phone number (unless it has an account) and logs in through UserManager, whose
     * login sets up the back-end client as every sign-in of the app does.
     */
    public static UserInfo logIn(String mobile) {
        // The platform client is made without a token because no user is signed in yet.
        PlatformApi platform = new PlatformApi(null, null);
        AtomicReference<Integer> code = new AtomicReference<>();
        platform.getValidationCode(UserSessionTest.codeOf(code));
        await(code);
        // After each step the reference is cleared, so the next await waits for the new answer
        // instead of returning the old one.
        code.set(null);
        // The SMS request needs the captcha the back end issued last, and registration needs the
        // code it last sent to this number.
        platform.getSmsValidationCode(mobile, StandInServer.lastMessage("captcha"), UserSessionTest.codeOf(code));
        await(code);
        code.set(null);
        platform.registerByMobile(mobile, StandInServer.lastMessage(mobile), "Secret#123", "", UserSessionTest.codeOf(code));
        // Registration may answer 20000 or 20254; accepting both lets a number that signed up
        // earlier in the same test log in again.
        assertTrue(await(code) == 20000 || code.get() == 20254);
        code.set(null);
        // Login goes through UserManager so the client is set up as in a real sign-in; it must
        // answer 20000.
        UserManager.getInstance().loginByMobileOrEmail(mobile, "Secret#123", UserSessionTest.resultOf(code, new AtomicReference<>()));
        assertEquals(20000, (int) await(code));
        return UserManager.getInstance().getUser();
    }

    /** A camera bound to the logged-in user: the app asks a bind key and the camera reports it. */
    public static void bindCamera(String uid) throws Exception {
        AtomicReference<String> key = new AtomicReference<>();
        HttpClientFactory.getClient(false).getDeviceToken(UserManager.getInstance().getUser().getUserId(), new CloudCallback<String>() {
            @Override
            public void onSuccess(int code, String bindKey) {
                key.set(bindKey);
            }
        });
        StandInServer.bindDevice(await(key), uid, 10000);
    }

    /**
     * Returns the first non-null value; a result that stays null fails once awaitTrue times out.
     */
    public static <T> T await(AtomicReference<T> result) {
        awaitTrue(() -> result.get() != null);
        return result.get();
    }

    /**
     * Polls for up to 20 seconds. Each pass idles the main looper so posted callbacks run, then
     * sleeps 10 ms so the HTTP threads can progress. met holds the last check, so a condition that
     * turns true on the final pass still passes.
     */
    public static void awaitTrue(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("no answer from the back end", met);
    }
}

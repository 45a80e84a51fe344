package com.dorvania.yicamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SplashActivity;
import com.dorvania.yicamera.activity.login.LoginAreaSelectActivity;
import com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivity;
import com.dorvania.yicamera.activity.login.WelcomeGuideActivity;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.view.EdittextLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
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

    /**
     * An empty back end, and no region chosen yet, as on a new phone; a new event bus, as at a
     * process start, so the screens of earlier tests hear none of this test's events.
     */
    @Before
    public void emptyBackEnd() throws Exception {
        StandInServer.reset();
        RegionHelper.setCountry("");
        Field bus = RxBus.class.getDeclaredField("instance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @After
    public void signOut() {
        if (UserManager.getInstance().getUser().isLoggedIn()) {
            UserManager.getInstance().logout(RuntimeEnvironment.getApplication());
        }
    }

    /** A user the back end knows, signed in through UserManager as the login screen does. */
    public static UserInfo signIn(String mobile) {
        return BackendTest.logIn(mobile);
    }

    /** Positions in the region list of a new phone. */
    public static final int CHINA = 0, USA = 1;

    /**
     * From the launcher intent to the login screen: the splash, then on a new phone the region
     * list, where the region at that position is chosen (a region chosen before is kept).
     */
    public static LoginPlatformInternationalActivity openLoginScreen(int region) {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = open(SplashActivity.class, launch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (!LoginAreaSelectActivity.class.getName().equals(next.getComponent().getClassName())) {
            return open(LoginPlatformInternationalActivity.class, next);
        }
        Activity areas = open(LoginAreaSelectActivity.class, next);
        areas.findViewById(R.id.llAreaSelect).performClick();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.areaList);
        list.performItemClick(list.getAdapter().getView(region, null, list), region, region);
        areas.findViewById(R.id.btnAreaSelectContinue).performClick();
        return follow(areas, LoginPlatformInternationalActivity.class);
    }

    /** Types the account and password on the login screen and taps Sign in. */
    public static void typeAndSignIn(Activity login, String account, String password) {
        ((EdittextLayout) login.findViewById(R.id.etEmail)).getEdittext().setText(account);
        ((EdittextLayout) login.findViewById(R.id.etPassword)).getEdittext().setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
    }

    /** The screen after a sign-in: the welcome guide, swiped past on its last page, or the main screen. */
    public static MainActivity enterAfterSignIn(Activity login) {
        Intent next = awaitNextStarted(login, null);
        if (!WelcomeGuideActivity.class.getName().equals(next.getComponent().getClassName())) {
            return open(MainActivity.class, next);
        }
        Activity welcome = open(WelcomeGuideActivity.class, next);
        ViewPager pager = welcome.findViewById(R.id.viewPager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        pager.beginFakeDrag();
        pager.fakeDragBy(-200);
        pager.endFakeDrag();
        return follow(welcome, MainActivity.class);
    }

    /** A new user's way in: the launcher intent, the region, the login screen, the main screen. */
    public static MainActivity signInThroughLoginScreen(int region, String account, String password) {
        LoginPlatformInternationalActivity login = openLoginScreen(region);
        typeAndSignIn(login, account, password);
        return enterAfterSignIn(login);
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    public static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The next screen the activity starts (of that class, unless null), waiting for the back end's answers on the main looper. */
    public static Intent awaitNextStarted(Activity activity, Class<? extends Activity> expected) {
        Intent[] next = new Intent[1];
        awaitTrue(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        if (expected != null) {
            assertEquals(expected.getName(), next[0].getComponent().getClassName());
        }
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

package com.dorvania.yicamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SplashActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSettingActivity;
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
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.backend.StandInServer;

/**
 * Screens run in the app as it starts (AntsApplication) against the back-end stand-in, which is
 * emptied before each test; a test that signs in is signed out after it, as at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    /**
     * Started once per test class; emptyBackEnd empties it before each test.
     */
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
        // The static field named instance is cleared by reflection. If RxBus has no field of that
        // name, getDeclaredField throws and every test fails in setup.
        Field bus = RxBus.class.getDeclaredField("instance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** The screens the test opened, closed after it as at a process end, so none of their timers runs on into the next test. */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @After
    public void signOut() {
        // close removes the first entry on each pass, so the loop ends, and screens close oldest
        // first.
        while (!opened.isEmpty()) {
            close(opened.get(0).get());
        }
        // The check keeps a test that never signed in from calling logout.
        if (UserManager.getInstance().getUser().isLoggedIn()) {
            UserManager.getInstance().logout(RuntimeEnvironment.getApplication());
        }
    }

    /** A user the back end knows, signed in through UserManager as the login screen does. */
    public static UserInfo signIn(String mobile) {
        // Delegates to BackendTest, so signing in this way never shows the login screen.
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
        // Four seconds of clock let the splash post its delayed start before its next intent is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // When a region was kept from earlier, the splash goes straight on, and any target other
        // than the region list is opened as the login screen.
        if (!LoginAreaSelectActivity.class.getName().equals(next.getComponent().getClassName())) {
            return open(LoginPlatformInternationalActivity.class, next);
        }
        Activity areas = open(LoginAreaSelectActivity.class, next);
        // Tapping the region row opens a popup, and its list is found through the application's
        // latest popup window.
        areas.findViewById(R.id.llAreaSelect).performClick();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.areaList);
        // The row view comes from the adapter itself, and the position serves as both position and
        // id; for example USA passes 1 and 1.
        list.performItemClick(list.getAdapter().getView(region, null, list), region, region);
        areas.findViewById(R.id.btnAreaSelectContinue).performClick();
        return follow(areas, LoginPlatformInternationalActivity.class);
    }

    /** A user the vendor holds (password Secret#123), with these cameras of one model bound to it by the camera side: its userid. */
    public static String userWithCameras(String account, int model, String... uids) throws Exception {
        // Every uid is bound with the same model, in the order given; the password is fixed, so
        // tests sign in with Secret#123.
        String userid = StandInServer.addUser(account, "Secret#123");
        for (String uid : uids) {
            StandInServer.bindToUser(userid, uid, model);
        }
        return userid;
    }

    /** The names on the camera tab's cards, all laid out on a tall screen. */
    public static List<String> cameraNames(MainActivity home) {
        RecyclerView recycler = home.getSupportFragmentManager().findFragmentByTag("camera").getView().findViewById(R.id.recyclerView);
        // 1080 by 20000 px is tall enough for every row to get a view holder. A row that still has
        // none adds null, which keeps names aligned with adapter positions.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 20000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(i);
            names.add(row == null ? null : String.valueOf(((TextView) row.itemView.findViewById(R.id.tvCameraName)).getText()));
        }
        return names;
    }

    /** The camera's card on the camera tab, once it is listed. */
    public static View card(MainActivity home, String uid) {
        // The wait compares the uid with the card names, so it holds only once some card's name
        // text equals the uid.
        awaitTrue(() -> cameraNames(home).contains(uid));
        RecyclerView recycler = home.getSupportFragmentManager().findFragmentByTag("camera").getView().findViewById(R.id.recyclerView);
        // cameraNames lays the list out again, so the holder found at that index is current.
        return recycler.findViewHolderForAdapterPosition(cameraNames(home).indexOf(uid)).itemView;
    }

    /** Taps the gear on the camera's card: its settings hub. */
    public static CameraSettingActivity gear(MainActivity home, String uid) {
        card(home, uid).findViewById(R.id.tvCameraSetting).performClick();
        // follow asserts that the next started screen is the settings hub and opens it with that
        // intent.
        return follow(home, CameraSettingActivity.class);
    }

    /** Types the account and password on the login screen and taps Sign in. */
    public static void typeAndSignIn(Activity login, String account, String password) {
        ((EdittextLayout) login.findViewById(R.id.etEmail)).getEdittext().setText(account);
        ((EdittextLayout) login.findViewById(R.id.etPassword)).getEdittext().setText(password);
        // The text is set directly on the inner EditTexts, so no key events run before the tap.
        login.findViewById(R.id.btnSignIn).performClick();
    }

    /** The screen after a sign-in: the welcome guide, swiped past on its last page, or the main screen. */
    public static MainActivity enterAfterSignIn(Activity login) {
        // null accepts any next screen; the class is checked here by name instead.
        Intent next = awaitNextStarted(login, null);
        if (!WelcomeGuideActivity.class.getName().equals(next.getComponent().getClassName())) {
            return open(MainActivity.class, next);
        }
        Activity welcome = open(WelcomeGuideActivity.class, next);
        ViewPager pager = welcome.findViewById(R.id.viewPager);
        // Jumps to the last page without animation, and the fake drag of -200 px then pulls
        // leftward past that page, as a swipe onward from it would.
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

    /** Leaves a screen the test opened, as a user does: paused, stopped and destroyed. */
    public static void close(Activity screen) {
        // Screens are matched by identity; a screen that was not opened through open is ignored.
        for (ActivityController<? extends Activity> controller : opened) {
            if (controller.get() == screen) {
                // Removing inside the for-each works only because the method returns right after;
                // continuing the loop would throw ConcurrentModificationException.
                opened.remove(controller);
                try {
                    // pause, stop and destroy run in that order, as when a user leaves a screen.
                    controller.pause().stop().destroy();
                } catch (RuntimeException closedAlready) {
                    // a screen the app closed itself
                }
                return;
            }
        }
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup brings the screen to resumed and visible before it is recorded for closing after
        // the test.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        // Runs whatever the screen posted for now, without moving the clock.
        idle();
        return controller.get();
    }

    public static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The next screen the activity starts (of that class, unless null), waiting for the back end's answers on the main looper. */
    public static Intent awaitNextStarted(Activity activity, Class<? extends Activity> expected) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so once an intent is found it is
        // kept in the array, and the short-circuit stops any further calls.
        awaitTrue(() -> next[0] != null || (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        if (expected != null) {
            // Compared by class name, because the intent carries only the component.
            assertEquals(expected.getName(), next[0].getComponent().getClassName());
        }
        return next[0];
    }

    /** Opens the screen the activity started next, with the intent it was started with. */
    public static <T extends Activity> T follow(Activity activity, Class<T> expected) {
        return open(expected, awaitNextStarted(activity, expected));
    }

    public static void awaitTrue(BooleanSupplier condition) {
        // BackendTest owns the wait itself, with its polling and time limit.
        BackendTest.awaitTrue(condition);
    }

    /** Waits as awaitTrue does while the phone's clock runs on in 100 ms steps, for what the screens post with a delay. */
    public static void awaitWhileTimePasses(BooleanSupplier condition) {
        awaitTrue(() -> {
            // Each poll moves the main-looper clock 100 ms, so a task posted with a 2 s delay has
            // run by the twentieth poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    public static void idle() {
        // Runs only tasks that are already due; delayed tasks need awaitWhileTimePasses.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package com.dorvania.yicamera.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SplashActivity;
import com.dorvania.yicamera.fragment.CameraListFragment;
import com.dorvania.yicamera.view.EdittextLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.backend.StandInServer;

/** From the launcher intent to the camera tab: a user the back end knows signs in (job #2-#4, #7, #9). */
public class LoginTest extends ScreenTest {

    @Before
    public void knownUser() {
        StandInServer.addUser("alice@example.com", "Secret#123");
    }

    @Test
    public void knownUserSignsInAndReachesTheCameraTab() {
        Activity login = openLoginScreen();
        signIn(login, "alice@example.com", "Secret#123");

        Activity welcome = follow(login, WelcomeGuideActivity.class);
        ViewPager pager = welcome.findViewById(R.id.viewPager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        pager.beginFakeDrag();
        pager.fakeDragBy(-200);
        pager.endFakeDrag();

        MainActivity home = follow(welcome, MainActivity.class);
        assertTrue(((RadioButton) home.findViewById(R.id.rbCameraTab)).isChecked());
        boolean cameraTabShown = false;
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments()) {
            cameraTabShown |= f instanceof CameraListFragment && f.isVisible();
        }
        assertTrue(cameraTabShown);
    }

    @Test
    public void wrongPasswordKeepsTheLoginScreenWithItsError() {
        Activity login = openLoginScreen();
        signIn(login, "alice@example.com", "Wrong#123");
        awaitTrue(() -> errorShown(login));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", ((EdittextLayout) login.findViewById(R.id.etPassword)).getEdittext().getText().toString());
    }

    /** Splash, then the region screen: the USA is chosen and Continue leads to the login screen. */
    private static Activity openLoginScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = open(SplashActivity.class, launch);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Activity areas = follow(splash, LoginAreaSelectActivity.class);
        areas.findViewById(R.id.llAreaSelect).performClick();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.areaList);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        areas.findViewById(R.id.btnAreaSelectContinue).performClick();
        return follow(areas, LoginPlatformInternationalActivity.class);
    }

    private static void signIn(Activity login, String account, String password) {
        ((EdittextLayout) login.findViewById(R.id.etEmail)).getEdittext().setText(account);
        ((EdittextLayout) login.findViewById(R.id.etPassword)).getEdittext().setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
    }

    private static boolean errorShown(Activity login) {
        return hasVisibleText((ViewGroup) login.findViewById(R.id.etPassword),
                login.getString(R.string.yi_user_error_password));
    }

    private static boolean hasVisibleText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && (child instanceof TextView && text.contentEquals(((TextView) child).getText())
                    || child instanceof ViewGroup && hasVisibleText((ViewGroup) child, text))) {
                return true;
            }
        }
        return false;
    }
}

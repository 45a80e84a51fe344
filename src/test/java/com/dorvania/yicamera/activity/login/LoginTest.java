/*
 * Signs users in through the login screen with accounts seeded on StandInServer, then checks what
 * follows. The camera tab lists only that user's cameras, also after logging out and signing in as
 * another user in the same process. A China phone account works the same way. A wrong password
 * keeps the screen open with an error, and an ended session sends the app back to login.
 * hasVisibleText is shared with ResetPasswordTest for finding error text inside an EdittextLayout.
 */
package com.dorvania.yicamera.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.user.UserSettingActivity;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.view.EdittextLayout;
import com.dorvania.yicamera.view.RecyclerViewPullToRefresh;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.backend.StandInServer;

/** From the launcher intent to the camera tab: a user the back end knows signs in. */
public class LoginTest extends ScreenTest {

    @Test
    public void signedInUsersSeeTheirOwnCamerasWithoutARestart() throws Exception {
        userWithCameras("alice@example.com", 10000, "TNPUSAQ-000001-ALICE", "TNPUSAQ-000002-ALICE");
        // addUser's return value is the id that bindToUser takes here.
        StandInServer.bindToUser(StandInServer.addUser("bob@example.com", "Secret#456"), "TNPUSAQ-000003-BOBBY", 10000);

        MainActivity home = signInThroughLoginScreen(USA, "alice@example.com", "Secret#123");
        assertTrue(((RadioButton) home.findViewById(R.id.rbCameraTab)).isChecked());
        // The list must equal both uids in this exact order.
        awaitTrue(() -> cameraNames(home).equals(Arrays.asList("TNPUSAQ-000001-ALICE", "TNPUSAQ-000002-ALICE")));

        UserSettingActivity settings = open(UserSettingActivity.class);
        settings.findViewById(R.id.btnLogout).performClick();
        idle();
        // Logout asks for confirmation; the right button of the latest dialog confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAntsDialogRight).performClick();
        Activity login = follow(settings, LoginPlatformInternationalActivity.class);
        typeAndSignIn(login, "bob@example.com", "Secret#456");
        MainActivity bobsHome = enterAfterSignIn(login);
        // Only Bob's camera is listed. None of Alice's remain after switching user without
        // restarting the app.
        awaitTrue(() -> cameraNames(bobsHome).equals(Arrays.asList("TNPUSAQ-000003-BOBBY")));
    }

    @Test
    public void aPhoneAccountSignsInOnTheChinaLoginScreen() throws Exception {
        userWithCameras("13800000011", 10000, "TNPCHNA-000011-ABCDE");
        MainActivity home = signInThroughLoginScreen(CHINA, "13800000011", "Secret#123");
        awaitTrue(() -> cameraNames(home).equals(Arrays.asList("TNPCHNA-000011-ABCDE")));
    }

    @Test
    public void wrongPasswordKeepsTheLoginScreenWithItsError() {
        StandInServer.addUser("alice@example.com", "Secret#123");
        Activity login = openLoginScreen(USA);
        typeAndSignIn(login, "alice@example.com", "Wrong#123");
        awaitTrue(() -> errorShown(login));
        // On failure the login screen stays open, starts no screen and clears the password field.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", ((EdittextLayout) login.findViewById(R.id.etPassword)).getEdittext().getText().toString());
    }

    /** Sessions ended elsewhere: the next request, a pull to refresh, gets 20202 and the app goes back to the login screen. */
    @Test
    public void anEndedSessionLandsOnTheLoginScreen() throws Exception {
        String userid = StandInServer.addUser("ivan@example.com", "Secret#123");
        MainActivity home = signInThroughLoginScreen(USA, "ivan@example.com", "Secret#123");
        // The refresh that follows is the first request sent after the session ended.
        StandInServer.endSessions(userid);
        ((RecyclerViewPullToRefresh) home.findViewById(R.id.recyclerRefresh)).refresh();
        awaitNextStarted(home, LoginPlatformInternationalActivity.class);
        // The local user is signed out as well as sent to login, and the session toast is shown.
        assertFalse(UserManager.getInstance().getUser().isLoggedIn());
        assertEquals(home.getString(R.string.session_login_again), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Looks for the password error anywhere inside the etPassword layout's subtree.
     */
    private static boolean errorShown(Activity login) {
        return hasVisibleText((ViewGroup) login.findViewById(R.id.etPassword),
                login.getString(R.string.yi_user_error_password));
    }

    /**
     * Searches group's children depth first for a visible TextView whose text equals text. A
     * hidden ViewGroup is skipped together with its whole subtree, but group's own visibility is
     * not checked. An EditText is a TextView, so typed text equal to text also matches.
     * contentEquals compares characters only, so styled text still matches.
     */
    static boolean hasVisibleText(ViewGroup group, String text) {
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

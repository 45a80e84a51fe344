/*
 * Drives the sign-up screens under Robolectric against StandInServer, whose lastMessage is read
 * back for the captcha, the mail code or the SMS code each screen expects. Each test picks a
 * region, opens the login screen, taps Sign up and follows the started activity. It then fills
 * fields through the type helper and waits with awaitTrue for the asynchronous replies before
 * asserting.
 */
package com.dorvania.yicamera.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.view.EdittextLayout;
import com.dorvania.yicamera.view.RecyclerViewPullToRefresh;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import standin.backend.StandInServer;

/** A new account from the login screen's Sign up, by email outside China and by phone in China. */
public class UserRegisterTest extends ScreenTest {

    @Test
    public void emailSignUpSendsTheActivationMailAndResendsIt() {
        // Set before the login screen opens, so the region is already in force when that screen is
        // built.
        RegionHelper.setCountry("USA");
        Activity login = open(LoginPlatformInternationalActivity.class);
        login.findViewById(R.id.tvSignUp).performClick();
        Activity register = follow(login, UserRegisterActivity.class);
        // The captcha typed below is read from the server, so the test first waits for the loading
        // spinner to clear.
        awaitTrue(() -> register.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);

        type(register, R.id.etEmail, "carol@example.com");
        type(register, R.id.tvNickname, "Carol");
        type(register, R.id.etPassword, "Secret#123");
        type(register, R.id.etConfirmPassword, "Secret#123");
        type(register, R.id.etCode, StandInServer.lastMessage("captcha"));
        register.findViewById(R.id.btnSignup).performClick();

        Activity mail = follow(register, VerificationEmailActivity.class);
        // Opening the mail screen also finishes the register screen, so Back cannot return to the
        // filled form.
        assertTrue(register.isFinishing());
        assertEquals(mail.getString(R.string.yi_user_register_success2, "carol@example.com"),
                ((TextView) mail.findViewById(R.id.tvEmail)).getText().toString());
        // Kept so the code from the resent mail can be compared with this first one.
        String firstCode = StandInServer.lastMessage("carol@example.com");
        assertNotNull(firstCode);

        mail.findViewById(R.id.tvResend).performClick();
        // The test treats the link becoming visible as the sign that the resend has finished.
        awaitTrue(() -> mail.findViewById(R.id.tvCanNotReceiveEmail).getVisibility() == View.VISIBLE);
        // A resent mail must carry a new code, not repeat the first one.
        assertNotEquals(firstCode, StandInServer.lastMessage("carol@example.com"));
        mail.findViewById(R.id.tvCanNotReceiveEmail).performClick();
        assertEquals(WebViewActivity.class.getName(), shadowOf(mail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phoneSignUpInChinaRegistersSignsInAndEntersTheApp() throws Exception {
        Activity login = openLoginScreen(CHINA);
        login.findViewById(R.id.tvSignUp).performClick();
        // Login starts registration for a result, so this intent is kept and handed back through
        // receiveResult further down.
        Intent started = awaitNextStarted(login, UserRegisterYiActivity.class);
        FragmentActivity register = open(UserRegisterYiActivity.class, started);

        type(register, R.id.etPhoneNum, "13800000051");
        register.findViewById(R.id.tvSendVerifyCode).performClick();
        View dialog = register.getSupportFragmentManager().findFragmentByTag("VerificationDialogFragment").getView();
        awaitTrue(() -> dialog.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
        ((TextView) dialog.findViewById(R.id.tvVerifyCodeInput)).setText("0000");
        dialog.findViewById(R.id.btnOk).performClick();
        awaitTrue(() -> register.getString(R.string.yi_user_error_code).equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) dialog.findViewById(R.id.tvVerifyCodeInput)).setText(StandInServer.lastMessage("captcha"));
        dialog.findViewById(R.id.btnOk).performClick();
        awaitTrue(() -> StandInServer.lastMessage("13800000051") != null);
        // The send button turning disabled marks the SMS cooldown after a successful send.
        awaitTrue(() -> !register.findViewById(R.id.tvSendVerifyCode).isEnabled());

        type(register, R.id.etSmsCode, StandInServer.lastMessage("13800000051"));
        type(register, R.id.etPassword, "Yi#Camera2024");
        type(register, R.id.etConfirmPassword, "Yi#Camera2024");
        register.findViewById(R.id.btnSignup).performClick();
        awaitTrue(() -> register.getString(R.string.yi_user_register_ok).equals(ShadowToast.getTextOfLatestToast()));
        // Advances the main looper one second so the delayed finish after the success toast can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        awaitTrue(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals("13800000051", UserManager.getInstance().getUser().getMobile());

        // Feeds the register screen's result back to login as if it had returned, which lets login
        // go on into the main screen.
        shadowOf(login).receiveResult(started, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        MainActivity home = enterAfterSignIn(login);
        // The camera is bound on the server only after sign-in, so the explicit refresh is what
        // makes it appear.
        StandInServer.bindToUser(UserManager.getInstance().getUser().getUserName(), "TNPCHNA-000051-ABCDE", 10000);
        ((RecyclerViewPullToRefresh) home.getSupportFragmentManager().findFragmentByTag("camera").getView()
                .findViewById(R.id.recyclerRefresh)).refresh();
        // The list must hold exactly this one camera.
        awaitTrue(() -> cameraNames(home).equals(Arrays.asList("TNPCHNA-000051-ABCDE")));
    }

    @Test
    public void theCaptchaClosedWhileItsPictureLoadsLeavesTheSignUpScreenAsItWas() {
        Activity login = openLoginScreen(CHINA);
        login.findViewById(R.id.tvSignUp).performClick();
        FragmentActivity register = open(UserRegisterYiActivity.class, awaitNextStarted(login, UserRegisterYiActivity.class));
        type(register, R.id.etPhoneNum, "13800000052");
        View dialog;
        // The back end answers only after this block, as over a slow network: the dialog is closed first.
        synchronized (StandInServer.class) {
            register.findViewById(R.id.tvSendVerifyCode).performClick();
            dialog = register.getSupportFragmentManager().findFragmentByTag("VerificationDialogFragment").getView();
            dialog.findViewById(R.id.ivClose).performClick();
            // Runs the main-thread work, including the close, while the server's reply is still
            // held back by the lock.
            idle();
        }

        // Once the lock is released the reply arrives, and the spinner clearing shows it was
        // handled after the close.
        awaitTrue(() -> dialog.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
        // The dialog stays removed and the sign-up screen stays open after the late answer.
        assertNull(register.getSupportFragmentManager().findFragmentByTag("VerificationDialogFragment"));
        assertFalse(register.isFinishing());
    }

    /**
     * The field ids name EdittextLayout wrappers, so the text goes into the inner edit box; any
     * other view type fails the cast.
     */
    private static void type(Activity screen, int field, String text) {
        ((EdittextLayout) screen.findViewById(field)).getEdittext().setText(text);
    }
}

/*
 * Drives both forgotten-password flows from the login screen. USA uses ResetPasswordActivity and
 * ResetPasswordActivity2 with an emailed code and ends on a result screen. China uses the SMS pair
 * and ends with a toast. Each step types into EdittextLayout fields using codes that StandInServer
 * keeps per recipient: the captcha, the email address and the phone number. The result is checked
 * by signing in through UserDetailTest.loginCode.
 */
package com.dorvania.yicamera.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.user.UserDetailTest;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.view.EdittextLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.backend.StandInServer;

/** A forgotten password reset from the login screen, by emailed code outside China and by texted code in China. */
public class ResetPasswordTest extends ScreenTest {

    @Test
    public void emailResetSetsTheNewPasswordAndShowsTheResult() {
        StandInServer.addUser("dave@example.com", "Old#Pass2024");
        RegionHelper.setCountry("USA");
        Activity login = open(LoginPlatformInternationalActivity.class);
        login.findViewById(R.id.tvForgotPassword).performClick();
        Activity first = follow(login, ResetPasswordActivity.class);
        // The test waits until the spinner is no longer visible before reading the captcha.
        awaitTrue(() -> first.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
        type(first, R.id.etEmail, "dave@example.com");
        type(first, R.id.etCode, StandInServer.lastMessage("captcha"));
        first.findViewById(R.id.btnReset).performClick();

        Activity second = follow(first, ResetPasswordActivity2.class);
        // The email code is read from the messages sent to the account's address.
        type(second, R.id.etEmailCode, StandInServer.lastMessage("dave@example.com"));
        type(second, R.id.etNewPassword1, "New#Pass2024");
        type(second, R.id.etNewPassword2, "New#Pass2024");
        second.findViewById(R.id.btnReset).performClick();

        Activity result = follow(second, ShowResultActivity.class);
        assertEquals(result.getString(R.string.yi_user_reset_password_ok), ((TextView) result.findViewById(R.id.text1)).getText().toString());
        // The old password now gets 20261 and the new one 20000, which shows the reset replaced
        // the password.
        assertEquals(20261, UserDetailTest.loginCode("dave@example.com", "Old#Pass2024"));
        assertEquals(20000, UserDetailTest.loginCode("dave@example.com", "New#Pass2024"));
    }

    @Test
    public void phoneResetInChinaSetsTheNewPassword() {
        StandInServer.addUser("13800000061", "Old#Pass2024");
        RegionHelper.setCountry("CHN");
        Activity login = open(LoginPlatformInternationalActivity.class);
        login.findViewById(R.id.tvForgotPassword).performClick();
        Activity first = follow(login, ResetPasswordSmsActivity.class);
        awaitTrue(() -> first.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
        // A seven-digit number fails the mobile-format check. The error shows inside the field and
        // the screen does not move on.
        type(first, R.id.etEmail, "1380000");
        type(first, R.id.etCode, StandInServer.lastMessage("captcha"));
        first.findViewById(R.id.btnNext).performClick();
        idle();
        assertTrue(LoginTest.hasVisibleText((ViewGroup) first.findViewById(R.id.etEmail), first.getString(R.string.yi_user_error_mobile_format)));
        type(first, R.id.etEmail, "13800000061");
        // The captcha is read again for the second attempt rather than reusing the first one.
        type(first, R.id.etCode, StandInServer.lastMessage("captcha"));
        first.findViewById(R.id.btnNext).performClick();

        Activity second = follow(first, ResetPasswordSmsActivity2.class);
        // The prompt includes the number the code was sent to.
        assertEquals(second.getString(R.string.yi_user_phone_code_prompt, "13800000061"),
                ((TextView) second.findViewById(R.id.codePrompt)).getText().toString());
        type(second, R.id.etPhoneCode, StandInServer.lastMessage("13800000061"));
        type(second, R.id.etNewPassword1, "New#Pass2024");
        type(second, R.id.etNewPassword2, "New#Pass2024");
        second.findViewById(R.id.btnHandIn).performClick();

        // The SMS flow finishes its screen and shows a toast instead of opening a result screen.
        awaitTrue(second::isFinishing);
        assertEquals(second.getString(R.string.reset_success), ShadowToast.getTextOfLatestToast());
        assertEquals(20000, UserDetailTest.loginCode("13800000061", "New#Pass2024"));
    }

    /**
     * Sets the text of the EditText inside the layout. It throws ClassCastException if the id is
     * not an EdittextLayout.
     */
    private static void type(Activity screen, int field, String text) {
        ((EdittextLayout) screen.findViewById(field)).getEdittext().setText(text);
    }
}

/*
 * Covers what a signed-in user can change from the profile screen: nickname, avatar, bound email,
 * password and account deletion, plus how the phone number is shown in China. Each flow clicks a
 * row, catches the started intent with follow or awaitNextStarted, and opens the next screen
 * itself; where a screen returns a result, the result is handed back with receiveResult. Changes
 * are then checked twice, on the screen or in UserManager and on the back end through serverUser.
 * loginCode is public and reports the back end's status for a sign-in, which is how the password
 * and deletion tests prove which credentials still work.
 */
package com.dorvania.yicamera.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivity;
import com.dorvania.yicamera.activity.login.UserIconSelectActivity;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.view.EdittextLayout;
import com.dorvania.yicamera.view.LabelLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import standin.backend.StandInServer;

/** What the profile screen (UserDetailActivity) of a signed-in user changes and opens. */
public class UserDetailTest extends ScreenTest {

    @Test
    public void newNicknameIsSavedAndShown() throws Exception {
        RegionHelper.setCountry("USA");
        signIn("13800000681");
        Activity detail = open(UserDetailActivity.class);
        detail.findViewById(R.id.llNickname).performClick();
        // The rename screen is opened by hand from the captured intent, and its result is fed back
        // to detail with receiveResult, because Robolectric does not carry results between
        // activities on its own.
        Intent request = awaitNextStarted(detail, UserNameChangeActivity.class);
        Activity rename = open(UserNameChangeActivity.class, request);
        // The spaces on both sides check that the saved name is trimmed: the screen and the back
        // end both expect the name without them.
        type(rename, R.id.tvNickname, "  Frank  ");
        rename.findViewById(R.id.btnSave).performClick();
        // The screen finishes after a successful save, so its result code and intent are only read
        // once isFinishing is true.
        awaitTrue(rename::isFinishing);
        shadowOf(detail).receiveResult(request, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());

        assertEquals("Frank", ((TextView) ((LabelLayout) detail.findViewById(R.id.llNickname)).getDescriptionView()).getText().toString());
        assertEquals("Frank", serverUser().getString("name"));
    }

    /** A nickname longer than the field takes (one set elsewhere) opens cut to the limit, not a crash. */
    @Test
    public void longNicknameOpensForEditingCutToTheFieldLimit() {
        StandInServer.addUser("a.rather.long.address@example.com", "Secret#123");
        // The account is signed in through loginCode rather than signIn; 20000 is the code this
        // fresh account gets with its right password.
        assertEquals(20000, loginCode("a.rather.long.address@example.com", "Secret#123"));
        Activity rename = open(UserNameChangeActivity.class);
        EditText field = ((EdittextLayout) rename.findViewById(R.id.tvNickname)).getEdittext();
        // The 33-character address fills the nickname and is cut to its first 20 characters, with
        // the cursor placed at the end, at position 20.
        assertEquals("a.rather.long.addres", field.getText().toString());
        assertEquals(20, field.getSelectionStart());
    }

    /** The profile in China masks only the middle four digits of the phone number. */
    @Test
    public void phoneNumberInChinaShowsWithItsMiddleDigitsMasked() {
        RegionHelper.setCountry("CHN");
        signIn("13812341234");
        Activity detail = open(UserDetailActivity.class);
        // An 11-digit number keeps its first three and last four digits and shows four stars in
        // place of digits four to seven.
        assertEquals("138****1234", ((TextView) ((LabelLayout) detail.findViewById(R.id.llPhoneNum)).getDescriptionView()).getText().toString());
    }

    @Test
    public void pictureFromTheGalleryIsCroppedUploadedAndBecomesTheAvatar() throws Exception {
        RegionHelper.setCountry("USA");
        signIn("13800000682");
        // Storage is marked as mounted before the screen opens and the picture is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        // A 300×200 PNG in the cache directory serves as the gallery picture; its size is not
        // checked later.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picture);

        Activity detail = open(UserDetailActivity.class);
        detail.findViewById(R.id.llUserIcon).performClick();
        // Tapping the avatar row opens a popup window whose album button starts the system picker.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btnMobileAlbumForm).performClick();
        Intent gallery = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The picker's answer is faked as RESULT_OK with a file URI pointing at the PNG.
        shadowOf(detail).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Intent crop = awaitNextStarted(detail, UserIconSelectActivity.class);
        Activity select = open(UserIconSelectActivity.class, crop);
        select.findViewById(R.id.btnUserIconSelectUse).performClick();
        // The crop screen must report RESULT_OK itself before its result is passed back to the
        // profile screen.
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        shadowOf(detail).receiveResult(crop, Activity.RESULT_OK, shadowOf(select).getResultIntent());

        // The upload is asynchronous, so the test waits until the local user has an icon URL
        // before comparing it with the back end.
        awaitTrue(() -> !UserManager.getInstance().getUser().getUserIcon().isEmpty());
        String icon = UserManager.getInstance().getUser().getUserIcon();
        assertEquals(icon, serverUser().getString("img"));
        assertTrue(icon.startsWith(StandInServer.baseUrl() + "/upload/img/"));
    }

    @Test
    public void emailBoundInChinaAfterTheMailedCodeIsConfirmed() throws Exception {
        RegionHelper.setCountry("CHN");
        signIn("13800000691");
        Activity detail = open(UserDetailActivity.class);
        detail.findViewById(R.id.llEmailBind).performClick();
        Activity change = follow(detail, UserEmailBindChangeActivity.class);
        type(change, R.id.etNewEmail, "grace@example.com");
        type(change, R.id.etPassword, "Secret#123");
        change.findViewById(R.id.btnSave).performClick();

        // The code screen gets the new address through the LOGIN_EMAIL extra.
        Intent request = awaitNextStarted(change, UserEmailBindIdentifyCodeActivity.class);
        assertEquals("grace@example.com", request.getStringExtra("LOGIN_EMAIL"));
        Activity code = open(UserEmailBindIdentifyCodeActivity.class, request);
        // The code typed is the last message the back end sent to the new address.
        type(code, R.id.etEmailCode, StandInServer.lastMessage("grace@example.com"));
        code.findViewById(R.id.btnSave).performClick();
        awaitTrue(code::isFinishing);
        shadowOf(change).receiveResult(request, shadowOf(code).getResultCode(), shadowOf(code).getResultIntent());

        // The bind screen finishes as soon as it receives the code screen's result.
        assertTrue(change.isFinishing());
        assertEquals("grace@example.com", UserManager.getInstance().getUser().getEmail());
        assertEquals("grace@example.com", serverUser().getString("email"));
    }

    @Test
    public void changedPasswordSignsOutToTheLoginScreen() throws Exception {
        RegionHelper.setCountry("USA");
        signIn("13800000701");
        Activity detail = open(UserDetailActivity.class);
        detail.findViewById(R.id.llPassword).performClick();
        Activity change = follow(detail, UserPasswordChangeActivity.class);
        type(change, R.id.etOldPassword, "Secret#123");
        type(change, R.id.etNewPassword1, "New#Pass2024");
        type(change, R.id.etNewPassword2, "New#Pass2024");
        change.findViewById(R.id.btnSave).performClick();

        Activity ok = follow(change, ChangePasswordOKActivity.class);
        assertEquals(ok.getString(R.string.yi_user_change_password_success), ((TextView) ok.findViewById(R.id.text1)).getText().toString());
        ok.findViewById(R.id.btnReturn).performClick();
        // Returning from the success screen signs the user out and starts the international login
        // screen.
        awaitNextStarted(ok, LoginPlatformInternationalActivity.class);
        assertFalse(UserManager.getInstance().getUser().isLoggedIn());
        // The old password now gets 20261, unlike the new one, which gets 20000, the same code a
        // correct sign-in gets in the long-nickname test.
        assertEquals(20261, loginCode("13800000701", "Secret#123"));
        assertEquals(20000, loginCode("13800000701", "New#Pass2024"));
    }

    @Test
    public void accountDeletedWithItsPasswordAfterTheChosenReason() throws Exception {
        RegionHelper.setCountry("USA");
        signIn("13800000711");
        Activity detail = open(UserDetailActivity.class);
        detail.findViewById(R.id.llEmail).performClick();
        Activity account = follow(detail, UserCurrentAccountActivity.class);
        account.findViewById(R.id.btnAccountDelete).performClick();
        Activity warning = follow(account, UserAccountDeleteWarningActivity.class);
        warning.findViewById(R.id.btnNext).performClick();

        Activity feedback = follow(warning, UserAccountDeleteFeedbackActivity.class);
        // Choosing reason 3 must leave reason 1 showing the unselected icon and reason 3 the
        // selected one.
        feedback.findViewById(R.id.llDeleteReason3).performClick();
        assertEquals(R.drawable.message_select_nor, shownIcon(feedback, R.id.llDeleteReason1));
        assertEquals(R.drawable.message_select_pre, shownIcon(feedback, R.id.llDeleteReason3));
        feedback.findViewById(R.id.btnNext).performClick();

        FragmentActivity password = follow(feedback, UserAccountDeletePasswordActivity.class);
        type(password, R.id.etPassword, "Secret#123");
        password.findViewById(R.id.btnDelete).performClick();
        // Delete only asks for confirmation; the right button of the SimpleDialogFragment performs
        // the deletion.
        password.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment").getView()
                .findViewById(R.id.btnAntsDialogRight).performClick();

        awaitNextStarted(password, LoginPlatformInternationalActivity.class);
        assertFalse(UserManager.getInstance().getUser().isLoggedIn());
        // After deletion, signing in with the old credentials gets 20253 instead of 20000.
        assertEquals(20253, loginCode("13800000711", "Secret#123"));
    }

    /**
     * The fields are EdittextLayout wrappers, so the text is set on the EditText inside them.
     */
    private static void type(Activity screen, int field, String text) {
        ((EdittextLayout) screen.findViewById(field)).getEdittext().setText(text);
    }

    /** The drawable resource that a reason row's icon shows in its present state. */
    private static int shownIcon(Activity screen, int row) {
        ImageView icon = ((LabelLayout) screen.findViewById(row)).getIconView();
        // getCurrent picks the drawable for the view's present state, such as from a state list,
        // and the shadow reports which resource it was created from.
        return shadowOf(icon.getDrawable().getCurrent()).getCreatedFromResId();
    }

    /** The signed-in user as the back end holds it. */
    private static JSONObject serverUser() {
        UserInfo user = UserManager.getInstance().getUser();
        // The handler runs asynchronously, so its answer is passed out through an AtomicReference
        // and the method waits on it.
        AtomicReference<JSONObject> data = new AtomicReference<>();
        new PlatformApi(user.getToken(), user.getTokenSecret()).getUserProp(user.getUserName(), new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                // Only the response's "data" object is kept; a response without one leaves the
                // reference null, so the wait below is never satisfied by it.
                data.set(response.optJSONObject("data"));
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
            }
        });
        awaitTrue(() -> data.get() != null);
        return data.get();
    }

    /** The back end's answer to a sign-in with this account and password. */
    public static int loginCode(String account, String password) {
        // Starts at 0, which means no answer yet; the wait below relies on the back end never
        // answering with 0.
        AtomicInteger code = new AtomicInteger();
        UserManager.getInstance().loginByMobileOrEmail(account, password, new CloudCallback<Boolean>() {
            @Override
            public void onSuccess(int status, Boolean firstLogin) {
                // Success and error both store the status, so the caller gets the status whichever
                // way the sign-in went.
                code.set(status);
            }

            @Override
            public void onError(int status, Bundle extra) {
                code.set(status);
            }
        });
        awaitTrue(() -> code.get() != 0);
        return code.get();
    }
}

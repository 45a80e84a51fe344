/*
 * Checks the My tab of MainActivity for three users: one signed in directly with a bound camera,
 * and two signed in through the login screen, one by email and one by a China phone number. The
 * first test reads the nickname and camera count. It then shows the unread-message dot by posting
 * a StringPair on RxBus, and clears the dot through the message row. myTab switches to the tab and
 * returns the user fragment's view, which the login-screen tests use to reach UserGroupsActivity
 * and UserDetailActivity.
 */
package com.dorvania.yicamera.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.message.NotificationActivity;
import com.dorvania.yicamera.activity.user.UserDetailActivity;
import com.dorvania.yicamera.activity.user.UserGroupsActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.StringPair;
import com.dorvania.yicamera.view.LabelLayout;

import org.junit.Test;

import standin.backend.StandInServer;

/** The "My" tab shows the signed-in user, the camera count and the unread-message dot. */
public class UserFragmentTest extends ScreenTest {

    @Test
    public void myTabShowsNicknameCameraCountAndUnreadDot() throws Exception {
        RegionHelper.setCountry("USA");
        signIn("13800000671");
        BackendTest.bindCamera("YHUSA0000000671");
        MainActivity main = open(MainActivity.class);
        // Waits until DevicesManager holds the one bound camera, so the count text must read 1.
        awaitTrue(() -> DevicesManager.getInstance().getDevices().size() == 1);
        ((RadioButton) main.findViewById(R.id.rbMyTab)).performClick();

        View tab = main.getSupportFragmentManager().findFragmentByTag("user").getView();
        // The nickname shown is the phone number the user signed in with.
        assertEquals("13800000671", ((TextView) tab.findViewById(R.id.tvUserNickname)).getText().toString());
        assertEquals(main.getString(R.string.user_camera_count_msg, 1), ((TextView) tab.findViewById(R.id.tvCameraCount)).getText().toString());

        View dot = ((LabelLayout) tab.findViewById(R.id.llMessage2)).getDescriptionView();
        assertEquals(View.INVISIBLE, dot.getVisibility());
        // Only the second value is set. A StringPair whose second value is share, posted on RxBus,
        // must make the dot visible.
        StringPair sharePush = new StringPair();
        sharePush.setSecond("share");
        RxBus.getInstance().post(sharePush);
        awaitTrue(() -> dot.getVisibility() == View.VISIBLE);
        tab.findViewById(R.id.llMessage2).performClick();
        // Tapping the message row must hide the dot again, and NotificationActivity must be the
        // next activity started.
        assertEquals(View.INVISIBLE, dot.getVisibility());
        assertEquals(NotificationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tab.findViewById(R.id.ivUserIcon).performClick();
        // Tapping the user icon must start UserDetailActivity.
        assertEquals(UserDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myGroupsRowOpensTheUserGroups() {
        StandInServer.addUser("grace@example.com", "Secret#123");
        MainActivity home = signInThroughLoginScreen(USA, "grace@example.com", "Secret#123");
        myTab(home).findViewById(R.id.llMyGroups).performClick();
        // follow is expected to find UserGroupsActivity started from home after the tap.
        follow(home, UserGroupsActivity.class);
    }

    /** A phone account of China (no email) opens its profile from the My tab, its number masked. */
    @Test
    public void aChinaPhoneAccountOpensItsProfile() {
        StandInServer.addUser("13812345678", "Secret#123");
        MainActivity home = signInThroughLoginScreen(CHINA, "13812345678", "Secret#123");
        myTab(home).findViewById(R.id.ivUserIcon).performClick();
        Activity detail = follow(home, UserDetailActivity.class);
        // The middle four digits are masked: 13812345678 shows as 138****5678.
        assertEquals("138****5678", ((TextView) ((LabelLayout) detail.findViewById(R.id.llPhoneNum)).getDescriptionView()).getText().toString());
        // With no email bound, the email row shows the unbound text.
        assertEquals(detail.getString(R.string.user_email_unbind),
                ((TextView) ((LabelLayout) detail.findViewById(R.id.llEmailBind)).getDescriptionView()).getText().toString());
    }

    private static View myTab(MainActivity home) {
        ((RadioButton) home.findViewById(R.id.rbMyTab)).performClick();
        return home.getSupportFragmentManager().findFragmentByTag("user").getView();
    }
}

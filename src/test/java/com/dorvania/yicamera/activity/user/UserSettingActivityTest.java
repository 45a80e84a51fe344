/*
 * Drives the settings screen end to end for a signed-in user in the USA region. It seeds a day's
 * traffic record and an app config that offers a newer version, then toggles the decode switch,
 * opens traffic statistics, asks for a version check and logs out. Each step relies on the earlier
 * sign-in. Logout comes last because it finishes the screen and clears the user.
 */
package com.dorvania.yicamera.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.login.LoginPlatformInternationalActivity;
import com.dorvania.yicamera.ads.TrafficDataManager;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.StorageInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.StandInServer;

/** App settings: decode mode, traffic statistics, the update prompt and log out. */
public class UserSettingActivityTest extends ScreenTest {

    @Test
    public void settingsShowTrafficPromptAnUpdateAndLogOutToLogin() throws Exception {
        RegionHelper.setCountry("USA");
        String user = signIn("13800000721").getUserName();
        // Today's Wi-Fi traffic as the player records it for this user.
        StorageInfo today = new StorageInfo();
        // The record is keyed by the user in path and by today's start time in totalSize. Its name
        // joins the start millis, the user name and the status 1, so for a user "u" it reads as
        // the millis followed by "u1".
        today.path = user;
        today.totalSize = TimeUtil.getTodayStartMillis();
        today.status = 1;
        today.name = today.totalSize + user + today.status;
        today.usage = 12.5;
        // TrafficStatisticsActivity reads this saved record; the assertions below expect its 12.5
        // under Wi-Fi and nothing under mobile data.
        TrafficDataManager.getInstance().saveUsage(today);
        // A latest version code of 2 with a force code of 0 makes the check offer an update whose
        // message the dialog must show.
        StandInServer.setAppConfig(new JSONObject().put("androidUpgrate", new JSONObject().put("androidForceVersionCode", 0)
                .put("androidLatestVersionCode", 2).put("androidLatestVersionMsg", "Sharper night view")));

        UserSettingActivity settings = open(UserSettingActivity.class);
        // The switch is the indicator view of the LabelLayout row, while the click goes to the row
        // itself.
        zjSwitch decode = (zjSwitch) ((LabelLayout) settings.findViewById(R.id.llDecode)).getIndicatorView();
        boolean wasHard = decode.isChecked();
        settings.findViewById(R.id.llDecode).performClick();
        assertNotEquals(wasHard, decode.isChecked());
        // The default passed is the old value, so a missing preference key makes this fail rather
        // than pass.
        assertEquals(!wasHard, PreferenceHelper.getInstance().getBoolean("isHardDecode", wasHard));

        settings.findViewById(R.id.llTrafficStatistics).performClick();
        Activity traffic = follow(settings, TrafficStatisticsActivity.class);
        assertEquals("12.5MB", ((TextView) traffic.findViewById(R.id.tStatisticsWifiFlow)).getText().toString());
        assertEquals("0MB", ((TextView) traffic.findViewById(R.id.tStatisticsNetFlow)).getText().toString());

        settings.findViewById(R.id.llCheckVersion).performClick();
        // The version check answers asynchronously, so the test polls for the dialog.
        awaitTrue(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Sharper night view", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.umeng_update_content)).getText().toString());

        settings.findViewById(R.id.btnLogout).performClick();
        // Idling lets the logout confirmation dialog appear before its right button is pressed.
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAntsDialogRight).performClick();
        Intent login = awaitNextStarted(settings, LoginPlatformInternationalActivity.class);
        // The login screen must be started with FLAG_ACTIVITY_CLEAR_TASK so no earlier screen
        // stays behind it.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(UserManager.getInstance().getUser().isLoggedIn());
        assertTrue(settings.isFinishing());
    }
}

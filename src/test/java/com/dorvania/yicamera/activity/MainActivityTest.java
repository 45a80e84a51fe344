/*
 * Two tests on the main screen. The first starts it with a tab extra, waits for the camera list to
 * load a bound camera that has a recent alert, and then delivers a new intent naming another tab.
 * The second sends a share push broadcast and checks that the message row's marker shows until the
 * row is tapped. shown checks that exactly one tab fragment is visible.
 */
package com.dorvania.yicamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioButton;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.message.NotificationActivity;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.fragment.CameraListFragment;
import com.dorvania.yicamera.fragment.UserFragment;
import com.dorvania.yicamera.view.LabelLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.backend.StandInServer;

/** The main screen: tabs chosen by the main_fragment extra, the alert dot and the first-run tips. */
public class MainActivityTest extends ScreenTest {

    @Test
    public void tabFromTheExtraAlertDotAndFirstRunTips() throws Exception {
        // The region is set before sign-in, so no region list is involved.
        RegionHelper.setCountry("USA");
        signIn("13800000091");
        BackendTest.bindCamera("TNPUSAQ-000091-ABCDE");
        // The alert is stamped one minute before now, so it is recent when the list loads.
        StandInServer.addAlert("TNPUSAQ-000091-ABCDE", System.currentTimeMillis() - 60000, 0, 1, "", "");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("main_fragment", R.id.rbMyTab);
        // Built directly rather than through open, to keep the controller for newIntent. It is
        // therefore not in the list that signOut closes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity home = controller.get();
        idle();
        assertTrue(((RadioButton) home.findViewById(R.id.rbMyTab)).isChecked());
        assertTrue(shown(home, UserFragment.class));
        // The first-run tip layout is present at once on the My tab.
        assertNotNull(home.findViewById(R.id.user_tip_layout1));

        // The camera list loads the bound camera and its new alert: the messages tab gets its dot,
        // the list its one-time tip.
        RadioButton messageTab = home.findViewById(R.id.rbMessageTab);
        // Index 2 of getCompoundDrawables is the right-hand drawable, where the dot is drawn.
        awaitTrue(() -> messageTab.getCompoundDrawables()[2] != null);
        awaitTrue(() -> home.findViewById(R.id.bottom_view) != null);

        // A "back to main" return with CLEAR_TOP and SINGLE_TOP selects the tab it names.
        controller.newIntent(new Intent(home, MainActivity.class).putExtra("main_fragment", R.id.rbCameraTab));
        idle();
        assertTrue(((RadioButton) home.findViewById(R.id.rbCameraTab)).isChecked());
        assertTrue(shown(home, CameraListFragment.class));
    }

    @Test
    public void sharePushMarksTheMessageRowUntilItIsOpened() {
        signIn("13800000092");
        MainActivity home = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("main_fragment", R.id.rbMyTab));
        // The Messages row of the fragment tagged user; its description view is the marker.
        LabelLayout row = home.getSupportFragmentManager().findFragmentByTag("user").getView().findViewById(R.id.llMessage2);
        assertEquals(View.INVISIBLE, row.getDescriptionView().getVisibility());

        Bundle extra = new Bundle();
        extra.putString("type", "share");
        // The push arrives as a broadcast whose extra is a Bundle with type share.
        home.sendBroadcast(new Intent("com.xiaomi.mipush.MESSAGE_ARRIVED").putExtra("extra", extra));
        idle();
        assertEquals(View.VISIBLE, row.getDescriptionView().getVisibility());
        row.performClick();
        // The tap hides the marker at once, before the notification screen is checked.
        assertEquals(View.INVISIBLE, row.getDescriptionView().getVisibility());
        awaitNextStarted(home, NotificationActivity.class);
    }

    private static boolean shown(MainActivity home, Class<? extends Fragment> tab) {
        int visible = 0;
        boolean found = false;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                visible++;
                // found records whether a visible fragment is of the tab's class, and visible
                // counts every visible fragment. For example, a lone visible UserFragment gives
                // found true and visible 1.
                found |= tab.isInstance(f);
            }
        }
        // Also fails when a second fragment is visible, so a tab switch that leaves the old tab
        // showing is caught.
        return found && visible == 1;
    }
}

/*
 * Tests router backup of a camera's video and its tutorial. A backup router is placed on the
 * camera through its command helper before the settings open, so the backup screen finds one. The
 * test turns backup on, picks the monthly period and pages through the tutorial to its end. After
 * the backup screen is left with back, it reads what StandInServer stored.
 */
package com.dorvania.yicamera.activity.camera.setting;

import static com.dorvania.yicamera.activity.camera.setting.CameraSchedulePowerTest.onServer;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.camera;
import static com.dorvania.yicamera.activity.camera.setting.CameraSettingTest.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.bean.RouterBackup;
import com.dorvania.yicamera.config.RegionHelper;

import org.junit.Before;
import org.junit.Test;

/** Backing a camera's video up to a router disk, and the tutorial pages. */
public class CameraVideoBackupTest extends ScreenTest {

    @Before
    public void usaRegion() {
        RegionHelper.setCountry("USA");
    }

    @Test
    public void backupTurnedOnWithAMonthlyPeriodIsSavedOnTheServerAndTheTutorialPagesThrough() throws Exception {
        String uid = "TNPUSAQ-003001-ABCDE";
        // placeBackupRouter is called on the same camera object the settings will use, with these
        // two values, before the screen opens.
        CameraManagerProxy.getCamera(camera("13800003001", uid, "{backup_mi: {support: y}}").toP2PDevice())
                .getCommandHelper().placeBackupRouter(64 * 1024, 32 * 1024);
        CameraSettingActivity hub = openSettings(uid);
        hub.findViewById(R.id.llVideoBackup).performClick();
        CameraVideoBackupActivity backup = follow(hub, CameraVideoBackupActivity.class);
        // The router-space text fills only after the camera answers, so the switch row is checked
        // after it.
        awaitTrue(() -> ((TextView) backup.findViewById(R.id.tvRouterSpace)).getText().length() > 0);
        assertEquals(View.VISIBLE, backup.findViewById(R.id.llRouterBackupSwitch).getVisibility());

        // Turning the switch on reveals the backup layout whose period rows, such as the monthly
        // one, are tapped next.
        backup.findViewById(R.id.llRouterBackupSwitch).performClick();
        awaitTrue(() -> backup.findViewById(R.id.llRouterBackupLayout).getVisibility() == View.VISIBLE);
        backup.findViewById(R.id.llDiskBackupMonth).performClick();

        backup.findViewById(R.id.tvVideoBackupCheckTutorial).performClick();
        CameraVideoBackupCheckTutorialActivity tutorial = follow(backup, CameraVideoBackupCheckTutorialActivity.class);
        ViewPager pages = tutorial.findViewById(R.id.vpBackupTutorial);
        // Each page must be the pager's current item, and tapping its next button moves on; after
        // the last page the tutorial finishes.
        for (int page = 0; page < pages.getAdapter().getCount(); page++) {
            assertEquals(page, pages.getCurrentItem());
            currentPage(pages, tutorial.getResources().getStringArray(R.array.check_video_backup_guide_titles)[page])
                    .findViewById(R.id.btnNext).performClick();
            // Lets the pager settle on the next page before the next loop checks getCurrentItem.
            idle();
        }
        assertTrue(tutorial.isFinishing());

        // The saved settings are read only after the backup screen has finished: enable reads 1,
        // period 2 after the monthly row, userPath 0.
        backup.onBackPressed();
        awaitTrue(backup::isFinishing);
        RouterBackup saved = onServer(uid).routerBackup;
        assertEquals(1, saved.enable);
        assertEquals(2, saved.period);
        assertEquals(0, saved.userPath);
    }

    /** The page with this title. */
    static View currentPage(ViewPager pages, String title) {
        // Scans the pager's attached children rather than the adapter, because a pager keeps
        // neighbouring pages attached too, so matching by title picks the shown one.
        for (int i = 0; i < pages.getChildCount(); i++) {
            View child = pages.getChildAt(i);
            if (title.contentEquals(((TextView) child.findViewById(R.id.tvGuideTitle)).getText())) {
                return child;
            }
        }
        throw new AssertionError("no page shown");
    }
}

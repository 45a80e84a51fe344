/*
 * Seeds two daily people counts on the back end for one camera, opens the counting screen and
 * checks the week total, the busiest weekday and the data list. It then switches counting on
 * through the guide pager and hands the guide's crop result back by hand. saved() reads the
 * settings the server stored. Finally it picks custom hours and checks that the monitor-area
 * screen receives the same crop corner that was saved. Every check of saved settings goes back to
 * the server, so each saved() call is a fresh fetch.
 */
package com.dorvania.yicamera.activity.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfoPeopleStatistics;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.LabelLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

/** People counting: the week's count, the data list, switching it on over a guide, and its hours. */
public class CloudPeopleStatisticsTest extends ScreenTest {
    private static final String UID = "TNPUSAQ-006201-ABCDE";

    /**
     * Only onSuccess is handled, so the wait ends only after a successful fetch with a non-null
     * result; the people-counting part of the device info is returned.
     */
    private static ServerDeviceInfoPeopleStatistics saved() {
        AtomicReference<ServerDeviceInfo> info = new AtomicReference<>();
        DevicesManager.getInstance().fetchServerDeviceInfo(UID, new CloudCallback<ServerDeviceInfo>() {
            @Override
            public void onSuccess(int code, ServerDeviceInfo result) {
                info.set(result);
            }
        });
        awaitTrue(() -> info.get() != null);
        return info.get().peopleStatistics;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void countsOfTheWeekAndSwitchingCountingOnForSomeHours() throws Exception {
        RegionHelper.setCountry("USA");
        CloudMyTest.camera("13800006201", UID);
        // Counts are placed at 10:00 two days back (5) and at 09:00 one day back (7); 3600000 ms
        // is one hour.
        long yesterday = TimeUtil.getDayStartTime(1);
        StandInServer.addPeopleCount(UID, TimeUtil.getDayStartTime(2) + 10 * 3600000L, 5);
        StandInServer.addPeopleCount(UID, yesterday + 9 * 3600000L, 7);

        // The hub intent is reused with its class swapped, and chooseIsOpenCloud is set true.
        Intent intent = CloudMyTest.hubIntent(UID).setClass(RuntimeEnvironment.getApplication(), CloudPeopleStatisticsActivity.class)
                .putExtra("chooseIsOpenCloud", true);
        CloudPeopleStatisticsActivity counting = open(CloudPeopleStatisticsActivity.class, intent);
        counting.findViewById(R.id.peopleStatisticsRadioWeek).performClick();
        // The week view totals the two days: 5 + 7 = 12.
        awaitTrue(() -> "12".equals(text(counting, R.id.peopleStatisticsValue1)));
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(yesterday);
        // The second value is the weekday of the day with 7, the larger count.
        // Calendar.DAY_OF_WEEK starts at 1 for Sunday while the array is 0-based, hence the minus
        // one; a Monday (2) reads index 1.
        assertEquals(counting.getResources().getStringArray(R.array.alert_calendar_time)[day.get(Calendar.DAY_OF_WEEK) - 1],
                text(counting, R.id.peopleStatisticsValue2));

        counting.findViewById(R.id.llCloudPeopleStatisticsShowData).performClick();
        CloudPeopleStatisticsShowDataActivity data = follow(counting, CloudPeopleStatisticsShowDataActivity.class);
        ListView rows = data.findViewById(R.id.lvCloudPeopleStatisticsData);
        // Both seeded days appear as rows, and row 0 holds the 7 of the later day.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("7", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.itemCloudPeopleStatisticsData)).getText().toString());

        counting.findViewById(R.id.llCloudPeopleStatisticsSwitchOpen).performClick();
        // The switch row opens a popup, and its btnSetting button leads to the guide.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnSetting).performClick();
        Intent guideIntent = awaitNextStarted(counting, CloudPeopleStatisticsGuidePagerActivity.class);
        CloudPeopleStatisticsGuidePagerActivity guide = open(CloudPeopleStatisticsGuidePagerActivity.class, guideIntent);
        ViewPager pages = guide.findViewById(R.id.vpPeopleStatisticsGuide);
        // Each setting button moves the pager on by one page, so two taps land on index 2, the
        // page with the crop button.
        guide.findViewById(R.id.btnSetting1).performClick();
        guide.findViewById(R.id.btnSetting2).performClick();
        assertEquals(2, pages.getCurrentItem());
        ((android.view.View) pages.findViewById(R.id.btnCrop)).performClick();
        assertTrue(guide.isFinishing());
        // Robolectric does not route results between activities by itself, so the guide's result
        // intent is delivered to the counting screen by hand.
        shadowOf(counting).receiveResult(guideIntent, Activity.RESULT_OK, shadowOf(guide).getResultIntent());
        // Each saved() call fetches anew, so the wait ends once the server holds counting as
        // enabled.
        awaitTrue(() -> saved() != null && saved().enabled);
        ServerDeviceInfoPeopleStatistics area = saved();
        // The saved corner must equal the bottom-right x of the crop result.
        assertEquals(shadowOf(guide).getResultIntent().getIntExtra("alarm_region_crop_bottom_right_x", -1), area.rightBottomX);
        // The period flag stays 0 until custom hours are picked.
        assertEquals(0, area.timePeriodFlag);

        // The test waits for the hours row to become enabled before tapping it.
        awaitTrue(() -> ((LabelLayout) counting.findViewById(R.id.llCloudPeopleStatisticsTimeSetting)).isEnabled());
        counting.findViewById(R.id.llCloudPeopleStatisticsTimeSetting).performClick();
        Intent hoursIntent = awaitNextStarted(counting, CloudPeopleStatisticsTimeSettingActivity.class);
        CloudPeopleStatisticsTimeSettingActivity hours = open(CloudPeopleStatisticsTimeSettingActivity.class, hoursIntent);
        hours.findViewById(R.id.llCustomTime).performClick();
        // Leaving with back sets the result that is handed to the counting screen next.
        hours.onBackPressed();
        shadowOf(counting).receiveResult(hoursIntent, Activity.RESULT_OK, shadowOf(hours).getResultIntent());
        awaitTrue(() -> saved().timePeriodFlag == 1);
        // Start and end are stored in seconds, so they are multiplied by 1000 before the hour is
        // read; the custom hours run from 8 to 20.
        assertEquals(8, TimeUtil.getHourOfDay(saved().startTime * 1000));
        assertEquals(20, TimeUtil.getHourOfDay(saved().endTime * 1000));
        // The label shows the same span in text form.
        awaitTrue(() -> "08:00-20:00".equals(((TextView) ((LabelLayout) counting.findViewById(R.id.llCloudPeopleStatisticsTimeSetting))
                .getDescriptionView()).getText().toString()));

        counting.findViewById(R.id.llCloudPeopleStatisticsMonitorArea).performClick();
        Intent areaIntent = awaitNextStarted(counting, CloudPeopleStatisticsMonitorAreaActivity.class);
        // The monitor-area screen opens with the saved corner, closing the loop from guide to
        // server to screen.
        assertEquals(area.rightBottomX, areaIntent.getIntExtra("alarm_region_crop_bottom_right_x", -1));
    }
}

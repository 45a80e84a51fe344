/*
 * Sets up two cameras through CloudMyTest, pays for one, then opens the cloud tab and checks its
 * device list and the entries beneath it. The first row must show the in-use text and the second
 * the no-subscription text. Tapping the first row must open CloudMyActivity for its uid. The
 * manager entry and the introduction entry must open their activities, the second with the
 * introduction page URL as its path extra.
 */
package com.dorvania.yicamera.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.cloud.CloudInternationalSubscriptionManagerActivity;
import com.dorvania.yicamera.activity.cloud.CloudInternationalWebActivity;
import com.dorvania.yicamera.activity.cloud.CloudMyActivity;
import com.dorvania.yicamera.activity.cloud.CloudMyTest;
import com.dorvania.yicamera.config.RegionHelper;

import org.junit.Test;

/** The cloud tab: the user's cameras with the state of their plans, and the entries below them. */
public class CloudFragmentTest extends ScreenTest {

    @Test
    public void cloudTabListsTheCamerasWithTheirPlansAndOpensAHub() throws Exception {
        RegionHelper.setCountry("USA");
        CloudMyTest.camera("13800005001", "TNPUSAQ-005001-ABCDE");
        CloudMyTest.pay("TNPUSAQ-005001-ABCDE", "2");
        CloudMyTest.camera(null, "TNPUSAQ-005002-ABCDE");

        MainActivity home = open(MainActivity.class);
        home.findViewById(R.id.rbCloudTab).performClick();
        // Lets the tab switch settle before the cloud fragment's view is read.
        idle();
        View tab = home.getSupportFragmentManager().findFragmentByTag("cloud").getView();
        ListView list = tab.findViewById(R.id.deviceList);
        // Waits for the first rows to arrive, then requires exactly two.
        awaitTrue(() -> list.getAdapter().getCount() > 0);
        assertEquals(2, list.getAdapter().getCount());
        // getView with a null convertView builds row 0 afresh, so its texts can be read without a
        // layout.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("TNPUSAQ-005001-ABCDE", ((TextView) row.findViewById(R.id.deviceName)).getText().toString());
        assertEquals(home.getString(R.string.cloud_order_service_using), ((TextView) row.findViewById(R.id.deviceState)).getText().toString());
        assertEquals(home.getString(R.string.cloud_international_subscription_no_subscription),
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.deviceState)).getText().toString());

        // The row built above is passed as the clicked view, with position and id both 0.
        list.performItemClick(row, 0, 0);
        Intent hub = awaitNextStarted(home, CloudMyActivity.class);
        assertEquals("TNPUSAQ-005001-ABCDE", hub.getStringExtra("uid"));

        assertEquals(View.VISIBLE, tab.findViewById(R.id.managerLayout).getVisibility());
        tab.findViewById(R.id.myDeviceManager).performClick();
        awaitNextStarted(home, CloudInternationalSubscriptionManagerActivity.class);
        tab.findViewById(R.id.myCloudIntroduce).performClick();
        assertEquals("https://activity.camera.example/CloudServiceIntroduction.html",
                awaitNextStarted(home, CloudInternationalWebActivity.class).getStringExtra("path"));
    }
}

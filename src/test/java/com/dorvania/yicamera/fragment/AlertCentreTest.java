/*
 * Exercises the messages tab. Alerts for two cameras come from the back end and older ones sit in
 * AlertDbManager. The list is read, filtered to one camera through the popup filter, and its row
 * deleted in edit mode, with the deletion then checked on the back end. The static helpers child,
 * awaitRows, row, rowText and pick are shared with other screen tests: they wait for fragments and
 * rows, force a layout so view holders exist, and find filter entries by label. Adapter position 0
 * is a header, so alert rows start at 1.
 */
package com.dorvania.yicamera.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.ads.AlertDbManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.bean.AlertInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

/** The messages tab of the main screen. */
public class AlertCentreTest extends ScreenTest {
    private static final String FRONT = "TNPUSAQ-004401-ABCDE";
    private static final String BACK = "TNPUSAQ-004402-ABCDE";
    /**
     * Computed in long arithmetic through the 1000L literal, so multiples such as 8 * DAY stay
     * long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void todaysAlertsAreListedFilteredByCameraAndDeletedAndWeekOldOnesRetired() throws Exception {
        String user = signIn("13800004401").getUserName();
        BackendTest.bindCamera(FRONT);
        BackendTest.bindCamera(BACK);
        long now = System.currentTimeMillis();
        // Two alerts of today: FRONT's two minutes old and BACK's one minute old. The newer BACK
        // alert must list first.
        StandInServer.addAlert(FRONT, now - 120000, 0, 1, "http://pic/1.jpg", "");
        StandInServer.addAlert(BACK, now - 60000, 0, 2, "http://pic/2.jpg", "");
        // Stored FRONT alerts eight and three days old. The query below shows that only the
        // three-day-old one is still kept.
        AlertDbManager.getInstance().addAlertInfoList(Arrays.asList(cached(now - 8 * DAY), cached(now - 3 * DAY)));

        MainActivity home = open(MainActivity.class);
        // Waits until DevicesManager knows both bound cameras before the messages tab is opened.
        awaitTrue(() -> DevicesManager.getInstance().getDevices().size() == 2);
        home.findViewById(R.id.rbMessageTab).performClick();
        AlertFragment alerts = (AlertFragment) home.getSupportFragmentManager().findFragmentByTag("alert");
        MessageFragment messages = child(alerts, MessageFragment.class);
        RecyclerView list = messages.getView().findViewById(R.id.cameraAlertList);
        awaitRows(list, 2);
        // Row 1 is the newest alert, BACK's, because row 0 is the header.
        assertEquals(BACK, rowText(list, 1, R.id.messageNickname));
        assertEquals(home.getString(R.string.checked_human), rowText(list, 1, R.id.messageItemSmg));
        assertEquals(home.getString(R.string.checked_move), rowText(list, 2, R.id.messageItemSmg));
        // The store is queried for FRONT up to now + DAY. It must return exactly today's fetched
        // alert and the three-day-old stored one, newest first; the eight-day-old entry is no
        // longer there.
        List<AlertInfo> kept = AlertDbManager.getInstance().getAlertInfo(-1, FRONT, null, 0, now + DAY, -1, -1, false, Arrays.asList(FRONT));
        assertEquals(Arrays.asList(now - 120000, now - 3 * DAY), Arrays.asList(kept.get(0).timestamp, kept.get(1).timestamp));
        assertEquals(2, kept.size());

        // Opens the camera filter, which shows as a popup read back through Robolectric's latest
        // popup window.
        messages.getView().findViewById(R.id.cameraTypeText).performClick();
        pick(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.cameraTypeList), FRONT);
        awaitRows(list, 1);
        assertEquals(FRONT, rowText(list, 1, R.id.messageNickname));

        // Enters edit mode, taps row 1 to select it, then deletes. idle lets the confirm dialog
        // appear before it is looked up, and its right button confirms.
        alerts.getView().findViewById(R.id.imageEdit).performClick();
        row(list, 1).performClick();
        home.findViewById(R.id.alertDeleteText).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAntsDialogRight).performClick();
        awaitRows(list, 0);
        AtomicReference<List<AlertInfo>> deleted = new AtomicReference<>();
        // The window runs from an hour before now to a minute after, in seconds, so the deletion
        // just made falls inside it.
        HttpClientFactory.getClient(false).getDeletedAlerts(user, now / 1000 - 3600, now / 1000 + 60, 100, new CloudCallback<List<AlertInfo>>() {
            @Override
            public void onSuccess(int code, List<AlertInfo> result) {
                deleted.set(result);
            }
        });
        assertEquals(1, BackendTest.await(deleted).size());
        assertEquals(FRONT, deleted.get().get(0).uid);
        // The deleted record keeps the alert's original millisecond timestamp.
        assertEquals(now - 120000, deleted.get().get(0).timestamp);
    }

    /** An alert of FRONT that an earlier session left in the store. */
    private static AlertInfo cached(long time) {
        AlertInfo alert = new AlertInfo();
        alert.uid = FRONT;
        alert.alias = "";
        alert.timestamp = time;
        alert.type = 1;
        // The remark is 1_ plus the uid plus the time; for time 1000 it is
        // 1_TNPUSAQ-004401-ABCDE_1000.
        alert.remark = "1_" + FRONT + "_" + time;
        return alert;
    }

    /**
     * Waits until a child fragment of this type has a view, then returns it. If several match, the
     * last one in the manager's list wins.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        // A one-slot array, because the lambda cannot assign to a local variable.
        Object[] found = new Object[1];
        awaitTrue(() -> {
            for (Fragment f : parent.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return (T) found[0];
    }

    /** Waits, letting the list's delayed loads run, until it shows this many rows below its header. */
    public static void awaitRows(RecyclerView list, int rows) {
        // Counts rows + 1 because the adapter's first item is the header, so awaitRows(list, 0)
        // waits for a list with only the header.
        awaitWhileTimePasses(() -> list.getAdapter().getItemCount() == rows + 1);
    }

    /** The row at this adapter position, laid out as the screen shows it. */
    public static View row(RecyclerView list, int position) {
        // Measures and lays out the list at 480 by 4000 so view holders exist for the rows that
        // fit. findViewHolderForAdapterPosition returns null for a position with no holder, and
        // reading itemView then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /** Taps the filter entry whose label is this text. */
    public static void pick(ListView filter, String label) {
        // getView with a null convertView builds a fresh row for each entry, just to read its
        // label. The click passes the entry's index as both position and id.
        for (int i = 0; i < filter.getAdapter().getCount(); i++) {
            View row = filter.getAdapter().getView(i, null, filter);
            if (label.contentEquals(((TextView) row.findViewById(R.id.itemNickname)).getText())) {
                filter.performItemClick(row, i, i);
                return;
            }
        }
        // Fails the test when no label matches, instead of leaving the filter unchanged.
        throw new AssertionError("no filter entry " + label);
    }
}

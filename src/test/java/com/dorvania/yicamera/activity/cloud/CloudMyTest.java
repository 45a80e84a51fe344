/*
 * Sets up a signed-in account with a bound camera, a paid order and a read of its cloud state, all
 * through the app's own API calls, then drives the camera's cloud hub and checks what it shows and
 * starts. The static helpers are shared with the other cloud tests, which call camera() before
 * pay() or cloudState(). result() turns any CloudApi2 callback into a value that a waiting loop
 * can poll. Each helper blocks in awaitTrue until its asynchronous answer arrives, so callers get
 * plain return values in order.
 */
package com.dorvania.yicamera.activity.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.BackendTest;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.bean.FileInfo;
import com.dorvania.yicamera.bean.SortableItem;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.fragment.CloudFragment;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

/** The cloud hub of one camera: plan state, the cloud switch and the entries it opens. */
public class CloudMyTest extends ScreenTest {

    /** A camera bound to the user of this phone number (signed in first unless null), in the device list. */
    public static void camera(String mobile, String uid) throws Exception {
        // A null number skips signing in, so a second camera is bound to whoever is already signed
        // in.
        if (mobile != null) {
            signIn(mobile);
        }
        BackendTest.bindCamera(uid);
        // A one-element array lets the callback lambda set the flag while the local stays
        // effectively final.
        boolean[] done = {false};
        DevicesManager.getInstance().refreshDevices(RuntimeEnvironment.getApplication(), (ok, code, data) -> done[0] = true);
        // The wait needs both the callback and a successful lookup by uid, so it ends only once
        // the refreshed list holds this camera.
        awaitTrue(() -> done[0] && DevicesManager.getInstance().findDeviceByUid(uid) != null);
    }

    /** An order for the camera, created by the app and then paid by the payment provider. */
    public static String pay(String uid, String productId) throws Exception {
        // The code returned by the app's create call is marked paid on the back end through
        // setPaid, then handed back for later checks.
        String orderCode = order(uid, productId);
        StandInServer.setPaid(orderCode);
        return orderCode;
    }

    public static String order(String uid, String productId) {
        AtomicReference<Map<String, Object>> created = new AtomicReference<>();
        // The currency is fixed to USD and the three trailing arguments are empty strings; the
        // created order arrives as a map.
        CloudApi2.createCloudOrder(uid, productId, "USD", "", "", "", result(created));
        awaitTrue(() -> created.get() != null);
        // The map's orderCode entry is cast to String; a map without that key yields null.
        return (String) created.get().get("orderCode");
    }

    /**
     * The success flag and code are ignored and only the data is stored, so a wait on into.get()
     * != null ends only when a call delivers non-null data.
     */
    public static <T> CloudApi2.ResultCallback<T> result(AtomicReference<T> into) {
        return new CloudApi2.ResultCallback<T>() {
            @Override
            public void onResult(boolean success, int code, T data) {
                into.set(data);
            }
        };
    }

    public static FileInfo cloudState(String uid) {
        AtomicReference<FileInfo> state = new AtomicReference<>();
        // The tests read the returned time as the service end: 0 while no plan is active and later
        // than now once one is paid.
        CloudApi2.getCloudOrderInfo(uid, result(state));
        awaitTrue(() -> state.get() != null);
        return state.get();
    }

    public static Intent hubIntent(String uid) {
        // The uid extra names the camera and is_need_pin_code is set true; other tests reuse this
        // intent and change only its class.
        return new Intent(RuntimeEnvironment.getApplication(), CloudMyActivity.class)
                .putExtra("uid", uid).putExtra("is_need_pin_code", true);
    }

    static String text(LabelLayout label) {
        // Reads the label's description view, which must be a TextView for the cast to hold.
        return ((TextView) label.getDescriptionView()).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static final String PASSWORD = "Secret#123";

    /** Taps the camera's row of the cloud camera list on the screen; the hub it opens. */
    static CloudMyActivity pick(FragmentActivity screen, String uid) {
        // Lets pending work settle so the fragments and their views exist before the search.
        idle();
        ListView list = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Keeps the device list of the last CloudFragment found; list stays null when none is
            // attached.
            list = f instanceof CloudFragment ? (ListView) f.getView().findViewById(R.id.deviceList) : list;
        }
        ListView rows = list;
        int[] at = {-1};
        awaitTrue(() -> {
            // Each poll scans every row and keeps the last index whose item id equals the uid; -1
            // means the camera has not appeared yet.
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                at[0] = uid.equals(((SortableItem) rows.getAdapter().getItem(i)).id) ? i : at[0];
            }
            return at[0] >= 0;
        });
        // The click gets a row view that the adapter builds for that position, and the position is
        // passed again as the row id.
        rows.performItemClick(rows.getAdapter().getView(at[0], null, rows), at[0], at[0]);
        return follow(screen, CloudMyActivity.class);
    }

    @Test
    public void paidCameraShowsItsPlanSwitchesCloudOffAndOpensItsEntries() throws Exception {
        // The region is set before the camera and payment calls run.
        RegionHelper.setCountry("USA");
        camera("13800005101", "TNPUSAQ-005101-ABCDE");
        // Product 2 is ordered and paid, so the state read next carries the plan's end time, kept
        // to compare with the extra the subscription screen receives.
        pay("TNPUSAQ-005101-ABCDE", "2");
        long end = cloudState("TNPUSAQ-005101-ABCDE").time;

        CloudMyActivity hub = open(CloudMyActivity.class, hubIntent("TNPUSAQ-005101-ABCDE"));
        LabelLayout status = hub.findViewById(R.id.enterMyCloud);
        // The status label fills in asynchronously, so the test waits for the in-use text before
        // checking anything else.
        awaitTrue(() -> hub.getString(R.string.cloud_order_service_using).equals(text(status)));
        // The name text is expected to show the uid.
        assertEquals("TNPUSAQ-005101-ABCDE", ((TextView) hub.findViewById(R.id.cloudCameraNameText)).getText().toString());
        zjSwitch cloudSwitch = (zjSwitch) ((LabelLayout) hub.findViewById(R.id.myCloudSwitch)).getIndicatorView();
        assertTrue(cloudSwitch.isChecked());

        // The tap goes to the label, not to the indicator, and the back end must report cloud
        // disabled before the switch state is checked.
        hub.findViewById(R.id.myCloudSwitch).performClick();
        awaitTrue(() -> !cloudState("TNPUSAQ-005101-ABCDE").cloudEnabled);
        assertFalse(cloudSwitch.isChecked());

        hub.findViewById(R.id.buyMyCloudLabel).performClick();
        Intent plan = awaitNextStarted(hub, CloudInternationalSubscriptionCloudActivity.class);
        // The default 0 makes a missing extra fail, since a paid plan's end time is not 0.
        assertEquals(end, plan.getLongExtra("CLOUD_SERVICE_END_TIME", 0));
        hub.findViewById(R.id.enterMyCloud).performClick();
        Intent watch = awaitNextStarted(hub, CloudVideoActivity.class);
        // The video screen receives the camera's name as chooseDeviceNickname.
        assertEquals("TNPUSAQ-005101-ABCDE", watch.getStringExtra("chooseDeviceNickname"));
        hub.findViewById(R.id.myOrderLabel).performClick();
        awaitNextStarted(hub, CloudInternationalMySubscriptionActivity.class);
    }
}

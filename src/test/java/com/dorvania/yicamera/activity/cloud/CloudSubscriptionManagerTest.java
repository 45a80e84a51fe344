/*
 * Moves one paid plan between two cameras of the same account outside China, then cancels it. The
 * test binds both cameras, pays for the first, opens the plan list and its detail screen, removes
 * the first camera, adds the second through addCamera(), and cancels. onlySubscription() reads the
 * account's orders back after each step and requires exactly one, so each step must change the
 * existing plan rather than add another. Cloud state is read per camera to see which one the
 * service follows.
 */
package com.dorvania.yicamera.activity.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.config.RegionHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Managing subscriptions outside China: the camera of a plan changed, then the plan cancelled. */
public class CloudSubscriptionManagerTest extends ScreenTest {
    private static final String FRONT = "TNPUSAQ-005901-ABCDE";
    private static final String BACK = "TNPUSAQ-005902-ABCDE";

    static CloudOrderInfo onlySubscription() {
        AtomicReference<List<CloudOrderInfo>> orders = new AtomicReference<>();
        CloudApi2.queryOrders("", true, CloudMyTest.result(orders));
        awaitTrue(() -> orders.get() != null);
        assertEquals(1, orders.get().size());
        return orders.get().get(0);
    }

    @Test
    public void planMovesFromOneCameraToAnotherAndIsCancelled() throws Exception {
        RegionHelper.setCountry("USA");
        CloudMyTest.camera("13800005901", FRONT);
        // A null number skips signing in, so BACK is bound to the account that the call for FRONT
        // signed in.
        CloudMyTest.camera(null, BACK);
        // Product 4 is paid for FRONT.
        CloudMyTest.pay(FRONT, "4");

        CloudInternationalSubscriptionManagerActivity plans = open(CloudInternationalSubscriptionManagerActivity.class);
        RecyclerView list = plans.findViewById(R.id.subscriptionManagerRecyclerView);
        // Waits for one plan and for its row to be laid out, since the row's nested camera list is
        // read next.
        awaitTrue(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        RecyclerView cameras = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recyclerView);
        assertEquals(FRONT, ((TextView) cameras.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deviceNickname)).getText().toString());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        CloudInternationalManagerDetailActivity detail = follow(plans, CloudInternationalManagerDetailActivity.class);

        detail.getMenuItem(R.id.subscription_manager).performClick();
        ListView bound = detail.findViewById(R.id.managerListview);
        // A null view is enough for the click, and position 0 is FRONT, the only bound camera.
        bound.performItemClick(null, 0, 0);
        detail.findViewById(R.id.removeDevice).performClick();
        CloudMyOrderTest.confirm(detail);
        // Once the plan holds no cameras, FRONT's cloud time drops to 0.
        awaitTrue(() -> onlySubscription().deviceIds.isEmpty());
        assertEquals(0, CloudMyTest.cloudState(FRONT).time);

        addCamera(detail, BACK);
        // After the move, BACK's end time lies in the future.
        assertTrue(CloudMyTest.cloudState(BACK).time > System.currentTimeMillis());

        detail.findViewById(R.id.cancelSubscription).performClick();
        CloudMyOrderTest.confirm(detail);
        Intent feedback = awaitNextStarted(detail, CloudInternationalWebActivity.class);
        // Cancelling leads to a feedback web page at a fixed path.
        assertEquals("http://www.camera-vendor.example/home/feedback.html", feedback.getStringExtra("path"));
        // The cancel leaves orderState 3, and BACK's cloud state is then hidden.
        assertEquals(3, onlySubscription().orderState);
        assertTrue(CloudMyTest.cloudState(BACK).hidden);
    }

    /** Adds the camera to the plan on its manage screen, as the user picks it from the popup's list. */
    static void addCamera(CloudInternationalManagerDetailActivity detail, String uid) {
        detail.getMenuItem(R.id.subscription_manager).performClick();
        detail.findViewById(R.id.addCloudDeviceLayout).performClick();
        // Waits until the popup and its list exist; idle() then lays out the rows before they are
        // read.
        awaitTrue(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.recyclerView) != null);
        PopupWindow choose = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView choices = choose.getContentView().findViewById(R.id.recyclerView);
        idle();
        // Every row whose name equals the uid is clicked; there is no break, so duplicate rows are
        // all clicked.
        for (int i = 0; i < choices.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = choices.findViewHolderForAdapterPosition(i);
            if (uid.equals(((TextView) row.itemView.findViewById(R.id.deviceNickname)).getText().toString())) {
                row.itemView.performClick();
            }
        }
        choose.getContentView().findViewById(R.id.btnSure).performClick();
        // deviceIds is compared as a whole with the uid, so the wait ends only when the plan holds
        // exactly this camera.
        awaitTrue(() -> uid.equals(onlySubscription().deviceIds));
    }
}

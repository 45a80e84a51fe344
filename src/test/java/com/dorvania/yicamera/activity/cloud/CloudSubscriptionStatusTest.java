/*
 * Drives the cloud status screen for cameras in the USA region. The first test seeds a paid and an
 * unpaid camera and walks from the hub to the status screen, the plan details and the order list.
 * It then opens the status screen for the camera without a plan. The second test signs a user in
 * and redeems a code issued on StandInServer, which creates a plan with no camera. It attaches the
 * second camera to that plan and checks that this camera's status and details read the redeemed
 * plan. Both tests reuse static helpers from CloudMyTest, CloudSubscribeTest and
 * CloudSubscriptionManagerTest.
 */
package com.dorvania.yicamera.activity.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.LabelLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.backend.StandInServer;

/** The cloud status of one camera outside China: its plan, the carousel, the plan's details. */
public class CloudSubscriptionStatusTest extends ScreenTest {
    /**
     * Only this camera is paid for in the first test. In the second test the chooser is opened for
     * it.
     */
    private static final String PAID = "TNPUSAQ-006001-ABCDE";
    /**
     * Has no plan in the first test. In the second test it is the camera added to the redeemed
     * plan, so the name no longer matches its role there.
     */
    private static final String UNPAID = "TNPUSAQ-006002-ABCDE";

    /**
     * Returns the view's current text as a String. It throws ClassCastException if the id is not a
     * TextView, and NullPointerException if the screen has no view with that id.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void runningPlanWithItsDetailsAndACameraWithoutOne() throws Exception {
        RegionHelper.setCountry("USA");
        CloudMyTest.camera("13800006001", PAID);
        CloudMyTest.camera(null, UNPAID);
        // Product "4" is the plan whose name the current-service line below must read as "1 year
        // 30-day loop recording".
        CloudMyTest.pay(PAID, "4");

        CloudMyActivity hub = open(CloudMyActivity.class, CloudMyTest.hubIntent(PAID));
        // The test waits for the in-use label before clicking, so the hub has read the plan when
        // the buy label is pressed.
        awaitTrue(() -> hub.getString(R.string.cloud_order_service_using).equals(CloudMyTest.text(hub.findViewById(R.id.enterMyCloud))));
        hub.findViewById(R.id.buyMyCloudLabel).performClick();
        CloudInternationalSubscriptionCloudActivity status = follow(hub, CloudInternationalSubscriptionCloudActivity.class);
        awaitTrue(() -> status.getString(R.string.cloud_international_subscription_cloud_using).equals(text(status, R.id.cloudStateText)));
        // Each line is a resource prefix joined directly to its value, so the expected text is
        // built the same way rather than hard-coded.
        assertEquals(status.getString(R.string.cloud_international_subscription_current_service) + "1 year 30-day loop recording",
                text(status, R.id.currentService));
        assertEquals(status.getString(R.string.cloud_international_subscription_service_state) + status.getString(R.string.cloud_order_service_using),
                text(status, R.id.serviceState));
        ViewPager carousel = status.findViewById(R.id.serviceViewPager);
        // The carousel starts on page 0. Idling the main looper for five seconds, instead of
        // sleeping, runs its timer and moves it to page 1.
        assertEquals(0, carousel.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, carousel.getCurrentItem());

        status.findViewById(R.id.btnViewSubscription).performClick();
        Intent shown = awaitNextStarted(status, CloudInternationalSubscriptionDetailActivity.class);
        // The detail intent carries the chosen order as the serializable extra "chooseOrder". Its
        // serviceEndTime, formatted by TimeUtil, is the expected next-payment date, so no date is
        // fixed in the test.
        CloudOrderInfo order = (CloudOrderInfo) shown.getSerializableExtra("chooseOrder");
        CloudInternationalSubscriptionDetailActivity detail = open(CloudInternationalSubscriptionDetailActivity.class, shown);
        assertEquals(detail.getString(R.string.cloud_international_subscription_order_next_payment_time) + TimeUtil.formatDate(order.serviceEndTime),
                text(detail, R.id.billingDateText));
        RecyclerView cameras = detail.findViewById(R.id.recyclerView);
        // The camera row's nickname shows the uid string itself.
        assertEquals(PAID, ((TextView) cameras.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deviceNickname)).getText().toString());
        // The status screen is still open under the details screen, so its order menu can be
        // clicked directly.
        status.getMenuItem(R.id.my_order).performClick();
        awaitNextStarted(status, CloudInternationalMySubscriptionActivity.class);

        // Opened with only a uid extra. For a camera with no plan the screen shows the
        // no-subscription text, and its subscribe button leads to the product chooser.
        CloudInternationalSubscriptionCloudActivity none = open(CloudInternationalSubscriptionCloudActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CloudInternationalSubscriptionCloudActivity.class).putExtra("uid", UNPAID));
        awaitTrue(() -> none.getString(R.string.cloud_international_subscription_cloud_no_subscription).equals(text(none, R.id.cloudStateText)));
        none.findViewById(R.id.btnSubscription).performClick();
        awaitNextStarted(none, CloudInternationalChooseProductActivity.class);
    }

    /** A service code redeemed on the chooser starts a plan with no camera; a camera added to it reads that plan on its status screen. */
    @Test
    public void aCameraAddedToARedeemedCodesPlanShowsThatPlan() throws Exception {
        userWithCameras("u6003@example.com", 10000, PAID, UNPAID);
        // The code grants service time 12 with subtype 30 and all-day recording. It expires
        // 86400000 ms (one day) after now, so it can still be redeemed when entered.
        StandInServer.issueCode("S6003", new JSONObject().put("productSubtype", 30).put("serviceTime", 12)
                .put("isSupportAllDay", true).put("expireTime", System.currentTimeMillis() + 86400000L));
        MainActivity home = signInThroughLoginScreen(USA, "u6003@example.com", CloudMyTest.PASSWORD);
        CloudInternationalChooseProductActivity choose = CloudSubscribeTest.chooser(home, PAID);
        CloudSubscribeTest.confirmAndManageCameras(CloudSubscribeTest.enterCode(choose, "S6003"));
        // Redeeming a code ends on the subscription manager, not on a payment screen.
        CloudInternationalSubscriptionManagerActivity plans = follow(choose, CloudInternationalSubscriptionManagerActivity.class);
        RecyclerView list = plans.findViewById(R.id.subscriptionManagerRecyclerView);
        // The test waits for both the row count and a bound view holder, because
        // findViewHolderForAdapterPosition returns null until the row is laid out.
        awaitTrue(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        // The visible no-device text shows that the redeemed plan starts with no camera, even
        // though the chooser was opened for PAID.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cloudNoDeviceText).getVisibility());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        CloudSubscriptionManagerTest.addCamera(follow(plans, CloudInternationalManagerDetailActivity.class), UNPAID);

        home.findViewById(R.id.rbCloudTab).performClick();
        // The camera picked here is the one just added to the plan, not the chooser's camera.
        CloudMyActivity hub = CloudMyTest.pick(home, UNPAID);
        awaitTrue(() -> hub.getString(R.string.cloud_order_service_using).equals(CloudMyTest.text(hub.findViewById(R.id.enterMyCloud))));
        hub.findViewById(R.id.buyMyCloudLabel).performClick();
        CloudInternationalSubscriptionCloudActivity status = follow(hub, CloudInternationalSubscriptionCloudActivity.class);
        awaitTrue(() -> status.getString(R.string.cloud_international_subscription_cloud_using).equals(text(status, R.id.cloudStateText)));
        status.findViewById(R.id.btnViewSubscription).performClick();
        CloudInternationalSubscriptionDetailActivity detail = follow(status, CloudInternationalSubscriptionDetailActivity.class);
        RecyclerView cameras = detail.findViewById(R.id.recyclerView);
        // The plan lists exactly one camera, UNPAID, which shows the status screen read the
        // redeemed plan.
        assertEquals(1, cameras.getAdapter().getItemCount());
        assertEquals(UNPAID, ((TextView) cameras.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deviceNickname)).getText().toString());
    }
}

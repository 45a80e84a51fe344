/*
 * Buys cloud plans in the China region. One test issues and redeems a coupon, picks the 12-month
 * plan, lowers its price with the coupon and pays twice: first with the payment result unset, then
 * with it set and the order marked paid. The other test signs in through the login screen, opens
 * the chooser from the camera's card and checks the loop length and service period on the payment
 * and order detail screens. onlyOrder() reads the camera's orders back and insists on exactly one,
 * so a repeated payment attempt must reuse the order.
 */
package com.dorvania.yicamera.activity.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.fragment.OrderNotPaymentFragment;
import com.dorvania.yicamera.util.TimeUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

/** Buying a cloud plan with a coupon and paying for it (China). */
public class CloudPurchaseTest extends ScreenTest {
    private static final String UID = "TNPUSAQ-005601-ABCDE";

    @After
    public void paymentsCancelledAgain() {
        // Putting the status back to null keeps this test's value from reaching the next test's
        // first payment.
        com.alipay.sdk.app.b.setResultStatusForTest(null);
    }

    @Test
    public void orderWithCouponStaysUnpaidUntilThePaymentIsConfirmed() throws Exception {
        RegionHelper.setCountry("CHN");
        CloudMyTest.camera("13800005601", UID);
        // Coupon type 0 with a discount of 50, expiring 86400000 ms (one day) from now.
        StandInServer.issueCode("C5601", new JSONObject().put("couponType", 0).put("couponDiscount", 50)
                .put("expiredTime", System.currentTimeMillis() + 86400000L));
        AtomicReference<Boolean> redeemed = new AtomicReference<>();
        // The coupon is redeemed for the signed-in account before the chooser opens, so the
        // chooser can show its coupon row.
        CloudApi2.activateCoupon("C5601", CloudMyTest.result(redeemed));
        awaitTrue(() -> redeemed.get() != null);

        CloudServiceChooseActivity choose = open(CloudServiceChooseActivity.class,
                CloudMyTest.hubIntent(UID).setClass(RuntimeEnvironment.getApplication(), CloudServiceChooseActivity.class));
        RecyclerView plans = choose.findViewById(R.id.serviceTimeRecycler);
        // The wait covers all three conditions: products shown, two plans listed, and the coupon
        // row visible.
        awaitTrue(() -> choose.findViewById(R.id.llCloudProductContainer).getVisibility() == View.VISIBLE
                && plans.getAdapter().getItemCount() == 2 && choose.findViewById(R.id.rlMyCouponContainer).getVisibility() == View.VISIBLE);
        // idle() lets the RecyclerView lay out, since findViewHolderForAdapterPosition returns
        // null for rows not yet bound.
        idle();
        // Position 1 is the plan priced ¥300.00, whose order later carries 12 months of service.
        plans.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("¥300.00", price(choose));

        choose.findViewById(R.id.rlMyCouponContainer).performClick();
        Intent pick = awaitNextStarted(choose, CloudCouponActivity.class);
        CloudCouponActivity coupons = open(CloudCouponActivity.class, pick);
        ListView list = coupons.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        coupons.onBackPressed();
        // The coupon screen's result is handed back by hand, since Robolectric does not route it.
        shadowOf(choose).receiveResult(pick, Activity.RESULT_OK, shadowOf(coupons).getResultIntent());
        // ¥300.00 less the discount of 50 gives ¥250.00.
        assertEquals("¥250.00", price(choose));

        choose.findViewById(R.id.buyNow).performClick();
        CloudPaymentOrderActivity pay = follow(choose, CloudPaymentOrderActivity.class);
        // Buying creates the order on the server with a total of 250.0 and 12 months.
        CloudOrderInfo order = onlyOrder();
        assertEquals("250.0", order.totalFee);
        assertEquals(12, order.serviceTime);
        assertEquals("To pay: 250.0", ((TextView) pay.findViewById(R.id.orderPaymentText)).getText().toString());
        assertEquals("You save ¥110.00", ((TextView) pay.findViewById(R.id.discountPaymentText)).getText().toString());

        pay.findViewById(R.id.btnPayment).performClick();
        // With the payment result unset, the attempt ends in the cancel toast; the order stays in
        // status 1 and the camera's cloud time stays 0.
        awaitTrue(() -> pay.getString(R.string.cloud_order_pay_cancel).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, onlyOrder().status);
        assertEquals(0, CloudMyTest.cloudState(UID).time);

        // Before the second tap, a result status is set and the same order is marked paid on the
        // server.
        com.alipay.sdk.app.b.setResultStatusForTest("9000");
        StandInServer.setPaid(order.orderCode);
        pay.findViewById(R.id.btnPayment).performClick();
        // This time the payment screen opens the orders screen and passes the order's code.
        Intent orders = awaitNextStarted(pay, CloudMyOrderActivity.class);
        assertEquals(order.orderCode, orders.getStringExtra("cloudOrderId"));
        assertEquals(pay.getString(R.string.cloud_order_pay_success), ShadowToast.getTextOfLatestToast());
        // Status 2 and an end time in the future show the plan is active, and onlyOrder also
        // confirms that no second order was created.
        assertEquals(2, onlyOrder().status);
        assertTrue(CloudMyTest.cloudState(UID).time > System.currentTimeMillis());
    }

    @Test
    public void yearPlanOrderShowsItsLoopLengthAndServicePeriod() throws Exception {
        userWithCameras("13800005602", 10000, UID, "TNPUSAQ-005602-ABCDE");
        MainActivity home = signInThroughLoginScreen(CHINA, "13800005602", CloudMyTest.PASSWORD);
        card(home, UID).findViewById(R.id.tvCameraCloud).performClick();
        CloudServiceChooseActivity choose = follow(home, CloudServiceChooseActivity.class);
        RecyclerView plans = choose.findViewById(R.id.serviceTimeRecycler);
        awaitTrue(() -> choose.findViewById(R.id.llCloudProductContainer).getVisibility() == View.VISIBLE && plans.getAdapter().getItemCount() == 2);
        idle();
        plans.findViewHolderForAdapterPosition(1).itemView.performClick();
        choose.findViewById(R.id.buyNow).performClick();
        CloudPaymentOrderActivity pay = follow(choose, CloudPaymentOrderActivity.class);
        // The expected end is one year ahead less one day, so a 12-month plan bought today ends
        // the day before the same calendar day next year.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);
        end.add(Calendar.DATE, -1);
        assertEquals("7-day loop recording (motion recording)", CloudMyTest.text(pay, R.id.paymentOrderRecordTime));
        assertEquals("Current service: " + TimeUtil.formatDateRange(System.currentTimeMillis(), end.getTimeInMillis()),
                CloudMyTest.text(pay, R.id.paymentOrderServiceDate));

        // The chooser's my_order item leads to the order list, where the unpaid order from buyNow
        // is the only row.
        choose.getMenuItem(R.id.my_order).performClick();
        CloudMyOrderActivity orders = follow(choose, CloudMyOrderActivity.class);
        ListView unpaid = CloudMyOrderTest.list(orders, OrderNotPaymentFragment.class);
        awaitTrue(() -> unpaid.getAdapter() != null && unpaid.getAdapter().getCount() == 1);
        unpaid.performItemClick(unpaid.getAdapter().getView(0, null, unpaid), 0, 0);
        CloudOrderDetailActivity detail = follow(orders, CloudOrderDetailActivity.class);
        assertEquals("Recording: 7-day loop recording (motion recording)", CloudMyTest.text(detail, R.id.orderRecordType));
        String period = CloudMyTest.text(detail, R.id.orderServiceTime);
        // The period must start today and must not end on the epoch date.
        assertTrue(period, period.startsWith("Service period: " + TimeUtil.formatDate(System.currentTimeMillis())) && !period.endsWith("1970-01-01"));
    }

    private static String price(Activity choose) {
        return ((TextView) choose.findViewById(R.id.tvCloudPrice)).getText().toString();
    }

    private static CloudOrderInfo onlyOrder() {
        AtomicReference<List<CloudOrderInfo>> orders = new AtomicReference<>();
        // false is passed as given; the list must hold exactly one order, and a duplicate fails
        // the test.
        CloudApi2.queryCloudOrderInfos(UID, false, CloudMyTest.result(orders));
        awaitTrue(() -> orders.get() != null);
        assertEquals(1, orders.get().size());
        return orders.get().get(0);
    }
}

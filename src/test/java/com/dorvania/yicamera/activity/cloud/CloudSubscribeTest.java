/*
 * Subscribes to cloud storage outside China. From the camera's card the chooser opens; a 12-month
 * plan and card payment are picked, and the back end's pay page loads in a web screen whose
 * subscription query is checked field by field. Opening that page creates no order and no service.
 * The second test enters a service code issued on the server, confirms it, checks that one active
 * subscription exists, then checks that the same code is refused a second time. chooser(),
 * enterCode() and confirmAndManageCameras() each wait for their screen or dialog to settle before
 * returning.
 */
package com.dorvania.yicamera.activity.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

/** Subscribing to cloud storage outside China: plan, payment method, the pay page of the back end. */
public class CloudSubscribeTest extends ScreenTest {
    private static final String UID = "TNPUSAQ-005801-ABCDE";
    private static final String PLAN = "1 year 30-day loop recording (24/7 recording)";

    /** The WebView a web screen shows. */
    static WebView webView(Activity screen) {
        // Searches the whole window depth first from the decor view and returns null when no
        // WebView exists.
        return find((ViewGroup) screen.getWindow().getDecorView());
    }

    private static WebView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A WebView ends the search and a ViewGroup is searched in turn; any other view yields
            // null and the loop moves on.
            WebView found = child instanceof WebView ? (WebView) child : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The product chooser the camera's card opens. */
    static CloudInternationalChooseProductActivity chooser(MainActivity home, String uid) {
        card(home, uid).findViewById(R.id.tvCameraCloud).performClick();
        CloudInternationalChooseProductActivity choose = follow(home, CloudInternationalChooseProductActivity.class);
        // The Next button appears once products have loaded; idle() then lets the plan list lay
        // out.
        awaitTrue(() -> choose.findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
        idle();
        return choose;
    }

    @Test
    public void yearlyPlanByCardOpensTheBackEndsPayPageAndNothingIsPaid() throws Exception {
        userWithCameras("u5801@example.com", 10000, UID, "TNPUSAQ-005802-ABCDE");
        MainActivity home = signInThroughLoginScreen(USA, "u5801@example.com", CloudMyTest.PASSWORD);
        CloudInternationalChooseProductActivity choose = chooser(home, UID);
        RecyclerView plans = choose.findViewById(R.id.serviceTimeRecycler);
        plans.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Position 1 is the $600.00 plan.
        assertEquals("$600.00", ((TextView) choose.findViewById(R.id.tvCloudPrice)).getText().toString());

        choose.findViewById(R.id.btnNext).performClick();
        // Next without the agreement ticked only shows a toast.
        assertEquals(choose.getString(R.string.cloud_international_servcer_not_agree_toast), ShadowToast.getTextOfLatestToast());
        choose.findViewById(R.id.serviceAgreementImage).performClick();
        choose.findViewById(R.id.btnNext).performClick();
        CloudInternationalChoosePaymentActivity payment = follow(choose, CloudInternationalChoosePaymentActivity.class);
        assertEquals(PLAN, CloudMyTest.text(payment, R.id.cloudActivateService));
        payment.findViewById(R.id.creditCardLayout).performClick();
        payment.findViewById(R.id.btnConfirm).performClick();
        Intent page = awaitNextStarted(payment, CloudInternationalWebActivity.class);
        // The path must begin with the pay page under the back end's base URL.
        assertTrue(page.getStringExtra("path").startsWith(StandInServer.baseUrl() + "/page/dhpay/index.jsp"));

        CloudInternationalWebActivity web = open(CloudInternationalWebActivity.class, page);
        // The web screen loads exactly the path it was given.
        assertEquals(page.getStringExtra("path"), shadowOf(webView(web)).getLastLoadedUrl());
        // querySubscriptionalInfo returns a JSON string: product 4 at 600.00 for this camera under
        // the PLAN text, with a non-empty hmac.
        JSONObject query = new JSONObject(web.querySubscriptionalInfo());
        assertEquals("4", query.getString("product_id"));
        assertEquals(UID, query.getString("uid"));
        assertEquals("600.00", query.getString("product_price"));
        assertEquals(PLAN, query.getString("subscription_service"));
        assertFalse(query.getString("hmac").isEmpty());

        AtomicReference<List<CloudOrderInfo>> orders = new AtomicReference<>();
        // Nothing was paid, so the account has no orders and the camera has no service end time.
        CloudApi2.getOrders("", true, CloudMyTest.result(orders));
        awaitTrue(() -> orders.get() != null);
        assertTrue(orders.get().isEmpty());
        assertEquals(0, CloudMyTest.cloudState(UID).time);
    }

    @Test
    public void serviceCodeTheVendorIssuedPutsItsPlanInServiceOnce() throws Exception {
        userWithCameras("u5803@example.com", 10000, UID, "TNPUSAQ-005802-ABCDE");
        // Subtype 30, 12 months, all-day recording and expiry a day from now, which together match
        // the PLAN text.
        StandInServer.issueCode("S5803", new JSONObject().put("productSubtype", 30).put("serviceTime", 12)
                .put("isSupportAllDay", true).put("expireTime", System.currentTimeMillis() + 86400000L));
        MainActivity home = signInThroughLoginScreen(USA, "u5803@example.com", CloudMyTest.PASSWORD);
        CloudInternationalChooseProductActivity choose = chooser(home, UID);
        View dialog = enterCode(choose, "S5803");
        // The dialog shows the code's plan after a fixed lead-in string.
        assertEquals(choose.getString(R.string.cloud_service_choose_service_code_content) + PLAN,
                ((TextView) dialog.findViewById(R.id.serviceCodeTypeText)).getText().toString());
        confirmAndManageCameras(dialog);
        awaitNextStarted(choose, CloudInternationalSubscriptionManagerActivity.class);
        CloudOrderInfo plan = CloudSubscriptionManagerTest.onlySubscription();
        assertEquals(2, plan.status);
        assertEquals(30, plan.productSubtype);
        // Twelve months exceed 300 days, so the end passes this bound while a plan of only a few
        // months would not.
        assertTrue(plan.serviceEndTime > System.currentTimeMillis() + 300 * 86400000L);

        // A new chooser is opened for the second attempt, and that attempt gets only the used
        // toast; choose is used here only for its string resources.
        enterCode(chooser(home, UID), "S5803");
        assertEquals(choose.getString(R.string.cloud_service_choose_service_code_used), ShadowToast.getTextOfLatestToast());
    }

    /** Confirms the code's dialog and taps "Manage cameras" on the popup that tells the plan is in service. */
    static void confirmAndManageCameras(View dialog) {
        // The right button now confirms the code, and the wait is for the popup that carries
        // managerNow.
        dialog.findViewById(R.id.btnAntsDialogRight).performClick();
        awaitTrue(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.managerNow) != null);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.managerNow).performClick();
    }

    /** Types a service code in the chooser's dialog and confirms it; the dialog. */
    static View enterCode(CloudInternationalChooseProductActivity choose, String code) {
        choose.findViewById(R.id.serviceCodeChannelBtn).performClick();
        // idle() lets the dialog fragment attach so its view can be found by its tag.
        idle();
        View dialog = ((SimpleDialogFragment) choose.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment")).getView();
        ((EditText) dialog.findViewById(R.id.serviceCodeEditPassword)).setText(code);
        // Toasts are reset so that an earlier toast cannot end the wait below.
        ShadowToast.reset();
        dialog.findViewById(R.id.btnAntsDialogRight).performClick();
        // Either the code layout shows (code accepted) or a toast appears (code refused); the
        // dialog is returned in both cases.
        awaitTrue(() -> dialog.findViewById(R.id.serviceCodeLayout).getVisibility() == View.VISIBLE || ShadowToast.getTextOfLatestToast() != null);
        return dialog;
    }
}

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
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.config.RegionHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import standin.backend.StandInServer;

/** Subscribing to cloud storage outside China (job #58): plan, payment method, the pay page of the back end. */
public class CloudSubscribeTest extends ScreenTest {
    private static final String UID = "TNPUSAQ-005801-ABCDE";

    /** The WebView a web screen shows. */
    static WebView webView(Activity screen) {
        return find((ViewGroup) screen.getWindow().getDecorView());
    }

    private static WebView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            WebView found = child instanceof WebView ? (WebView) child : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void yearlyPlanByCardOpensTheBackEndsPayPageAndNothingIsPaid() throws Exception {
        RegionHelper.setCountry("USA");
        CloudMyTest.camera("13800005801", UID);
        CloudInternationalChooseProductActivity choose = open(CloudInternationalChooseProductActivity.class,
                CloudMyTest.hubIntent(UID).setClass(org.robolectric.RuntimeEnvironment.getApplication(), CloudInternationalChooseProductActivity.class));
        RecyclerView plans = choose.findViewById(R.id.serviceTimeRecycler);
        awaitTrue(() -> choose.findViewById(R.id.btnNext).getVisibility() == View.VISIBLE);
        idle();
        plans.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("$600.00", ((TextView) choose.findViewById(R.id.tvCloudPrice)).getText().toString());

        choose.findViewById(R.id.btnNext).performClick();
        assertEquals(choose.getString(R.string.cloud_international_servcer_not_agree_toast), ShadowToast.getTextOfLatestToast());
        choose.findViewById(R.id.serviceAgreementImage).performClick();
        choose.findViewById(R.id.btnNext).performClick();
        CloudInternationalChoosePaymentActivity payment = follow(choose, CloudInternationalChoosePaymentActivity.class);
        payment.findViewById(R.id.creditCardLayout).performClick();
        payment.findViewById(R.id.btnConfirm).performClick();
        Intent page = awaitNextStarted(payment, CloudInternationalWebActivity.class);
        assertTrue(page.getStringExtra("path").startsWith(StandInServer.baseUrl() + "/page/dhpay/index.jsp"));

        CloudInternationalWebActivity web = open(CloudInternationalWebActivity.class, page);
        assertEquals(page.getStringExtra("path"), shadowOf(webView(web)).getLastLoadedUrl());
        JSONObject query = new JSONObject(web.querySubscriptionalInfo());
        assertEquals("4", query.getString("product_id"));
        assertEquals(UID, query.getString("uid"));
        assertEquals("600.00", query.getString("product_price"));
        assertFalse(query.getString("hmac").isEmpty());

        AtomicReference<List<CloudOrderInfo>> orders = new AtomicReference<>();
        CloudApi2.getOrders("", true, CloudMyTest.result(orders));
        awaitTrue(() -> orders.get() != null);
        assertTrue(orders.get().isEmpty());
        assertEquals(0, CloudMyTest.cloudState(UID).time);
    }
}

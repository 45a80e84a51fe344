/*
 * Checks the free-card path of the cloud hub in the China region. A free card is granted for one
 * of two cameras, the hub offers it, and the activation screen shows the plan and activates it.
 * The test keeps the started intent and feeds RESULT_OK back to the hub itself. CloudMyTest's
 * helpers pick the camera on the hub, read text and read the camera's cloud state.
 */
package com.dorvania.yicamera.activity.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.util.TimeUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.backend.StandInServer;

/** A free cloud plan offered on the hub is activated on the camera (China). */
public class CloudActivateStorageTest extends ScreenTest {
    private static final String UID = "TNPUSAQ-005501-ABCDE";

    @Test
    public void freeCardTheVendorGrantedShowsItsPlanOnTheHubAndIsActivatedOnTheCamera() throws Exception {
        String me = userWithCameras("13800005501", 10000, UID, "TNPUSAQ-005502-ABCDE");
        // The grant is for the first camera only; the second camera has none.
        StandInServer.grantFreeCard(me, UID, 7);
        MainActivity home = signInThroughLoginScreen(CHINA, "13800005501", CloudMyTest.PASSWORD);
        home.findViewById(R.id.rbCloudTab).performClick();
        CloudMyActivity hub = CloudMyTest.pick(home, UID);
        awaitTrue(() -> hub.findViewById(R.id.freeChargeLayout).getVisibility() == View.VISIBLE);
        // Before activation, the due date reads as not bought.
        assertEquals(hub.getString(R.string.not_buy_cloud), CloudMyTest.text(hub, R.id.cloudDueDateText));
        hub.findViewById(R.id.freeChargeBtn).performClick();
        Intent started = awaitNextStarted(hub, CloudActivateStorageActivity.class);
        CloudActivateStorageActivity activate = open(CloudActivateStorageActivity.class, started);
        // now is read after the screen opens, and the expected range runs 30 days from it: 30 *
        // 86400000L = 2592000000 ms, which exceeds Integer.MAX_VALUE and so needs the long
        // literal.
        long now = System.currentTimeMillis();
        assertEquals(UID, CloudMyTest.text(activate, R.id.paymentOrderDeviceName));
        assertEquals("7-day loop recording (24/7 recording)", CloudMyTest.text(activate, R.id.paymentOrderRecordTime));
        assertEquals(TimeUtil.formatDateRange(now, now + 30 * 86400000L), CloudMyTest.text(activate, R.id.paymentOrderServiceDate));

        activate.findViewById(R.id.activateNow).performClick();
        // The success popup is found as the application's latest popup window and is waited for
        // until it has the service text view.
        awaitTrue(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.activateServiceText) != null);
        PopupWindow success = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals("7-day loop recording (24/7 recording)",
                ((TextView) success.getContentView().findViewById(R.id.activateServiceText)).getText().toString());
        success.getContentView().findViewById(R.id.closePopWindow).performClick();
        // Closing the popup finishes the activation screen with RESULT_OK, and the backend then
        // reports an expiry time in the future.
        assertTrue(activate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activate).getResultCode());
        assertTrue(CloudMyTest.cloudState(UID).time > System.currentTimeMillis());

        // The test delivers the result to the hub itself; with RESULT_OK the hub hides the
        // free-card offer.
        shadowOf(hub).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(View.GONE, hub.findViewById(R.id.freeChargeLayout).getVisibility());
    }
}

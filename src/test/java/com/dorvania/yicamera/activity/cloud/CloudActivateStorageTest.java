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
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.ServerApi;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A free cloud plan offered on the hub is activated on the camera (job #55, China). */
public class CloudActivateStorageTest extends ScreenTest {
    private static final String UID = "TNPUSAQ-005501-ABCDE";

    @Test
    public void freeCardOfferedOnTheHubIsActivatedOnTheCamera() throws Exception {
        RegionHelper.setCountry("CHN");
        CloudMyTest.camera("13800005501", UID);
        grantFreeCard(UID);

        CloudMyActivity hub = open(CloudMyActivity.class, CloudMyTest.hubIntent(UID));
        awaitTrue(() -> hub.findViewById(R.id.freeChargeLayout).getVisibility() == View.VISIBLE);
        assertEquals(hub.getString(R.string.not_buy_cloud), ((TextView) hub.findViewById(R.id.cloudDueDateText)).getText().toString());
        hub.findViewById(R.id.freeChargeBtn).performClick();
        Intent started = awaitNextStarted(hub, CloudActivateStorageActivity.class);
        CloudActivateStorageActivity activate = open(CloudActivateStorageActivity.class, started);
        assertEquals(UID, ((TextView) activate.findViewById(R.id.paymentOrderDeviceName)).getText().toString());

        activate.findViewById(R.id.activateNow).performClick();
        awaitTrue(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow success = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        success.getContentView().findViewById(R.id.closePopWindow).performClick();
        assertTrue(activate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activate).getResultCode());
        assertTrue(CloudMyTest.cloudState(UID).time > System.currentTimeMillis());

        shadowOf(hub).receiveResult(started, Activity.RESULT_OK, null);
        assertEquals(View.GONE, hub.findViewById(R.id.freeChargeLayout).getVisibility());
    }

    /** The vendor's side: a free charge card for the camera. */
    private static void grantFreeCard(String uid) {
        UserInfo user = UserManager.getInstance().getUser();
        int[] code = {0};
        new ServerApi(user.getToken(), user.getTokenSecret()).claimFreeCharge(user.getUserName(), uid, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int status, JSONObject response) {
                code[0] = response.optInt("code");
            }

            @Override
            public void handleStringResult(int status, String content) {
                code[0] = status;
            }
        });
        awaitTrue(() -> code[0] == 20000);
    }
}

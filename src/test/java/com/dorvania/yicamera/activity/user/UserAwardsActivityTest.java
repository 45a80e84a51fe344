/*
 * Lists the prizes a user won and opens the right screen for each kind. The test adds two prizes
 * on the back end, one coupon and one parcel, both expiring in thirty days. It checks the parcel
 * row's texts and that it opens the delivery form page. The coupon row must open the coupon screen
 * instead.
 */
package com.dorvania.yicamera.activity.user;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.activity.cloud.CloudInternationalWebActivity;

import org.json.JSONObject;
import org.junit.Test;

import standin.backend.StandInServer;

/** Prizes: the prizes won, a parcel opening the delivery form and a coupon prize opening the coupons. */
public class UserAwardsActivityTest extends ScreenTest {

    @Test
    public void prizesWonLeadToTheDeliveryFormAndTheCoupons() throws Exception {
        String user = signIn("13800000761").getUserName();
        // Expiry in seconds, 30 days ahead: 30 × 24 × 3600 = 2,592,000 seconds after now.
        long end = System.currentTimeMillis() / 1000 + 30 * 24 * 3600;
        StandInServer.addAward(user, new JSONObject().put("id", 11).put("awardId", 7).put("awardName", "Cloud coupon")
                .put("awardType", 2).put("awardSubType", 4).put("expireTime", end));
        StandInServer.addAward(user, new JSONObject().put("id", 12).put("awardId", 8).put("awardName", "Camera stand")
                .put("awardType", 1).put("expireTime", end));

        UserAwardsActivity awards = open(UserAwardsActivity.class);
        RecyclerView list = awards.findViewById(R.id.recyclerView);
        // Waits until both prizes are counted and the second row is bound, so both rows can be
        // read.
        awaitTrue(() -> list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null);
        // The parcel shows first even though it was added second.
        View parcel = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Camera stand", text(parcel, R.id.tvAwardName));
        assertEquals(awards.getString(R.string.user_awards_des_delivery_info_empty), text(parcel, R.id.tvDes));
        assertEquals(awards.getString(R.string.user_awards_action_fill_in), text(parcel, R.id.tvAction));
        parcel.performClick();
        // The form page carries the prize's awardId, 8, and the entry's id, 12, as actResultId.
        assertEquals("http://www.camera-vendor.example/test/lottery/award.html?awardId=8&actResultId=12",
                awaitNextStarted(awards, CloudInternationalWebActivity.class).getStringExtra("path"));

        View coupon = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(awards.getString(R.string.user_awards_action_see_now), text(coupon, R.id.tvAction));
        coupon.performClick();
        awaitNextStarted(awards, UserCouponActivity.class);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

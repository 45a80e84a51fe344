/*
 * Exercises the coupon screen against the back end: a redeem code is issued, the empty unused and
 * used tabs are checked, an unknown code is refused with a toast, and the issued code is redeemed
 * through two dialogs until it appears as the single row of the unused tab. The helper redeem
 * drives the bar's exchange dialog and returns it, so the caller can tell it apart from the
 * confirmation dialog that follows; page reaches a tab's view through the pager's adapter.
 */
package com.dorvania.yicamera.activity.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ScreenTest;
import com.dorvania.yicamera.config.RegionHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.StandInServer;

/** Coupons: the three tabs load from the back end and a redeem code issued by the vendor is redeemed. */
public class UserCouponActivityTest extends ScreenTest {

    @Test
    public void redeemedCodeShowsAsAnUnusedCoupon() throws Exception {
        // The country is set before sign-in so the session and the coupon requests use the USA
        // region.
        RegionHelper.setCountry("USA");
        signIn("13800000751");
        long now = System.currentTimeMillis();
        // The expiry is 30 days ahead: 30 × 24 × 3600 × 1000 = 2,592,000,000 ms, which is more
        // than Integer.MAX_VALUE (2,147,483,647), so the 30L makes the product long and keeps it
        // from overflowing.
        StandInServer.issueCode("YI0000000000000751", new JSONObject().put("status", -1).put("couponTime", 7)
                .put("skuGroupId", 0).put("createTime", now).put("expiredTime", now + 30L * 24 * 3600 * 1000));
        UserCouponActivity coupons = open(UserCouponActivity.class);
        // Position 0 is the unused tab and position 1 the used tab, as the two empty-text
        // assertions show.
        View unused = page(coupons, 0);
        TextView empty = unused.findViewById(R.id.noCouponText);
        // The tab loads asynchronously, so the empty message is only checked once it has become
        // visible.
        awaitTrue(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(coupons.getString(R.string.coupon_no_coupon), empty.getText().toString());
        assertEquals(coupons.getString(R.string.coupon_no_used_coupon),
                ((TextView) page(coupons, 1).findViewById(R.id.noCouponText)).getText().toString());

        // A code the vendor never issued is refused.
        redeem(coupons, "YI0000000000000999");
        // The refusal shows only as a toast, so the test polls the latest toast text instead of
        // looking for a dialog.
        awaitTrue(() -> coupons.getString(R.string.coupon_exchange_invalid).equals(ShadowToast.getTextOfLatestToast()));

        // The redeem dialog is kept so the wait below can tell it apart from the confirmation
        // dialog that replaces it.
        Dialog ask = redeem(coupons, "YI0000000000000751");
        // The confirmation is recognised as a newer dialog that holds a couponDetail view;
        // checking only that it is newer could match some other dialog.
        awaitTrue(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().findViewById(R.id.couponDetail) != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(coupons.getString(R.string.coupon_exchange_dialog_confirm_title),
                ((TextView) confirm.findViewById(R.id.couponExchangeTitle)).getText().toString());
        confirm.findViewById(R.id.btnAntsDialogRight).performClick();

        ListView list = unused.findViewById(R.id.allCouponListView);
        // Confirming reloads the unused tab, so the test waits until its list adapter holds
        // exactly one coupon.
        awaitTrue(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(coupons.getString(R.string.coupon_exchange_activate_succeed), ShadowToast.getTextOfLatestToast());
        View row = list.getAdapter().getView(0, null, list);
        // The row formats the cloud-gift string with the code's couponTime of 7.
        assertEquals(String.format(coupons.getString(R.string.coupon_gift_cloud), 7),
                ((TextView) row.findViewById(R.id.cloudServiceType)).getText().toString());
        // The row's background is not in the selected state.
        assertFalse(row.findViewById(R.id.couponBg).isSelected());
    }

    /** Opens the redeem dialog from the bar, types the code and confirms. */
    private static Dialog redeem(UserCouponActivity coupons, String code) {
        // idle lets the click's dialog be shown before it is read as the latest dialog.
        coupons.getMenuItem(R.id.exchangeCoupon).performClick();
        idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.couponExchangeCode)).setText(code);
        // The right button submits the typed code; the returned dialog is the one that was just
        // used.
        ask.findViewById(R.id.btnAntsDialogRight).performClick();
        return ask;
    }

    private static View page(UserCouponActivity coupons, int position) {
        // Returns the view of the fragment that the pager's adapter gives for that tab position.
        ViewPager pager = coupons.findViewById(R.id.couponViewPager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }
}

/*
 * Lists the user's coupons passed in the launching intent, marks which ones apply to the chosen
 * service time and product subtype, sorts them, and lets the user select at most one. The adapter
 * and the click handler share couponList and change its entries' flags in place. Leaving by back
 * or by the navigation icon always returns RESULT_OK, with the chosen coupon, or null, under
 * "cloudCouponCode".
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.CouponInternalAdapter;
import com.dorvania.yicamera.bean.UserCouponInfo;
import com.dorvania.yicamera.util.DeviceUtil;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CloudCouponActivity extends SimpleBarRootActivity implements AdapterView.OnItemClickListener {

    private CouponInternalAdapter couponAdapter;
    private ListView couponListView;
    private ArrayList<UserCouponInfo> couponList = new ArrayList<>();
    private UserCouponInfo selectedCoupon;
    /**
     * Both this field and the next are compared exactly against each coupon's cloudServiceTime and
     * cloudProductSubtype to decide availability.
     */
    private int chooseServiceTime;
    private int chooseProductSubtype;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_coupon);
        setTitle(R.string.user_coupons);
        Intent intent = getIntent();
        // These defaults apply when the caller omits the extras.
        chooseServiceTime = intent.getIntExtra("chooseServiceTime", 1);
        chooseProductSubtype = intent.getIntExtra("chooseProductSubtype", 0x000f);
        // This coupon may be null; when present, its couponCode marks the matching entry as
        // selected.
        selectedCoupon = (UserCouponInfo) intent.getSerializableExtra("cloudCouponCode");
        initListView();
    }

    private void initListView() {
        couponListView = (ListView) findView(R.id.listView);
        // The subclass reports a single view type, so every row is given type 0.
        couponAdapter = new CouponInternalAdapter(this, true, couponList) {

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public int getItemViewType(int i) {
                return 0;
            }
        };
        couponListView.setOnItemClickListener(this);
        couponListView.setAdapter(couponAdapter);
        // The adapter must exist before loading, because loadCoupons ends by notifying it.
        loadCoupons();
    }

    private void loadCoupons() {
        Intent intent = getIntent();
        ArrayList<UserCouponInfo> userCouponInfoList = (ArrayList<UserCouponInfo>) intent.getSerializableExtra("couponList");
        // When the extra is missing, the list stays empty and the adapter is not notified.
        if (userCouponInfoList!= null) {
            couponList.addAll(userCouponInfoList);
            for (UserCouponInfo userCouponInfo : couponList) {
                // A coupon with couponType 0 is always usable; any other must match both values.
                // For example, a coupon with cloudServiceTime 3 is unavailable when
                // chooseServiceTime is 1.
                userCouponInfo.isAvailable = userCouponInfo.couponType == 0 || (userCouponInfo.cloudServiceTime == chooseServiceTime && userCouponInfo.cloudProductSubtype == chooseProductSubtype);
                userCouponInfo.isSelect = selectedCoupon != null && selectedCoupon.couponCode.equals(userCouponInfo.couponCode);
                AntsLog.d("CloudCouponActivity", " userCouponInfo: " + userCouponInfo);
            }
            try {
                // If sorting throws, the exception is only printed, and the list keeps whatever
                // order it has at that point.
                Collections.sort(couponList, couponComparator);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AntsLog.d("CloudCouponActivity", "userCouponInfoList: " + couponList.size());
            couponAdapter.notifyDataSetChanged();
        }
    }

    // Available coupons first; within the same group, earlier expiry first, then by discount
    private Comparator<UserCouponInfo> couponComparator = new Comparator<UserCouponInfo>() {
        @Override
        public int compare(UserCouponInfo o1, UserCouponInfo o2) {
            if (o1 != null && o2 != null) {
                // Example: with both coupons available, o1 expiring at 100 and o2 at 200, the
                // result is -1, so o1 comes first. If only o2 is available, the result is 1, so o2
                // comes first.
                return (o1.isAvailable && o2.isAvailable) ? (o2.expiredTime >= o1.expiredTime ? (o2.expiredTime == o1.expiredTime ? DeviceUtil.compareDecimal(o2.couponDiscount, o1.couponDiscount) : -1 ) : 1) :
                        ((!o1.isAvailable && !o2.isAvailable) ? (o2.expiredTime >= o1.expiredTime ? (o2.expiredTime == o1.expiredTime ? DeviceUtil.compareDecimal(o2.couponDiscount, o1.couponDiscount) : -1 ) : 1) :
                                (o2.isAvailable ? 1 : -1));
            }
            // A null on either side always compares as greater.
            return 1;
        }
    };

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        UserCouponInfo userCouponInfo = couponList.get(i);
        // Taps on unavailable coupons are ignored. Otherwise every flag is cleared first, so at
        // most one coupon stays selected, and tapping the already selected coupon deselects it.
        if (userCouponInfo.isAvailable) {
            for (UserCouponInfo couponInfo : couponList) {
                couponInfo.isSelect = false;
            }
            if (selectedCoupon != null && userCouponInfo.couponCode.equals(selectedCoupon.couponCode)) {
                userCouponInfo.isSelect = false;
                selectedCoupon = null;
            } else {
                selectedCoupon = userCouponInfo;
                userCouponInfo.isSelect = true;
            }
            couponAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The result is OK even when selectedCoupon is null, which tells the caller that no coupon
        // was chosen.
        intent.putExtra("cloudCouponCode", selectedCoupon);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    public void onNavigationIconClick(View view) {
        // Goes through onBackPressed so this exit returns the selection the same way as the back
        // key.
        onBackPressed();
    }
}

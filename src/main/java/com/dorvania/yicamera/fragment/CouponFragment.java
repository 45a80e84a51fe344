/*
 * Shows one page of the user's coupons, with a message matching the page type when it is empty.
 * The list is filled only by updateCoupons called from outside, and each call builds a new adapter
 * chosen by region. Tapping a coupon that is neither used nor expired logs a statistic and starts
 * coupon use through CloudApi2.
 */
package com.dorvania.yicamera.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.CouponAdapter;
import com.dorvania.yicamera.adapter.CouponInternalAdapter;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.UserCouponInfo;
import com.dorvania.yicamera.config.RegionHelper;

import java.util.List;

public class CouponFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private CouponAdapter couponAdapter;
    private CouponInternalAdapter internalAdapter;
    private TextView emptyText;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coupon, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyText = (TextView) findViewById(R.id.noCouponText);
        listView = (ListView) findViewById(R.id.allCouponListView);
        listView.setOnItemClickListener(this);
    }

    public void updateCoupons(List<UserCouponInfo> coupons, int type) {
        // Calls made before onViewCreated are dropped without notice, so callers must push data
        // only after the view exists.
        if (listView == null || emptyText == null) {
            return;
        }
        if (coupons == null || coupons.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            // type picks the empty message: 0 for no coupons, 1 for no used ones, 2 for no expired
            // ones. Any other value leaves the previous text.
            if (type == 0) {
                emptyText.setText(R.string.coupon_no_coupon);
            } else if (type == 1) {
                emptyText.setText(R.string.coupon_no_used_coupon);
            } else if (type == 2) {
                emptyText.setText(R.string.coupon_no_expired_coupon);
            }
        } else {
            emptyText.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        // A fresh adapter is set even for an empty or null list, so the hidden list drops earlier
        // items. China uses CouponInternalAdapter and other regions use CouponAdapter.
        if (RegionHelper.isChina()) {
            internalAdapter = new CouponInternalAdapter(getActivity(), coupons);
            listView.setAdapter(internalAdapter);
            internalAdapter.notifyDataSetChanged();
        } else {
            couponAdapter = new CouponAdapter(getActivity(), coupons);
            listView.setAdapter(couponAdapter);
            couponAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads through the list's current adapter, so it works with whichever region adapter was
        // set last.
        UserCouponInfo item = (UserCouponInfo) listView.getAdapter().getItem(position);
        if (item != null && !item.isUsed && !item.isExpired) {
            //跳入可用的优惠券
            StatisticHelper.sendCouponCanUseClick(getActivity());
            CloudApi2.useCoupon(getActivity());
        }
    }
}

/*
 * Shows a reminder bar for usable coupons and, outside cloud mode, a bottom popup listing them.
 * The constructor wires the bar's check button, then init() fetches coupons through CloudApi2 and
 * fills the coupons list that the popup adapter is later built on. In cloud mode only coupons
 * newer than a timestamp saved in PreferenceHelper count, and the check button opens
 * UserCouponActivity instead of the popup.
 */
package com.dorvania.yicamera.base;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.BaseActivity;
import com.dorvania.yicamera.activity.user.UserCouponActivity;
import com.dorvania.yicamera.adapter.CouponAdapter;
import com.dorvania.yicamera.adapter.CouponInternalAdapter;
import com.dorvania.yicamera.bean.UserCouponInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 优惠券提示管理器
 *
 */
public class CouponReminder {
    /**
     * Selects cloud-mode filtering and what the check button does.
     */
    private boolean cloudMode;
    private View rootView;
    private BaseActivity activity;
    /**
     * Filled by loadCoupons and passed by reference to the popup's adapter.
     */
    private List<UserCouponInfo> coupons;
    private PopupWindow popupWindow;
    /**
     * One listener handles both the bar's check button and the popup's close button, switching on
     * view id.
     */
    private CouponClickListener clickListener = new CouponClickListener();

    public CouponReminder(View rootView, BaseActivity activity, boolean cloudMode) {
        init(rootView, activity, cloudMode);
    }

    /**
     * rootView must contain popCheck, or this call fails on a null view.
     */
    private void init(View rootView, BaseActivity activity, boolean cloudMode) {
        this.rootView = rootView;
        this.activity = activity;
        this.cloudMode = cloudMode;
        coupons = new ArrayList<>();
        this.rootView.findViewById(R.id.popCheck).setOnClickListener(clickListener);
    }

    /**
     * Call after construction to start the coupon request; nothing is fetched until then.
     */
    public void init() {
        loadCoupons();
    }

    public void loadCoupons() {
        CloudApi2.getUserCoupons(new CloudApi2.ResultCallback<List<UserCouponInfo>>() {
            @Override
            public void onResult(boolean success, int code, List<UserCouponInfo> result) {
                if (success) {
                    // Keeps only coupons neither used nor expired; a failed request changes
                    // nothing.
                    for (UserCouponInfo info : result) {
                        if (!info.isUsed && !info.isExpired) {
                            if (cloudMode) {
                                // Cloud mode keeps a coupon only if its creation or modification
                                // time is later than the saved mark, so coupons already announced
                                // are skipped.
                                long lastCouponTime = PreferenceHelper.getInstance().getLong("CLOUD_LAST_COUPON_CREATE_TIME");
                                if (info.createTime > lastCouponTime || info.lastModifiedDate > lastCouponTime) {
                                    coupons.add(info);
                                }
                            } else {
                                coupons.add(info);
                            }
                        }
                    }
                    if (!coupons.isEmpty()) {
                        String message = activity.getString(R.string.coupon_cloud_check_prompt);
                        if (cloudMode) {
                            // The mark comes from the first kept coupon, using the later of its
                            // two times; e.g. created 100 and modified 250 stores 250, so next
                            // time a coupon needs a time above 250.
                            UserCouponInfo userCouponInfo = coupons.get(0);
                            long lastCreateTime = userCouponInfo.createTime >= userCouponInfo.lastModifiedDate ? userCouponInfo.createTime : userCouponInfo.lastModifiedDate;
                            PreferenceHelper.getInstance().putLong("CLOUD_LAST_COUPON_CREATE_TIME", lastCreateTime);
                            message = activity.getString(R.string.coupon_cloud_new_receive_prompt);
                        }
                        View view = rootView.findViewById(R.id.llCloudCouponReminder);
                        TextView textView = (TextView) rootView.findViewById(R.id.popCouponMessage);
                        // Both views are null-checked, so a root layout without them simply shows
                        // nothing.
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            // The number of kept coupons is passed as the format argument.
                            textView.setText(String.format(message, coupons.size()));
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the popup once, picking the China adapter or the other by region, then toggles it;
     * showing dims the background to 0.5 and the dismiss listener restores 1, whether closed by
     * button, outside tap or toggle.
     */
    private void togglePopup() {
        if (popupWindow == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            View popView = inflater.inflate(R.layout.pop_use_coupon, null);
            popView.findViewById(R.id.closePopWindow).setOnClickListener(clickListener);
            ListView listView = (ListView) popView.findViewById(R.id.popCouponListView);
            if (RegionHelper.isChina()) {
                CouponInternalAdapter adapter = new CouponInternalAdapter(activity, coupons);
                listView.setAdapter(adapter);
            } else {
                CouponAdapter adapter = new CouponAdapter(activity, coupons);
                listView.setAdapter(adapter);
            }
            popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setAnimationStyle(R.style.popAlarmAnimation);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    activity.getHelper().setBackgroundAlpha(1f, false);
                }
            });
        }
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            activity.getHelper().setBackgroundAlpha(0.5f, true);
            popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        }
    }

    private class CouponClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.popCheck:
                    // Cloud mode opens the coupon page, hides the bar and logs a click; otherwise
                    // the popup toggles.
                    if (cloudMode) {
                        activity.openActivity(UserCouponActivity.class);
                        rootView.findViewById(R.id.llCloudCouponReminder).setVisibility(View.GONE);
                        StatisticHelper.onClick(activity, StatisticHelper.ClickEvent.CAMERA_LIST_NEW_COUPON_VIEW);
                    } else {
                        togglePopup();
                    }
                    break;
                case R.id.closePopWindow:
                    StatisticHelper.onClick(activity, StatisticHelper.ClickEvent.CAMERA_LIST_NEW_COUPON_CLOSE);
                    // The close button lives inside the popup, so popupWindow is already built
                    // when this runs.
                    popupWindow.dismiss();
                    break;
            }
        }
    }
}

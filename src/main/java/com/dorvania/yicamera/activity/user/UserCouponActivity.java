/*
 * Shows the user's coupons split across three pager pages (unused, used and expired), kept in step
 * with a radio group of tabs, and lets the user redeem a code. Coupons are fetched from the cloud
 * and sorted into three lists held in fields. Each list is handed to its page's CouponFragment,
 * and switching tabs re-sends the stored list for that page. Redeeming runs in two dialogs: a code
 * entry dialog that queries the coupon, then a detail dialog that activates it and reloads the
 * lists.
 */
package com.dorvania.yicamera.activity.user;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.FragmentArrayPagerAdapter;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.bean.UserCouponInfo;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.CouponFragment;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class UserCouponActivity extends SimpleBarRootActivity implements RadioGroup.OnCheckedChangeListener{

    private RadioGroup tabGroup;
    private ViewPager couponPager;
    private CouponFragment unusedFragment, usedFragment, expiredFragment;
    /**
     * Last loaded lists, replaced whole by distributeCoupons and re-sent by onCheckedChanged; they
     * start empty, so a tab switch before loading shows nothing.
     */
    private List<UserCouponInfo> usedCoupons = new ArrayList<>();
    private List<UserCouponInfo> unusedCoupons = new ArrayList<>();
    private List<UserCouponInfo> expiredCoupons = new ArrayList<>();

    private RadioButton unusedRadio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_coupon);
        setBaseLineVisible(true);
        setTitle(R.string.user_coupons);
        addTextMenuItem(R.id.exchangeCoupon, R.string.coupon_exchange_title);
        tabGroup = findView(R.id.myCouponRG);
        couponPager = findView(R.id.couponViewPager);
        usedFragment = new CouponFragment();
        unusedFragment = new CouponFragment();
        expiredFragment = new CouponFragment();
        // This order fixes the page indices used throughout: 0 unused, 1 used, 2 expired.
        Fragment[] fragments = new Fragment[]{unusedFragment, usedFragment, expiredFragment};
        couponPager.setAdapter(new FragmentArrayPagerAdapter(getSupportFragmentManager(), fragments));
        // With three pages, a limit of 3 keeps every page retained, so no page is destroyed when
        // moving between tabs.
        couponPager.setOffscreenPageLimit(3);
        tabGroup.setOnCheckedChangeListener(this);
        couponPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // radio buttons alternate with divider views inside the group
                RadioButton button = (RadioButton) tabGroup.getChildAt(position * 2);
                // Checking the tab fires onCheckedChanged, which sets the same page again and
                // re-sends its stored list.
                button.setChecked(true);
            }
        });
        unusedRadio = findView(R.id.rbCouponUnused);
        RadioButton usedRadio = findView(R.id.rbCouponUsed);
        RadioButton expiredRadio = findView(R.id.rbCouponExpired);
        this.setTabIcon(unusedRadio);
        this.setTabIcon(usedRadio);
        this.setTabIcon(expiredRadio);
        // Checked after the listener is attached, so onCheckedChanged shows page 0 with the
        // still-empty unused list before loading finishes.
        unusedRadio.setChecked(true);

        loadCoupons();
    }

    private void loadCoupons() {
        // Also called after a successful activation to refresh all three pages.
        showLoading();
        CloudApi2.getUserCoupons(new CloudApi2.ResultCallback<List<UserCouponInfo>>() {
            @Override
            public void onResult(boolean isSuccess, int errorCode, List<UserCouponInfo> userCouponInfos) {
                dismissLoading();
                if (isSuccess) {
                    distributeCoupons(userCouponInfos);
                } else {
                    // On failure the previously loaded unused list is shown again; on the first
                    // load it is empty.
                    unusedFragment.updateCoupons(unusedCoupons, 0);
                }
            }
        });
    }

    private void distributeCoupons(List<UserCouponInfo> coupons) {
        List<UserCouponInfo> s1 = new ArrayList<>();
        List<UserCouponInfo> s2 = new ArrayList<>();
        List<UserCouponInfo> s3 = new ArrayList<>();
        // isUsed is tested first, so a coupon that is both used and expired lands in the used
        // list, and only coupons that are neither go to unused; for example [used, expired,
        // neither] gives one coupon in each list.
        for (UserCouponInfo c: coupons) {
            if (c.isUsed) {
                s1.add(c);
            }
            else if (c.isExpired) {
                s3.add(c);
            }
            else s2.add(c);
        }
        // The second argument picks each page's empty text, as onCheckedChanged passes it.
        usedFragment.updateCoupons(s1, 1);
        unusedFragment.updateCoupons(s2, 0);
        expiredFragment.updateCoupons(s3, 2);
        // Stored after the pages are updated, so later tab switches re-send these same lists.
        usedCoupons = s1;
        unusedCoupons = s2;
        expiredCoupons = s3;
    }

    @Override
    public void onMenuItemClick(View v) {
        if (v.getId() == R.id.exchangeCoupon) {
            showExchangeDialog();
        }
    }

    private void showExchangeDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The same layout serves both redeem dialogs; here the code field is shown and the detail
        // block hidden.
        View exchangeDialog = inflater.inflate(R.layout.dialog_exchange_coupon, null);
        final EditText exchangeCode = exchangeDialog.findViewById(R.id.couponExchangeCode);
        LinearLayout detailLayout = exchangeDialog.findViewById(R.id.couponDetailLayout);
        exchangeCode.setVisibility(View.VISIBLE);
        detailLayout.setVisibility(View.GONE);
        getHelper().showViewDialog(exchangeDialog, false,
                new SimpleDialogCallback() {
                    @Override
                    public void onCancel(SimpleDialogFragment fragment) {
                        fragment.dismiss();
                    }

                    @Override
                    public void onConfirm(SimpleDialogFragment fragment) {
                        // The dialog closes before the code is checked, so a rejected code means
                        // opening the dialog again.
                        fragment.dismiss();
                        final String code = exchangeCode.getText().toString().trim();
                        // Checks run in order: empty, then length; only a trimmed code of exactly
                        // 18 characters is sent to the server, so a 17-character code gets the
                        // invalid toast.
                        if (TextUtils.isEmpty(code)) {
                            getHelper().showToast(R.string.coupon_exchange_cannot_be_null);
                        }
                        else if (code.length() != 18) {
                            getHelper().showToast(R.string.coupon_exchange_invalid);
                        }
                        else if (TextUtils.isEmpty(code)) {
                            return;
                        }
                        else {
                            showLoading();
                            CloudApi2.queryCoupon(code, new CloudApi2.ResultCallback<UserCouponInfo>() {
                                @Override
                                public void onResult(boolean isSuccess, int errorCode, UserCouponInfo userCouponInfo) {
                                    dismissLoading();
                                    if (isSuccess) {
                                        // Only status -1 leads on to activation; status 3 gets the
                                        // expired message and any other status the
                                        // already-exchanged one.
                                        if (userCouponInfo.status == -1) {
                                            showExchangeConfirm(userCouponInfo, code);
                                        }
                                        else if (userCouponInfo.status == 3) {
                                            getHelper().showToast(R.string.coupon_exchange_expired);
                                        }
                                        else {
                                            getHelper().showToast(R.string.coupon_exchange_has_exchanged);
                                        }
                                    }
                                    else {
                                        getHelper().showToast(R.string.coupon_exchange_invalid);
                                    }
                                }
                            });
                        }

                    }
                }
        );
    }

    /**
     * Shows the coupon's gift text and validity range and, on confirm, activates the same code
     * that passed the checks in showExchangeDialog.
     */
    private void showExchangeConfirm(UserCouponInfo userCouponInfo, final String code) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View exchangeConfirm = inflater.inflate(R.layout.dialog_exchange_coupon, null);
        final TextView title = exchangeConfirm.findViewById(R.id.couponExchangeTitle);
        final EditText exchangeCode = exchangeConfirm.findViewById(R.id.couponExchangeCode);
        final LinearLayout detailLayout = exchangeConfirm.findViewById(R.id.couponDetailLayout);
        TextView couponDetail = exchangeConfirm.findViewById(R.id.couponDetail);
        TextView validateDate = exchangeConfirm.findViewById(R.id.couponValidateTime);

        title.setText(R.string.coupon_exchange_dialog_confirm_title);
        detailLayout.setVisibility(View.VISIBLE);
        exchangeCode.setVisibility(View.GONE);
        // couponTime fills the gift text, and createTime to expiredTime forms the displayed
        // validity range.
        String detail = "" + String.format(getString(R.string.coupon_gift_cloud), userCouponInfo.couponTime);
        String time = TimeUtil.formatDateRange(userCouponInfo.createTime, userCouponInfo.expiredTime);
        couponDetail.setText(String.format(getString(R.string.coupon_exchange_dialog_coupon_detail), detail));
        validateDate.setText(String.format(getString(R.string.coupon_exchange_dialog_coupon_validate_date), time));
        getHelper().showViewDialog(exchangeConfirm, false,
                new SimpleDialogCallback() {
                    @Override
                    public void onCancel(SimpleDialogFragment fragment) {
                        fragment.dismiss();
                    }

                    @Override
                    public void onConfirm(SimpleDialogFragment fragment) {
                        fragment.dismiss();
                        showLoading();
                        CloudApi2.activateCoupon(code, new CloudApi2.ResultCallback<Boolean>() {
                            @Override
                            public void onResult(boolean isSuccess, int errorCode, Boolean aBoolean) {
                                dismissLoading();
                                if (isSuccess) {
                                    getHelper().showToast(R.string.coupon_exchange_activate_succeed);
                                    // Reloads every list, then checks the unused tab so the unused
                                    // page is shown.
                                    loadCoupons();
                                    unusedRadio.setChecked(true);
                                }
                                else if (errorCode == 20200) {
                                    getHelper().showToast(R.string.coupon_exchange_activate_unmatch);
                                }
                                else {
                                    getHelper().showToast(R.string.coupon_exchange_activate_failed);
                                }
                            }
                        });
                    }
                }
        );
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Each case moves the pager to the tab's index and re-sends that page's stored list, using
        // the same index passed to it in distributeCoupons.
        switch (checkedId) {
            case R.id.rbCouponExpired:
                couponPager.setCurrentItem(2);
                expiredFragment.updateCoupons(expiredCoupons, 2);
                break;
            case R.id.rbCouponUnused:
                couponPager.setCurrentItem(0);
                unusedFragment.updateCoupons(unusedCoupons, 0);
                break;
            case R.id.rbCouponUsed:
                couponPager.setCurrentItem(1);
                usedFragment.updateCoupons(usedCoupons, 1);
                break;
        }
    }

    private void setTabIcon(RadioButton button) {
        Drawable drawable = getResources().getDrawable(R.drawable.ic_cloud_tab);
        // setCompoundDrawables draws with the bounds set here, so each tab gets an underline one
        // third of the screen wide and 3 dp high; on a 1080-pixel-wide screen that is 360 pixels.
        drawable.setBounds(0, 0, DensityUtil.screenWidth/3, DensityUtil.dpToPx(3f));
        button.setCompoundDrawables(null, null, null, drawable);
    }
}

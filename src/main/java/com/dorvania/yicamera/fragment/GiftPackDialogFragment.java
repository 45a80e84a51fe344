/*
 * Shows a non-cancelable dialog listing bonus coupons under a title, with a one-tap claim button.
 * The caller fills the public title, subtitle and coupons fields before showing it. These are
 * written to the instance state and read back in onCreate, so a recreated dialog keeps its
 * content. Claiming calls PromotionManager.createGiftPack. On success it opens the user coupon
 * screen and dismisses with state loss allowed, because the callback can arrive after the activity
 * has saved its state. Both close and claim report through StatisticHelper which of the two the
 * user chose.
 */
package com.dorvania.yicamera.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.user.UserCouponActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.PromotionManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.gson.BonusCouponInfo;

import java.util.ArrayList;
import java.util.List;

public class GiftPackDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView titleView;
    private ImageView closeButton;
    private Button claimButton;

    public String title;
    public String subtitle;

    private RecyclerView couponRecyclerView;
    private BaseRecyclerAdapter couponAdapter;
    /**
     * Starts empty. The adapter also treats a null list as zero items.
     */
    public List<BonusCouponInfo> coupons = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        // Back presses and outside touches don't dismiss the dialog. The close button and a
        // successful claim do.
        setCancelable(false);
        // A recreated dialog gets back what the caller filled in.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            subtitle = savedInstanceState.getString("subtitle");
            coupons = (List<BonusCouponInfo>) savedInstanceState.getSerializable("coupons");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("subtitle", subtitle);
        // A copy is saved as an ArrayList, which is Serializable, since the declared List type
        // need not be.
        outState.putSerializable("coupons", coupons == null ? null : new ArrayList<>(coupons));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own background show instead of the
            // default dialog frame.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        return inflater.inflate(R.layout.dialog_fragment_gift_pack, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.tvGiftPackTitle);
        closeButton = view.findViewById(R.id.ivClose);
        claimButton = view.findViewById(R.id.btnOneKeyClaim);
        couponRecyclerView = view.findViewById(R.id.couponRecyclerView);

        closeButton.setOnClickListener(this);
        claimButton.setOnClickListener(this);

        // With zero or one coupon, the list wraps its content instead of using the layout height,
        // so the dialog doesn't keep empty space.
        if (coupons.size() <= 1) {
            ViewGroup.LayoutParams params = couponRecyclerView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            couponRecyclerView.setLayoutParams(params);
            couponRecyclerView.requestLayout();
        }

        setupCouponList();
    }

    private void setupCouponList() {
        // Title and subtitle share one TextView on two lines.
        titleView.setText(title + "\n" + subtitle);
        couponAdapter = new BaseRecyclerAdapter(R.layout.item_gift_pack_coupon) {
            @Override
            public void bindItem(BaseViewHolder helper, int layoutPosition) {
                if (coupons != null) {
                    BonusCouponInfo item = coupons.get(layoutPosition);
                    // Type 0 is the general coupon, priced as couponDiscount divided by 100 with
                    // two decimals. For example, 1250 shows ￥12.50.
                    if (item.couponType == 0) {
                        helper.getTextView(R.id.tvPrice).setText("￥" + String.format("%.2f", item.couponDiscount * 1.0f / 100f));
                        helper.getTextView(R.id.tvServiceDurationType).setText(R.string.coupon_general_package);
                        helper.getTextView(R.id.tvServiceTime).setText(R.string.coupon_use_scope_all);

                    } else {
                        if (item.couponType == 7) {
                            // Type 7 puts couponDiscount / 100 into a localized template instead
                            // of showing the ￥ price.
                            helper.getTextView(R.id.tvPrice).setText(String.format(getString(R.string.coupon_cash_purchase), item.couponDiscount / 100));
                        } else {
                            helper.getTextView(R.id.tvPrice).setText("￥" + String.format("%.2f", item.couponDiscount * 1.0f / 100f));
                        }
                        // Non-general coupons show the formatted service time, followed by the
                        // subtype in the record-times template.
                        String serviceType = CloudApi2.formatServiceTime(getContext(), item.serviceTime) + "(" + String.format(getString(R.string.cloud_payment_order_record_times_type), item.subtype) + ")";
                        helper.getTextView(R.id.tvServiceDurationType).setText(serviceType);
                        helper.getTextView(R.id.tvServiceTime).setText(R.string.coupon_use_scope);
                    }
                }
            }

            @Override
            public int getItemCount() {
                return coupons == null ? 0 : coupons.size();
            }
        };
        couponRecyclerView.setAdapter(couponAdapter);
        couponRecyclerView.setHasFixedSize(true);
        couponRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivClose) {
            // False reports a close and true reports a claim.
            StatisticHelper.sendGiftPackShowCount(getActivity(), false);
            dismiss();
        } else if (v.getId() == R.id.btnOneKeyClaim) {
            StatisticHelper.sendGiftPackShowCount(getActivity(), true);
            claimCoupons();
        }
    }

    private void claimCoupons() {
        PromotionManager.createGiftPack(new PromotionManager.PromotionResultCallback<Boolean>() {
            @Override
            public void onResult(boolean bSuccess, int errorCode, Boolean data) {
                // The getActivity check skips navigation when the dialog is no longer attached by
                // the time the result arrives. On failure the dialog stays open and nothing is
                // shown.
                if (bSuccess && getActivity() != null) {
                    Intent intent = new Intent(getActivity(), UserCouponActivity.class);
                    startActivity(intent);
                    dismissAllowingStateLoss();
                }
            }
        });
    }

}

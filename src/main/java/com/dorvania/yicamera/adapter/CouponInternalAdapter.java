/*
 * Binds UserCouponInfo records to coupon rows in the same way as CouponAdapter, but picks the
 * card's content by couponType and shows a cash amount. skuGroupId -1 still selects the plain "no
 * use" row, and other records get a card reused through a ViewHolder. couponType 0 is a general
 * coupon with a two-decimal amount. Type 7 shows the discount as a whole number inside a purchase
 * text, with no cash symbol. Any other type shows the symbol and a two-decimal amount. Used,
 * expired or unavailable coupons are dimmed, and unavailable ones also show an invalid-reason line
 * and never show the selection marker.
 */
package com.dorvania.yicamera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.bean.UserCouponInfo;
import com.dorvania.yicamera.util.TimeUtil;

import java.util.List;

public class CouponInternalAdapter extends BaseAdapter {

    private List<UserCouponInfo> mList;

    private Context context;

    /**
     * Stays false when the two-argument constructor is used, so selection markers are hidden.
     */
    private boolean isEdit;

    public CouponInternalAdapter(Context context, boolean isEdit, List<UserCouponInfo> mList) {
        this.mList = mList;
        this.isEdit = isEdit;
        this.context = context;
    }

    public CouponInternalAdapter(Context context, List<UserCouponInfo> mList) {
        this.mList = mList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Separate recycle pools keep "no use" rows and coupon cards from being handed to each other
     * as convertView.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // skuGroupId -1 marks the "no use" entry. couponType, not skuGroupId, decides the card's
        // content below.
        return mList.get(position).skuGroupId == -1 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserCouponInfo userCouponInfo = mList.get(position);
        if (getItemViewType(position) == 1) {
            // Inflated fresh on every call rather than reusing convertView, so this row needs no
            // holder.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_coupon_no_use, null);
            ImageView chooseImage = (ImageView) convertView.findViewById(R.id.couponChooseImage);
            chooseImage.setSelected(userCouponInfo.isSelect);
        } else {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_coupon_internal_list, null);
                viewHolder.cashSymbol = (TextView) convertView.findViewById(R.id.cashSymbol);
                viewHolder.cashAmount = (TextView) convertView.findViewById(R.id.cashAmount);
                viewHolder.serviceSubtype = (TextView) convertView.findViewById(R.id.cloudServiceSubtype);
                viewHolder.servicePrompt = (TextView) convertView.findViewById(R.id.cloudServicePrompt);
                viewHolder.couponTime = (TextView) convertView.findViewById(R.id.cloudCouponTime);
                viewHolder.useScope = (TextView) convertView.findViewById(R.id.cloudCouponUseScope);
                viewHolder.couponBg = (ImageView) convertView.findViewById(R.id.couponBg);
                viewHolder.chooseImage = (ImageView) convertView.findViewById(R.id.couponChooseImage);
                viewHolder.invalidReason = (TextView) convertView.findViewById(R.id.tvCouponInvalidReason);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (userCouponInfo.couponType == 0) {
                //通用优惠券
                viewHolder.servicePrompt.setVisibility(View.INVISIBLE);
                viewHolder.useScope.setText(R.string.coupon_use_scope_all);
                viewHolder.serviceSubtype.setText(R.string.coupon_general_package);
                // "%.2f" rounds to two places using the default locale, so a discount of 12.5
                // shows as "12.50".
                viewHolder.cashAmount.setText(String.format("%.2f", userCouponInfo.couponDiscount));
            } else {
                viewHolder.servicePrompt.setVisibility(View.VISIBLE);
                StringBuilder orderNameBuilder = new StringBuilder();
                orderNameBuilder.append(userCouponInfo.cloudProductSubtype);
                orderNameBuilder.append(context.getString(R.string.cloud_payment_order_record_time_type));
                viewHolder.servicePrompt.setVisibility(View.VISIBLE);
                // The prompt reads "(" + cloudProductSubtype + the time-type text + ")".
                viewHolder.servicePrompt.setText("(" + orderNameBuilder.toString() + ")");
                viewHolder.useScope.setText(R.string.coupon_use_scope);
                // The subtype line comes from CloudApi2.getServiceName for the record's
                // cloudServiceTime, not from cloudProductSubtype.
                viewHolder.serviceSubtype.setText(CloudApi2.getServiceName(context, userCouponInfo.cloudServiceTime));
                if (userCouponInfo.couponType == 7) {
                    viewHolder.cashSymbol.setVisibility(View.GONE);
                    // The (int) cast drops the fraction, so a discount of 12.9 appears as 12 in
                    // the purchase text.
                    viewHolder.cashAmount.setText(String.format(context.getString(R.string.coupon_cash_purchase),
                            (int) userCouponInfo.couponDiscount));
                } else {
                    // Made visible again because a recycled row may have hidden the symbol for a
                    // type-7 coupon.
                    viewHolder.cashSymbol.setVisibility(View.VISIBLE);
                    viewHolder.cashAmount.setText(String.format("%.2f", userCouponInfo.couponDiscount));
                }
            }

            // An unavailable coupon is dimmed the same way as a used or expired one. The else
            // branch resets the background and colours for recycled rows.
            if (userCouponInfo.isUsed || userCouponInfo.isExpired || !userCouponInfo.isAvailable) {
                viewHolder.couponBg.setSelected(true);
                viewHolder.servicePrompt.setTextColor(context.getResources().getColor(R.color.activity_title_bar_text_color70));
                viewHolder.serviceSubtype.setTextColor(context.getResources().getColor(R.color.activity_title_bar_text_color70));
            } else {
                viewHolder.couponBg.setSelected(false);
                viewHolder.servicePrompt.setTextColor(context.getResources().getColor(R.color.activity_title_bar_text_color));
                viewHolder.serviceSubtype.setTextColor(context.getResources().getColor(R.color.activity_title_bar_text_color));
            }
            viewHolder.couponTime.setText(TimeUtil.formatDateRange(userCouponInfo.createTime, userCouponInfo.expiredTime));
            // The selected state is applied even when the marker is hidden below.
            viewHolder.chooseImage.setSelected(userCouponInfo.isSelect);
            //只有当优惠券有效时，才可以选择优惠券，isAvaliable为false时，不可以选择
            if (isEdit && userCouponInfo.isAvailable) {
                viewHolder.chooseImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.chooseImage.setVisibility(View.GONE);
            }
            // The reason line appears exactly when isAvailable is false, the same case in which
            // the marker is hidden.
            if (!userCouponInfo.isAvailable) {
                viewHolder.invalidReason.setVisibility(View.VISIBLE);
            } else {
                viewHolder.invalidReason.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    public class ViewHolder {
        public TextView couponTime;
        public TextView useScope;
        public TextView cashSymbol;
        public TextView cashAmount;
        public TextView serviceSubtype;
        public TextView servicePrompt;
        public ImageView couponBg;
        public ImageView chooseImage;
        public TextView invalidReason;
    }

}

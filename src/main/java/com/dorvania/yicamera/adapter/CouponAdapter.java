/*
 * Binds UserCouponInfo records to coupon rows of two view types. Records with skuGroupId -1 get a
 * plain "no use" row carrying only a selection marker. All others get a full coupon card reused
 * through a ViewHolder. The card shows a general-package text when skuGroupId is 0, and otherwise
 * the product subtype plus an all-day or vmd prompt. It dims used or expired coupons and shows the
 * selection marker only in edit mode. Each record's isSelect is read on every bind, so toggling it
 * and refreshing the adapter updates the markers.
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
import com.dorvania.yicamera.bean.UserCouponInfo;
import com.dorvania.yicamera.util.TimeUtil;

import java.util.List;

public class CouponAdapter extends BaseAdapter {

    private List<UserCouponInfo> mList;

    private Context context;

    /**
     * Stays false when the two-argument constructor is used, which keeps selection markers hidden.
     */
    private boolean isEdit;

    public CouponAdapter(Context context, boolean isEdit, List<UserCouponInfo> mList) {
        this.mList = mList;
        this.isEdit = isEdit;
        this.context = context;
    }

    /**
     * isEdit keeps its default of false with this constructor.
     */
    public CouponAdapter(Context context, List<UserCouponInfo> mList) {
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
     * Two types give the list separate recycle pools, so a "no use" row is never handed back as
     * convertView for a coupon card, or the reverse.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // skuGroupId -1 marks the "no use" entry. Every other value, including 0, is a coupon
        // card.
        return mList.get(position).skuGroupId == -1 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserCouponInfo userCouponInfo = mList.get(position);
        if (getItemViewType(position) == 1) {
            // This row is inflated fresh on each call instead of reusing convertView, so it needs
            // no holder.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_coupon_no_use, null);
            ImageView chooseImage = (ImageView) convertView.findViewById(R.id.couponChooseImage);
            chooseImage.setSelected(userCouponInfo.isSelect);
        } else {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_coupon_list, null);
                viewHolder.serviceType = (TextView) convertView.findViewById(R.id.cloudServiceType);
                viewHolder.serviceSubtype = (TextView) convertView.findViewById(R.id.cloudServiceSubtype);
                viewHolder.servicePrompt = (TextView) convertView.findViewById(R.id.cloudServicePrompt);
                viewHolder.couponTime = (TextView) convertView.findViewById(R.id.cloudCouponTime);
                viewHolder.useScope = (TextView) convertView.findViewById(R.id.cloudCouponUseScope);
                viewHolder.couponBg = (ImageView) convertView.findViewById(R.id.couponBg);
                viewHolder.chooseImage = (ImageView) convertView.findViewById(R.id.couponChooseImage);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // For 0 the prompt is made INVISIBLE rather than GONE, so it still holds its space in
            // the layout.
            if (userCouponInfo.skuGroupId == 0) {
                viewHolder.servicePrompt.setVisibility(View.INVISIBLE);
                viewHolder.useScope.setText(R.string.coupon_use_scope_all);
                viewHolder.serviceSubtype.setText(R.string.coupon_general_package);
            } else {
                // Builds "(" + title + ")", where the title depends on isSupportAllDay.
                StringBuilder countBuilder = new StringBuilder();
                countBuilder.append("(");
                if (userCouponInfo.isSupportAllDay) {
                    countBuilder.append(context.getString(R.string.cloud_international_subscription_upload_all_day_title));
                } else {
                    countBuilder.append(context.getString(R.string.cloud_international_subscription_upload_vmd_title));
                }
                countBuilder.append(")");
                viewHolder.servicePrompt.setVisibility(View.VISIBLE);
                viewHolder.servicePrompt.setText(countBuilder.toString());
                viewHolder.useScope.setText(R.string.coupon_use_scope);
                StringBuilder orderNameBuilder = new StringBuilder();
                orderNameBuilder.append(userCouponInfo.cloudProductSubtype);
                orderNameBuilder.append(context.getString(R.string.cloud_payment_order_record_time_type));
                viewHolder.serviceSubtype.setText(orderNameBuilder.toString());
            }
            // Either flag switches the background to its selected state and both texts to the
            // color70 resource. The else branch resets them because the row may be recycled from a
            // dimmed coupon.
            if (userCouponInfo.isUsed || userCouponInfo.isExpired) {
                viewHolder.couponBg.setSelected(true);
                viewHolder.servicePrompt.setTextColor(context.getResources().getColor(R.color.activity_title_bar_text_color70));
                viewHolder.serviceSubtype.setTextColor(context.getResources().getColor(R.color.activity_title_bar_text_color70));
            } else {
                viewHolder.couponBg.setSelected(false);
                viewHolder.servicePrompt.setTextColor(context.getResources().getColor(R.color.activity_title_bar_text_color));
                viewHolder.serviceSubtype.setTextColor(context.getResources().getColor(R.color.activity_title_bar_text_color));
            }
            viewHolder.couponTime.setText(TimeUtil.formatDateRange(userCouponInfo.createTime, userCouponInfo.expiredTime));
            // coupon_gift_cloud is used as a format string and filled with couponTime.
            viewHolder.serviceType.setText(String.format(context.getString(R.string.coupon_gift_cloud), userCouponInfo.couponTime));
            viewHolder.chooseImage.setSelected(userCouponInfo.isSelect);
            // The selected state above is always applied; only the marker's visibility follows
            // isEdit.
            if (isEdit) {
                viewHolder.chooseImage.setVisibility(View.VISIBLE);
            } else {
                viewHolder.chooseImage.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    public class ViewHolder {
        public TextView couponTime;
        public TextView serviceType;
        public TextView useScope;
        public TextView serviceSubtype;
        public TextView servicePrompt;
        public ImageView couponBg;
        public ImageView chooseImage;
    }

}

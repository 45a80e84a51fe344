/*
 * Shows the details of one cloud order received in the "chooseOrder" extra. These are its service
 * name, service dates, optional trial period, next billing line and price, plus a horizontal list
 * of the devices it covers. Device uids and sns come from comma-separated strings on the order and
 * are paired by position. subscriptionType and paymentType decide which layout sections stay
 * visible.
 */
package com.dorvania.yicamera.activity.cloud;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.util.TimeUtil;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;

public class CloudInternationalSubscriptionDetailActivity extends SimpleBarRootActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_international_subscription_detail);
        setTitle(R.string.cloud_international_subscription_subscription_detail_title);
        TextView serviceView = (TextView) findView(R.id.subscriptionServiceText);
        TextView serviceTimeView = (TextView) findView(R.id.serviceTimeText);
        TextView freeServiceTimeView = (TextView) findView(R.id.freeServiceTimeText);
        TextView billingDateView = (TextView) findView(R.id.billingDateText);
        TextView paymentView = (TextView) findView(R.id.paymentText);
        CloudOrderInfo chooseOrder = (CloudOrderInfo) getIntent().getSerializableExtra("chooseOrder");
        // An empty uid string gives an empty list. Splitting "" would give one empty entry and
        // show a phantom device. "a,b" gives two devices.
        final String[] uids = chooseOrder.deviceUids.isEmpty() ? new String[0] : chooseOrder.deviceUids.split(",");
        // Paired with uids by index, so the sn at position i belongs to the uid at position i.
        final String[] sns = chooseOrder.deviceSns.split(",");
        String nextPaymentTime = getString(R.string.cloud_international_subscription_order_next_payment_time);

        // 服务状态（取消订阅）
        if (chooseOrder.state == 3 || chooseOrder.state == 7) {
            String canceledDeductionStop = getString(R.string.cloud_international_subscription_canceled_deduction_stop);
            SpannableStringBuilder builder = new SpannableStringBuilder(nextPaymentTime + canceledDeductionStop);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.cloud_manager_add_device));
            // The color span covers only the appended stop text, so the "next payment" label keeps
            // its normal color.
            builder.setSpan(colorSpan, nextPaymentTime.length(), nextPaymentTime.length()+canceledDeductionStop.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            billingDateView.setText(builder);
        } else {
            // For any other state, the label is followed by the formatted next billing time.
            billingDateView.setText(nextPaymentTime + TimeUtil.formatDate(chooseOrder.nextBillingTime));
        }
        serviceTimeView.setText(getString(R.string.cloud_payment_order_service_date) + TimeUtil.formatDateRange(chooseOrder.serviceStartTime,chooseOrder.serviceEndTime));
        freeServiceTimeView.setText(getString(R.string.cloud_payment_order_service_date_trial) + TimeUtil.formatTrialPeriod(chooseOrder.trialPeriod));
        String orderService = getString(R.string.cloud_international_subscription_order_service);
        // Type 1 orders show the bare service name, while every other type gets the order-service
        // prefix.
        serviceView.setText((chooseOrder.subscriptionType == 1?"":orderService) + CloudApi2.getServiceName(this,chooseOrder));
        // The price is formatted to two decimals in the default locale and prefixed with the
        // currency symbol, so 4.5 becomes symbol plus "4.50".
        String totalPrice = CloudApi2.getCurrencySymbol() + String.format("%.2f", chooseOrder.price);
        paymentView.setText(String.format(getString(R.string.cloud_international_deduction_price), totalPrice));
        // Type 1 hides the due-date row, and also hides the payment row when paymentType is 7.
        // Type 2 with a free trial reveals the trial row. Other cases keep the layout's default
        // visibility.
        if (chooseOrder.subscriptionType == 1) {
            findView(R.id.cloudDueLayout).setVisibility(View.GONE);
            if (chooseOrder.paymentType == 7) {
                findView(R.id.paymentLayout).setVisibility(View.GONE);
            }
        } else if (chooseOrder.subscriptionType == 2 && chooseOrder.hasFreeTrial()){
            findView(R.id.freeServiceTimeLayout).setVisibility(View.VISIBLE);
        }

        RecyclerView recyclerView = (RecyclerView) findView(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Builds one item per device uid, and the item count comes from uids.
        BaseRecyclerAdapter baseRecyclerAdapter = new BaseRecyclerAdapter(R.layout.item_cloud_choose_device) {
            @Override
            public void bindItem(BaseViewHolder holder, final int deviceIndex) {
                final String uid = uids[deviceIndex];
                String sn = sns[deviceIndex];
                // A device missing from DevicesManager is shown as no longer bound. Its filePath
                // stays "", so the existence check fails and the default icon is used.
                DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
                String deviceName = CloudApi2.getDeviceNickname(CloudInternationalSubscriptionDetailActivity.this,uid,sn) ;
                String filePath = "";
                final TextView stateView = holder.getTextView(R.id.deviceStateText);
                if (deviceInfo != null) {
                    filePath = deviceInfo.getSnapshotPath();
                    stateView.setVisibility(View.GONE);
                } else {
                    stateView.setVisibility(View.VISIBLE);
                    stateView.setText(R.string.cloud_international_subscription_removed_binding);
                }
                // Memory and disk caching are both disabled, so the snapshot file is read fresh
                // every time. A half-size thumbnail is shown first.
                if (new File(filePath).exists()) {
                    final ImageView iconView = holder.getImageView(R.id.deviceIcon);
                    com.bumptech.glide.Glide.with(CloudInternationalSubscriptionDetailActivity.this).load(filePath).asBitmap().thumbnail(0.5f).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                            .error(R.drawable.img_camera_pic_def).dontAnimate().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                            iconView.setImageBitmap(resource);
                        }
                    });

                } else {
                    // The default icon is set explicitly because recycled holders may still carry
                    // another device's bitmap.
                    ImageView iconView = holder.getImageView(R.id.deviceIcon);
                    iconView.setImageResource(R.drawable.img_camera_pic_def);
                }
                holder.getTextView(R.id.deviceNickname).setText(deviceName);
                // The selection marker in the item layout is hidden, since this list only displays
                // devices.
                holder.getImageView(R.id.deviceSelectIcon).setVisibility(View.GONE);
            }

            @Override
            public int getItemCount() {
                return uids.length;
            }
        };
        recyclerView.setAdapter(baseRecyclerAdapter);
    }
}

/*
 * Shows the order summary for one cloud storage product and lets the user pick PayPal or credit
 * card before paying in a web screen. onCreate reads the device uid, the product, the coupon and
 * the free-trial flags from the intent, then initViews fills in the device name, plan text,
 * service dates and price. onClick toggles the selected state of the two indicator icons, and
 * submitOrder reads that state to choose the payment URL. submitOrder starts
 * CloudInternationalWebActivity for a result, which the base class uses to close the purchase
 * chain, and reports subscription statistics.
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.CloudStorageInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.constants.PayUrls;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.LabelLayout;

import org.json.JSONArray;

/**
 * 选择支付方式（PayPal或信用卡）
 */
public class CloudInternationalChoosePaymentActivity extends CloudInternationalBuyBaseActivity{

    /**
     * Product from INTENT_PRODUCT_STORAGE; initViews reads it without a null check, so the
     * launching intent has to supply it.
     */
    private CloudStorageInfo storageInfo;
    private String uid;
    private String couponCode;
    /**
     * Coupon length used in the end-date calculations, 0 when the extra is missing.
     */
    private int couponTime;
    private boolean freeUse;
    private boolean couponUse;
    /**
     * Set in onCreate in ms; submitOrder reports the time elapsed since then.
     */
    private long startTime;//用来统计订阅时长

    private ImageView paypalIcon;
    private ImageView creditCardIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_international_choose_payment);
        setTitle(R.string.cloud_international_subscription_choose_product_title);
        startTime = System.currentTimeMillis();

        Intent intent = getIntent();
        uid = intent.getStringExtra("uid");
        couponCode = intent.getStringExtra("cloudCouponCode");
        couponTime = intent.getIntExtra("cloudCouponTime", 0);
        freeUse = intent.getBooleanExtra("is_free_use", false);
        couponUse = intent.getBooleanExtra("is_coupon_use", false);
        storageInfo = (CloudStorageInfo) intent.getSerializableExtra("INTENT_PRODUCT_STORAGE");
        // A missing code becomes an empty string, so couponCode is never null after this point.
        if(TextUtils.isEmpty(couponCode)){
            couponCode = "";
        }
        initViews();
    }

    private void initViews(){
        LabelLayout cloudPaymentPaypalLayout = (LabelLayout) findView(R.id.paypalLayout);
        LabelLayout cloudPaymentCreditCardLayout = (LabelLayout) findView(R.id.creditCardLayout);
        TextView cloudPaymentDeviceNames = (TextView) findView(R.id.cloudDeviceNames);
        TextView cloudPaymentActivateService = (TextView) findView(R.id.cloudActivateService);
        TextView cloudTrialStartTime = (TextView) findView(R.id.cloudTrialStartTime);
        TextView cloudTrialEndTime = (TextView) findView(R.id.cloudTrialEndTime);
        TextView cloudServiceStartTime = (TextView) findView(R.id.cloudServiceStartTime);
        TextView cloudServiceEndTime = (TextView) findView(R.id.cloudServiceEndTime);
        TextView cloudDeductionPrice = (TextView) findView(R.id.cloudDeductionPrice);

        TextView creditCardDescription = (TextView) cloudPaymentCreditCardLayout.getDescriptionView();
        creditCardDescription.setTextSize(TypedValue.COMPLEX_UNIT_SP,11f);

        paypalIcon = (ImageView) cloudPaymentPaypalLayout.getIndicatorView();
        creditCardIcon = (ImageView) cloudPaymentCreditCardLayout.getIndicatorView();
        // Credit card is offered only when serviceTime is 12; otherwise its indicator is hidden
        // and its layout disabled, and PayPal starts selected in both cases.
        int serviceTime = storageInfo.serviceTime;
        if(serviceTime == 12){
            creditCardIcon.setImageResource(R.drawable.ic_cloud_pay);
            cloudPaymentCreditCardLayout.setLayoutEnable(true);
        }else{
            creditCardIcon.setVisibility(View.GONE);
            cloudPaymentCreditCardLayout.setLayoutEnable(false);
        }
        paypalIcon.setImageResource(R.drawable.ic_cloud_pay);
        paypalIcon.setSelected(true);

        cloudPaymentPaypalLayout.setOnClickListener(this);
        cloudPaymentCreditCardLayout.setOnClickListener(this);
        View confirmButton = findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(this);
        //设置对应的值
        DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        if (deviceInfo != null) {
            cloudPaymentDeviceNames.setText(getString(R.string.cloud_payment_order_device_name) + deviceInfo.nickName);
        } else {
            cloudPaymentDeviceNames.setText(getString(R.string.cloud_payment_order_device_name));
        }
        cloudPaymentActivateService.setText(CloudApi2.getServiceDescription(this,
                storageInfo.serviceTime,
                storageInfo.productSubtype,
                storageInfo.isSupportAllDay));//开通套餐
        // Trial and coupon orders show a trial period and push the service end out by it: a free
        // trial adds 1 and a coupon adds couponTime to serviceTime, with freeUse taking priority
        // when both flags are set. Example: serviceTime 12 and couponTime 3 give a service end of
        // formatEndDate(15, false), while a plain order uses formatEndDate(serviceTime, true).
        if(freeUse || couponUse) {
            cloudTrialStartTime.setText(getString(R.string.cloud_payment_order_service_trial_start_time) + TimeUtil.formatDateTime(System.currentTimeMillis()));
            if(freeUse){
                cloudTrialEndTime.setText(getString(R.string.cloud_payment_order_service_trial_end_time) + TimeUtil.formatEndDate(1, false));//试用结束时间
                cloudServiceEndTime.setText(getString(R.string.cloud_payment_order_service_end_time) + TimeUtil.formatEndDate(storageInfo.serviceTime + 1, false));
            }else {
                cloudTrialEndTime.setText(getString(R.string.cloud_payment_order_service_trial_end_time) + TimeUtil.formatEndDate(couponTime, false));//试用结束时间
                cloudServiceEndTime.setText(getString(R.string.cloud_payment_order_service_end_time) + TimeUtil.formatEndDate(storageInfo.serviceTime + couponTime, false));
            }
            cloudTrialStartTime.setVisibility(View.VISIBLE);
            cloudTrialEndTime.setVisibility(View.VISIBLE);
        } else {
            cloudTrialStartTime.setVisibility(View.GONE);
            cloudTrialEndTime.setVisibility(View.GONE);
            cloudServiceEndTime.setText(getString(R.string.cloud_payment_order_service_end_time) + TimeUtil.formatEndDate(storageInfo.serviceTime, true));
        }
        cloudServiceStartTime.setText(getString(R.string.cloud_payment_order_service_start_time) + TimeUtil.formatDateTime(System.currentTimeMillis()));
        String deductionPriceLabel = getString(R.string.cloud_payment_order_deduction_price);
        // The price is printed with two decimals in the default locale, after the currency symbol
        // from CloudApi2.
        String deductionPriceValue = CloudApi2.getCurrencySymbol() + String.format("%.2f", storageInfo.productPrice);
        SpannableStringBuilder spannableDeductionPrice = new SpannableStringBuilder(deductionPriceLabel + deductionPriceValue);
        int color = getResources().getColor(R.color.color_F69828);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(color);
        // Colors only the value part: the span runs from the end of the label to the end of the
        // whole text, so a 6-character label with a 5-character value covers indices 6 to 11.
        spannableDeductionPrice.setSpan(foregroundColorSpan, deductionPriceLabel.length(), deductionPriceLabel.length() + deductionPriceValue.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        cloudDeductionPrice.setText(spannableDeductionPrice);
    }

    private void submitOrder(){
        //这里跳转webview 进行账单创建和支付
        Intent intent = new Intent(CloudInternationalChoosePaymentActivity.this, CloudInternationalWebActivity.class);
        intent.putExtra("INTENT_PRODUCT_STORAGE", storageInfo);
        JSONArray jsonArray = new JSONArray();
        DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        // The uid and the one-element nickname array are added only for a known device.
        if(deviceInfo != null){
            jsonArray.put(deviceInfo.nickName);
            intent.putExtra("uid", uid);
            intent.putExtra("chooseDeviceNickname", jsonArray.toString());
        }
        // Coupon extras are sent only with a coupon order, while is_free_use is always sent.
        if(couponUse) {
            intent.putExtra("cloudCouponCode", couponCode);//优惠码
            intent.putExtra("cloudCouponTime", couponTime);
        }
        intent.putExtra("is_free_use", freeUse);//免费使用
        String locale = RegionHelper.resolveLocale();
        String paypalUrl = PayUrls.getPaypalUrl()+ locale + "&flag=1";
        // A selected credit card indicator picks the Dhpay URL; otherwise the PayPal URL with the
        // locale and flag appended is used.
        String path = creditCardIcon.isSelected() ? PayUrls.getDhpayUrl() : paypalUrl;
        intent.putExtra("path", path);
        // The base class handles the result for request 4007 and closes this screen when the web
        // flow asks its parents to finish.
        startActivityForResult(intent, 4007);

        // The statistic key is productType, serviceTime and then 1 for all-day support or 0,
        // joined by underscores, e.g. 2_12_1.
        String keyProductId = storageInfo.productType + "_" + storageInfo.serviceTime + "_";
        if(storageInfo.isSupportAllDay) {
            keyProductId += "1";
        } else {
            keyProductId += "0";
        }
        //事件订阅统计
        StatisticHelper.sendSubscribeNowClick(this, keyProductId);
        if(startTime > 0) {
            StatisticHelper.sendSubscribeNowTime(this, System.currentTimeMillis() - startTime);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if(id == R.id.btnConfirm){
            submitOrder();
        } else if(id == R.id.paypalLayout){
            // After each click exactly one indicator is selected, and that is the state
            // submitOrder reads.
            paypalIcon.setSelected(true);
            creditCardIcon.setSelected(false);
        } else if(id == R.id.creditCardLayout){
            paypalIcon.setSelected(false);
            creditCardIcon.setSelected(true);
        }
    }
}

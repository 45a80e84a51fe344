/*
 * Hosts the cloud subscription web pages and exposes this activity to their JavaScript as the
 * "subscription" object. Through the annotated methods the page drives payment, cancellation
 * feedback, navigation and award sharing. querySubscriptionalInfo builds the signed purchase
 * parameters from the launching intent and stores the device uid and free-use flag that
 * checkPaymentResult relies on later, so the page must call it before it reports a payment. The
 * paymentSucceeded flag set by checkPaymentResult blocks going back and decides which duration
 * statistic onPause sends. JavaScript interface methods are called off the UI thread, so any UI
 * work inside them is posted with runOnUiThread.
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.activity.user.UserAwardsActivity;
import com.dorvania.yicamera.api.BaseApiClient;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.PromotionManager;
import com.dorvania.yicamera.base.ShareManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.bean.CloudStorageInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.bean.YiEvent;
import com.dorvania.yicamera.constants.PayUrls;
import com.dorvania.yicamera.util.TimeUtil;
import com.syvolin.log.AntsLog;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudInternationalWebActivity extends WebViewActivity {
    /**
     * Launch source read from INTENT_FROM, 0 when absent. Values 1, 2 and 3 change what
     * startBuyCloud and onPause do.
     */
    private int fromSource;
    /**
     * Set only by querySubscriptionalInfo. It may hold several comma-separated uids, which
     * checkPaymentResult splits.
     */
    private String deviceUid;
    private boolean isFreeUse;
    private boolean paymentSucceeded;
    private boolean cancelFeedbackSubmitted;

    @Override
    protected void initView() {
        super.initView();
        // Registers the activity under the name "subscription" so page scripts can call the
        // @JavascriptInterface methods below.
        addJavascriptInterface(this, "subscription");
        fromSource = getIntent().getIntExtra("INTENT_FROM", 0);
    }

    @JavascriptInterface
    public String querySubscriptionalInfo() {
        Intent intent = getIntent();
        CloudStorageInfo cloudMeal = (CloudStorageInfo) intent.getSerializableExtra("INTENT_PRODUCT_STORAGE");
        deviceUid = intent.getStringExtra("uid");
        isFreeUse = intent.getBooleanExtra("is_free_use", false);
        String chooseDeviceNickname = intent.getStringExtra("chooseDeviceNickname"); // 购买时选择的设备名称
        String couponCode = intent.getStringExtra("cloudCouponCode"); // 优惠券ID
        int couponServiceTime = intent.getIntExtra("cloudCouponTime", 0); // 优惠券时长

        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        String serviceTime = "";
        String freeServiceTime = "";
        // A coupon adds its time to the package time and is reported as free time, and free use
        // adds 1 in the same way. For example, a package of 30 with a coupon of 7 formats 37 as
        // service_time and 7 as free_service_time. Without either, only the package time is
        // formatted, with the last argument set to true.
        if (!TextUtils.isEmpty(couponCode)) {
            serviceTime = TimeUtil.formatServiceTime(cloudMeal.serviceTime + couponServiceTime, 0L, false);
            freeServiceTime = TimeUtil.formatServiceTime(couponServiceTime, 0L, false);
        } else if (isFreeUse) {
            serviceTime = TimeUtil.formatServiceTime(cloudMeal.serviceTime + 1, 0L, false);
            freeServiceTime = TimeUtil.formatServiceTime(1, 0L, false);
        } else {
            serviceTime = TimeUtil.formatServiceTime(cloudMeal.serviceTime, 0L, true);
        }
        // LinkedHashMap keeps insertion order, so signParams and the JSON see the entries in the
        // order they are put.
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("user_id", userInfo.getUserName());
        if (!TextUtils.isEmpty(deviceUid))
            map.put("uid", deviceUid);
        map.put("free_use", String.valueOf(isFreeUse));
        map.put("service_time", serviceTime);

        map.put("product_id", String.valueOf(cloudMeal.productId));
        map.put("subscription_service",
                buildSubscriptionDescription(cloudMeal.serviceTime, cloudMeal.productSubtype, cloudMeal.isSupportAllDay));
        BaseApiClient baseApiClient = new BaseApiClient();
        // Only the entries added so far are signed, with token and token secret joined by "&" as
        // the key. Price, currency, nickname, coupon fields, appversion and country are put after
        // the hmac, so they are not part of the signed set.
        String sign = baseApiClient.signParams(map, userInfo.getToken() + "&" + userInfo.getTokenSecret());
        map.put("hmac", sign);
        // The price is sent formatted to two decimal places, for example 4.5 becomes "4.50".
        map.put("product_price", String.format("%.2f", Double.valueOf(cloudMeal.productPrice)));
        map.put("currency", CloudApi2.getCurrency());
        if (!TextUtils.isEmpty(chooseDeviceNickname)) map.put("nickname", chooseDeviceNickname);
        // 如果使用优惠券或试用
        if (!TextUtils.isEmpty(couponCode)) {
            map.put("free_service_time", freeServiceTime);
            map.put("coupon_code", couponCode);
        } else if (isFreeUse) {
            map.put("free_service_time", freeServiceTime);
        }
        map.put("appversion", "1");
        String path = getIntent().getStringExtra("path");
        // The country code is added only when the page path starts with the PayUrls.getDhpayUrl()
        // address.
        if (path.startsWith(PayUrls.getDhpayUrl())) {
            map.put("country", Locale.getDefault().getCountry());
        }

        JSONObject paramsObj = new JSONObject(map);
        return paramsObj.toString();
    }

    @JavascriptInterface
    public void checkPaymentResult(boolean success) {
        // loadStartTime comes from WebViewActivity, so this is how long the page had been loading
        // or open when the result arrived.
        long pay_duration_in_miss = System.currentTimeMillis() - loadStartTime;
        StatisticHelper.sendCloudSubscribeResult(this, success);
        StatisticHelper.sendPaypalSubscribeSuccessTime(this, pay_duration_in_miss);
        // Recorded even on failure, because onBackPressed and onPause read it.
        paymentSucceeded = success;
        if (success) {
            String uidArray = deviceUid;
            // Every device in the comma-separated uid list is queued for a sync once the payment
            // succeeds.
            String[] uids = uidArray.split(",");
            for (String uid : uids) {
                DevicesManager.getInstance().queueDeviceSync(uid);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showPaymentResult(true);
                }
            });
        }
    }

    @JavascriptInterface
    public void checkOrderCancelFeedbackResult2(boolean success, boolean isFromFinish) {
        // On success the toast is posted to the UI thread. The activity then finishes with
        // RESULT_OK and CLOUD_IS_NEED_SHOW_PACKAGE set to isFromFinish, for the caller to read.
        cancelFeedbackSubmitted = success;
        if (success) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getHelper().showToast(R.string.cloud_international_subscription_subscription_cancelled_feedback_success);
                }
            });
            Intent intent = new Intent();
            intent.putExtra("CLOUD_IS_NEED_SHOW_PACKAGE", isFromFinish);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @JavascriptInterface
    public void paymentSuccess() {
        StatisticHelper.sendSubscribeSuccessBackClick(this);
        Intent intent = new Intent();
        // The result carries finish_parent_activity set to true, for the launching activity to
        // read from onActivityResult.
        intent.putExtra("finish_parent_activity", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    @JavascriptInterface
    public void queryOrderDetail(String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            // Only a parsable order opens the detail screen. Malformed JSON or a null parse result
            // leaves the page as it is.
            CloudOrderInfo orderInfo = CloudApi2.parseOrderInfo(jsonObject);
            if (orderInfo != null) {
                Intent intent = new Intent(this, CloudInternationalOrderDetailActivity.class);
                intent.putExtra("chooseOrder", orderInfo);
                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void querySubscribeManager() {
        StatisticHelper.sendSubscribeSuccessSubscribeClick(this);
        Intent intent = new Intent(this, CloudInternationalSubscriptionManagerActivity.class);
        startActivity(intent);
    }

    @JavascriptInterface
    public void startBuyCloud() {
        StatisticHelper.sendYiEvent(this, YiEvent.PageCloudIntroductionH5_BuyCloud);
        // Sources 2 and 3 open the purchase flow. Any other source simply closes this page,
        // returning to whatever launched it.
        if (fromSource == 2 || fromSource == 3) {
            CloudApi2.openCloudPurchase(this);
        } else
            finish();
    }


    @JavascriptInterface
    public void toMyAwards() {
        // Reuses the launching intent with all its extras and only points it at
        // UserAwardsActivity.
        Intent intent = getIntent();
        intent.setClass(this, UserAwardsActivity.class);
        startActivity(intent);
    }

    @JavascriptInterface
    public String toLottery() {
        // Returns the "extra" intent value to the page unchanged, or null when it is absent.
        String orderId = getIntent().getStringExtra("extra");
        AntsLog.d("CloudInternationalWebActivity", "lottery: " + orderId);
        return orderId;
    }

    @JavascriptInterface
    public void openGiftPack() {
    }

    @JavascriptInterface
    public String getAwardDetail(String params) {
        // Stays empty when params is empty or not valid JSON. Missing fields become empty strings
        // through optString before PromotionManager builds the query.
        String url = "";
        AntsLog.d("CloudInternationalWebActivity", " getAwardDetail: input " + params);
        if (!TextUtils.isEmpty(params)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(params);
                String deliveryName = jsonObject.optString("deliveryName");
                String actResultId = jsonObject.optString("actResultId");
                String deliveryMobile = jsonObject.optString("deliveryMobile");
                String deliveryAddress = jsonObject.optString("deliveryAddress");
                url = PromotionManager.buildQueryString(actResultId, deliveryName, deliveryMobile, deliveryAddress);
                AntsLog.d("CloudInternationalWebActivity", " url signature: " + url);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    @JavascriptInterface
    public void shareAwards(final String params) {
        AntsLog.d("CloudInternationalWebActivity", " shareAwards  input: " + params);
        if (!TextUtils.isEmpty(params)) {
            // The share manager is initialised with this activity before the dialog is shown. Each
            // field missing from params becomes an empty string.
            ShareManager.getInstance().init(this);
            try {
                JSONObject jsonObject = new JSONObject(params);
                String awardUrl = jsonObject.optString("awardUrl");
                String awardTitle = jsonObject.optString("awardTitle");
                String shareContent = jsonObject.optString("awardContent");
                String awardIconUrl = jsonObject.optString("awardIconUrl");
                ShareManager.ShareContent content = new ShareManager.ShareContent();
                content.setTitle(awardTitle);
                content.setUrl(awardUrl);
                content.setImageUrl(awardIconUrl);
                content.setText(shareContent);
                // The listener's callbacks are empty, so the outcome of a share is not acted on.
                ShareManager.getInstance().showShareDialog(this, content, new PlatformActionListener() {
                    @Override
                    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds text such as "<time> <count text><mode text>": CloudApi2's formatted service time, a
     * space, the record-times string filled with imageCount (passed the product subtype), then the
     * all-day or VMD recording string.
     */
    private String buildSubscriptionDescription(int serviceTime, int imageCount, boolean isSupportAllDay) {
        String desc = CloudApi2.formatServiceTime(this, serviceTime);
        desc += " ";
        desc += String.format(getString(R.string.cloud_payment_order_record_times_type), imageCount);
        if (isSupportAllDay) {
            desc += getString(R.string.cloud_international_subscription_record_all_day);
        } else {
            desc += getString(R.string.cloud_international_subscription_record_VMD);
        }
        return desc;
    }

    @Override
    public void onNavigationIconClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // After a successful payment both the back key and the toolbar icon do nothing, which
        // keeps the user on the payment result.
        if (paymentSucceeded) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Intent intent = getIntent();
        String path = intent.getStringExtra("path");
        // Sources 1 and 2 report how long the introduction page was shown. Otherwise, a page on
        // either payment URL without a reported success sends its time as a payment failure.
        // pageDuration comes from WebViewActivity.
        if (fromSource == 1 || fromSource == 2) {
            StatisticHelper.sendYiEventTime(this, YiEvent.PageCloudIntroductionH5, pageDuration);
        } else if (!paymentSucceeded && !TextUtils.isEmpty(path) &&
                (path.startsWith(PayUrls.getPaypalUrl()) || path.startsWith(PayUrls.getDhpayUrl()))) {
            StatisticHelper.sendPaypalSubscribeFailureTime(this, pageDuration);
        }
    }
}

/*
 * Lets the user pick a cloud storage plan for one camera, see its price and savings, apply a
 * coupon, and either create a paid order or redeem a service code. Products load once in onCreate
 * into two nested lists: the record-time list picks the outer group and the service-time list
 * picks a plan inside it. Both click handlers, the coupon result and order results all end in
 * refreshPrice, which runs calculatePrice on the current indices and coupon. onResume reloads the
 * service start time and coupon list each time, and a successful code redemption changes the start
 * time before it checks the camera's backup setting.
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.bean.CloudStorageInfo;
import com.dorvania.yicamera.bean.FileInfo;
import com.dorvania.yicamera.bean.RecordInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.bean.UserCouponInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.DeviceUtil;
import com.dorvania.yicamera.util.TimeUtil;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The screen expects a "uid" string extra naming the camera; it is sent with every order,
 * start-time, service-code and backup request.
 */
public class CloudServiceChooseActivity extends SimpleBarRootActivity {
    /**
     * Request code for the coupon picker; onActivityResult only reads a coupon when the result
     * carries this code and RESULT_OK.
     */
    private static final int REQUEST_COUPON = 4010;

    private Button buyNowButton;
    private TextView serviceTimeText;
    private TextView priceText;
    private TextView priceReducedText;
    private RelativeLayout couponContainer;
    private TextView couponInfoText;

    private BaseRecyclerAdapter recordTimeAdapter;
    private BaseRecyclerAdapter serviceTimeAdapter;
    /**
     * Outer list is one group per record-time option, labelled by the productSubtype of its first
     * plan; each inner list holds that group's plans by service length. It stays null until
     * loadProducts succeeds.
     */
    private List<List<CloudStorageInfo>> productGroups;
    /**
     * Both indices point into productGroups and must stay in range together, because refreshPrice,
     * formatStartTime, placeOrder and openCouponPicker all read
     * productGroups.get(selectedRecordIndex).get(selectedServiceIndex).
     */
    private int selectedRecordIndex = 0;
    private int selectedServiceIndex = 0;
    private String uid;
    private long startTime; // unix time in ms
    /**
     * Kept between the two confirm presses of the service-code dialog: the first press checks the
     * code, the second redeems the same stored value.
     */
    private String serviceCodePassword;
    /**
     * End time of a checked service code; it becomes startTime only after redemption succeeds.
     */
    private long codeStartTime;
    /**
     * Only unused, unexpired coupons from the last loadCoupons; passed whole to the coupon picker.
     */
    private ArrayList<UserCouponInfo> availableCoupons = new ArrayList<>();
    /**
     * Null means no coupon. It is cleared whenever the record group or plan changes and after
     * every order attempt, because a coupon may only match one plan.
     */
    private UserCouponInfo selectedCoupon;
    /**
     * Maps a productSubtype to its plan with serviceTime 1, so longer plans can be priced against
     * that plan's per-unit price.
     */
    private Map<Integer, CloudStorageInfo> firstPriceMap = new HashMap<>();
    /**
     * Savings string from the latest calculatePrice call; placeOrder copies it into the order, so
     * it always reflects the last refresh.
     */
    private String saveMoneyText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_service_choose);
        setTitle(R.string.cloud_service_choose_title);
        addTextMenuItemWithTextSize(R.id.my_order, R.string.cloud_service_order, 17);

        buyNowButton = (Button) findView(R.id.buyNow);
        serviceTimeText = (TextView) findView(R.id.cloudServiceTime);
        priceText = (TextView) findView(R.id.tvCloudPrice);
        priceReducedText = (TextView) findView(R.id.tvCloudPriceReduced);
        couponContainer = (RelativeLayout) findView(R.id.rlMyCouponContainer);
        // The coupon row is hidden or shown later by loadCoupons; its click opens the coupon
        // picker via onClick.
        couponContainer.setOnClickListener(this);
        couponInfoText = (TextView) findView(R.id.tvCloudCouponInfo);

        // Adapters must exist before loadProducts, whose callback notifies both of them.
        setupRecyclerViews();

        uid = getIntent().getStringExtra("uid");
        AntsLog.d("CloudServiceChooseActivity", " mUid: " + uid);
        buyNowButton.setOnClickListener(this);
        findView(R.id.cloudServiceAgreement).setOnClickListener(this);
        findView(R.id.serviceCodeChannelBtn).setOnClickListener(this);
        findView(R.id.llCloudIconContainer).setOnClickListener(this);
        findView(R.id.llCloudIconContainer2).setOnClickListener(this);
        // Products load once per creation, while start time and coupons reload in onResume.
        loadProducts();
    }

    private void setupRecyclerViews() {
        LinearLayoutManager serviceManager = new LinearLayoutManager(this);
        serviceManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        LinearLayoutManager recordManager = new LinearLayoutManager(this);
        recordManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        RecyclerView serviceRecyclerView = (RecyclerView) findView(R.id.serviceTimeRecycler);
        RecyclerView recordRecyclerView = (RecyclerView) findView(R.id.recordTimeRecycler);
        serviceRecyclerView.setLayoutManager(serviceManager);
        recordRecyclerView.setLayoutManager(recordManager);

        // Lists the plans of the selected record group; its size and rows follow
        // selectedRecordIndex, so the record click handler must notify it as well.
        serviceTimeAdapter = new BaseRecyclerAdapter(R.layout.item_service_time) {
            @Override
            public int getItemCount() {
                return productGroups.get(selectedRecordIndex).size();
            }

            @Override
            public void bindItem(BaseViewHolder holder, int position) {
                CloudStorageInfo info = productGroups.get(selectedRecordIndex).get(position);
                // The plan's price and its service length are joined into one label after the
                // currency symbol.
                String priceStr = formatPrice(info.productPrice);
                String serviceTime = CloudApi2.formatServiceTime(CloudServiceChooseActivity.this, info.serviceTime);
                TextView tvProductPrice = holder.getTextView(R.id.tvProductPrice);
                tvProductPrice.setText(CloudApi2.getCurrencySymbol() + priceStr + serviceTime);

                // The list price is the sale price plus the discount amount, e.g. 50 + 10 gives
                // 60, shown struck through when the plan is discounted.
                double originalPrice = info.productPrice + info.discountPrice;
                String originalPriceStr = formatPrice(originalPrice);
                // Per-month comparison price comes from the product's own getUnitPrice and is
                // formatted the same way as the other prices.
                String unitPrice = CloudApi2.getCurrencySymbol() + formatPrice(info.getUnitPrice());
                TextView tvComparePrice = holder.getTextView(R.id.tvComparePrice);
                tvComparePrice.setText(String.format(getString(R.string.cloud_compare_price_unit_month), unitPrice));

                TextView discountText = holder.getTextView(R.id.discountText);
                TextView tvCloudOriginalPrice = holder.getTextView(R.id.tvCloudOriginalPrice);
                if (info.isDiscount) {
                    discountText.setVisibility(View.VISIBLE);
                    String discountRateStr = formatPrice(info.getDiscountRatio());
                    String discountRate = String.format(getString(R.string.cloud_order_price_discount_rate), discountRateStr);
                    discountText.setText(discountRate);

                    tvCloudOriginalPrice.setVisibility(View.VISIBLE);
                    // setFlags replaces every paint flag with strike-through; this only runs in
                    // the discounted branch, and that branch is the only place the row is shown.
                    tvCloudOriginalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    tvCloudOriginalPrice.setText(CloudApi2.getCurrencySymbol() + originalPriceStr);
                } else {
                    discountText.setVisibility(View.GONE);
                    tvCloudOriginalPrice.setVisibility(View.GONE);
                }

                LinearLayout container = (LinearLayout) holder.findView(R.id.cloudServiceLayout);
                // Selection is drawn from the shared index, so any change to selectedServiceIndex
                // needs notifyDataSetChanged to move the highlight.
                if (selectedServiceIndex == position) {
                    container.setSelected(true);
                } else {
                    container.setSelected(false);
                }
            }
        };

        // One row per record group; the label is the productSubtype of the group's first plan, so
        // every group must be non-empty.
        recordTimeAdapter = new BaseRecyclerAdapter(R.layout.item_record_time) {
            @Override
            public int getItemCount() {
                return productGroups.size();
            }

            @Override
            public void bindItem(BaseViewHolder holder, int position) {
                CloudStorageInfo info = productGroups.get(position).get(0);
                TextView textView = holder.getTextView(R.id.recordTimeText);
                textView.setText(String.valueOf(info.productSubtype));

                ViewGroup container = (ViewGroup) holder.findView(R.id.recordTimeLayout);
                if (selectedRecordIndex == position) {
                    container.setSelected(true);
                } else {
                    container.setSelected(false);
                }

            }
        };

        serviceRecyclerView.setAdapter(serviceTimeAdapter);
        recordRecyclerView.setAdapter(recordTimeAdapter);

        serviceTimeAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick2(View itemView, int position) {
                if (position != selectedServiceIndex) {
                    // Picking a different plan drops the coupon; tapping the selected plan again
                    // keeps it.
                    selectedCoupon = null;
                }
                selectedServiceIndex = position;
                serviceTimeAdapter.notifyDataSetChanged();
                // The start-time label depends on the plan length, so it is rebuilt for the new
                // plan before the price refresh.
                serviceTimeText.setText(getString(R.string.cloud_service_choos_start_time) + formatStartTime(selectedServiceIndex));
                refreshPrice();
            }
        });

        recordTimeAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick2(View itemView, int position) {
                // Switching record group keeps selectedServiceIndex; if the new group is shorter,
                // the index falls back to the first plan of that group.
                if (position != selectedRecordIndex) {
                    selectedCoupon = null;
                }
                // Check against the new group before changing selectedRecordIndex, so the service
                // index never points past the group that is about to be shown.
                if (selectedServiceIndex >= productGroups.get(position).size()) {
                    selectedServiceIndex = 0;
                }
                selectedRecordIndex = position;
                recordTimeAdapter.notifyDataSetChanged(); // highlight effect
                serviceTimeAdapter.notifyDataSetChanged(); // service list follows the selected record group
                refreshPrice();
            }
        });
    }

    /**
     * Shows the order price and savings for the current plan and coupon; it does nothing until
     * products are loaded. An out-of-range index or a missing field is caught and only printed,
     * which leaves the old texts in place.
     */
    private void refreshPrice() {
        if (productGroups == null || productGroups.isEmpty()) {
            return;
        }
        try {
            CloudStorageInfo selectedProduct = productGroups.get(selectedRecordIndex).get(selectedServiceIndex);
            // The first-price lookup uses the plan's productSubtype; with no 1-unit plan in the
            // map it passes null and calculatePrice falls back to the plan's own average price.
            Pair<String, String> calculatedPrice = calculatePrice(selectedProduct, firstPriceMap.get(selectedProduct.productSubtype), selectedCoupon);
            if (calculatedPrice != null) {
                // Same applicability rule as calculatePrice: couponType 0 fits any plan, any other
                // type must match both serviceTime and productSubtype. A coupon that does not fit
                // keeps the "available" text and does not change the price.
                if (selectedCoupon != null && (selectedCoupon.couponType == 0 || (selectedCoupon.cloudServiceTime == selectedProduct.serviceTime && selectedCoupon.cloudProductSubtype == selectedProduct.productSubtype))) {
                    couponInfoText.setText(R.string.cloud_coupon_selected);
                } else {
                    couponInfoText.setText(R.string.cloud_coupon_available);
                }
                String orderPriceStr = calculatedPrice.first;
                String priceTextSuffix = CloudApi2.getCurrencySymbol() + orderPriceStr;
                priceText.setText(priceTextSuffix);

                String saveMoneyStr = calculatedPrice.second;
                if (!TextUtils.isEmpty(saveMoneyStr)) {
                    String savedMoneySuffix = CloudApi2.getCurrencySymbol() + saveMoneyStr;
                    String priceReducedSuffix = String.format(getString(R.string.cloud_order_price_saved), savedMoneySuffix);
                    // The savings sentence comes from a string resource and is parsed as HTML, so
                    // markup in that resource is rendered.
                    priceReducedText.setText(Html.fromHtml(priceReducedSuffix));
                    priceReducedText.setVisibility(View.VISIBLE);
                } else {
                    priceReducedText.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns (order price, savings) as two-decimal strings, with savings empty when they are not
     * above zero. The reference price per unit is the group's 1-unit plan (price + discount) or,
     * without one, this plan's list price over its length. Example: 12-unit plan price 50, 1-unit
     * plan 6 + 0: savings = 6*12 - 50 = 22. As a side effect it stores the savings in
     * saveMoneyText.
     */
    private Pair<String, String> calculatePrice(CloudStorageInfo selectedInfo, CloudStorageInfo firstPriceInfo, UserCouponInfo selectedCoupon) {
        if (selectedInfo == null) {
            return null;
        }
        double singleTimeProductPrice;
        if (firstPriceInfo == null) {
            // Example without a 1-unit plan: price 50, discount 10, serviceTime 12 gives (50 + 10)
            // / 12 = 5 per unit, so savings are 5*12 - 50 = 10, which is just the discount amount.
            singleTimeProductPrice = (selectedInfo.productPrice + selectedInfo.discountPrice) / selectedInfo.serviceTime;
        } else {
            singleTimeProductPrice = firstPriceInfo.productPrice + firstPriceInfo.discountPrice;
        }

        double orderProductPrice = selectedInfo.productPrice;
        // Savings before any coupon: what the plan would cost at the reference unit price, minus
        // its real price.
        double saveMoney = singleTimeProductPrice * selectedInfo.serviceTime - selectedInfo.productPrice;
        if (selectedCoupon != null && (selectedCoupon.couponType == 0 || (selectedCoupon.cloudServiceTime == selectedInfo.serviceTime && selectedCoupon.cloudProductSubtype == selectedInfo.productSubtype))) {
            // coupon type 7: the coupon value is the order price itself
            if (selectedCoupon.couponType == 7) {
                // Type 7 replaces the price, e.g. couponDiscount 30 with reference 72 gives order
                // 30 and savings 72 - 30 = 42.
                orderProductPrice = selectedCoupon.couponDiscount;
                double couponPrice = singleTimeProductPrice * selectedInfo.serviceTime - selectedCoupon.couponDiscount;
                saveMoney = couponPrice;
            } else if (DeviceUtil.compareDecimal(selectedCoupon.couponDiscount, selectedInfo.productPrice) > 0) {
                orderProductPrice = 0.01;
                double couponPrice = 0.01;
                saveMoney = singleTimeProductPrice * selectedInfo.serviceTime - couponPrice;
            } else {
                // A normal coupon comes off the price and adds to the savings, e.g. price 50,
                // coupon 10: order 40, savings 22 + 10 = 32.
                orderProductPrice = selectedInfo.productPrice - selectedCoupon.couponDiscount;
                double couponPrice = selectedCoupon.couponDiscount;
                saveMoney += couponPrice;
            }
        }

        // The order string never drops below "0.01"; any computed price the comparison does not
        // report as above 0.01 is shown and sent as 0.01.
        String orderPriceStr = "0.01";
        if (DeviceUtil.compareDecimal(orderProductPrice, 0.01) > 0) {
            // Locale.getDefault() is used, so the decimal separator follows the device locale,
            // e.g. "40,00" in some locales.
            orderPriceStr = String.format(Locale.getDefault(), "%.2f", orderProductPrice);
        }

        String saveMoneyStr = "";
        if (DeviceUtil.compareDecimal(saveMoney, 0.0) > 0) {
            saveMoneyStr = String.format(Locale.getDefault(), "%.2f", saveMoney);
        }
        saveMoneyText = saveMoneyStr;
        AntsLog.d("CloudServiceChooseActivity", " orderPriceStr: " + orderPriceStr + " saveMoneyStr: " + saveMoneyStr);
        return new Pair<>(orderPriceStr, saveMoneyStr);
    }


    /**
     * Formats a price with at most two decimals and no trailing zeros, using rounded cents.
     * Examples: 12.5 gives cents 1250, so 12 and 50 become "12.5"; 12.05 gives 1205, so "12.05";
     * 12.0 gives "12".
     */
    private String formatPrice(double price) {
        AntsLog.d("CloudServiceChooseActivity", " price: " + price + "  round: " + Math.round(price * 100));
        long priceLong = Math.round(price * 100);

        long leftPrice = priceLong / 100;
        long rightPrice = priceLong % 100;

        // dec is the tenths digit and floor the hundredths digit; the tenths digit is written even
        // when it is 0 (for 0.05) and the hundredths digit only when non-zero.
        long dec = rightPrice / 10;
        long floor = rightPrice % 10;

        StringBuilder builder = new StringBuilder();
        builder.append(leftPrice);
        if (rightPrice != 0) {
            builder.append(".");
            builder.append(dec);

            if (floor != 0) {
                builder.append(floor);
            }
        }
        return builder.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, e.g. after the coupon picker or the payment screen,
        // so the start time and coupon list reflect any purchase just made.
        loadStartTime();
        loadCoupons();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // pageDuration comes from the base activity and is reported each time the screen stops.
        StatisticHelper.sendBuyCloudPageTime(this, pageDuration);
    }

    private void loadProducts() {
        showLoading();
        // Both filter arguments are empty strings, so the query carries only the app language.
        CloudApi2.queryProductList("", "", CloudApi2.getAppLanguage(), new CloudApi2.ResultCallback<List<List<CloudStorageInfo>>>() {
            @Override
            public void onResult(boolean success, int errorCode, List<List<CloudStorageInfo>> products) {
                hideLoading();
                // On failure or an empty list nothing changes here: the product and price
                // containers keep their layout state and the buy button is not enabled by this
                // callback.
                if (success && !products.isEmpty()) {
                    productGroups = products;
                    // The first-price map must be filled before refreshPrice, or calculatePrice
                    // would use the fallback average price.
                    cacheFirstPrices(productGroups);
                    serviceTimeAdapter.notifyDataSetChanged();
                    recordTimeAdapter.notifyDataSetChanged();
                    buyNowButton.setEnabled(true);
                    findView(R.id.llCloudProductContainer).setVisibility(View.VISIBLE);
                    findView(R.id.llBottomPriceContainer).setVisibility(View.VISIBLE);
                    refreshPrice();
                }
            }
        });
    }

    /**
     * For each group, stores the first plan whose serviceTime is 1 under that plan's
     * productSubtype. Groups with no such plan add nothing, and a later group with the same
     * subtype overwrites an earlier entry. The null check covers only the first group.
     */
    private void cacheFirstPrices(List<List<CloudStorageInfo>> productGroups) {
        if (productGroups == null || productGroups.isEmpty() || productGroups.get(0) == null) {
            return;
        }
        for (int i = 0; i < productGroups.size(); i++) {
            List<CloudStorageInfo> group = productGroups.get(i);
            for (CloudStorageInfo info : group) {
                if (info.serviceTime == 1) {
                    firstPriceMap.put(info.productSubtype, info);
                    // Only the first 1-unit plan of a group is used.
                    break;
                }
            }
        }
    }

    private void loadStartTime() {
        // Asks for the end time of the camera's current service, so a new plan can start when the
        // old one ends.
        CloudApi2.queryServiceEndTime(uid, new CloudApi2.ResultCallback<FileInfo>() {
            @Override
            public void onResult(boolean success, int errorCode, FileInfo fileInfo) {
                if (!success) {
                    return;
                }
                // startTime only moves to an end time still in the future; a past end leaves the
                // previous value, which starts at 0 and can also be set by a redeemed code.
                if (fileInfo.time > System.currentTimeMillis()) {
                    startTime = fileInfo.time;
                }

                // Passes the field selectedServiceIndex, so the label matches the plan selected at
                // the moment the reply arrives.
                serviceTimeText.setText(getString(R.string.cloud_service_choos_start_time) + formatStartTime(selectedServiceIndex));
            }
        });
    }

    private void loadCoupons() {
        // Replaces the coupon list on each successful reply; on failure the previous list and row
        // visibility stay.
        CloudApi2.queryUserCoupons(new CloudApi2.ResultCallback<List<UserCouponInfo>>() {
            @Override
            public void onResult(boolean success, int errorCode, List<UserCouponInfo> couponCodes) {
                if (!success) {
                    return;
                }
                availableCoupons.clear();
                for (UserCouponInfo couponCode : couponCodes) {
                    if (!couponCode.isUsed && !couponCode.isExpired) {
                        availableCoupons.add(couponCode);
                    }
                }

                if (availableCoupons == null || availableCoupons.isEmpty()) {
                    couponContainer.setVisibility(View.GONE);
                } else {
                    // The coupon row is shown only when at least one usable coupon exists.
                    couponContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The parameter shadows the field of the same name; the record index still comes from the
     * field. Before products load, a one-unit service length is used.
     */
    private String formatStartTime(int selectedServiceIndex) {
        int serviceDay = productGroups == null || productGroups.size() <= selectedRecordIndex ? 1 : productGroups.get(selectedRecordIndex).get(selectedServiceIndex).serviceTime;
        return TimeUtil.formatServiceStart(serviceDay, startTime, true);
    }

    private void placeOrder() {
        // Reads the plan at the current indices, so products must be loaded; the buy button is
        // enabled only after a successful load.
        final CloudStorageInfo thisProductInfo = productGroups.get(selectedRecordIndex).get(selectedServiceIndex);
        StatisticHelper.sendBuyCloudPayNow(this, thisProductInfo.productSubtype, thisProductInfo.serviceTime);
        // Time from page start to the pay click is sent only when the base class has set
        // pageStartTime.
        if (pageStartTime > 0) {
            long clickInterval = System.currentTimeMillis() - pageStartTime;
            StatisticHelper.sendBuyCloudPayNowTime(this, clickInterval);
        }
        showLoading();
        // Without a coupon an empty code is sent, so the order is created at the plan's own price.
        String couponCode = selectedCoupon == null ? "" : selectedCoupon.couponCode;
        CloudApi2.createCloudOrder(uid, String.valueOf(thisProductInfo.productId),
                CloudApi2.getAppLanguage(), "", "", couponCode, new CloudApi2.ResultCallback<Map<String, Object>>() {
                    @Override
                    public void onResult(boolean success, int errorCode, Map<String, Object> result) {
                        hideLoading();
                        if (success) {
                            CloudOrderInfo order = new CloudOrderInfo();
                            order.uid = uid;
                            order.orderCode = (String) result.get("orderCode");
                            order.serviceTime = thisProductInfo.serviceTime;
                            order.productSubtype = thisProductInfo.productSubtype;
                            order.sku = thisProductInfo.sku;
                            order.totalFee = (String) result.get("totalfee");
                            // recordType is 1 for plans that support all-day recording and 0
                            // otherwise; recordCycle repeats the productSubtype.
                            order.recordType = thisProductInfo.isSupportAllDay ? 1 : 0;
                            order.recordCycle = thisProductInfo.productSubtype;
                            // Start and end dates are built from startTime, the end of the
                            // existing service or a redeemed code.
                            order.serviceStartTime = TimeUtil.serviceStart(startTime);
                            order.serviceEndTime = TimeUtil.serviceEnd(thisProductInfo.serviceTime, startTime, true);
                            // Uses the savings from the latest refreshPrice, which matches this
                            // plan and coupon because every selection change refreshes the price.
                            order.saveMoneyText = saveMoneyText;

                            Intent intent = new Intent(CloudServiceChooseActivity.this, CloudPaymentOrderActivity.class);
                            intent.putExtra("chooseOrder", order);
                            startActivity(intent);
                            if (selectedCoupon != null) {
                                StatisticHelper.sendCloudBuyCouponInfo(CloudServiceChooseActivity.this, selectedCoupon.couponType, thisProductInfo.serviceTime, thisProductInfo.productSubtype);
                            }
                        } else if (errorCode == 51010) {

                            getDialogHelper().showConfirmDialog(R.string.cloud_order_not_pay_prompt, R.string.ok, new SimpleDialogCallback() {
                                @Override
                                public void onCancel(SimpleDialogFragment fragment) {

                                }

                                @Override
                                public void onConfirm(SimpleDialogFragment fragment) {
                                    Intent intent = new Intent(CloudServiceChooseActivity.this, CloudMyOrderActivity.class);
                                    intent.putExtra("cloudOrderIsSuccess", false);
                                    startActivity(intent);
                                }
                            });
                        } else if (errorCode == 51020) {
                            getDialogHelper().showToast(R.string.cloud_mi_home_invalid);
                        }
                        // Runs after every result, success or not, so the screen returns to the
                        // first plan with no coupon.
                        resetSelection();
                    }
                });
    }

    /**
     * Puts both indices back to the first group and plan, drops the coupon and redraws both lists
     * and the price; the first group is assumed to have at least one plan.
     */
    private void resetSelection() {
        selectedCoupon = null;
        selectedRecordIndex = 0;
        selectedServiceIndex = 0;
        recordTimeAdapter.notifyDataSetChanged();
        serviceTimeAdapter.notifyDataSetChanged();
        refreshPrice();
    }

    /**
     * A two-step dialog that keeps its state in the edit field's visibility: while the field is
     * visible, confirm checks the typed code; after a valid check the field is hidden and the next
     * confirm redeems the code. serviceCodePassword and codeStartTime carry the result from step
     * one to step two.
     */
    private void showServiceCodeDialog() {
        StatisticHelper.sendCloudBuyChargeCardClick(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_service_code, null);
        final EditText serviceCodeEdit = (EditText) dialogView.findViewById(R.id.serviceCodeEditPassword);
        final View serviceCodeLayout = dialogView.findViewById(R.id.serviceCodeLayout);
        getDialogHelper().showCustomDialog(dialogView, false, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment fragment) {
                fragment.dismiss();
            }

            @Override
            public void onConfirm(final SimpleDialogFragment fragment) {
                // Step one: the code has not been checked yet.
                if (serviceCodeEdit.getVisibility() == View.VISIBLE) {
                    serviceCodePassword = serviceCodeEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(serviceCodePassword)) {
                        getDialogHelper().showToast(R.string.cloud_service_choose_service_code_password_empty);
                    } else {
                        showLoading();
                        CloudApi2.checkServiceCode(uid, serviceCodePassword, new CloudApi2.ResultCallback<RecordInfo>() {
                            @Override
                            public void onResult(boolean success, int errorCode, RecordInfo recordInfo) {
                                hideLoading();
                                // Error 51018 is handled before the success flag and gets its own
                                // toast.
                                if(errorCode == 51018) {
                                    getDialogHelper().showToast(R.string.cloud_service_choose_password_invalid);
                                } else if (success && recordInfo != null) {
                                    // The code's expiry is read from recordInfo.size and compared
                                    // with the current time in milliseconds; a used code has
                                    // status 1. Both cases only show a toast and leave the dialog
                                    // at step one.
                                    if (recordInfo.size < System.currentTimeMillis()) {
                                        getDialogHelper().showToast(R.string.cloud_service_choose_service_code_expired);
                                    } else if (recordInfo.status == 1) {
                                        getDialogHelper().showToast(R.string.cloud_service_choose_service_code_used);
                                    } else {
                                        // The code's end time is stored now and used as the
                                        // service start only if redemption succeeds.
                                        codeStartTime = recordInfo.endTime;
                                        String codeName = CloudApi2.formatServiceName(CloudServiceChooseActivity.this, recordInfo.channel, recordInfo.type);
                                        String codeTime = TimeUtil.formatDateRange(recordInfo.startTime, recordInfo.endTime);

                                        // Hiding the edit field moves the dialog to step two for
                                        // the next confirm press.
                                        serviceCodeEdit.setVisibility(View.GONE);
                                        serviceCodeLayout.setVisibility(View.VISIBLE);
                                        TextView title = (TextView) dialogView.findViewById(R.id.serviceCodeTitle);
                                        TextView codeTypeText = (TextView) dialogView.findViewById(R.id.serviceCodeTypeText);
                                        TextView codeTimeText = (TextView) dialogView.findViewById(R.id.serviceCodeTimeText);
                                        title.setText(R.string.cloud_service_choose_service_code_use);
                                        codeTypeText.setText(getString(R.string.cloud_service_choose_service_code_content) + codeName);
                                        codeTimeText.setText(getString(R.string.cloud_payment_order_service_date) + codeTime);
                                    }
                                } else {
                                    getDialogHelper().showToast(R.string.cloud_service_choose_service_code_fail);
                                }
                            }
                        });
                    }
                } else {
                    showLoading();
                    // Step two redeems with no product id, the stored code and no coupon; the
                    // dialog stays open on failure except for error 51010.
                    CloudApi2.createCloudOrder(uid, "", CloudApi2.getAppLanguage(), "9", serviceCodePassword, "", new CloudApi2.ResultCallback<Map<String, Object>>() {
                        @Override
                        public void onResult(boolean success, int errorCode, Map<String, Object> map) {
                            hideLoading();
                            if (success) {
                                fragment.dismiss();
                                // A redeemed code pushes the start of any new plan to the code's
                                // end time.
                                startTime = codeStartTime;
                                serviceTimeText.setText(getString(R.string.cloud_service_choos_start_time) + formatStartTime(selectedServiceIndex));
                                DevicesManager.getInstance().queueDeviceSync(uid);
                                // After redemption the camera's backup setting is checked, which
                                // may turn cloud backup off.
                                checkCloudConflict();
                                getDialogHelper().showToast(R.string.cloud_service_choose_service_code_success);
                            } else if (errorCode == 51010) {
                                fragment.dismiss();
                                getDialogHelper().showConfirmDialog(R.string.cloud_order_not_pay_prompt, R.string.ok, new SimpleDialogCallback() {
                                    @Override
                                    public void onCancel(SimpleDialogFragment fragment) {

                                    }

                                    @Override
                                    public void onConfirm(SimpleDialogFragment fragment) {
                                        Intent intent = new Intent(CloudServiceChooseActivity.this, CloudMyOrderActivity.class);
                                        intent.putExtra("cloudOrderIsSuccess", false);
                                        startActivity(intent);
                                    }
                                });
                            } else if (errorCode == 51020) {
                                getDialogHelper().showToast(R.string.cloud_mi_home_invalid);
                            } else {
                                getDialogHelper().showToast(R.string.cloud_service_choose_service_code_fail);
                            }
                        }
                    });
                }

            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Dispatches clicks on views registered in onCreate; the base class handles the click
        // first.
        switch (view.getId()) {
            case R.id.buyNow:
                placeOrder();
                break;
            case R.id.serviceCodeChannelBtn:
                showServiceCodeDialog();
                break;
            case R.id.cloudServiceAgreement:
                String url;
                // The agreement page address depends on the region helper; the EU or Israel branch
                // and the default branch use the same address.
                if (RegionHelper.isChina()) {
                    url = "http://www.homecam.example/home/cloudprotocol.html";
                } else if (RegionHelper.isEu() || RegionHelper.isIsrael()) {
                    url = "https://api.camcloud.example/homecamera/cloud_agreement_ios.html";
                } else {
                    url = "https://api.camcloud.example/homecamera/cloud_agreement_ios.html";
                }
                WebViewActivity.start(this, getString(R.string.cloud_service_choose_service_instruction_agreement), url);
                break;
            case R.id.llCloudIconContainer:
            case R.id.llCloudIconContainer2:
                StatisticHelper.sendCloudIntroduceContainerClick(this);
                String introduceUrl;
                if (RegionHelper.isChina()) {
                    introduceUrl = "https://api-activity.homecam.example/valueAddedServicePrivilegeInt.html";
                } else if (RegionHelper.isEu()) {
                    introduceUrl = "https://api-activity.homecam.example/YICloudServiceIntroduction-eu.html";
                } else {
                    introduceUrl = "https://api-activity.homecam.example/YICloudServiceIntroduction.html";
                }
                Intent intent = new Intent(this, CloudInternationalWebActivity.class);
                intent.putExtra("path", introduceUrl);
                // INTENT_FROM 1 marks this screen as the caller for the web page activity.
                intent.putExtra("INTENT_FROM", 1);
                startActivity(intent);
                break;
            case R.id.rlMyCouponContainer:
                openCouponPicker();
                break;
        }
    }

    /**
     * Opens the coupon picker for the current plan, passing its service time, subtype, the usable
     * coupons and the current coupon.
     */
    private void openCouponPicker() {
        if (productGroups == null || productGroups.isEmpty()) {
            return;
        }
        // Reuses this activity's own Intent, so the picker also receives the "uid" extra; the
        // Intent object is changed in place, including its target class.
        Intent intent = getIntent();
        intent.setClass(this, CloudCouponActivity.class);
        CloudStorageInfo selectedProduct = productGroups.get(selectedRecordIndex).get(selectedServiceIndex);
        intent.putExtra("chooseServiceTime", selectedProduct.serviceTime);
        intent.putExtra("chooseProductSubtype", selectedProduct.productSubtype);
        intent.putExtra("couponList", availableCoupons);
        intent.putExtra("cloudCouponCode", selectedCoupon);
        startActivityForResult(intent, REQUEST_COUPON);
    }

    @Override
    public void onMenuItemClick(View v) {
        super.onMenuItemClick(v);
        if (v.getId() == R.id.my_order) {
            openActivity(CloudMyOrderActivity.class);
        }
    }

    /**
     * Fetches the camera's server info under loading key 1; if router backup is enabled, or the
     * fetch fails, the conflict prompt is shown.
     */
    private void checkCloudConflict() {
        startLoadingFor(1);
        DevicesManager.getInstance().fetchServerDeviceInfo(uid, new CloudCallback<ServerDeviceInfo>() {
            @Override
            public void onSuccess(int code, ServerDeviceInfo data) {
                stopLoadingFor(1);
                if (data != null && data.routerBackup != null && data.routerBackup.enable == 1) {
                    showConflictPrompt();
                } else {
                    onConflictDismissed();
                }
            }

            @Override
            public void onError(int code, Bundle data) {
                stopLoadingFor(1);
                AntsLog.d("CloudServiceChooseActivity", "onFailure");
                showConflictPrompt();
            }
        });
    }

    /**
     * Cloud backup is turned off before the prompt appears, so the prompt reports a change already
     * sent rather than asking for one.
     */
    private void showConflictPrompt() {
        setCloudBackup(false);
        getDialogHelper().showConfirmDialog(R.string.cloud_people_statistics_video_backup_cloud_conflict_prompt2, R.string.ok, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment fragment) {

            }

            @Override
            public void onConfirm(SimpleDialogFragment fragment) {
                onConflictDismissed();
            }
        });
    }

    private void onConflictDismissed() {

    }

    /**
     * Sends the backup setting and queues a device sync whatever the result, so local device data
     * is refreshed even when only the failure toast is shown.
     */
    private void setCloudBackup(boolean isCloudBackup) {
        CloudApi2.updateCloudBackup(uid, isCloudBackup, new CloudApi2.ResultCallback<Void>() {
            @Override
            public void onResult(boolean success, int errorCode, Void data) {
                if (!success) {
                    getDialogHelper().showToast(R.string.cloud_people_statistics_video_backup_cloud_conflict_prompt_toast);
                }
                DevicesManager.getInstance().queueDeviceSync(uid);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_COUPON && resultCode == RESULT_OK) {
            selectedCoupon = (UserCouponInfo) data.getSerializableExtra("cloudCouponCode");
            if (selectedCoupon != null) {
                // This text is provisional: refreshPrice runs next and shows "available" again if
                // the coupon does not fit the current plan.
                couponInfoText.setText(R.string.cloud_coupon_selected);
            } else {
                couponInfoText.setText(R.string.cloud_coupon_available);
            }
            AntsLog.d("CloudServiceChooseActivity", " mSelectedCoupon: " + selectedCoupon);
            refreshPrice();
        }
    }
}

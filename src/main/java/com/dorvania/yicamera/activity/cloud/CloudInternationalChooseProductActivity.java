/*
 * Lets the user pick a cloud storage plan through three linked choices (upload type, record time
 * and service length), then passes the chosen plan and any free trial or coupon choice to the
 * payment screen. The product list arrives as a three-level nested list. Three recycler adapters
 * each render one level, indexed by the shared fields selectedUploadTypeIndex,
 * selectedRecordTimeIndex and selectedServiceIndex. Item clicks move these indices so each stays
 * inside the list its parent index selects, then refresh the adapters and the price footer. Side
 * flows check free trial eligibility, filter coupons for the current plan, redeem a service code
 * in a two-step dialog, and show a prompt when an active order still has free device slots.
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.adapter.CouponAdapter;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.bean.CloudStorageInfo;
import com.dorvania.yicamera.bean.RecordInfo;
import com.dorvania.yicamera.bean.UserCouponInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.FullyLinearLayoutManager;
import com.dorvania.yicamera.view.LabelLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the item click listener only for the coupon popup's ListView. Every other click,
 * including the buttons inside the popups, goes through the onClick switch inherited from the base
 * activity.
 */
public class CloudInternationalChooseProductActivity extends CloudInternationalBuyBaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Device id taken from the launching intent. When it is empty, a buy click goes straight to
     * payment; otherwise the device is activated first. getStringExtra returns null when the extra
     * is absent, and TextUtils.isEmpty treats that as empty too.
     */
    private String uid = "";
    private BaseRecyclerAdapter recordTimeAdapter;
    private BaseRecyclerAdapter serviceTimeAdapter;
    private BaseRecyclerAdapter uploadTypeAdapter;

    /**
     * Positions into productList: the upload type index picks the outer list, the record time
     * index the middle one, and the service index the plan inside it. All start at 0, and every
     * productList read goes through them, so each must stay below the size of the list its parent
     * index selects.
     */
    private int selectedRecordTimeIndex;
    private int selectedServiceIndex;
    private int selectedUploadTypeIndex;

    private TextView priceText;
    private TextView priceReducedText;
    private ImageView agreementImage;
    private TextView freeTrailTitleView;
    private TextView couponTitleView;
    /**
     * Set only from a successful free trial check, and read by showTrialPopup to decide whether to
     * show the trial prompt.
     */
    private boolean hasFreeTrail;
    private PopupWindow trialPopWindow;
    private PopupWindow chargeSuccessPopWindow;
    /**
     * Keeps the code typed in the first dialog step, so the second step can submit it after the
     * input field has been hidden.
     */
    private String serviceCode;

    private PopupWindow couponPopWindow;
    private List<UserCouponInfo> couponList;
    private CouponAdapter couponAdapter;
    /**
     * 0 and an empty couponCode mean no coupon. onItemClick sets both, and startPayment forwards
     * both to the payment screen.
     */
    private int couponTime;
    private String couponCode = "";
    private TextView couponDescriptionView;
    /**
     * Null until loadProducts succeeds; the adapters' getItemCount returns 0 until then. The outer
     * level holds upload types. The middle level holds record-time groups, each labelled by its
     * first entry's productSubtype. The inner level holds that group's plans, told apart by
     * serviceTime.
     */
    private List<List<List<CloudStorageInfo>>> productList;
    private Button nextButton;
    /**
     * Makes the time-to-subscribe statistic go out on the first buy click of this activity
     * instance only.
     */
    private boolean hasPaidBuyClick;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_international_choose_product);
        setTitle(R.string.cloud_international_service_type_title);
        // May be null when the launching intent carries no uid extra; later checks use
        // TextUtils.isEmpty, which accepts null.
        uid = getIntent().getStringExtra("uid");

        nextButton = (Button) findView(R.id.btnNext);
        priceText = (TextView) findView(R.id.tvCloudPrice);
        priceReducedText = (TextView) findView(R.id.tvCloudPriceReduced);

        agreementImage = (ImageView) findView(R.id.serviceAgreementImage);
        agreementImage.setOnClickListener(this);
        // The image's selected state acts as the consent checkbox. It starts unchecked, so Next
        // only shows a toast until the user taps it.
        agreementImage.setSelected(false);

        LabelLayout freeTrailLabelLayout = (LabelLayout) findView(R.id.freeTrailLabel);
        LabelLayout couponLabelLayout = (LabelLayout) findView(R.id.couponLabel);
        freeTrailLabelLayout.setOnClickListener(this);
        couponLabelLayout.setOnClickListener(this);
        freeTrailTitleView = freeTrailLabelLayout.getTitleView();
        couponTitleView = couponLabelLayout.getTitleView();
        couponDescriptionView = (TextView) couponLabelLayout.getDescriptionView();
        TextView descriptionView = (TextView) freeTrailLabelLayout.getDescriptionView();
        // The description view gets its own id, so its clicks reach onClick under an id distinct
        // from the label layout's id.
        descriptionView.setId(R.id.freeTrail);
        descriptionView.setOnClickListener(this);

        TextView agreementText = (TextView) findView(R.id.serviceAgreement);
        // LinkMovementMethod makes link spans inside the agreement text respond to taps.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        TextView serviceDescriptionLink = (TextView) findView(R.id.serviceDescriptionLink);
        serviceDescriptionLink.setOnClickListener(this);
        serviceDescriptionLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        serviceDescriptionLink.getPaint().setAntiAlias(true);

        nextButton.setOnClickListener(this);
        findView(R.id.llCloudIconContainer).setOnClickListener(this);
        findView(R.id.llCloudIconContainer2).setOnClickListener(this);
        findView(R.id.serviceCodeChannelBtn).setOnClickListener(this);

        TextView servicePriceTable = (TextView) findView(R.id.servicePriceTable);
        servicePriceTable.setOnClickListener(this);
        servicePriceTable.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        servicePriceTable.getPaint().setAntiAlias(true);

        // Created once here. The coupon adapter and loadCoupons share this same instance, so the
        // list is changed in place and never reassigned.
        couponList = new ArrayList<>();
        // Adapters are created before loadProducts starts, so its callback always finds them to
        // notify. The free trial check in initViews and the product request run independently.
        initRecyclerViews();
        initViews();
        loadProducts();
    }

    private void initViews() {
        // Paired with hideProgress(1) in the callback, which runs whether or not the check
        // succeeded.
        startLoading(1);
        CloudApi2.checkFreeTrail(uid,new CloudApi2.ResultCallback<Boolean>() {
            @Override
            public void onResult(boolean success, int resultCode, Boolean result) {
                hideProgress(1);
                // On failure, neither the label visibility nor the trial popup is touched.
                if(success) {
                    hasFreeTrail = result;
                    if(hasFreeTrail) {
                        // Both titles get the same icon. The free trial title starts selected, so
                        // payment receives is_free_use true unless a coupon is chosen later.
                        setFreeTrailStyle(freeTrailTitleView);
                        setFreeTrailStyle(couponTitleView);
                        freeTrailTitleView.setSelected(true);
                        couponTitleView.setSelected(false);

                        findView(R.id.freeTrailLabel).setVisibility(View.VISIBLE);
                    } else {
                        findView(R.id.freeTrailLabel).setVisibility(View.GONE);
                    }
                    // Called on every successful check; showTrialPopup itself tests hasFreeTrail
                    // and the per-user shown flag.
                    showTrialPopup();
                }
            }
        });
    }

    private void initRecyclerViews() {
        // Record time and service time lists scroll horizontally. The upload type list uses
        // FullyLinearLayoutManager with its default orientation.
        LinearLayoutManager recordTimeLayoutManager = new LinearLayoutManager(this);
        recordTimeLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        LinearLayoutManager serviceTimeLayoutManager = new LinearLayoutManager(this);
        serviceTimeLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        RecyclerView recordTimeRecycler = (RecyclerView) findView(R.id.recordTimeRecycler);
        RecyclerView serviceTimeRecycler = (RecyclerView) findView(R.id.serviceTimeRecycler);
        RecyclerView uploadTypeRecycler = (RecyclerView) findView(R.id.uploadTypeRecycler);

        recordTimeRecycler.setLayoutManager(recordTimeLayoutManager);
        serviceTimeRecycler.setLayoutManager(serviceTimeLayoutManager);
        uploadTypeRecycler.setLayoutManager(new FullyLinearLayoutManager(this));

        recordTimeAdapter = new BaseRecyclerAdapter(R.layout.item_record_time_international) {
            @Override
            public void bindItem(BaseViewHolder holder, int position) {
                // Reads the group under the current upload type, so the labels change whenever
                // selectedUploadTypeIndex moves. Each chip shows the first plan's productSubtype.
                List<CloudStorageInfo> infoList = productList.get(selectedUploadTypeIndex).get(position);
                int serviceData = infoList.get(0).productSubtype;
                TextView serviceTimeText = holder.getTextView(R.id.recordTimeText);
                serviceTimeText.setText(String.valueOf(serviceData));
                ViewGroup layout = (ViewGroup) holder.findView(R.id.recordTimeLayout);
                if (selectedRecordTimeIndex == position) {
                    layout.setSelected(true);
                } else {
                    layout.setSelected(false);
                }
            }

            @Override
            public int getItemCount() {
                // The count depends on the current upload type, so a change of upload type needs a
                // notify to resize this list.
                return productList == null ? 0 : productList.get(selectedUploadTypeIndex).size();
            }
        };

        serviceTimeAdapter = new BaseRecyclerAdapter(R.layout.item_service_time_international) {
            @Override
            public void bindItem(BaseViewHolder holder, int position) {
                // Indexed through both outer selections. The label joins the currency symbol, the
                // formatPrice result and the formatted service time, and the second line shows
                // getUnitPrice as a per-month comparison.
                final CloudStorageInfo storageInfo = productList.get(selectedUploadTypeIndex).get(selectedRecordTimeIndex).get(position);
                String finalPrice = formatPrice(storageInfo.productPrice);
                String serviceTimeText = CloudApi2.formatServiceTime(CloudInternationalChooseProductActivity.this, storageInfo.serviceTime);
                TextView productPriceText = holder.getTextView(R.id.tvProductPrice);
                productPriceText.setText(CloudApi2.getCurrencySymbol() + finalPrice + serviceTimeText);
                String compareUnitPrice = CloudApi2.getCurrencySymbol() + formatPrice(storageInfo.getUnitPrice());
                TextView comparePriceText = holder.getTextView(R.id.tvComparePrice);
                comparePriceText.setText(String.format(getString(R.string.cloud_compare_price_unit_month), compareUnitPrice));
                LinearLayout layout = (LinearLayout) holder.findView(R.id.cloudServiceLayout);
                if (selectedServiceIndex == position) {
                    layout.setSelected(true);
                } else {
                    layout.setSelected(false);
                }
            }

            @Override
            public int getItemCount() {
                // Size of the plan list inside the selected record-time group; it changes when
                // either outer index moves.
                return productList == null ? 0 : productList.get(selectedUploadTypeIndex).get(selectedRecordTimeIndex).size();
            }
        };

        uploadTypeAdapter = new BaseRecyclerAdapter(R.layout.item_upload_type_international) {
            @Override
            public void bindItem(BaseViewHolder holder, int position) {
                // Each upload type is described by the first plan of its first record-time group.
                // isSupportAllDay picks the title and subtitle pair, and the subtitle includes
                // maxDeviceCount.
                CloudStorageInfo info = productList.get(position).get(0).get(0);
                if (info.isSupportAllDay) {
                    holder.getTextView(R.id.serviceTypeTile).setText(R.string.cloud_international_subscription_upload_all_day_title);
                    holder.getTextView(R.id.serviceTypeSubtitle).setText(String.valueOf(String.format(getString(R.string.cloud_international_subscription_upload_all_day_subtitle),info.maxDeviceCount)));
                } else {
                    holder.getTextView(R.id.serviceTypeTile).setText(R.string.cloud_international_subscription_upload_vmd_title);
                    holder.getTextView(R.id.serviceTypeSubtitle).setText(String.valueOf(String.format(getString(R.string.cloud_international_subscription_upload_vmd_subtitle),info.maxDeviceCount)));
                }
                LinearLayout layout = (LinearLayout) holder.findView(R.id.uploadTypeLayout);
                if (selectedUploadTypeIndex == position) {
                    layout.setSelected(true);
                } else {
                    layout.setSelected(false);
                }
            }

            @Override
            public int getItemCount() {
                return productList == null ? 0 : productList.size();
            }
        };

        recordTimeRecycler.setAdapter(recordTimeAdapter);
        serviceTimeRecycler.setAdapter(serviceTimeAdapter);
        uploadTypeRecycler.setAdapter(uploadTypeAdapter);

        recordTimeAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick2(View v, int position) {
                // A click on the already selected chip is ignored, so nothing is recomputed.
                if (selectedRecordTimeIndex != position) {
                    // Clears the coupon text because loadCoupons filters coupons by the selected
                    // group's productSubtype, which changes with the group.
                    couponDescriptionView.setText("");
                    // Must run before selectedRecordTimeIndex is updated: selectServiceIndex reads
                    // the old indices to find the serviceTime that was chosen before.
                    selectServiceIndex(selectedUploadTypeIndex, position);
                    selectedRecordTimeIndex = position;
                    recordTimeAdapter.notifyDataSetChanged();
                    updatePriceDisplay();
                }
            }
        });
        serviceTimeAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick2(View v, int position) {
                if (selectedServiceIndex != position) {
                    // Only the innermost index changes here, so just the service list and the
                    // price footer are refreshed.
                    selectedServiceIndex = position;
                    serviceTimeAdapter.notifyDataSetChanged();
                    updatePriceDisplay();
                }
            }
        });
        uploadTypeAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
            @Override
            public void onItemClick2(View v, int position) {
                if (selectedUploadTypeIndex != position) {
                    couponDescriptionView.setText("");
                    // selectUploadType updates both inner indices as well, so updatePriceDisplay
                    // runs on a consistent selection.
                    selectUploadType(position);
                    updatePriceDisplay();
                }
            }
        });
    }

    // Formats a price with at most two decimals, dropping trailing zeros
    private String formatPrice(double price) {
        // Rounding to whole cents first absorbs floating error: 3.05 times 100 can land just under
        // 305, but Math.round gives 305, which splits into 3 whole units, tens digit 0 and units
        // digit 5, giving "3.05".
        long priceValue = Math.round(price * 100);
        long priceLarger = priceValue / 100;
        long priceSmaller = priceValue % 100;
        long priceSmallDecimalNum = priceSmaller / 10;
        long priceSmallFloatNum = priceSmaller % 10;
        StringBuilder sb = new StringBuilder();
        sb.append(priceLarger);
        // Once any cents exist, the tens digit is always written, so 3.05 keeps its zero. The
        // units digit is written only when nonzero, so 12.50 (1250 cents) becomes "12.5", and
        // 10.00 becomes "10".
        if (priceSmaller != 0) {
            sb.append(".").append(priceSmallDecimalNum);
            if (priceSmallFloatNum != 0) {
                sb.append(priceSmallFloatNum);
            }
        }
        return sb.toString();
    }

    // Keeps the same record time under the new upload type when it exists, else falls back to the first one
    private void selectUploadType(int index) {
        if (selectedUploadTypeIndex != index) {
            boolean serviceTimeSelected = false;
            // Reads the productSubtype under the old indices before they change. For example, if
            // the old group's subtype is 30 and the new upload type has groups 7 and 30, the loop
            // settles on i = 1.
            int oldSetviceTime = productList.get(selectedUploadTypeIndex).get(selectedRecordTimeIndex).get(0).productSubtype;
            for (int i=0; i<productList.get(index).size(); i++) {
                if (oldSetviceTime == productList.get(index).get(i).get(0).productSubtype) {
                    // At this point selectedUploadTypeIndex and selectedRecordTimeIndex still hold
                    // the old values, which selectServiceIndex needs in order to look up the
                    // previous serviceTime.
                    selectServiceIndex(index, i);
                    selectedRecordTimeIndex = i;
                    serviceTimeSelected = true;
                    break;
                }
            }
            if (!serviceTimeSelected) {
                selectServiceIndex(index, 0);
                selectedRecordTimeIndex = 0;
            }
            recordTimeAdapter.notifyDataSetChanged();
            // Assigned last because every call above reads the old value; the record and service
            // adapters re-read it when they rebind.
            selectedUploadTypeIndex = index;
            uploadTypeAdapter.notifyDataSetChanged();
        }
    }

    // Keeps the same service time in the new product group when it exists, else falls back to the first one
    private void selectServiceIndex(int selectedUpload, int selectedRecord) {
        // Precondition: all three current indices are valid. For example, if the old plan has
        // serviceTime 12 and the target group holds 1, 6 and 12, the index becomes 2; if no plan
        // matches, it drops to 0.
        int oldServiceCount = productList.get(selectedUploadTypeIndex).get(selectedRecordTimeIndex).get(selectedServiceIndex).serviceTime;
        boolean exist = false;
        for (int j=0; j<productList.get(selectedUpload).get(selectedRecord).size(); j++) {
            if (oldServiceCount == productList.get(selectedUpload).get(selectedRecord).get(j).serviceTime) {
                exist = true;
                selectedServiceIndex = j;
                break;
            }
        }
        if (!exist) {
            selectedServiceIndex = 0;
        }
        // The service list's size and labels depend on the target group, so it is refreshed even
        // when the index itself did not change.
        serviceTimeAdapter.notifyDataSetChanged();
    }

    private void loadProducts() {
        showLoading();
        // The first two arguments are empty strings and the region comes from CloudApi2. On
        // failure, productList stays null and none of the containers below is made visible.
        CloudApi2.getProductList("", "", CloudApi2.getRegionCode(), new CloudApi2.ResultCallback<List<List<List<CloudStorageInfo>>>>() {
            @Override
            public void onResult(boolean success, int resultCode, List<List<List<CloudStorageInfo>>> result) {
                hideLoading();
                if (success) {
                    productList = result;
                    nextButton.setVisibility(View.VISIBLE);
                    // Runs only after productList is assigned, because it indexes into it. All
                    // indices are still 0, which assumes each level of the result has at least one
                    // entry.
                    updatePriceDisplay();
                    findView(R.id.llBottomPriceContainer).setVisibility(View.VISIBLE);
                    findView(R.id.cloudProductLayout).setVisibility(View.VISIBLE);

                    // These null checks do not fire in practice, since initRecyclerViews runs
                    // before this request is started.
                    if (null != recordTimeAdapter) {
                        recordTimeAdapter.notifyDataSetChanged();
                    }
                    if (null != serviceTimeAdapter) {
                        serviceTimeAdapter.notifyDataSetChanged();
                    }
                    if (null != uploadTypeAdapter) {
                        uploadTypeAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void loadSubscriptionPrompt() {
        showLoading();
        // Called from onResume, so coming back from another screen, such as the subscription
        // manager, reruns the check.
        CloudApi2.getOrders("", true, new CloudApi2.ResultCallback<List<CloudOrderInfo>>() {
            @Override
            public void onResult(boolean success, int resultCode, List<CloudOrderInfo> result) {
                hideLoading();
                if (success && !result.isEmpty()) {
                    for (CloudOrderInfo order : result) {
                        // "".split(",") returns one empty element, so an empty device list is
                        // mapped to zero devices explicitly. With "a,b" and deviceCount 3, one
                        // slot is free and the order qualifies.
                        String[] uids = order.deviceList.isEmpty() ? new String[0] : order.deviceList.split(",");
                        // An active order that still has free device slots
                        if (order.endTime >= System.currentTimeMillis() && order.serviceTime != 7 && order.deviceCount > uids.length) {
                            String subscribedPrompt =  getString(R.string.cloud_subscription_product_subscribed_prompt);
                            String managerDevice =  getString(R.string.cloud_my_device_manager);
                            // The clickable span covers only the appended manager text. For a
                            // prompt 20 characters long and a manager label of 6 characters, the
                            // span runs from 20 to 26.
                            SpannableStringBuilder builder = new SpannableStringBuilder(subscribedPrompt + managerDevice);
                            builder.setSpan(new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    StatisticHelper.sendCloudProductSubscribeClick(CloudInternationalChooseProductActivity.this);
                                    startActivity(new Intent(CloudInternationalChooseProductActivity.this, CloudInternationalSubscriptionManagerActivity.class));
                                }
                            }, subscribedPrompt.length(), subscribedPrompt.length()+managerDevice.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            TextView subscribedText = (TextView) findView(R.id.subscribedPromptText);
                            subscribedText.setText(builder);
                            subscribedText.setVisibility(View.VISIBLE);
                            subscribedText.setMovementMethod(LinkMovementMethod.getInstance());
                            // Stops at the first qualifying order. If none qualifies, or the
                            // request fails, the prompt view is left as it was.
                            return;
                        }
                    }
                }
            }
        });
    }

    private void setFreeTrailStyle(TextView freeTrailView) {
        // Puts the icon at the left of the title, with padding converted from 10 dp to pixels.
        freeTrailView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cloud_pay, 0, 0, 0);
        freeTrailView.setCompoundDrawablePadding(DensityUtil.dp2px(10.0F));
    }

    @Override
    public void onClick(View v) {
        // The base activity handles the click first; this switch then reacts to ids from this
        // screen and its popups.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnNext:
                // Buying requires the consent image to be selected.
                if (!agreementImage.isSelected()) {
                    getDialogHelper().showToast(R.string.cloud_international_servcer_not_agree_toast);
                } else {
                    onBuyClick();
                }
                break;
            case R.id.freeTrailLabel:
                // Makes free trial the active option by deselecting the coupon title; startPayment
                // reads these two selected states.
                freeTrailTitleView.setSelected(true);
                couponTitleView.setSelected(false);
                break;
            case R.id.couponLabel:
                // Opens the coupon popup, or closes it if it is already showing.
                showCouponPopup();
                break;
            case R.id.closePopWindow:
                couponPopWindow.dismiss();
                break;
            case R.id.serviceAgreementImage:
                // Flips the consent state on each tap.
                agreementImage.setSelected(!agreementImage.isSelected());
                break;
            case R.id.llCloudIconContainer:
            case R.id.llCloudIconContainer2:
                StatisticHelper.sendCloudIntroduceClick(this);
                String serviceDescPageUrl = "https://api-activity.camera-vendor.example/CloudServiceIntroduction.html";
                // The introduction page depends on the region; regions other than the two checked
                // keep the default page.
                if (RegionHelper.isChina()) {
                    serviceDescPageUrl = "https://api-activity.camera-vendor.example/valueAddedServicePrivilegeInt.html";
                } else if(RegionHelper.isEu()){
                    serviceDescPageUrl = "https://api-activity.camera-vendor.example/CloudServiceIntroduction-eu.html";
                }
                Intent intent = new Intent(this, CloudInternationalWebActivity.class);
                intent.putExtra("path", serviceDescPageUrl);
                intent.putExtra("INTENT_FROM", 1);
                startActivity(intent);
                break;
            case R.id.servicePriceTable:
                // A configured price page takes priority. The region fallback is used only when
                // the configured value is empty or null.
                String url = ConfigStore.getCloudStoragePrice();
                if(TextUtils.isEmpty(url)) {
                    if(RegionHelper.isUsa()) {
                        url = "https://api.camera-tech.example/homecamera/cloud_price_plans.html";
                    } else {
                        url = "https://api.camera-tech.example/homecamera/cloud_price_plans_euro.html";
                    }
                }
                WebViewActivity.open(this, "", url);
                break;
            case R.id.serviceCodeChannelBtn:
                showServiceCodeDialog();
                break;
            // Button inside the trial popup: it closes the popup and records the confirmation.
            case R.id.btnCloudTrial:
                if (trialPopWindow != null) {
                    trialPopWindow.dismiss();
                }
                StatisticHelper.sendFreeTrialOkClick(this);
                break;
            case R.id.serviceDescriptionLink:
                String desc = "https://api.camera-tech.example/homecamera/yut_2_cloud_ios_en.html";
                if(RegionHelper.isChina()) {
                    desc = "http://www.camera-vendor.example/yun/question_iap.html";
                } else if (RegionHelper.isEu() || RegionHelper.isIsrael()) {
                    desc = "https://api.camera-tech.example/homecamera/yut_2_cloud_ios_eu.html";
                }
                WebViewActivity.open(this, "", desc);
                break;
            // Buttons of the charge-success popup: "later" closes this screen, "now" opens the
            // subscription manager and then closes this screen, and the close button only
            // dismisses the popup.
            case R.id.managerLater:
                if (chargeSuccessPopWindow != null) {
                    chargeSuccessPopWindow.dismiss();
                }
                finish();
                StatisticHelper.sendChargeCardManageDevice(this, false);
                break;
            case R.id.managerNow:
                if (chargeSuccessPopWindow != null) {
                    chargeSuccessPopWindow.dismiss();
                }
                StatisticHelper.sendChargeCardManageDevice(this, true);
                startActivity(new Intent(this, CloudInternationalSubscriptionManagerActivity.class));
                finish();
                break;
            case R.id.closeManagerPopWindow:
                if (chargeSuccessPopWindow != null) {
                    chargeSuccessPopWindow.dismiss();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the subscribed-device prompt every time the screen comes to the front.
        loadSubscriptionPrompt();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stayTime comes from the base activity.
        StatisticHelper.sendSubscriptionStatusTime(this, stayTime);
    }

    // Shows the free trial prompt once per user
    private void showTrialPopup() {
        UserInfo user = UserManager.getInstance().getUser();
        // The key joins a fixed prefix with the user name, so each account gets its own flag.
        boolean isShown = PreferenceHelper.getInstance().getBoolean("CLOUD_INTERNATIONAL_TRIAL_PROMPT" + user.getUserName(), false);
        // Without a free trial, or once the flag is set, nothing is shown.
        if (hasFreeTrail && !isShown) {
            if (trialPopWindow == null) {
                View v = getLayoutInflater().inflate(R.layout.pop_cloud_international_trial, null);
                v.findViewById(R.id.btnCloudTrial).setOnClickListener(this);
                trialPopWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                trialPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        // Restores the background dimmed to half alpha when the popup was shown.
                        getDialogHelper().setBackgroundAlpha(1f, true);
                    }
                });
                // The flag is written when the window is first built, before the user dismisses
                // it, so the prompt counts as seen as soon as it appears.
                PreferenceHelper.getInstance().putBoolean("CLOUD_INTERNATIONAL_TRIAL_PROMPT" + user.getUserName(), true);
            }
            trialPopWindow.setFocusable(true);
            trialPopWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            getDialogHelper().setBackgroundAlpha(0.5f, true);
        }
    }

    private void showChargeSuccessPopup() {
        // Built once and reused for later redemptions. Its three buttons are routed to the
        // matching onClick cases.
        if (chargeSuccessPopWindow == null) {
            View v = getLayoutInflater().inflate(R.layout.pop_cloud_charge_card_success, null);
            v.findViewById(R.id.closeManagerPopWindow).setOnClickListener(this);
            v.findViewById(R.id.managerLater).setOnClickListener(this);
            v.findViewById(R.id.managerNow).setOnClickListener(this);
            chargeSuccessPopWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            chargeSuccessPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    getDialogHelper().setBackgroundAlpha(1f, true);
                }
            });
        }
        chargeSuccessPopWindow.setFocusable(true);
        chargeSuccessPopWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        getDialogHelper().setBackgroundAlpha(0.5f, true);
    }

    private void showCouponPopup() {
        // The popup and its adapter are built on first use and then reused for every later
        // opening.
        if(couponPopWindow == null) {
            View customCouponView = getLayoutInflater().inflate(R.layout.pop_use_coupon, null);
            customCouponView.findViewById(R.id.closePopWindow).setOnClickListener(this);
            // The adapter holds couponList itself, so loadCoupons can clear and refill the list in
            // place and just call notifyDataSetChanged.
            couponAdapter = new CouponAdapter(this, true, couponList);
            ListView listView = (ListView) customCouponView.findViewById(R.id.popCouponListView);
            listView.setOnItemClickListener(this);
            listView.setAdapter(couponAdapter);
            couponPopWindow = new PopupWindow(customCouponView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            couponPopWindow.setAnimationStyle(R.style.popAlarmAnimation);
            couponPopWindow.setOutsideTouchable(true);
            // Together with setOutsideTouchable, a background drawable lets a tap outside the
            // popup dismiss it.
            couponPopWindow.setBackgroundDrawable(new BitmapDrawable());
            couponPopWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            couponPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The coupon title becomes selected only if a real coupon, not the -1 entry,
                    // is selected. Choosing the no-coupon entry leaves both titles as they were.
                    for (UserCouponInfo couponInfo : couponList) {
                        if (couponInfo.isSelect && couponInfo.skuGroupId != -1) {
                            freeTrailTitleView.setSelected(false);
                            couponTitleView.setSelected(true);
                            break;
                        }
                    }
                    getDialogHelper().setBackgroundAlpha(1f, false);
                }
            });
        }
        if(couponPopWindow.isShowing()) {
            couponPopWindow.dismiss();
        } else {
            // The popup appears right away with the previous list contents, and the list is
            // refreshed when the coupon request returns.
            loadCoupons();
            getDialogHelper().setBackgroundAlpha(0.5f, true);
            couponPopWindow.setFocusable(true);
            couponPopWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    private void showServiceCodeDialog() {
        StatisticHelper.sendChargeCardClick(this);
        // A new view is inflated for each dialog, so every dialog starts at step one with the
        // input field visible.
        final View customServiceCodeView = getLayoutInflater().inflate(R.layout.dialog_service_code, null);
        final EditText serviceCodeEdit = (EditText) customServiceCodeView.findViewById(R.id.serviceCodeEditPassword);
        final View serviceCodeLayout = customServiceCodeView.findViewById(R.id.serviceCodeLayout);
        getDialogHelper().showCustomDialog(customServiceCodeView, false, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment fragment) {
                fragment.dismiss();
                // The cancel statistic is sent only when the dialog is in its second step, where
                // the input field is hidden.
                if (serviceCodeEdit.getVisibility() != View.VISIBLE) {
                    StatisticHelper.sendChargeCardConfirm(CloudInternationalChooseProductActivity.this, false);
                }
            }

            @Override
            public void onConfirm(final SimpleDialogFragment fragment) {
                // First step verifies the entered code, second step uses it
                if (serviceCodeEdit.getVisibility() == View.VISIBLE) {
                    // Stored in the field, not a local, because the second confirm submits this
                    // value after the input is hidden.
                    serviceCode = serviceCodeEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(serviceCode)) {
                        getDialogHelper().showToastError(R.string.cloud_service_choose_service_code_password_empty);
                    } else {
                        showLoading();
                        CloudApi2.verifyServiceCode("", serviceCode, new CloudApi2.ResultCallback<RecordInfo>() {
                            @Override
                            public void onResult(boolean success, int resultCode, RecordInfo result) {
                                hideLoading();
                                // This result code is checked before the success flag, so it gets
                                // its own message in any case.
                                if (resultCode == 51018) {
                                    getDialogHelper().showToastError(R.string.cloud_service_choose_password_invalid);
                                } else if (success && null != result) {
                                    // result.size is compared with the current time in
                                    // milliseconds; a lower value is reported as expired.
                                    if (result.size < System.currentTimeMillis()) {
                                        getDialogHelper().showToastError(R.string.cloud_service_choose_service_code_expired);
                                        StatisticHelper.sendChargeCardCheckFailure(CloudInternationalChooseProductActivity.this, 1);
                                    } else if (result.status == 1) {
                                        getDialogHelper().showToastError(R.string.cloud_service_choose_service_code_used);
                                        StatisticHelper.sendChargeCardCheckFailure(CloudInternationalChooseProductActivity.this, 0);
                                    } else {
                                        String type = CloudApi2.formatServiceCodeName(CloudInternationalChooseProductActivity.this, result.channel, result.type, result.locked);
                                        String time = TimeUtil.formatDateRange(result.startTime, result.endTime);
                                        // Hiding the input moves the dialog to step two, so the
                                        // next confirm takes the submit branch below.
                                        serviceCodeEdit.setVisibility(View.GONE);
                                        serviceCodeLayout.setVisibility(View.VISIBLE);
                                        TextView title = (TextView) customServiceCodeView.findViewById(R.id.serviceCodeTitle);
                                        TextView typeName = (TextView) customServiceCodeView.findViewById(R.id.serviceCodeTypeText);
                                        TextView timeText = (TextView) customServiceCodeView.findViewById(R.id.serviceCodeTimeText);
                                        title.setText(R.string.cloud_service_choose_service_code_use);
                                        typeName.setText(getString(R.string.cloud_service_choose_service_code_content) + type);
                                        timeText.setText(getString(R.string.cloud_payment_order_service_date) + time);
                                    }
                                } else {
                                    getDialogHelper().showToastError(R.string.cloud_service_choose_service_code_fail);
                                    StatisticHelper.sendChargeCardCheckFailure(CloudInternationalChooseProductActivity.this, 2);
                                }
                            }
                        });
                    }
                } else {
                    // Second step: submits the serviceCode saved in step one, with the region from
                    // CloudApi2.
                    StatisticHelper.sendChargeCardConfirm(CloudInternationalChooseProductActivity.this, true);
                    showLoading();
                    CloudApi2.submitServiceCode("", "", CloudApi2.getRegionCode(), "9", serviceCode, "", new CloudApi2.ResultCallback<Map<String, Object>>() {
                        @Override
                        public void onResult(boolean success, int resultCode, Map<String, Object> result) {
                            hideLoading();
                            if (success) {
                                // The dialog closes only on success; on failure it stays open in
                                // step two so the user can retry.
                                fragment.dismiss();
                                StatisticHelper.sendChargeCardActivateSuccess(CloudInternationalChooseProductActivity.this);
                                showChargeSuccessPopup();
                            } else {
                                getDialogHelper().showToastError(R.string.cloud_service_choose_service_code_fail);
                            }
                        }
                    });
                }
            }
        });
    }

    private void updatePriceDisplay() {
        // Precondition: productList is loaded and all three indices are valid; it is called only
        // after loadProducts has succeeded.
        final CloudStorageInfo storageInfo = productList.get(selectedUploadTypeIndex).get(selectedRecordTimeIndex).get(selectedServiceIndex);
        final CloudStorageInfo defaultStorage = productList.get(selectedUploadTypeIndex).get(selectedRecordTimeIndex).get(0);
        // Savings compared with the first plan's price per service time unit
        double priceReduced = defaultStorage.productPrice / defaultStorage.serviceTime * storageInfo.serviceTime - storageInfo.productPrice;
        if (priceReduced > 0) {
            String priceFormat = String.format("%.2f", priceReduced);
            String formattedText = CloudApi2.getCurrencySymbol() + priceFormat;
            priceReducedText.setText(Html.fromHtml(String.format(getString(R.string.cloud_order_price_saved), formattedText)));
            priceReducedText.setVisibility(View.VISIBLE);
        } else {
            priceReducedText.setVisibility(View.GONE);
        }
        // Unlike formatPrice, this always shows two decimals, so 12.5 appears here as "12.50".
        priceText.setText(CloudApi2.getCurrencySymbol() + String.format("%.2f", storageInfo.productPrice));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clears every flag first, so exactly one coupon, possibly the -1 entry, ends up selected.
        for(UserCouponInfo couponInfo : couponList) {
            couponInfo.isSelect = false;
        }
        UserCouponInfo couponInfo = couponList.get(position);
        couponInfo.isSelect = true;
        // The -1 entry, which loadCoupons appends, resets couponCode and couponTime to their
        // no-coupon values.
        if(couponInfo.skuGroupId == -1) {
            couponCode = "";
            couponTime = 0;
            couponDescriptionView.setText(R.string.coupon_not_use_coupons);
        } else {
            couponTime = couponInfo.couponTime;
            couponCode = couponInfo.couponCode;
            couponDescriptionView.setText(String.format(getString(R.string.coupon_gift_cloud), couponInfo.couponTime));
        }
        couponAdapter.notifyDataSetChanged();
    }

    private void loadCoupons() {
        showLoading();
        CloudApi2.getUserCoupons(new CloudApi2.ResultCallback<List<UserCouponInfo>>() {
            @Override
            public void onResult(boolean success, int resultCode, List<UserCouponInfo> result) {
                hideLoading();
                // Cleared even on failure, so a failed request leaves only the no-coupon entry.
                couponList.clear();
                if(success) {
                    // Filters against the plan selected right now; changing the group clears the
                    // coupon text for this reason.
                    CloudStorageInfo info = productList.get(selectedUploadTypeIndex).get(selectedRecordTimeIndex).get(selectedServiceIndex);
                    for(UserCouponInfo couponInfo : result) {
                        // Because && binds tighter than ||, a coupon with skuGroupId 0 passes for
                        // any plan. Any other coupon must match both isSupportAllDay and
                        // productSubtype, and in every case it must be neither used nor expired.
                        if(!couponInfo.isUsed && !couponInfo.isExpired &&
                                (couponInfo.skuGroupId == 0 || couponInfo.isSupportAllDay == info.isSupportAllDay && couponInfo.cloudProductSubtype == info.productSubtype)) {
                            couponList.add(couponInfo);
                        }
                    }
                }
                // 不使用优惠券
                UserCouponInfo couponInfo = new UserCouponInfo(-1);
                // Always appended last, so the list shown is never empty.
                couponList.add(couponInfo);
                couponAdapter.notifyDataSetChanged();
            }
        });
    }

    private void onBuyClick() {
        // enterTime comes from the base activity; the difference is the time from opening the
        // screen to the first buy click.
        if(!hasPaidBuyClick) {
            hasPaidBuyClick = true;
            StatisticHelper.sendSubscribeNowTime(this, System.currentTimeMillis() - enterTime);
        }
        StatisticHelper.sendConfirmSubscribeClick(this);
        // With no device id there is nothing to activate, so payment starts directly.
        if(TextUtils.isEmpty(uid)) {
            startPayment();
        } else {
            showLoading();
            CloudApi2.activateDevice(uid, new CloudApi2.ResultCallback<String>() {
                @Override
                public void onResult(boolean success, int resultCode, String result) {
                    hideLoading();
                    if(success) {
                        // An empty result lets payment proceed. Any other result is placed into a
                        // message, and payment is not started.
                        if(TextUtils.isEmpty(result)) {
                            startPayment();
                        } else {
                            String message = String.format(getString(R.string.cloud_international_subscription_device_active_prompt), result);
                            getDialogHelper().showMessage(message, R.string.ok, null);
                        }
                    } else {
                        // On a request failure, only an error toast is shown and the user stays on
                        // this screen.
                        getDialogHelper().showToastError(R.string.request_load_fail);
                    }
                }
            });
        }
    }

    private void startPayment() {
        // Reads all three indices, so the plan sent is the one whose price is shown in the footer.
        CloudStorageInfo info = productList.get(selectedUploadTypeIndex).get(selectedRecordTimeIndex).get(selectedServiceIndex);
        Intent intent = new Intent(getApplicationContext(), CloudInternationalChoosePaymentActivity.class);
        intent.putExtra("uid", uid);
        intent.putExtra("cloudCouponTime", couponTime);
        intent.putExtra("cloudCouponCode", couponCode);
        // These flags come from the two title selected states, which the free trial label, the
        // coupon popup dismiss handler and initViews set.
        intent.putExtra("is_free_use", freeTrailTitleView.isSelected());
        intent.putExtra("is_coupon_use", couponTitleView.isSelected());
        intent.putExtra("INTENT_PRODUCT_STORAGE", info);
        // Opens the payment screen for a result, passing the plan object and the coupon values set
        // by onItemClick.
        startActivityForResult(intent, 4006);
    }
}

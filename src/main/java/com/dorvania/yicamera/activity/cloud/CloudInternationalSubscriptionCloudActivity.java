/*
 * Shows the cloud subscription state for the camera named by the "uid" extra, above a swipeable
 * banner of pictures. On each resume, CloudApi2 is first asked whether free use applies, and then
 * the orders are loaded. The free-use flag and the picked order are fields that these callbacks
 * set and that the click handler reads later, so the buttons act on the most recent load. The
 * banner pages and indicator dots are built once in onCreate from config. The pager adapter and
 * page listener read the same imageUrls list, and a Handler runnable advances the pager every five
 * seconds.
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.CloudStorageJson;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class CloudInternationalSubscriptionCloudActivity extends CloudInternationalBuyBaseActivity implements ViewPager.OnPageChangeListener{
    private TextView serviceTimeView, serviceStateView, currentServiceView, cloudStateText;
    private RelativeLayout cloudStateLayout;
    private Button subscribeButton, viewSubscriptionButton;
    private boolean isFreeUse;
    private CloudOrderInfo chosenOrder;
    private ViewPager serviceViewPager;
    private ImageView[] pageImages;
    private ImageView[] indicatorImages;
    private List<String> imageUrls;
    /**
     * Page the auto-scroll runnable moves to next. It starts at 1, so the first tick goes from
     * page 0 to page 1. After that, onPageSelected sets it to the page after the current one.
     */
    private int nextPageIndex = 1;
    private Handler handler = new Handler();
    /**
     * Each post runs this only once and it never reposts itself. The next post comes from
     * onPageSelected when the page change lands, and that keeps the cycle going.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            serviceViewPager.setCurrentItem(nextPageIndex);
        }
    };
    private String uid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_international_subscription_cloud);
        setTitle(R.string.cloud_international_service_type_title);
        addMenuItem(R.id.my_order, R.string.cloud_international_my_order);
        // This uid keys every CloudApi2 call and the device lookup below, so it must be read
        // before any of them.
        uid = getIntent().getStringExtra("uid");
        imageUrls = new ArrayList<>();
        // Must run after imageUrls exists and before the adapter is set, because getCount and
        // instantiateItem read the list and the pageImages array that this call fills.
        initIndicators();
        serviceTimeView = (TextView) findView(R.id.serviceTime);
        serviceStateView = (TextView) findView(R.id.serviceState);
        currentServiceView = (TextView) findView(R.id.currentService);
        cloudStateText = (TextView) findView(R.id.cloudStateText);
        cloudStateLayout = (RelativeLayout) findView(R.id.cloudStateLayout);
        subscribeButton = (Button) findView(R.id.btnSubscription);
        viewSubscriptionButton = (Button) findView(R.id.btnViewSubscription);

        serviceViewPager = (ViewPager) findView(R.id.serviceViewPager);
        serviceViewPager.setAdapter(new ImagePagerAdapter());
        serviceViewPager.addOnPageChangeListener(this);

        subscribeButton.setOnClickListener(this);
        viewSubscriptionButton.setOnClickListener(this);

        // Subscribing is greyed out and disabled when the device is not in DevicesManager or its
        // shareType is nonzero. Only a locally known device with shareType 0 keeps the button
        // active.
        final DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        if (deviceInfo == null || deviceInfo.shareType != 0) {
            subscribeButton.setEnabled(false);
            subscribeButton.setTextColor(getResources().getColor(R.color.white50));
            subscribeButton.setBackgroundColor(getResources().getColor(R.color.live_pgc_bt_comment_gray));
        }
        // First auto-scroll tick, five seconds after creation. Later ticks are scheduled from
        // onPageSelected.
        handler.postDelayed(autoScrollRunnable, 5 * 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // State is reloaded on every resume, so coming back from the product chooser or the detail
        // screen redraws it from fresh data.
        loadSubscriptionState();
    }

    /**
     * Chains two requests. The free-use answer is stored before loadOrders starts, because the
     * no-orders branch reads isFreeUse to pick its text.
     */
    private void loadSubscriptionState() {
        showLoading();
        CloudApi2.checkFreeUse(uid,new CloudApi2.ResultCallback<Boolean>() {
            @Override
            public void onResult(boolean success, int errorCode, Boolean isFree) {
                dismissLoading();
                // Stored without checking success. loadOrders is started only from this callback,
                // so the order handling always sees the value just received.
                isFreeUse = isFree;
                loadOrders();
            }
        });
    }

    private void loadOrders() {
        showLoading();
        CloudApi2.getOrders(uid,true, new CloudApi2.ResultCallback<List<CloudOrderInfo>>() {
            @Override
            public void onResult(boolean success, int errorCode, List<CloudOrderInfo> result) {
                dismissLoading();
                // On failure nothing is changed, and the screen keeps whatever the previous load
                // showed.
                if (success) {
                    cloudStateLayout.setVisibility(View.VISIBLE);
                    if (!result.isEmpty()) {
                        // The extras identify one service period and default to 0 when absent. In
                        // that case only an order whose start and end times are both 0 would
                        // match, and otherwise the first order is used.
                        long startTime = getIntent().getLongExtra("CLOUD_SERVICE_START_TIME", 0);
                        long endTime = getIntent().getLongExtra("CLOUD_SERVICE_END_TIME", 0);
                        chosenOrder = null;
                        for (CloudOrderInfo cloudOrderInfo : result) {
                            // Both times must match exactly. An order that matches only its start
                            // time is skipped.
                            if (cloudOrderInfo.serviceStartTime == startTime && cloudOrderInfo.serviceEndTime == endTime) {
                                chosenOrder = cloudOrderInfo;
                                break;
                            }
                        }
                        // chosenOrder is chosen afresh on every reload from the newly loaded
                        // orders.
                        if (chosenOrder == null) {
                            chosenOrder = result.get(0);
                        }
                        findView(R.id.useContentLayout).setVisibility(View.VISIBLE);
                        cloudStateText.setText(R.string.cloud_international_subscription_cloud_using);
                        // && binds tighter than ||, so this reads (state 3 and already ended) or
                        // state 7. A state-3 order that ended yesterday shows the subscribe button
                        // and the "used" text. A state-3 order ending next month shows the
                        // view-subscription button and keeps the "using" text.
                        if (chosenOrder.state == 3 && chosenOrder.serviceEndTime < System.currentTimeMillis() || chosenOrder.state == 7) {
                            subscribeButton.setVisibility(View.VISIBLE);
                            viewSubscriptionButton.setVisibility(View.GONE);
                            cloudStateText.setText(R.string.cloud_international_subscription_cloud_used);
                            cloudStateText.setTextColor(getResources().getColor(R.color.cloud_manager_add_device));
                        } else {
                            subscribeButton.setVisibility(View.GONE);
                            viewSubscriptionButton.setVisibility(View.VISIBLE);
                        }
                        String service = "";
                        // getServiceStateRes returns -1 when it has no string, and then only the
                        // label is shown, with an empty suffix.
                        int serviceResId = CloudApi2.getServiceStateRes(chosenOrder);
                        if(serviceResId != -1) {
                            service = getString(serviceResId);
                        }
                        // Trial orders show their trial period. All other orders show the
                        // start-to-end date range.
                        if (chosenOrder.isTrial) {
                            serviceTimeView.setText(getString(R.string.cloud_payment_order_service_date_trial) + TimeUtil.formatTrialPeriod(chosenOrder.trialPeriod));
                        } else {
                            serviceTimeView.setText(getString(R.string.cloud_payment_order_service_date) + TimeUtil.formatDateRange(chosenOrder.serviceStartTime, chosenOrder.serviceEndTime));
                        }
                        serviceStateView.setText(getString(R.string.cloud_international_subscription_service_state) + service);
                        currentServiceView.setText(getString(R.string.cloud_international_subscription_current_service) + CloudApi2.getServiceName(CloudInternationalSubscriptionCloudActivity.this,chosenOrder));

                    } else {
                        // With no orders, the description and the subscribe button are shown. When
                        // free use applies, the state text and background are left as the layout
                        // or an earlier load set them.
                        TextView serviceDescriptionView = (TextView) findView(R.id.serviceDescription);
                        if(!isFreeUse) {
                            cloudStateText.setText(R.string.cloud_international_subscription_cloud_no_subscription);
                            serviceDescriptionView.setText(R.string.cloud_international_subscription_not_explain);
                            cloudStateLayout.setBackgroundResource(R.drawable.ic_cloud_subscription_title_bg2);
                        }
                        subscribeButton.setVisibility(View.VISIBLE);
                        serviceDescriptionView.setVisibility(View.VISIBLE);

                    }
                }
            }
        });
    }

    @Override
    public void onMenuItemClick(View v) {
        super.onMenuItemClick(v);
        if (v.getId() == R.id.my_order) {
            launchActivity(CloudInternationalMySubscriptionActivity.class);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnSubscription:
                Intent intent = new Intent(CloudInternationalSubscriptionCloudActivity.this,CloudInternationalChooseProductActivity.class);
                // The chooser receives the free-use flag. Any change it makes is picked up by the
                // reload in onResume.
                intent.putExtra("is_free_use",isFreeUse);
                startActivityForResult(intent,4008);
                break;
            case R.id.btnViewSubscription:
                Intent detailIntent = new Intent(CloudInternationalSubscriptionCloudActivity.this,CloudInternationalSubscriptionDetailActivity.class);
                // The order picked by the last successful load is handed over. The detail screen
                // reads it back under the key "chooseOrder".
                detailIntent.putExtra("chooseOrder",chosenOrder);
                startActivity(detailIntent);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The modulo makes the banner loop. With 4 pages, selecting page 3 sets the next index to
        // (3+1)%4 = 0.
        nextPageIndex = (position + 1) % imageUrls.size();
        // Any pending tick is removed before reposting, so a manual swipe restarts the five-second
        // countdown and ticks never pile up.
        handler.removeCallbacks(autoScrollRunnable);
        handler.postDelayed(autoScrollRunnable, 5 * 1000);
        // Exactly one dot, the one for the shown page, ends up selected.
        for (int i = 0; i < imageUrls.size(); i++) {
            if (i == position) {
                indicatorImages[i].setSelected(true);
            } else {
                indicatorImages[i].setSelected(false);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void initIndicators() {
        // The config supplies picture indexes, and each index is turned into one picture URL in
        // config order.
        CloudStorageJson cloudStorageJson = ConfigStore.getCloudStorage();
        if (cloudStorageJson != null && cloudStorageJson.indexes != null) {
            for (Integer index : cloudStorageJson.indexes) {
                String url = ConfigStore.getCloudStoragePic(index);
                imageUrls.add(url);
            }
        }
        // without configured pictures, show four empty pages
        if (imageUrls.size() == 0) {
            for (int i = 0; i < 4; i++) {
                imageUrls.add("");
            }
        }

        ViewGroup tipsGroup = (ViewGroup) findViewById(R.id.tipsGroup);
        // Both arrays are sized from the final list, giving one dot and one page view per URL,
        // including the four empty fallback entries.
        indicatorImages = new ImageView[imageUrls.size()];
        pageImages = new ImageView[imageUrls.size()];

        for (int i = 0; i < imageUrls.size(); i++) {

            ImageView imageView = new ImageView(CloudInternationalSubscriptionCloudActivity.this);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil.dip2px(15), DensityUtil.dip2px(15)));
            imageView.setImageResource(R.drawable.guide_point);
            indicatorImages[i] = imageView;
            if (i == 0) {
                indicatorImages[i].setSelected(true);
            } else {
                indicatorImages[i].setSelected(false);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The 5dp margins on each side space the dots apart inside tipsGroup.
            params.leftMargin = DensityUtil.dip2px(5);
            params.rightMargin = DensityUtil.dip2px(5);
            tipsGroup.addView(imageView, params);

            // Page views are created once here and reused. instantiateItem adds and returns these
            // same instances instead of creating new ones.
            ImageView pageImage = new ImageView(CloudInternationalSubscriptionCloudActivity.this);
            pageImage.setScaleType(ImageView.ScaleType.FIT_XY);
            pageImage.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            pageImages[i] = pageImage;
        }
    }

    private final class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is its ImageView, so identity comparison is enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final String url = imageUrls.get(position);
            // Glide loads the URL into that page's cached ImageView, and the placeholder shows
            // until the bitmap arrives.
            com.bumptech.glide.Glide.with(CloudInternationalSubscriptionCloudActivity.this).load(url).asBitmap()
                    .placeholder(R.drawable.img_camera_pic_def).dontAnimate().into(pageImages[position]);
            container.addView(pageImages[position], 0);
            return pageImages[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same cached view, so it can be added again when the user pages back to
            // this position.
            container.removeView(pageImages[position]);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending tick so the runnable never touches the pager after the activity is
        // gone.
        handler.removeCallbacks(autoScrollRunnable);
    }
}

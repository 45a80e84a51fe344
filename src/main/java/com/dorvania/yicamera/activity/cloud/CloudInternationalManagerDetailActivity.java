/*
 * Shows one cloud-storage order's bound cameras and lets the user add cameras, remove cameras or
 * cancel the subscription. The order arrives in the intent; its comma-separated id and nickname
 * strings are split into boundDevices with a parallel checkedStates list, and DeviceAdapter draws
 * that list with an add-device footer. Adding goes through a bottom popup of candidate cameras, an
 * activation check and an order update; removing uses an edit mode with per-row checks and another
 * order update. A successful cancel can lead to a feedback page and then, in the USA region only,
 * a one-time offer popup that finishes the activity when dismissed. When the activity is
 * destroyed, every device whose binding changed since it opened is queued for sync.
 */
package com.dorvania.yicamera.activity.cloud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.adapter.BaseRecyclerAdapter;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.CloudOrderInfo;
import com.dorvania.yicamera.bean.CloudStorageInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.HeaderPair;
import com.dorvania.yicamera.bean.SortableItem;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.view.CenterTextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Serves as click target for the bound-device ListView rows (only while in edit mode) and, through
 * onItemClick2, for the cards in the choose-device popup.
 */
public class CloudInternationalManagerDetailActivity extends SimpleBarRootActivity
        implements AdapterView.OnItemClickListener, BaseRecyclerAdapter.ItemClickListener {

    /**
     * Bound devices as parsed from the order; key is the device id and value the nickname. Index i
     * here always matches index i in checkedStates, because setBoundDevices and setEditMode
     * rebuild both together.
     */
    private List<HeaderPair> boundDevices;
    /**
     * Per-row remove checks for edit mode, one entry per bound device, reset to all false whenever
     * the bound list is rebuilt or edit mode is left.
     */
    private List<Boolean> checkedStates;
    private ListView managerListView;
    private Button removeDeviceButton;
    private Button cancelSubscriptionButton;
    /**
     * Choose-device popup, built on first use and then reused; its dismiss listener resets
     * selectedCount.
     */
    private PopupWindow devicePopup;
    private BaseRecyclerAdapter chooseDeviceAdapter;
    /**
     * Candidate devices for the popup, fetched anew each time the popup opens; the recycler
     * adapter reads this field directly, so reassigning it plus notifyDataSetChanged shows the new
     * list.
     */
    private List<SortableItem> chooseDevices;
    private TextView managerTitleText;
    private TextView selectDeviceCountText;
    private View footerView;
    /**
     * Number of new devices ticked in the popup; it does not include devices already bound to the
     * order.
     */
    private int selectedCount;
    private TextView addDeviceCountText;
    private DeviceAdapter adapter;
    private CloudOrderInfo order;
    /**
     * True while the list shows remove checkboxes; toggled from the title-bar menu item and
     * cleared by back.
     */
    private boolean editMode;

    /**
     * A value of -1 means no subtype-7 package has been loaded. showLatestPackagePopup only
     * finishes the activity while it stays -1.
     */
    private int latestPackageMonths = -1;
    /**
     * Price of the loaded subtype-7 offer, shown with two decimals after the currency symbol.
     */
    private double latestPackagePrice;
    private PopupWindow latestPackagePopup;
    /**
     * Intent flag that makes a successful cancel skip the feedback web page.
     */
    private boolean orderHadCancel = false;
    /**
     * Intent flag that suppresses the latest-package offer after a cancel.
     */
    private boolean orderHadServiceTime7 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be looked up after the layout is set, so the order of these calls matters.
        setContentView(R.layout.activity_international_manager_detail);
        setTitle(R.string.cloud_international_subscription_manager_detail_title);
        addTextMenuItem(R.id.subscription_manager, R.string.cloud_international_subscription_manager_detail_subtitle);
        managerTitleText = (TextView) findView(R.id.subscription_manager);

        checkedStates = new ArrayList<>();
        boundDevices = new ArrayList<>();
        managerListView = (ListView) findView(R.id.managerListview);
        removeDeviceButton = (Button) findView(R.id.removeDevice);
        cancelSubscriptionButton = (Button) findView(R.id.cancelSubscription);
        footerView = getLayoutInflater().inflate(R.layout.item_cloud_manager_detail_bottom, null);
        addDeviceCountText = (TextView) footerView.findViewById(R.id.addDeviceCountText);

        // The order must be present in the intent: it is read here and then dereferenced
        // throughout without a null check.
        order = (CloudOrderInfo) getIntent().getSerializableExtra("chooseOrder");
        orderHadCancel = getIntent().getBooleanExtra("cloudOrderHadCancel", false);
        orderHadServiceTime7 = getIntent().getBooleanExtra("CLOUD_ORDER_HAD_SERVICE_TIME7", false);
        // Fills boundDevices and checkedStates before the footer count and adapter below read
        // their sizes.
        setBoundDevices(order.deviceIds, order.deviceNicknames);

        // For example, with maxDeviceCount 4 and 3 bound devices the footer stays enabled and
        // reports 1 free slot.
        updateAddDeviceCount(checkedStates.size());
        adapter = new DeviceAdapter();
        // On older Android versions a ListView footer must be added before setAdapter, which is
        // why this call comes first.
        managerListView.addFooterView(footerView);
        managerListView.setAdapter(adapter);

        removeDeviceButton.setOnClickListener(this);
        cancelSubscriptionButton.setOnClickListener(this);
        // The footer is routed to onClick, which dispatches on the clicked view's id.
        footerView.setOnClickListener(this);

        TextView serviceTypeView = (TextView) findView(R.id.serviceType);
        String orderTypeText = getString(R.string.cloud_international_subscription_order_service);
        // purchaseType 1 hides the cancel button and drops the order-type prefix; otherwise status
        // 3 or 7 leaves the button visible but disabled with a cancelled label.
        if (order.purchaseType == 1) {
            cancelSubscriptionButton.setVisibility(View.GONE);
            orderTypeText = "";
        } else if (order.status == 3 || order.status == 7) {
            cancelSubscriptionButton.setEnabled(false);
            cancelSubscriptionButton.setText(R.string.cloud_international_subscription_subscription_cancelled);
        }
        serviceTypeView.setText(orderTypeText + CloudApi2.getServiceDescription(this, order));

        // The offer popup is only ever shown in the USA region, so the package is only fetched
        // there; elsewhere latestPackageMonths stays -1.
        if (RegionHelper.isUsa()) {
            loadLatestPackage();
        }
    }

    /**
     * Fetches the product catalogue for the current region and remembers the first listed package,
     * which showLatestPackagePopup later offers after a cancellation.
     */
    private void loadLatestPackage() {
        showLoading();
        CloudApi2.queryCloudStorageInfo("", "", CloudApi2.getRegionCode(),
                new CloudApi2.ResultCallback<List<List<List<CloudStorageInfo>>>>() {
            @Override
            public void onResult(boolean success, int resultCode, List<List<List<CloudStorageInfo>>> results) {
                dismissLoading();
                // Only the first product of the first group of the first list is looked at. Empty
                // inner lists leave the offer unloaded. The offer is kept only when that
                // product's subtype is 7.
                if (success && !results.isEmpty() && !results.get(0).isEmpty()
                        && !results.get(0).get(0).isEmpty()) {
                    CloudStorageInfo cloudStorageInfo = ((List<List<CloudStorageInfo>>) results.get(0)).get(0).get(0);
                    if (cloudStorageInfo.productSubtype == 7) {
                        latestPackageMonths = cloudStorageInfo.serviceTime;
                        latestPackagePrice = cloudStorageInfo.productPrice;
                    }
                }
            }
        });
    }

    /**
     * Rebuilds boundDevices and checkedStates from two comma-separated strings, pairing ids and
     * nicknames by position. Empty input becomes ",", and Java's split drops trailing empty
     * strings, so ",".split(",") yields no entries and the list ends empty. For "A,B" with
     * nicknames "Front" the result is A/Front and B with no nickname, since a missing nickname
     * leaves value unset.
     */
    private void setBoundDevices(String deviceIds, String deviceNicknames) {
        if (TextUtils.isEmpty(deviceIds)) {
            deviceIds = ",";
        }
        if (TextUtils.isEmpty(deviceNicknames)) {
            deviceNicknames = ",";
        }
        String[] deviceIds_array = deviceIds.split(",");
        String[] deviceNicknames_array = deviceNicknames.split(",");
        boundDevices.clear();
        checkedStates.clear();
        for (int i = 0; i < deviceIds_array.length; i++) {
            HeaderPair device = new HeaderPair();
            device.key = deviceIds_array[i];
            if (i < deviceNicknames_array.length) {
                device.value = deviceNicknames_array[i];
            }
            boundDevices.add(device);
            checkedStates.add(false);
        }
    }

    /**
     * Enables the add-device footer while there is room and shows how many slots remain. The
     * remainder is clamped at zero: maxDeviceCount 2 with 3 devices gives -1, shown as 0, and the
     * footer is disabled.
     */
    private void updateAddDeviceCount(int deviceCount) {
        if (deviceCount < order.maxDeviceCount) {
            footerView.setEnabled(true);
        } else {
            footerView.setEnabled(false);
        }
        // Re-shows the footer, which setEditMode hides on entering edit mode.
        footerView.setVisibility(View.VISIBLE);
        int diffCount = order.maxDeviceCount - deviceCount;
        if (diffCount < 0) diffCount = 0;
        addDeviceCountText.setText(String.format(getString(R.string.cloud_international_subscription_manager_add_device_count), diffCount));
    }

    /**
     * Opens the bottom popup for picking new devices. Each candidate already bound to the order is
     * marked sortOrder 2 and not deletable before sorting, which both labels it as in service and
     * blocks selecting it in onItemClick2.
     */
    private void showChooseDevicePopup() {
        chooseDevices = CloudApi2.getChooseDevices(true);
        for (SortableItem item : chooseDevices) {
            boolean inServiceDevice = false;
            for (HeaderPair boundDevice : boundDevices) {
                if (boundDevice.key.equals(item.id)) {
                    inServiceDevice = true;
                    break;
                }
            }
            if (inServiceDevice) {
                item.sortOrder = 2;
                item.deletable = false;
            }
        }
        // Sorting relies on SortableItem's own ordering, which reads the sortOrder just set.
        Collections.sort(chooseDevices);

        // The popup and its adapter are created once; later openings only refresh the adapter
        // against the newly fetched chooseDevices.
        if (devicePopup == null) {
            View view = getLayoutInflater().inflate(R.layout.pop_cloud_choose_device, null);
            view.findViewById(R.id.btnSure).setOnClickListener(this);
            selectDeviceCountText = (TextView) view.findViewById(R.id.selectDeviceCountText);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            recyclerView.setLayoutManager(layoutManager);
            chooseDeviceAdapter = new BaseRecyclerAdapter(R.layout.item_cloud_choose_device) {
                @Override
                public void bindItem(BaseViewHolder holder, int position) {
                    SortableItem item = chooseDevices.get(position);
                    // A snapshot image is only requested when the file at item.url exists;
                    // otherwise the default camera picture is set directly so a recycled card
                    // never keeps an old image.
                    if (new File(item.url).exists()) {
                        final ImageView deviceIcon = holder.getImageView(R.id.deviceIcon);
                        Glide.with(CloudInternationalManagerDetailActivity.this)
                                .load(item.url)
                                .asBitmap()
                                .thumbnail(0.5F)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .error(R.drawable.img_camera_pic_def)
                                .dontAnimate()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        deviceIcon.setImageBitmap(resource);
                                    }
                                });
                    } else {
                        holder.getImageView(R.id.deviceIcon).setImageResource(R.drawable.img_camera_pic_def);
                    }
                    holder.getImageView(R.id.deviceSelectIcon).setSelected(item.selected);
                    TextView deviceStateText = holder.getTextView(R.id.deviceStateText);
                    // Three states: a locked candidate that is not bound shows no label (these are
                    // the only selectable ones), a bound device shows the in-use label, and
                    // anything else shows the not-supported label.
                    if (item.locked && item.sortOrder != 2) {
                        deviceStateText.setVisibility(View.GONE);
                    } else {
                        if (item.sortOrder == 2) {
                            deviceStateText.setText(R.string.cloud_order_service_using);
                        } else {
                            deviceStateText.setText(R.string.cloud_international_subscription_device_no_support);
                        }
                        deviceStateText.setVisibility(View.VISIBLE);
                    }
                    holder.getTextView(R.id.deviceNickname).setText(item.title);
                }

                @Override
                public int getItemCount() {
                    return chooseDevices.size();
                }

            };
            recyclerView.setAdapter(chooseDeviceAdapter);
            chooseDeviceAdapter.setOnItemClickListener(this);

            devicePopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            devicePopup.setAnimationStyle(R.style.popAlarmAnimation);
            devicePopup.setOutsideTouchable(true);
            devicePopup.setBackgroundDrawable(new BitmapDrawable());
            devicePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Dismissing the popup, whether by outside touch, back or a successful bind, clears
            // the selection count and restores the dimmed background.
            devicePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    selectedCount = 0;
                    getHelper().setBackgroundAlpha(1f, false);
                }
            });
        } else {
            chooseDeviceAdapter.notifyDataSetChanged();
        }
        // Refreshes the counter each time the popup opens, so it matches selectedCount, which is 0
        // after any earlier dismissal.
        selectDeviceCountText.setText(String.format(getString(R.string.cloud_international_subscription_choose_device_count), selectedCount));
        getHelper().setBackgroundAlpha(0.5f, true);
        // The popup is made focusable before showing so it receives the back key and outside
        // touches.
        devicePopup.setFocusable(true);
        devicePopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows the one-time offer for the latest package after a cancel, or finishes the activity at
     * once when not in the USA region or when no subtype-7 package was loaded. Dismissing the
     * offer popup by any route also finishes the activity.
     */
    private void showLatestPackagePopup() {
        if (RegionHelper.isUsa() && latestPackageMonths != -1) {
            if (latestPackagePopup == null) {
                View view = getLayoutInflater().inflate(R.layout.pop_cloud_latest_package, null);
                view.findViewById(R.id.closePopWindow).setOnClickListener(this);
                view.findViewById(R.id.cancelPopupWindow).setOnClickListener(this);
                view.findViewById(R.id.btnToSubscription).setOnClickListener(this);
                CenterTextView popLatestText =  (CenterTextView) view.findViewById(R.id.popLatestText);
                // Maps the service length in months to a label: 1, 3, 6 and 12 get their own
                // strings and any other count, such as 24, uses the generic months format.
                String cloudStorageTitle = latestPackageMonths == 1 ? getString(R.string.cloud_service_choose_service_time_month) :
                        (latestPackageMonths == 3 ? getString(R.string.cloud_service_choose_service_time_quarter) :
                                (latestPackageMonths == 6 ? getString(R.string.cloud_service_choose_service_time_half_year) :
                                        (latestPackageMonths == 12 ? getString(R.string.cloud_service_choose_service_time_year) :
                                                String.format(getString(R.string.cloud_service_choose_service_times_month), latestPackageMonths))));
                // For a price of 9.5 this yields the currency symbol followed by "9.50".
                String cloudRealPrice = CloudApi2.getCurrencySymbol() + String.format("%.2f", latestPackagePrice);
                popLatestText.setText(String.format(getString(R.string.cloud_international_subscription_latest_package_prompt),
                        cloudStorageTitle, cloudRealPrice));
                latestPackagePopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                latestPackagePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        getHelper().setBackgroundAlpha(1f, false);
                        // Every route out of the offer popup ends here, so both the subscribe
                        // button and the close buttons finish this activity once the popup closes.
                        finish();
                    }
                });
            }
            getHelper().setBackgroundAlpha(0.5f, true);
            latestPackagePopup.showAtLocation(getWindow().getDecorView(),Gravity.CENTER, 0, 0);
        } else {
            finish();
        }
    }

    /**
     * Validates that at least one new device is ticked, then checks the new devices' activation
     * before binding. The id string sent to the order is the bound ids followed by the new ids:
     * bound A,B plus ticked C,D gives "A,B,C,D"; with no bound devices it is just "C,D".
     */
    private void submitChosenDevices(final String orderId) {
        if (selectedCount == 0) {
            getHelper().showToast(R.string.cloud_international_subscription_choose_device_please);
        } else {
            // Bound ids are appended with a trailing comma so the joined new ids can follow
            // directly; the nickname buffer instead collects everything and trims its last comma.
            final StringBuffer resultDeviceIds = new StringBuffer();
            final StringBuffer resultDeviceNicknames = new StringBuffer();
            StringBuffer chooseDeviceIds = new StringBuffer();
            for (HeaderPair device : boundDevices) {
                resultDeviceIds.append(device.key).append(",");
                resultDeviceNicknames.append(device.value).append(",");
            }
            for (SortableItem item : chooseDevices) {
                if (item.selected) {
                    chooseDeviceIds.append(item.id).append(",");
                    resultDeviceNicknames.append(item.description).append(",");
                }
            }
            if (chooseDeviceIds.length() > 0) {
                chooseDeviceIds.deleteCharAt(chooseDeviceIds.length() - 1);
            }
            if (resultDeviceNicknames.length() > 0) {
                resultDeviceNicknames.deleteCharAt(resultDeviceNicknames.length() - 1);
            }
            resultDeviceIds.append(chooseDeviceIds.toString());
            final String resultDeviceIds_str = resultDeviceIds.toString();
            final String resultDeviceNicknames_str = resultDeviceNicknames.toString();
            showLoading();
            // Only the newly ticked ids go to the activation check; an empty alert message means
            // all passed and binding proceeds, while a non-empty one is shown in a dialog and
            // nothing is bound.
            CloudApi2.checkDevicesActivated(chooseDeviceIds.toString(),
                    new CloudApi2.ResultCallback<String>() {
                        @Override
                        public void onResult(boolean success, int resultCode, String alertMessage) {
                            dismissLoading();
                            if (success) {
                                if (TextUtils.isEmpty(alertMessage)) {
                                    bindDevices(resultDeviceIds_str, resultDeviceNicknames_str, orderId);
                                } else {
                                    String alertMessageFormat = String.format(getString(R.string.cloud_international_subscription_device_active_prompt), alertMessage);
                                    getHelper().showMessageDialog(alertMessageFormat, R.string.ok, null);
                                }
                            } else {
                                getHelper().showMessage(R.string.request_load_fail);
                            }
                        }
                    });
        }
    }

    /**
     * Replaces the order's device list on the server with the combined id string. On success the
     * popup is dismissed, which resets selectedCount, and the local lists are rebuilt from the
     * same strings, so checks reset and the footer count reflects the new total.
     */
    private void bindDevices(final String resultDeviceIds, final String resultDeviceNicknames, String orderId) {
        showLoading();
        CloudApi2.updateOrderDevices(resultDeviceIds, orderId, new CloudApi2.ResultCallback<Void>() {
            @Override
            public void onResult(boolean success, int resultCode, Void attachment) {
                dismissLoading();
                if (success) {
                    devicePopup.dismiss();
                    setBoundDevices(resultDeviceIds, resultDeviceNicknames);
                    adapter.notifyDataSetChanged();
                    updateAddDeviceCount(checkedStates.size());
                    getHelper().showToast(R.string.cloud_international_subscription_manager_add_device_success);
                } else {
                    getHelper().showToast(R.string.cloud_international_subscription_manager_add_device_fail);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Refreshes the cloud device list first so the popup's candidates are current; the
            // popup opens only when the success callback reports command 20000, and errors just
            // hide the loading indicator.
            case R.id.addCloudDeviceLayout:
                showLoading();
                DevicesManager.getInstance().queryCloudDevices(new CloudCallback() {
                    @Override
                    public void onSuccess(int command, Object result) {
                        dismissLoading();
                        if (command == 20000) {
                            showChooseDevicePopup();
                        }
                    }

                    @Override
                    public void onError(int command, Bundle data) {
                        dismissLoading();
                    }
                });
                break;
            case R.id.btnSure:
                submitChosenDevices(order.orderId);
                break;
            case R.id.btnToSubscription:
                StatisticHelper.sendRecommendCloudStorage(this, true);
                // Dismissing the offer popup here also finishes this activity through its dismiss
                // listener, leaving the product screen on top.
                startActivity(new Intent(this, CloudInternationalChooseProductActivity.class));
                if (latestPackagePopup != null) latestPackagePopup.dismiss();
                break;
            // Records the declined offer and then deliberately falls through to the close case to
            // dismiss the popup.
            case R.id.cancelPopupWindow:
                StatisticHelper.sendRecommendCloudStorage(this, false);
            case R.id.closePopWindow:
                if (latestPackagePopup != null) latestPackagePopup.dismiss();
                break;
            case R.id.cancelSubscription:
                cancelSubscription(order.isFree(), order.deviceIds, order.orderId, order.payChannel);
                break;
            case R.id.removeDevice:
                removeDevices(order.orderId);
                break;
        }
    }

    /**
     * The title-bar menu item toggles edit mode; its text switches between the subtitle and the
     * finish label in setEditMode.
     */
    @Override
    public void onMenuItemClick(View v) {
        super.onMenuItemClick(v);
        int id = v.getId();
        if (id == R.id.subscription_manager) {
            editMode = !editMode;
            setEditMode(editMode);
        }
    }

    /**
     * Cancels the order after confirmation. The last argument receives order.payChannel; for value
     * 7 only a notice dialog is shown and no cancel request is made. needFeedback receives
     * order.isFree() and only picks the prompt text.
     */
    private void cancelSubscription(final boolean needFeedback, final String deviceIds, final String orderId,
                                    final int serviceType7) {
        if (serviceType7 == 7) {
            getHelper().showNoticeDialog(R.string.cloud_international_subscription_iap_cancel_prompt, null);
        } else {
            int message = needFeedback ? R.string.cloud_international_subscription_cancel_subscription_prompt_free :
                    R.string.cloud_international_subscription_cancel_subscription_prompt;
            getHelper().showTitledConfirmDialog(R.string.cloud_international_subscription_cancel_subscription_prompt_title, message,
                    R.string.cancel, R.string.ok, new SimpleDialogCallback() {
                @Override
                public void onCancel(SimpleDialogFragment fragment) {
                }

                @Override
                public void onConfirm(SimpleDialogFragment fragment) {
                    showLoading();
                    CloudApi2.cancelOrder(deviceIds, orderId, true, new CloudApi2.ResultCallback() {
                        @Override
                        public void onResult(boolean success, int resultCode, Object attachment) {
                            dismissLoading();
                            if (success) {
                                // After a successful cancel the order's whole device id string is
                                // queued for sync in one call.
                                DevicesManager.getInstance().queueDeviceSync(deviceIds);
                                getHelper().showMessage(R.string.cloud_international_subscription_subscription_cancelled_success);
                                // With orderHadCancel set the feedback page is skipped; the offer
                                // shows only in the USA region, once per user name (the preference
                                // is set before showing), and only when orderHadServiceTime7 is
                                // false. Otherwise the activity finishes.
                                if (orderHadCancel) {
                                    UserInfo userInfo = UserManager.getInstance().getUser();
                                    boolean statisticHadSend = PreferenceHelper.getInstance().getBoolean("CLOUD_IS_SHOW_LATEST_PACKAGE" + userInfo.getUserName());
                                    if (RegionHelper.isUsa() && !statisticHadSend && !orderHadServiceTime7) {
                                        PreferenceHelper.getInstance().putBoolean("CLOUD_IS_SHOW_LATEST_PACKAGE" + userInfo.getUserName(), true);
                                        showLatestPackagePopup();
                                    } else {
                                        finish();
                                    }
                                } else {
                                    Intent intent = new Intent();
                                    intent.setClass(CloudInternationalManagerDetailActivity.this, CloudInternationalWebActivity.class);
                                    intent.putExtra("path", "http://www.camera-vendor.example/home/feedback.html");
                                    // Request code 4009 ties the feedback page's result to the
                                    // handling in onActivityResult.
                                    startActivityForResult(intent, 4009);
                                }
                            } else {
                                getHelper().showConfirmDialog(R.string.cloud_international_subscription_subscription_cancelled_fail_prompt,
                                        R.string.cancel, R.string.retry, new SimpleDialogCallback() {
                                    @Override
                                    public void onCancel(SimpleDialogFragment fragment) {
                                    }

                                    @Override
                                    public void onConfirm(SimpleDialogFragment fragment) {
                                        // Retry runs the whole flow again with the same arguments,
                                        // including the confirmation dialog.
                                        cancelSubscription(needFeedback, deviceIds, orderId, serviceType7);
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Switches the list between viewing and editing. Entering attaches row clicks, shows the
     * remove button and hides the cancel button and footer, with an empty-state text when nothing
     * is bound. Leaving clears all checks, restores the footer and list, and re-shows the cancel
     * button only for purchaseType 2.
     */
    private void setEditMode(boolean editMode) {
        if (editMode) {
            managerListView.setOnItemClickListener(this);
            removeDeviceButton.setVisibility(View.VISIBLE);
            cancelSubscriptionButton.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            managerTitleText.setText(R.string.finish);
            if (boundDevices.size() == 0) {
                managerListView.setVisibility(View.GONE);
                findView(R.id.cloudNoDeviceText).setVisibility(View.VISIBLE);
            }
        } else {
            // Checks are rebuilt to match boundDevices' size so the parallel lists stay aligned
            // after removals.
            checkedStates.clear();
            for (int i = 0; i < boundDevices.size(); i++) {
                checkedStates.add(false);
            }
            managerListView.setOnItemClickListener(null);
            removeDeviceButton.setVisibility(View.GONE);
            if (order.purchaseType == 2) {
                cancelSubscriptionButton.setVisibility(View.VISIBLE);
            }
            managerTitleText.setText(R.string.cloud_international_subscription_manager_detail_subtitle);
            updateAddDeviceCount(checkedStates.size());
            managerListView.setVisibility(View.VISIBLE);
            findView(R.id.cloudNoDeviceText).setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation, then sends the order the ids of all unchecked devices. With bound
     * A,B,C and B checked the request carries "A,C"; with every device checked it carries an empty
     * string, and the rebuilt list is then empty and the no-device text is shown.
     */
    private void removeDevices(final String orderId) {
        getHelper().showTitledConfirmDialog(R.string.cloud_international_subscription_manager_remove_device_prompt1, R.string.cloud_international_subscription_manager_remove_device_prompt2,
                R.string.cancel, R.string.ok, new SimpleDialogCallback() {
                    @Override
                    public void onCancel(SimpleDialogFragment fragment) {
                    }

                    @Override
                    public void onConfirm(SimpleDialogFragment fragment) {
                        showLoading();
                        StringBuffer remainingIdsBuff = new StringBuffer();
                        StringBuffer remainingNicknamesBuff = new StringBuffer();
                        for (int i = 0; i < boundDevices.size(); i++) {
                            if (!checkedStates.get(i)) {
                                HeaderPair device = boundDevices.get(i);
                                remainingIdsBuff.append(device.key).append(",");
                                remainingNicknamesBuff.append(device.value).append(",");
                            }
                        }
                        if (remainingIdsBuff.length() > 0) {
                            remainingIdsBuff.deleteCharAt(remainingIdsBuff.length() - 1);
                        }
                        if (remainingNicknamesBuff.length() > 0) {
                            remainingNicknamesBuff.deleteCharAt(remainingNicknamesBuff.length() - 1);
                        }
                        final String remainingIds = remainingIdsBuff.toString();
                        final String remainingNicknames = remainingNicknamesBuff.toString();
                        CloudApi2.updateOrderDevices(remainingIds, orderId, new CloudApi2.ResultCallback<Void>() {
                            @Override
                            public void onResult(boolean success, int resultCode, Void attachment) {
                                dismissLoading();
                                if (success) {
                                    // Rebuilding resets every check to false, so the remove button
                                    // is disabled to match; edit mode stays on.
                                    setBoundDevices(remainingIds, remainingNicknames);
                                    if (boundDevices.size() == 0) {
                                        managerListView.setVisibility(View.GONE);
                                        findView(R.id.cloudNoDeviceText).setVisibility(View.VISIBLE);
                                    }
                                    removeDeviceButton.setEnabled(false);
                                    adapter.notifyDataSetChanged();
                                    getHelper().showToast(R.string.cloud_international_subscription_manager_remove_device_success);
                                } else {
                                    getHelper().showToast(R.string.cloud_international_subscription_manager_remove_device_fail);
                                }
                            }
                        });
                    }
                }
        );
    }

    // Queues a sync for every device that was added to or removed from the order.
    private void syncBoundDevices(String deviceIds, List<HeaderPair> devices) {
        // Works as a symmetric difference between the original ids and the current list: each
        // current id already present is removed from the working list and each new one is added.
        // With original "A,B" and current [B,C] the result is [A,C], so A and C are synced.
        List<String> oldDeviceIds = Arrays.asList(deviceIds.split(","));
        List<String> allDeviceIds = new ArrayList<>();
        allDeviceIds.addAll(oldDeviceIds);
        for (HeaderPair device : devices) {
            String newDeviceId = device.key;
            if (!TextUtils.isEmpty(newDeviceId)) {
                if (allDeviceIds.contains(newDeviceId)) {
                    allDeviceIds.remove(newDeviceId);
                } else {
                    allDeviceIds.add(newDeviceId);
                }
            }
        }
        for (String deviceId : allDeviceIds) {
            DevicesManager.getInstance().queueDeviceSync(deviceId);
        }
    }


    /**
     * Toggles the tapped row's check, then enables the remove button when any row is checked. The
     * loop applies each state until it meets a true one: [false,true,false] sets false, then true
     * and stops, leaving the button enabled; all false leaves it disabled.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        boolean currentState = checkedStates.get(position);
        // Remove and re-insert at the same index replaces the entry in place.
        checkedStates.remove(position);
        checkedStates.add(position, !currentState);
        adapter.notifyDataSetChanged();
        for (boolean state : checkedStates) {
            removeDeviceButton.setEnabled(state);
            if (state) {
                break;
            }
        }
    }

    /**
     * Handles taps on popup cards. Only unbound, locked candidates react. With maxDeviceCount
     * above 1 a card can be ticked until selectedCount reaches maxDeviceCount, and unticking is
     * always allowed. With exactly 1 the cards behave like radio buttons: the tapped card toggles
     * and every other card is cleared. Any other maxDeviceCount changes no card.
     */
    @Override
    public void onItemClick2(View view, int position) {
        SortableItem item = chooseDevices.get(position);
        if (item.sortOrder != 2 && item.locked) {
            if (order.maxDeviceCount > 1) {
                if (item.selected || selectedCount < order.maxDeviceCount) {
                    item.selected = !item.selected;
                    if (item.selected) {
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }
                } else {
                    // Returns before the counter text and adapter refresh, since nothing changed.
                    getHelper().showToast(R.string.cloud_international_subscription_manager_add_device_over);
                    return;
                }
            } else if (order.maxDeviceCount == 1) {
                for (int j = 0; j < chooseDevices.size(); j++) {
                    SortableItem otherItem = chooseDevices.get(j);
                    if (j == position) {
                        item.selected = !item.selected;
                        if (item.selected) {
                            selectedCount = 1;
                        } else {
                            selectedCount = 0;
                        }
                    } else {
                        otherItem.selected = false;
                    }
                }
            }
            // Keeps the counter from dropping below zero before it is displayed.
            if (selectedCount < 0) {
                selectedCount = 0;
            }
            selectDeviceCountText.setText(String.format(getString(R.string.cloud_international_subscription_choose_device_count), selectedCount));
            chooseDeviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Back leaves edit mode first, then closes the choose-device popup, and only then leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (editMode) {
            editMode = false;
            setEditMode(editMode);
        } else if (devicePopup != null && devicePopup.isShowing()) {
            devicePopup.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Compares the id string the order arrived with against the current bound list, so every
        // device bound or unbound during this visit is queued for sync.
        syncBoundDevices(order.deviceIds, boundDevices);
    }

    /**
     * Waits 500 ms before either showing the offer or finishing. Showing first stores the per-user
     * preference so the offer is not shown again for that user name; showLatestPackagePopup still
     * finishes instead when no package was loaded.
     */
    private void scheduleLatestPackage(final boolean needShow) {
        runDelayed(new Runnable() {
            @Override
            public void run() {
                if (needShow) {
                    UserInfo userInfo = UserManager.getInstance().getUser();
                    PreferenceHelper.getInstance().putBoolean("CLOUD_IS_SHOW_LATEST_PACKAGE" + userInfo.getUserName(), true);
                    showLatestPackagePopup();
                } else {
                    finish();
                }
            }
        }, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the feedback page opened after a successful cancel. Outside the USA region the
        // activity simply finishes.
        if (4009 == requestCode) {
            if (!RegionHelper.isUsa()) {
                finish();
            } else {
                UserInfo userInfo = UserManager.getInstance().getUser();
                boolean statisticHadSend = PreferenceHelper.getInstance().getBoolean("CLOUD_IS_SHOW_LATEST_PACKAGE" + userInfo.getUserName());
                // On RESULT_OK the feedback page must also ask for the offer through its extra;
                // any other result code shows it whenever it was not yet shown for this user and
                // the order did not have service time 7.
                if (resultCode == Activity.RESULT_OK) {
                   boolean needShow = data.getBooleanExtra("CLOUD_IS_NEED_SHOW_PACKAGE", false);
                   scheduleLatestPackage(!statisticHadSend && needShow && !orderHadServiceTime7);
                } else {
                    scheduleLatestPackage(!statisticHadSend && !orderHadServiceTime7);
                }
            }
        }
    }

    /**
     * Renders boundDevices for the manager list, using edit mode and checkedStates to show each
     * row's checkbox.
     */
    private final class DeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return boundDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return boundDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.item_cloud_manager_detail, null);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.deviceIcon);
                viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.deviceSelectIcon);
                viewHolder.nicknameText = (TextView) convertView.findViewById(R.id.deviceNickname);
                viewHolder.stateText = (TextView) convertView.findViewById(R.id.deviceStateText);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            HeaderPair device = boundDevices.get(position);
            // A device no longer found by uid gets the removed-binding label and keeps an empty
            // snapshot path, so the file check below fails and the default picture is used.
            DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(device.key);
            String nickname = CloudApi2.getDeviceNickname(CloudInternationalManagerDetailActivity.this, device.key, device.value);
            String cameraPicPath = "";
            if (deviceInfo != null) {
                cameraPicPath = deviceInfo.getSnapshotPath();
                viewHolder.stateText.setVisibility(View.GONE);
            } else {
                viewHolder.stateText.setVisibility(View.VISIBLE);
                viewHolder.stateText.setText(R.string.cloud_international_subscription_removed_binding);
            }
            if (new File(cameraPicPath).exists()) {
                final ImageView icon = viewHolder.icon;
                Glide.with(CloudInternationalManagerDetailActivity.this)
                        .load(cameraPicPath)
                        .asBitmap()
                        .thumbnail(0.5F)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .error(R.drawable.img_camera_pic_def)
                        .dontAnimate()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                icon.setImageBitmap(resource);
                            }
                        });
            } else {
                viewHolder.icon.setImageResource(R.drawable.img_camera_pic_def);
            }
            viewHolder.nicknameText.setText(nickname);
            // Checkboxes appear only in edit mode, reading the row's entry in checkedStates at the
            // same index.
            if (editMode) {
                boolean selected = checkedStates.get(position);
                viewHolder.selectIcon.setSelected(selected);
                viewHolder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.selectIcon.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Holds one row's views, stored in the row's tag so recycled rows skip repeated findViewById
     * calls.
     */
    private final class ViewHolder {
        private ImageView icon;
        private ImageView selectIcon;
        private TextView nicknameText;
        private TextView stateText;
    }

}

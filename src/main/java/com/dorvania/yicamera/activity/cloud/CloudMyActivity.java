/*
 * Shows one camera's cloud-service page. On every resume it fetches the order info and, in China,
 * the free-storage offers, then repaints the subscription, usage, due-date and extra-ability
 * panels from the result. applyCloudOrderInfo writes the shared fields cloudExpired,
 * serviceStartTime, serviceEndTime and cloudModeAvailable, and the click handlers, the ability
 * panel and the purchase routing read them later. Switch changes go through onSwitchChanged to
 * updateCloudSettings, which posts the new state and rolls the switch back on failure. Ability
 * clicks pass an offline check, an intro popup, a PIN check and then the alarm settings pages, and
 * clickedView carries the chosen row across the PIN activity result.
 */
package com.dorvania.yicamera.activity.cloud;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.activity.camera.CameraPlayerV2Activity;
import com.dorvania.yicamera.activity.camera.setting.CameraPincodeSettingActivity;
import com.dorvania.yicamera.activity.camera.setting.CameraSchedulePowerActivity;
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraAlarmNotifyActivity;
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraAlarmRegionActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.ads.DeviceDbManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.CloudFreeInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.bean.FileInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.bean.SortableItem;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.constants.FirmwareChecker;
import com.dorvania.yicamera.constants.PlatformConst;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.util.List;

/**
 * The main cloud-storage hub. Shows current subscription status, cloud usage
 * statistics, quick-access to cloud features (timelapse, scheduled power,
 * motion detection, person alarm, abnormal voice), free-charge activation
 * for China region, and navigation to purchase / order management.
 *
 * Behavior depends heavily on region:
 *   - China: shows "Buy my cloud" with purchase descriptions
 *   - International: shows subscription management, product selection
 *
 * Handles cloud-mode (subscribed), cloud-expired, and no-subscription states
 * with different UI selections for each. Also manages the AI ability panel
 * where premium features (timelapse, alarms) gate behind subscription.
 */
public class CloudMyActivity extends SimpleBarRootActivity implements com.dorvania.yicamera.view.OnSwitchChangedListener {
    /**
     * cloudStatusText is the description view of the enter-my-cloud row. Its text is also returned
     * to the caller as the device's cloud state when the page closes.
     */
    private TextView cloudStatusText, dueDateText, buyDescriptionText, uploadVideoText, usageSubtitleText;
    private TextView switchSubtitleText;
    /**
     * cloudSwitch turns cloud recording on or off. modeSwitch is a second option that is only
     * shown outside China while cloud recording is on.
     */
    private zjSwitch cloudSwitch, modeSwitch;
    /**
     * Copied from the order info on each load; 0 means no dates were returned. A value of 0 in
     * either one makes the ability rows show the intro popup instead of opening settings.
     */
    private long serviceEndTime = 0, serviceStartTime = 0;
    /**
     * The last order info received. openCloudWebPage does nothing while this is still null, which
     * is the case until the first successful load.
     */
    private FileInfo cloudOrderInfo;
    /**
     * Null when the uid from the intent matches no known device. onCreate and initAbilityViews
     * then fall back to the model extra or hide the feature rows.
     */
    private DeviceInfo deviceInfo;
    private String uid, deviceNickname;
    private TextView buySubtitleText, orderTitleText, orderSubtitleText, buyTitleText;
    /**
     * The first unexpired free-storage offer found by loadFreeChargeInfo. It is handed to the
     * activation page when the free-charge button is pressed.
     */
    private CloudFreeInfo freeChargeInfo;
    private LabelLayout cloudModeLabel, videoDownloadLabel, peopleStatisticsLabel, cloudSwitchLabel, enterMyCloudLabel, buyMyCloudLabel, myOrderLabel;
    /**
     * cloudAvailable is true only for devices whose shareType is 0, and it gates the cloud switch
     * and the buy row. cloudExpired starts true so that purchase routing and the ability rows
     * treat the device as unsubscribed until an active order is seen. pincodeVerified starts true
     * and stays true when deviceInfo is null.
     */
    private boolean cloudAvailable, cloudModeAvailable, cloudExpired = true, pincodeVerified = true;

    /**
     * Builds the page from the uid and model extras, binds all rows to this click listener and
     * paints the no-subscription defaults. Real data arrives later, when onResume calls
     * loadCloudOrderInfo.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_my2);
        setTitle(R.string.cloud_my_cloud_title);
        setBaseBackgroundResource(R.color.windowBackground);
        uid = getIntent().getStringExtra("uid");
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        uploadVideoText = (TextView) findView(R.id.cloudUploadVideoText);
        dueDateText = (TextView) findView(R.id.cloudDueDateText);
        TextView cameraNameText = (TextView) findView(R.id.cloudCameraNameText);
        final ImageView snapImage = (ImageView) findView(R.id.cloudCameraSnapImg);
        videoDownloadLabel = (LabelLayout) findView(R.id.myCloudVideoDownload);
        peopleStatisticsLabel = (LabelLayout) findView(R.id.myCloudPeopleStatistics);
        cloudSwitchLabel = (LabelLayout) findView(R.id.myCloudSwitch);
        cloudSwitch = (zjSwitch) cloudSwitchLabel.getIndicatorView();
        switchSubtitleText = cloudSwitchLabel.getSubtitleView();
        cloudSwitch.setOnSwitchChangedListener(this);
        String model = getIntent().getStringExtra("model");
        String snapshotPath = "";
        if (deviceInfo != null) {
            // A resolution of 0 counts as already verified. Any other value forces
            // checkPinCodeBeforeAccess before the alarm settings open.
            pincodeVerified = deviceInfo.resolution == 0;
            snapshotPath = deviceInfo.getSnapshotPath();
            if (!deviceInfo.isModelHtwo1()) {
                peopleStatisticsLabel.setVisibility(View.GONE);
            }
            // Only devices with shareType 0 may use the cloud switch and the buy row. Shared
            // devices also lose the switch row entirely below.
            if (deviceInfo.shareType == 0) {
                cloudAvailable = true;
            }
            if (deviceInfo.isShared()) {
                cloudSwitchLabel.setVisibility(View.GONE);
            }
        } else {
            // With no device record, the model string from the intent decides whether the
            // people-statistics row is kept.
            if (!SortableItem.isHtwo1Model(model)) {
                peopleStatisticsLabel.setVisibility(View.GONE);
            }
        }
        deviceNickname = CloudApi2.getDeviceNickname(this, uid, model);
        cameraNameText.setText(deviceNickname);
        cloudModeLabel = (LabelLayout) findView(R.id.myCloudMode);
        modeSwitch = (zjSwitch) cloudModeLabel.getIndicatorView();
        modeSwitch.setOnSwitchChangedListener(this);
        // Must run after modeSwitch and cloudModeLabel are bound, because setCloudSwitchState also
        // hides or shows the mode row.
        setCloudSwitchState(false);
        enterMyCloudLabel = (LabelLayout) findView(R.id.enterMyCloud);
        cloudStatusText = (TextView) enterMyCloudLabel.getDescriptionView();
        usageSubtitleText = enterMyCloudLabel.getSubtitleView();
        myOrderLabel = (LabelLayout) findView(R.id.myOrderLabel);
        orderTitleText = myOrderLabel.getTitleView();
        orderSubtitleText = myOrderLabel.getSubtitleView();
        buyMyCloudLabel = (LabelLayout) findView(R.id.buyMyCloudLabel);
        buyDescriptionText = (TextView) buyMyCloudLabel.getDescriptionView();
        buySubtitleText = buyMyCloudLabel.getSubtitleView();
        buyTitleText = buyMyCloudLabel.getTitleView();
        buyDescriptionText.setTextColor(getResources().getColor(R.color.buy_cloud_text_color));
        myOrderLabel.setOnClickListener(this);
        buyMyCloudLabel.setOnClickListener(this);
        enterMyCloudLabel.setOnClickListener(this);
        cloudModeLabel.setOnClickListener(this);
        cloudSwitchLabel.setOnClickListener(this);
        videoDownloadLabel.setOnClickListener(this);
        peopleStatisticsLabel.setOnClickListener(this);
        findView(R.id.myCloudExplain).setOnClickListener(this);
        findView(R.id.freeChargeBtn).setOnClickListener(this);
        // Runs only after every label view has been looked up, because it writes texts into buy,
        // order and status views.
        initSubscriptionViews();
        // Memory and disk caching are both turned off, so the snapshot file is decoded fresh each
        // time. A newer snapshot written under the same path therefore shows up. A missing file
        // falls back to the default picture.
        if (new File(snapshotPath).exists()) {
            com.bumptech.glide.Glide.with(this)
                    .load(snapshotPath)
                    .asBitmap()
                    .thumbnail(0.5f)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .error(R.drawable.img_camera_pic_def)
                    .dontAnimate()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> transition) {
                            snapImage.setImageBitmap(bitmap);
                        }
                    });
        } else {
            snapImage.setImageResource(R.drawable.img_camera_pic_def);
        }
        StatisticHelper.onClick(this, StatisticHelper.ClickEvent.PAGE_MY_CLOUD);
        findView(R.id.my_privilege_tv).setOnClickListener(this);
        findView(R.id.my_cloud_tv).setOnClickListener(this);
        findView(R.id.my_order_tv).setOnClickListener(this);
        // Ability rows are wired last. Their look is refreshed later by updateAbilityViews once
        // the order state is known.
        initAbilityViews();
    }

    /**
     * Resets the page to the not-subscribed look: region-specific texts, disabled switch, download
     * and statistics rows, and placeholder usage and due-date texts. applyCloudOrderInfo calls it
     * again whenever the order info has no start or end date.
     */
    private void initSubscriptionViews() {
        if (RegionHelper.isChina()) {
            orderTitleText.setText(R.string.cloud_my_order);
            buyMyCloudLabel.getIndicatorView().setVisibility(View.GONE);
            // In China the buy row has no arrow, and its description becomes a padded, centred
            // badge of about 5dp converted to pixels.
            int offset = DensityUtil.dp2px(5.0f);
            buyDescriptionText.setPadding(offset, offset, offset, offset);
            buyDescriptionText.setGravity(Gravity.CENTER);
            buyDescriptionText.setTextColor(getResources().getColor(R.color.color_FF9238));
        } else {
            orderTitleText.setText(R.string.cloud_international_my_order);
            buyDescriptionText.setText(R.string.cloud_international_subscription_to_subscription);
            cloudStatusText.setText(R.string.cloud_international_subscription_no_subscription);
            buyTitleText.setText(R.string.cloud_international_service_type_title);
            buySubtitleText.setText(R.string.cloud_international_subscription_to_subscription_subtitle);
            orderSubtitleText.setText(R.string.cloud_international_subscription_my_subscription_subtitle);
            findView(R.id.ctvUrl).setVisibility(View.GONE);
            // Only the international layout shows the device subscription manager row, and clicks
            // on it are routed to the subscription manager page.
            findView(R.id.myDeviceManager).setVisibility(View.VISIBLE);
            findView(R.id.myDeviceManager).setOnClickListener(this);
        }
        setCloudSwitchState(false);
        // The buy row is enabled only for the device owner. For shared devices it stays visible
        // but disabled.
        buyMyCloudLabel.setLayoutEnable(cloudAvailable);
        if (cloudAvailable) {
            buyDescriptionText.setTextColor(getResources().getColor(R.color.color_FF9238));
        }
        cloudSwitchLabel.setLayoutEnable(false);
        videoDownloadLabel.setLayoutEnable(false);
        peopleStatisticsLabel.setLayoutEnable(false);
        // A device whose isFunctionAvailable returns false also gets a disabled enter-my-cloud
        // row.
        if (deviceInfo != null && !deviceInfo.isFunctionAvailable()) {
            enterMyCloudLabel.setLayoutEnable(false);
        }
        uploadVideoText.setText(getString(R.string.no_cloud_video));
        dueDateText.setText(getString(R.string.not_buy_cloud));
    }

    /**
     * Reveals the expire banner only when the end is exactly 7, 3, 1 or 0 days away. For example,
     * an end 3 days off shows it, while one 5 days off does not. The message text and close
     * handler are set in every case, but the banner stays hidden unless this method made it
     * visible.
     */
    private void showExpireReminder(long cloudEndTime, long cloudStartTime) {
        final long now = System.currentTimeMillis();
        int remainingDays = TimeUtil.daysBetween(now, cloudEndTime);
        // Outside these four days the method falls through and only refreshes the hidden banner's
        // text.
        if (remainingDays == 7 || remainingDays == 3 || remainingDays == 1 || remainingDays == 0) {
            long shownDays = getHelper().getLong("CLOUD_SHOWN_DAYS" + uid, 0L);
            // Skip short services and reminders already closed today
            if (TimeUtil.daysBetween(cloudStartTime, cloudEndTime) <= 2 || (shownDays != 0L && TimeUtil.daysBetween(shownDays, now) <= 0)) {
                return;
            }
            findView(R.id.llCloudExpireReminder).setVisibility(View.VISIBLE);
        }
        String endDateStr = TimeUtil.formatShortDate(cloudEndTime);
        TextView popMessageTextView = (TextView) findView(R.id.popMessage);
        popMessageTextView.setText(String.format(getString(R.string.cloud_my_cloud_expire_reminder), remainingDays, endDateStr));
        // Closing the banner saves the time of the close per uid. The check above then suppresses
        // the banner for the rest of that day.
        ImageView iv = (ImageView) findViewById(R.id.ivPopClose);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findView(R.id.llCloudExpireReminder).setVisibility(View.GONE);
                getHelper().putLong("CLOUD_SHOWN_DAYS" + uid, now);
            }
        });
    }

    /**
     * Formats minutes as plain minutes under 60, otherwise as hours and minutes. For example,
     * recordTime 135 gives h = 2 and m = 15, while uploadTime 45 uses the minutes-only string.
     * remainderTime is passed through unchanged into the record-time text.
     */
    private void showUsageInfo(long recordTime, long uploadTime, int remainderTime) {
        String subtitle1;
        if (recordTime < 60) {
            subtitle1 = String.format(getString(R.string.cloud_my_cloud_subtitle), remainderTime, recordTime);
        } else {
            long h, m;
            h = recordTime / 60;
            m = recordTime % 60;
            subtitle1 = String.format(getString(R.string.cloud_my_cloud_subtitle_hour), remainderTime, h, m);
        }
        String subtitle2;
        if (uploadTime < 60) {
            subtitle2 = String.format(getString(R.string.cloud_my_cloud_upload_video), uploadTime);
        } else {
            long h, m;
            h = uploadTime / 60;
            m = uploadTime % 60;
            subtitle2 = String.format(getString(R.string.cloud_my_cloud_upload_video_hour), h, m);
        }
        // In China the record text goes into the usage subtitle and the upload text into the
        // upload line. A shared device shows a watch-cloud hint instead of the record text.
        // Elsewhere the record text replaces the upload line and the subtitle is hidden.
        if (RegionHelper.isChina()) {
            if (deviceInfo != null && deviceInfo.isShared()) {
                usageSubtitleText.setText(R.string.camera_list_watch_cloud);
            } else {
                usageSubtitleText.setText(subtitle1);
            }
            uploadVideoText.setText(subtitle2);
            usageSubtitleText.setVisibility(View.VISIBLE);
        } else {
            uploadVideoText.setText(subtitle1);
            usageSubtitleText.setVisibility(View.GONE);
        }
    }

    /**
     * Maps the order info onto the page. The field mapping is: type is the remainder value, shared
     * is mode availability, size is the start, time is the end, endTime is record minutes and
     * startTime is upload minutes. Three cases follow: a shared device, a dated order that is
     * either active or expired, or no order.
     */
    private void applyCloudOrderInfo(FileInfo fileInfo) {
        cloudOrderInfo = fileInfo;
        int remainderTime = fileInfo.type;
        cloudModeAvailable = fileInfo.shared;
        // Called before any UI branch so the stored device record is updated even for shared or
        // undated orders.
        updateDeviceCloudFields(fileInfo);
        serviceStartTime = fileInfo.size;
        serviceEndTime = fileInfo.time;
        long recordTime = fileInfo.endTime;
        long uploadTime = fileInfo.startTime;
        // Shared viewers only get download access and usage text. Buy and order rows are removed
        // because only the owner can purchase.
        if (deviceInfo != null && deviceInfo.isShared()) {
            videoDownloadLabel.setLayoutEnable(true);
            cloudStatusText.setText(R.string.cloud_order_service_using);
            buyMyCloudLabel.setVisibility(View.GONE);
            myOrderLabel.setVisibility(View.GONE);
            showUsageInfo(recordTime, uploadTime, remainderTime);
        } else if (fileInfo.size != 0 && fileInfo.time != 0) {
            // Days from now to the end time. It is reused for the due-date text, the red warning
            // under 7 days and the expired-case total below.
            int remainingDays = TimeUtil.daysBetween(System.currentTimeMillis(), fileInfo.time);
            if (fileInfo.time >= System.currentTimeMillis()) {
                // Called before cloudExpired is cleared. The subscribed branch of
                // updateAbilityViews does not read that flag, so the order is harmless.
                updateAbilityViews(true);
                cloudExpired = false;
                // Owners see the server's switch states. Non-owners always see the cloud switch
                // off.
                if (!cloudAvailable) {
                    setCloudSwitchState(false);
                } else {
                    setCloudSwitchState(fileInfo.cloudEnabled);
                    modeSwitch.setChecked(fileInfo.modeEnabled);
                }
                cloudStatusText.setText(R.string.cloud_order_service_using);
                switchSubtitleText.setText(R.string.cloud_my_cloud_service_switch_subtitle);
                cloudSwitchLabel.setLayoutEnable(cloudAvailable);
                if (deviceInfo != null && deviceInfo.isFunctionAvailable()) {
                    peopleStatisticsLabel.setLayoutEnable(true);
                } else {
                    peopleStatisticsLabel.setLayoutEnable(false);
                }
                dueDateText.setTextColor(getResources().getColor(R.color.black60));
                uploadVideoText.setTextColor(getResources().getColor(R.color.black60));
                dueDateText.setText(String.format(getString(R.string.cloud_my_cloud_due_date), remainingDays));
                showUsageInfo(recordTime, uploadTime, remainderTime);
                if (RegionHelper.isChina()) {
                    buyDescriptionText.setText(R.string.renew);
                    buySubtitleText.setText(getString(R.string.cloud_my_cloud_buy_validaty) + TimeUtil.formatDateRange(fileInfo.size, fileInfo.time));
                } else {
                    // Outside China the banner counts down to nextPaymentTime rather than to the
                    // end time. fileInfo.size is passed as the service start.
                    showExpireReminder(fileInfo.nextPaymentTime, fileInfo.size);
                    // Status 1 shows the in-use card with the end date. Status 2 shows either the
                    // subscribe prompt with the order end, when hidden is set, or the next-payment
                    // date. Other statuses leave the texts from initSubscriptionViews.
                    if (fileInfo.status == 1) {
                        buyDescriptionText.setText(R.string.cloud_international_subscription_service_card_state_using);
                        buySubtitleText.setText(getString(R.string.cloud_payment_order_service_end_time) + TimeUtil.formatDate(fileInfo.time));
                    } else if (fileInfo.status == 2) {
                        if (fileInfo.hidden) {
                            buyDescriptionText.setText(R.string.cloud_international_subscription_to_subscription);
                            buySubtitleText.setText(getString(R.string.cloud_international_subscription_order_end_time) + TimeUtil.formatDate(fileInfo.time));
                        } else {
                            buyDescriptionText.setText(R.string.cloud_international_subscription_in_subscription);
                            buySubtitleText.setText(getString(R.string.cloud_international_subscription_order_next_payment_time) + TimeUtil.formatShortDate(fileInfo.nextPaymentTime));
                        }
                    }
                }
                // Under 7 days left, the due date is drawn from an HTML string in red. For
                // example, 5 days left uses the red variant. The buy subtitle is recoloured only
                // while it is enabled.
                if (remainingDays < 7) {
                    dueDateText.setText(Html.fromHtml(String.format(getResources().getString(R.string.cloud_my_cloud_due_date_red), remainingDays)));
                    if (buySubtitleText.isEnabled()) {
                        buySubtitleText.setTextColor(getResources().getColor(R.color.color_FF9238));
                    }
                }
            } else {
                // cloudExpired is set before updateAbilityViews(false), and serviceStartTime was
                // already stored above, so the panel picks the expired wording rather than the
                // never-subscribed wording.
                cloudExpired = true;
                // remainingDays is negative here, and the remainder days are added to it. For
                // example, -3 + 7 = 4 shows the overdue text with 4, while -10 + 7 = -3 shows the
                // no-video text.
                int totalRemainder = remainingDays + remainderTime;
                updateAbilityViews(false);
                setCloudSwitchState(false);
                cloudSwitchLabel.setLayoutEnable(false);
                peopleStatisticsLabel.setLayoutEnable(false);
                usageSubtitleText.setVisibility(View.VISIBLE);
                if (RegionHelper.isChina()) {
                    buyDescriptionText.setText(R.string.cloud_my_cloud_buy);
                } else {
                    buyDescriptionText.setText(R.string.cloud_international_subscription_to_subscription);
                }
                if (totalRemainder < 0) {
                    usageSubtitleText.setText(R.string.cloud_my_cloud_subtitle_no_video);
                } else {
                    usageSubtitleText.setText(String.format(getString(R.string.cloud_my_cloud_subtitle_overdue), totalRemainder));
                }
                cloudStatusText.setText(R.string.cloud_order_service_used);
                switchSubtitleText.setText(R.string.cloud_my_cloud_service_switch_subtitle2);
                dueDateText.setText(R.string.cloud_my_cloud_expire);
                uploadVideoText.setText(R.string.cloud_my_cloud_stop_upload);
                dueDateText.setTextColor(getResources().getColor(R.color.cloud_free_charge_text));
                uploadVideoText.setTextColor(getResources().getColor(R.color.cloud_free_charge_text));
                buySubtitleText.setText(R.string.cloud_my_cloud_buy_expire);
                if (buySubtitleText.isEnabled()) {
                    buySubtitleText.setTextColor(getResources().getColor(R.color.cloud_free_charge_text));
                }
            }
            // Both the active and the expired dated cases leave video download enabled, so
            // recorded clips stay reachable after expiry.
            videoDownloadLabel.setLayoutEnable(true);
            if (!cloudAvailable && RegionHelper.isChina()) {
                buyMyCloudLabel.setLayoutEnable(false);
            }
            // Outside China the due date is shown only when the order's hidden flag is set.
            if (RegionHelper.isChina() || fileInfo.hidden) {
                dueDateText.setVisibility(View.VISIBLE);
            } else {
                dueDateText.setVisibility(View.GONE);
            }
        } else {
            // No start or end date means no order. The page is reset, and the ability panel uses
            // the never-subscribed wording, provided both stored times are 0.
            initSubscriptionViews();
            updateAbilityViews(false);
            if (cloudAvailable) {
                buySubtitleText.setTextColor(getResources().getColor(R.color.color_FF9238));
            }
        }
    }

    /**
     * Copies start, end and access level from the order into the device record. The record is
     * written to the database only when at least one of them changed. Auto-record is recomputed
     * from remaining days plus access level; for example, -2 days with level 3 gives 1, which is
     * at least 0, so it is on.
     */
    private void updateDeviceCloudFields(FileInfo fileInfo) {
        boolean needUpdate = false;
        if (deviceInfo != null) {
            if (deviceInfo.cloudStartTime != fileInfo.size) {
                deviceInfo.cloudStartTime = fileInfo.size;
                needUpdate = true;
            }
            if (deviceInfo.cloudEndTime != fileInfo.time) {
                deviceInfo.cloudEndTime = fileInfo.time;
                needUpdate = true;
            }
            if (deviceInfo.accessLevel != fileInfo.type) {
                deviceInfo.accessLevel = fileInfo.type;
                needUpdate = true;
            }
            if (needUpdate) {
                int remainingDays = TimeUtil.daysBetween(System.currentTimeMillis(), deviceInfo.cloudEndTime);
                deviceInfo.setAutoRecord(remainingDays + deviceInfo.accessLevel >= 0);
                DeviceDbManager.getInstance().insertOrUpdate(deviceInfo);
            }
        }
    }

    /**
     * Sets the visual switch state without posting anything. The mode row appears only outside
     * China, with the switch on, and when the last order reported mode availability.
     */
    private void setCloudSwitchState(boolean isOn) {
        cloudSwitch.setChecked(isOn);
        if (!RegionHelper.isChina() && isOn && cloudModeAvailable) {
            cloudModeLabel.setVisibility(View.VISIBLE);
        } else {
            cloudModeLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the order info for this uid behind a loading indicator. On success the page is
     * repainted and the free-charge lookup follows. On failure the buy row is disabled and the
     * ability panel shows the unsubscribed look.
     */
    private void loadCloudOrderInfo() {
        showLoading();
        CloudApi2.getCloudOrderInfo(uid, new CloudApi2.ResultCallback<FileInfo>() {
            @Override
            public void onResult(boolean success, int errorCode, FileInfo result) {
                hideLoading();
                if (success) {
                    applyCloudOrderInfo(result);
                    loadFreeChargeInfo();
                } else {
                    buyMyCloudLabel.setLayoutEnable(false);
                    buySubtitleText.setTextColor(getResources().getColor(R.color.labellayout_subtitle_text_bg));
                    updateAbilityViews(false);
                }
            }
        });
    }

    /**
     * Only China has free-storage offers. The first entry whose expireTime is still in the future
     * is shown, and the loop stops there. Later entries are ignored even if they are also valid.
     */
    private void loadFreeChargeInfo() {
        if (RegionHelper.isChina()) {
            showLoading();
            CloudApi2.getCloudFreeInfo(uid, new CloudApi2.ResultCallback<List<CloudFreeInfo>>() {
                @Override
                public void onResult(boolean success, int errorCode, List<CloudFreeInfo> list) {
                    hideLoading();
                    if (success) {
                        for (CloudFreeInfo info : list) {
                            if (info.expireTime > System.currentTimeMillis()) {
                                freeChargeInfo = info;
                                TextView expireTimeText = (TextView) findView(R.id.expireTimeText);
                                TextView serviceTimeText = (TextView) findView(R.id.serviceTimeText);
                                String deadlineText = getString(R.string.cloud_my_cloud_activated_deadline) +
                                        TimeUtil.formatDate(info.expireTime);
                                String activatedText = String.format(getString(R.string.cloud_my_cloud_activated_free), CloudApi2.formatServiceTime(CloudMyActivity.this, info.quota));
                                // A free offer ending in under 30 days gets the warning text
                                // colour on its deadline line.
                                if (TimeUtil.daysBetween(System.currentTimeMillis(), info.expireTime) < 30) {
                                    expireTimeText.setTextColor(getResources().getColor(R.color.cloud_free_charge_text));
                                }
                                expireTimeText.setText(deadlineText);
                                serviceTimeText.setText(activatedText);
                                findView(R.id.freeChargeLayout).setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                    } else if (errorCode == 51016) {
                        if (deviceInfo != null) {
                            deviceInfo.cloudFreeList = null;
                        }
                        findView(R.id.freeChargeLayout).setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Reloading on every resume refreshes the page after returning from purchase, activation or
     * settings pages.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadCloudOrderInfo();
    }

    /**
     * Returns the currently shown status text as the cloudDeviceState extra with RESULT_OK, so the
     * caller can update its list without another request.
     */
    @Override
    public void onNavigationIconClick(View view) {
        String state = cloudStatusText.getText().toString();
        Intent data = new Intent();
        data.putExtra("cloudDeviceState", state);
        setResult(RESULT_OK, data);
        this.finish();
    }

    /**
     * Back goes through the same path so the result is always set.
     */
    @Override
    public void onBackPressed() {
        onNavigationIconClick(null);
    }

    /**
     * Remembers the clicked view for openAlarmSettingsPage, which may run later from
     * onActivityResult. The activity's own launch intent is reused for most targets, so its
     * extras, such as uid and model, travel with it.
     */
    @Override
    public void onClick(final View view) {
        super.onClick(view);
        clickedView = view;
        final Intent intent = getIntent();
        switch (view.getId()) {
            case R.id.enterMyCloud:
            case R.id.my_cloud_tv: {
                intent.putExtra("chooseDeviceNickname", deviceNickname);
                intent.putExtra("uid", uid);
                intent.setClass(this, CloudVideoActivity.class);
                startActivity(intent);
                StatisticHelper.sendStringResult(this, "EnterCloud", "UserpageCloud");
                break;
            }
            // The help page address depends on region: one for China, one for EU or Israel, and
            // one for everything else.
            case R.id.myCloudExplain: {
                String url = RegionHelper.isChina() ?
                        "http://www.vendor.example/yun/question_iap_yunyi.html" :
                        (RegionHelper.isEu() || RegionHelper.isIsrael()) ?
                                "https://api.vendor-global.example/homecamera/yut_2_cloud_ios_eu_yunyi.html" :
                                "https://api.vendor-global.example/homecamera/yut_2_cloud_ios_en_yunyi.html";
                WebViewActivity.a(this, "", url);
                break;
            }
            // Posts the toggled value first, then flips the visual switch. updateCloudSettings
            // later resets the switch from the server result.
            case R.id.myCloudMode: {
                onSwitchChanged(modeSwitch, !modeSwitch.isChecked());
                modeSwitch.setChecked(!modeSwitch.isChecked());
                break;
            }
            case R.id.myCloudSwitch: {
                onSwitchChanged(cloudSwitch, !cloudSwitch.isChecked());
                cloudSwitch.setChecked(!cloudSwitch.isChecked());
                break;
            }
            case R.id.buyMyCloudLabel: {
                // China V1 models check firmware support before buying. All other cases go
                // straight to the purchase flow.
                if (RegionHelper.isChina() && deviceInfo.isModelV1()) {
                    checkCameraSupportThenBuy();
                } else {
                    StatisticHelper.onClick(this, StatisticHelper.ClickEvent.CLOUD_MY_BUY_CLOUD);
                    goToBuyCloud();
                }
                break;
            }
            case R.id.freeChargeBtn: {
                Intent freeChargeIntent = new Intent(CloudMyActivity.this, CloudActivateStorageActivity.class);
                freeChargeIntent.putExtra("cschargeinfo", freeChargeInfo);
                // Request code 4001 lets onActivityResult hide the free-charge layout once
                // activation reports RESULT_OK.
                startActivityForResult(freeChargeIntent, 4001);
                break;
            }
            case R.id.myCloudVideoDownload: {
                intent.setClass(this, CloudVideoDownloadActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.myCloudPeopleStatistics: {
                intent.setClass(this, CloudPeopleStatisticsActivity.class);
                // Passes the current cloud switch state so the statistics page knows whether cloud
                // recording is on.
                intent.putExtra("chooseIsOpenCloud", cloudSwitch.isChecked());
                startActivity(intent);
                break;
            }
            case R.id.my_order_tv:
            case R.id.myOrderLabel: {
                if (RegionHelper.isChina()) {
                    intent.setClass(this, CloudMyOrderActivity.class);
                } else {
                    intent.setClass(this, CloudInternationalMySubscriptionActivity.class);
                }
                startActivity(intent);
                break;
            }
            case R.id.myDeviceManager: {
                intent.setClass(this, CloudInternationalSubscriptionManagerActivity.class);
                startActivity(intent);
                break;
            }
            // The privilege page URL depends on region. openCloudWebPage opens it only after order
            // info has loaded, because it needs the product id.
            case R.id.my_privilege_tv: {
                String url = RegionHelper.isChina() ?
                        "https://api-activity.vendor.example/valueAddedServicePrivilegeInt.html" :
                        RegionHelper.isEu() ? "https://api-activity.vendor.example/myPrivilegeIntroduction-eu.html  " : "https://api-activity.vendor.example/myPrivilegeIntroduction.html";
                openCloudWebPage(true, url);
                break;
            }
            case R.id.timelapse_LL:
            case R.id.monitoring_area_LL:
            case R.id.schedule_power_LL:
            case R.id.person_alarm_ll:
            case R.id.abnormal_voice_ll:
                // Offline devices get a toast. An expired or undated service shows the feature
                // intro. Timelapse opens the player directly, and the other rows may need a PIN
                // check before their settings page.
                if (!deviceInfo.online) {
                    getHelper().showToast(R.string.cloud_device_offline);
                } else if (cloudExpired || serviceStartTime == 0 || serviceEndTime == 0) {
                    showAbilityIntroPopup(view);
                } else {
                    if (view.getId() == R.id.timelapse_LL) {
                        openTimelapsePlayer();
                    } else if (!pincodeVerified) {
                        checkPinCodeBeforeAccess();
                    } else {
                        openAlarmSettingsPage();
                    }
                }
                break;
        }
    }

    /**
     * Opens the web page with the device uid and the order's width value as the product id string.
     * Nothing happens if no order info has been loaded yet.
     */
    public void openCloudWebPage(boolean isPrivilege, String url){
        if (cloudOrderInfo != null) {
            Intent firmwareIntent = new Intent(this, CloudInternationalWebActivity.class);
            firmwareIntent.putExtra("path", url);
            firmwareIntent.putExtra("device_uid", uid);
            firmwareIntent.putExtra("KEY_IS_PRIVILEGE", isPrivilege);
            firmwareIntent.putExtra("key_produce_id", String.valueOf(cloudOrderInfo.width));
            startActivity(firmwareIntent);
        }
    }

    /**
     * China always goes to service selection. Elsewhere, an expired or never-loaded subscription
     * goes to product selection. An active one goes to the subscription page with the service
     * start and end times.
     */
    private void goToBuyCloud() {
        final Intent intent = getIntent();
        if (RegionHelper.isChina()) {
            intent.setClass(this, CloudServiceChooseActivity.class);
        } else {
            if (cloudExpired) {
                intent.setClass(this, CloudInternationalChooseProductActivity.class);
            } else {
                intent.setClass(this, CloudInternationalSubscriptionCloudActivity.class);
                intent.putExtra("CLOUD_SERVICE_END_TIME", serviceEndTime);
                intent.putExtra("CLOUD_SERVICE_START_TIME", serviceStartTime);
            }
        }
        startActivity(intent);
        StatisticHelper.sendStringResult(this, "PurchaseAgain", "Click");
    }

    /**
     * Asks the update service for the device's current firmware. Only code 20000 with unsupported
     * firmware blocks the purchase and shows a dialog. Any other code, or a request error, still
     * continues to goToBuyCloud.
     */
    private void checkCameraSupportThenBuy() {
        HttpClientFactory.getClient(deviceInfo.supportsCloudStorage()).getDeviceUpdateInfo(deviceInfo.model, deviceInfo.did, deviceInfo.productId, "", "", "", "", new CloudCallback<DeviceUpdateInfo>() {
            @Override
            public void onSuccess(int code, DeviceUpdateInfo deviceUpdateInfo) {
                boolean isSupportCloud = true;
                if (code == 20000) {
                    String currentFwVersion = deviceUpdateInfo.currentVersion;
                    isSupportCloud = FirmwareChecker.isFirmwareSupported(currentFwVersion, deviceInfo);
                    AntsLog.d("CloudMyActivity", "mIsSupportCloud: " + isSupportCloud +
                            " current-firmware-version: " + currentFwVersion);
                    if (!isSupportCloud) {
                        getHelper()
                                .showConfirmDialog(R.string.camera_not_support_cloud,
                                        R.string.ok,
                                        false,
                                        new SimpleDialogCallback() {
                                            @Override
                                            public void onConfirm(SimpleDialogFragment simpleDialogFragment) {
                                                simpleDialogFragment.dismiss();
                                            }

                                            @Override
                                            public void onCancel(SimpleDialogFragment simpleDialogFragment) {
                                                simpleDialogFragment.dismiss();
                                            }
                                        });
                    }
                }
                if (isSupportCloud) {
                    goToBuyCloud();
                }
            }

            @Override
            public void onError(int errorCode, Bundle resultData) {
                AntsLog.d("CloudMyActivity", "onFailure");
                goToBuyCloud();
            }
        });
    }

    /**
     * Turning the cloud on in China first goes through setCloudSwitchOn. Common models take that
     * path only when isBackupMi is true; other models always take it. Every other change is posted
     * directly, with the other switch's current state.
     */
    @Override
    public void onSwitchChanged(zjSwitch v, boolean isChecked) {
        if (v == cloudSwitch) {
            if (deviceInfo.isModelCommon()) {
                if (RegionHelper.isChina() && isChecked && deviceInfo.isBackupMi()) {
                    setCloudSwitchOn(isChecked);
                } else {
                    updateCloudSettings(isChecked, modeSwitch.isChecked(), false);
                }
            } else {
                if (RegionHelper.isChina() && isChecked) {
                    setCloudSwitchOn(isChecked);
                } else {
                    updateCloudSettings(isChecked, modeSwitch.isChecked(), false);
                }
            }
            // Reports the switch's checked state at this moment. When called from a row click,
            // this is before the row handler flips the switch.
            StatisticHelper.sendOnOffEvent(this, "CloudSettingResult", cloudSwitch.isChecked());
        } else if (v == modeSwitch) {
            updateCloudSettings(cloudSwitch.isChecked(), isChecked, true);
        }
    }

    // Refuses to turn the cloud on while router backup is active on the device
    private void setCloudSwitchOn(final boolean isChecked) {
        // The progress indicator is dismissed in both callbacks. On error or a backup conflict,
        // the switch is put back to the opposite of the request and nothing is posted.
        showProgress(1);
        DevicesManager.getInstance().fetchServerDeviceInfo(uid, new CloudCallback<ServerDeviceInfo>() {
            @Override
            public void onSuccess(int code, ServerDeviceInfo serverDeviceInfo) {
                dismissProgress(1);
                if (serverDeviceInfo != null &&
                        serverDeviceInfo.routerBackup != null && serverDeviceInfo.routerBackup.enable == 1) {
                    getHelper().showMessageDialog(R.string.cloud_people_statistics_video_backup_cloud_conflict_prompt,
                            R.string.ok, null);
                    cloudSwitch.setChecked(!isChecked);
                } else {
                    updateCloudSettings(isChecked, modeSwitch.isChecked(), false);
                }
            }

            @Override
            public void onError(int errorCode, Bundle resultData) {
                dismissProgress(1);
                cloudSwitch.setChecked(!isChecked);
            }
        });
    }

    /**
     * 4001 means free storage was activated, so the offer is hidden. 1001 means the PIN check
     * passed, so the device counts as verified and the pending settings page opens for the row
     * saved in clickedView.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4001 && resultCode == RESULT_OK) {
            findView(R.id.freeChargeLayout).setVisibility(View.GONE);
        } else if (requestCode == 1001 && resultCode == RESULT_OK) {
            pincodeVerified = true;
            openAlarmSettingsPage();
        }
    }

    /**
     * on1 is the cloud switch and on2 is the mode switch; modeChange tells which one the user
     * changed. On failure that switch is set to the opposite of the request. A device sync is
     * queued either way.
     */
    private void updateCloudSettings(final boolean on1, final boolean on2, final boolean modeChange) {
        showLoading();
        CloudApi2.setCloudSwitch(uid, on1, on2, new CloudApi2.ResultCallback<Void>() {
            @Override
            public void onResult(boolean success, int errorCode, Void result) {
                hideLoading();
                if (success) {
                    setCloudSwitchState(on1);
                } else if (modeChange) {
                    modeSwitch.setChecked(!on2);
                } else {
                    setCloudSwitchState(!on1);
                }
                DevicesManager.getInstance().queueDeviceSync(uid);
            }
        });
    }

    /**
     * The five extra-ability rows and their section header. Their clicks are wired only for owners
     * whose device has the matching ability.
     */
    private LabelLayout timelapseLabel, schedulePowerLabel, motionAreaLabel, personAlarmLabel, abnormalVoiceLabel, exAbilitiesTitleLabel;

    /**
     * Each row is kept only when both the device's model flag and its reported ability agree. If
     * no row qualifies, or the device is missing or shared, the whole extras section is hidden.
     */
    private void initAbilityViews() {
        timelapseLabel = (LabelLayout) findView(R.id.timelapse_LL);
        schedulePowerLabel = (LabelLayout) findView(R.id.schedule_power_LL);
        motionAreaLabel = (LabelLayout) findView(R.id.monitoring_area_LL);
        personAlarmLabel = (LabelLayout) findView(R.id.person_alarm_ll);
        abnormalVoiceLabel = (LabelLayout) findView(R.id.abnormal_voice_ll);
        exAbilitiesTitleLabel = (LabelLayout) findView(R.id.ex_abilities_title_LL);
        boolean hasExAbilities = false;
        if (deviceInfo != null && deviceInfo.shareType == 0) {
            if (deviceInfo.isLapseVideo() && deviceInfo.hasAbility(PlatformConst.Abilities.LAPSE_VIDEO)) {
                hasExAbilities = true;
                timelapseLabel.setOnClickListener(this);
            } else {
                timelapseLabel.setVisibility(View.GONE);
            }
            if (deviceInfo.isTimePoweron() && deviceInfo.hasAbility(PlatformConst.Abilities.TIME_POWERON)) {
                hasExAbilities = true;
                schedulePowerLabel.setOnClickListener(this);
            } else {
                schedulePowerLabel.setVisibility(View.GONE);
            }
            if (deviceInfo.isMotionArea() && deviceInfo.hasAbility(PlatformConst.Abilities.MOTION_AREA)) {
                hasExAbilities = true;
                motionAreaLabel.setOnClickListener(this);
            } else {
                motionAreaLabel.setVisibility(View.GONE);
            }
            if (deviceInfo.isHumanDetect() && deviceInfo.hasAbility(PlatformConst.Abilities.HUMAN_DETECT)) {
                hasExAbilities = true;
                personAlarmLabel.setOnClickListener(this);
            } else {
                personAlarmLabel.setVisibility(View.GONE);
            }
            if (deviceInfo.isAbnormalVoice() && deviceInfo.hasAbility(PlatformConst.Abilities.ABNORMAL_VOICE)) {
                hasExAbilities = true;
                abnormalVoiceLabel.setOnClickListener(this);
            } else {
                abnormalVoiceLabel.setVisibility(View.GONE);
            }
        }
        if (!hasExAbilities) {
            findView(R.id.ex_ll).setVisibility(View.GONE);
        }
    }

    /**
     * The subscribed look uses the subscribed background and an arrow indicator with no lock icon.
     * The unsubscribed look shows the icon and hides the arrow. The header wording says expired
     * when a past service time exists, and not subscribed otherwise.
     */
    private void updateAbilityViews(boolean subscriptionEnable) {
        TextView desTv = (TextView) exAbilitiesTitleLabel.getDescriptionView();
        TextView subtitleTv = exAbilitiesTitleLabel.getSubtitleView();
        timelapseLabel.setBackgroundResource(subscriptionEnable ? R.drawable.cloud_ex_ability_subcribe_bg : R.drawable.cloud_ex_ability_unsubcribe_bg);
        schedulePowerLabel.setBackgroundResource(subscriptionEnable ? R.drawable.cloud_ex_ability_subcribe_bg : R.drawable.cloud_ex_ability_unsubcribe_bg);
        motionAreaLabel.setBackgroundResource(subscriptionEnable ? R.drawable.cloud_ex_ability_subcribe_bg : R.drawable.cloud_ex_ability_unsubcribe_bg);
        personAlarmLabel.setBackgroundResource(subscriptionEnable ? R.drawable.cloud_ex_ability_subcribe_bg : R.drawable.cloud_ex_ability_unsubcribe_bg);
        abnormalVoiceLabel.setBackgroundResource(subscriptionEnable ? R.drawable.cloud_ex_ability_subcribe_bg : R.drawable.cloud_ex_ability_unsubcribe_bg);
        ((ImageView)timelapseLabel.getIndicatorView()).setImageResource(R.drawable.cloud_ex_ability_arrow);
        ((ImageView)schedulePowerLabel.getIndicatorView()).setImageResource(R.drawable.cloud_ex_ability_arrow);
        ((ImageView)motionAreaLabel.getIndicatorView()).setImageResource(R.drawable.cloud_ex_ability_arrow);
        ((ImageView)personAlarmLabel.getIndicatorView()).setImageResource(R.drawable.cloud_ex_ability_arrow);
        ((ImageView)abnormalVoiceLabel.getIndicatorView()).setImageResource(R.drawable.cloud_ex_ability_arrow);
        timelapseLabel.getIconView().setVisibility(subscriptionEnable ? View.GONE : View.VISIBLE);
        schedulePowerLabel.getIconView().setVisibility(subscriptionEnable ? View.GONE : View.VISIBLE);
        motionAreaLabel.getIconView().setVisibility(subscriptionEnable ? View.GONE : View.VISIBLE);
        personAlarmLabel.getIconView().setVisibility(subscriptionEnable ? View.GONE : View.VISIBLE);
        abnormalVoiceLabel.getIconView().setVisibility(subscriptionEnable ? View.GONE : View.VISIBLE);
        timelapseLabel.getIndicatorView().setVisibility(subscriptionEnable ? View.VISIBLE : View.GONE);
        schedulePowerLabel.getIndicatorView().setVisibility(subscriptionEnable ? View.VISIBLE : View.GONE);
        motionAreaLabel.getIndicatorView().setVisibility(subscriptionEnable ? View.VISIBLE : View.GONE);
        personAlarmLabel.getIndicatorView().setVisibility(subscriptionEnable ? View.VISIBLE : View.GONE);
        abnormalVoiceLabel.getIndicatorView().setVisibility(subscriptionEnable ? View.VISIBLE : View.GONE);
        if (subscriptionEnable) {
            desTv.setText(R.string.ex_abilities_subscribe);
            subtitleTv.setText(R.string.ex_abilities_subscribe_des);
        } else {
            // cloudExpired starts true, so this check relies on the service times to tell an
            // expired subscription apart from one that never existed.
            if (cloudExpired && (serviceStartTime != 0 || serviceEndTime != 0)) {
                desTv.setText(R.string.ex_abilities_unsubscribe_expire);
                subtitleTv.setText(R.string.ex_abilities_unsubscribe_des_expire);
            } else {
                desTv.setText(R.string.ex_abilities_unsubscribe);
                subtitleTv.setText(R.string.ex_abilities_unsubscribe_des);
            }
        }
    }

    /**
     * Tab index 3 is passed to the player. CLEAR_TOP with SINGLE_TOP reuses a player already in
     * the task instead of stacking a new one. Non-owners get a no-permission toast.
     */
    private void openTimelapsePlayer() {
        if (deviceInfo.shareType == 0) {
            Intent intent = new Intent(this, CameraPlayerV2Activity.class);
            intent.putExtra("bottom_tab_show_index", 3);
            intent.putExtra("uid", deviceInfo.uid);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            getHelper().showToast(R.string.camera_player_timelapsed_no_right);
        }
    }

    /**
     * Picks the title, text and GIF for the tapped row and shows them in a custom dialog. Any
     * other id keeps empty texts and the default GIF. Only the cancel path dismisses the dialog;
     * the close view is handed to the dialog helper.
     */
    private void showAbilityIntroPopup(View view) {
        String title = "";
        String desc = "";
        int resources = R.drawable.ai_gif_sgsl;
        switch (view.getId()) {
            case R.id.timelapse_LL:
                title = getString(R.string.ai_menu_item_des_timelapse_title);
                desc = getString(R.string.ai_menu_item_des_timelapse);
                resources = R.drawable.ai_gif_sgsl;
                break;
            case R.id.schedule_power_LL:
                title = getString(R.string.ai_menu_item_des_schedule_power_title);
                desc = getString(R.string.ai_menu_item_des_schedule_power);
                resources = R.drawable.ai_gif_dskgj;
                break;
            case R.id.monitoring_area_LL:
                title = getString(R.string.ai_menu_item_des_monitor_area_title);
                desc = getString(R.string.ai_menu_item_des_monitor_area);
                resources = R.drawable.ai_gif_cloud;
                break;
            case R.id.person_alarm_ll:
                title = getString(R.string.ai_menu_item_des_person_alarm_title);
                desc = getString(R.string.ai_menu_item_des_person_alarm);
                resources = R.drawable.ai_gif_rxzc;
                break;
            case R.id.abnormal_voice_ll:
                title = getString(R.string.ai_menu_item_des_abnormal_voice_title);
                desc = getString(R.string.ai_menu_item_des_abnormal_voice);
                resources = R.drawable.ai_gif_ycsy;
                break;
        }
        View descView = getLayoutInflater().inflate(R.layout.pop_ex_abilities_des, null);
        ((TextView)descView.findViewById(R.id.title_tv)).setText(title);
        com.bumptech.glide.Glide.with(this).load(Integer.valueOf(resources)).asGif()
                .into((ImageView)descView.findViewById(R.id.des_iv));
        ((TextView)descView.findViewById(R.id.des_tv)).setText(desc);
        getHelper().showCustomDialog(descView, null, descView.findViewById(R.id.closePopWindow), new SimpleDialogCallback() {
            @Override
            public void onConfirm(SimpleDialogFragment dialog) {

            }

            @Override
            public void onCancel(SimpleDialogFragment dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Set on every click and cleared once a settings page is started, so a later PIN result cannot
     * reopen a page twice.
     */
    private View clickedView;

    /**
     * A resolution of 1 opens the PIN check page with request code 1001, and onActivityResult
     * opens the settings on success. Otherwise the saved freeze start and try counter for this uid
     * are reset to -1 and 1, whenever either one is not at that default.
     */
    private void checkPinCodeBeforeAccess() {
        runTask(new Runnable() {
            @Override
            public void run() {
                if (deviceInfo.resolution == 1) {
                    Intent intent = new Intent(CloudMyActivity.this, CameraPincodeSettingActivity.class);
                    intent.putExtra("uid", deviceInfo.uid);
                    intent.putExtra("pincodeType", "checkPincode");
                    startActivityForResult(intent, 1001);
                } else {
                    AntsLog.d("CloudMyActivity", "checkPinCode uid=" + uid);
                    int times = PreferenceHelper.getInstance().getInt("freeze_try_times" + uid, 1);
                    if (PreferenceHelper.getInstance().getLong("freeze_time_start" + uid, -1L) >= 0 || times > 1) {
                        PreferenceHelper.getInstance().putLong("freeze_time_start" + uid, -1L);
                        PreferenceHelper.getInstance().putInt("freeze_try_times" + uid, 1);
                    }
                }
            }
        });
    }

    /**
     * Starts a connection to the camera before opening the settings page. Person alarm has no
     * break, so it falls through to the notify page with its cloud_human_detect extra. Abnormal
     * voice opens the same page without that extra.
     */
    private void openAlarmSettingsPage() {
        if (clickedView != null) {
            CameraManagerProxy.getCamera(deviceInfo.toP2PDevice()).connect();
            Intent intent = new Intent();
            intent.putExtra("uid", uid);
            switch (clickedView.getId()) {
                case R.id.person_alarm_ll:
                    intent.putExtra("notify_setting_from", "cloud_human_detect");
                case R.id.abnormal_voice_ll:
                    intent.setClass(this, CameraAlarmNotifyActivity.class);
                    break;
                case R.id.monitoring_area_LL:
                    intent.setClass(this, CameraAlarmRegionActivity.class);
                    intent.putExtra("notify_setting_from", "cloud_motion_area");
                    break;
                case R.id.schedule_power_LL:
                    intent.setClass(this, CameraSchedulePowerActivity.class);
                    break;
                default:
                    break;
            }
            startActivity(intent);
            clickedView = null;
        }
    }


}

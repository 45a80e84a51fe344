/*
 * Shows and edits the setting that backs up camera video to a disk on the router or to a mobile
 * disk attached to it. onCreate loads the backup data: cloud-capable devices fetch one
 * VideoBackupInfo, and other devices fetch the server record and ask the camera for its backup
 * state, guarded by a countdown timer. Once the data is complete, videoBackupInit snapshots the
 * original values and initViewData lays out the page from the disk sizes. Clicks and the switch
 * change the fields of the shared backupInfo. Leaving through back or navigation compares them
 * with the snapshot and saves only when something changed.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.FileInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.bean.VideoBackupInfo;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the switch listener so that toggling the backup switch and clicking its row both
 * reach onSwitchChanged.
 */
public class CameraVideoBackupActivity extends SimpleBarRootActivity implements com.dorvania.yicamera.view.OnSwitchChangedListener {
    private LabelLayout routerBackupSwitchItem, routerDiskItem, mobileDiskItem, hdItem, sdItem, dayItem, weekItem, monthItem, unlimitedItem;
    private zjSwitch routerBackupSwitch;
    private TextView routerSpaceText, cannotBackupLink, checkTutorialText;
    private TextView routerDiskTitle, mobileDiskTitle, hdTitle, sdTitle;
    private ImageView dayIcon, weekIcon, monthIcon, unlimitedIcon;
    private ImageView routerDiskIcon, mobileDiskIcon, hdIcon, sdIcon;
    private LinearLayout resolutionSettingLayout;
    private ImageView routerImage;
    private LinearLayout notFoundLayout, routerBackupLayout;
    private TextView routerDescription1, routerDescription2, resolutionTitle;
    private ScrollView backupScrollView;
    /**
     * Holds the working settings. The disk, resolution and period setters write into it, and
     * saveBackupInfo reads it. It stays null until a load succeeds, so the setters must not run
     * before that.
     */
    private VideoBackupInfo backupInfo;
    private ServerDeviceInfo serverInfo;
    private AVIOCTRLDEFs.SMsAVIoctrlVideoBackupGetResp videoBackupResp;
    private String deviceUid;
    private DeviceInfo deviceInfo;
    private AntsCamera camera;
    /**
     * Snapshot of the settings as loaded, taken in videoBackupInit. onNavigationIconClick compares
     * against it to detect edits, and the cancel path of the confirm dialog restores from it.
     */
    private int originalEnabled = 0;
    private int originalResolution = 0;
    private int originalPeriod = 0;
    private int originalDisk = 0;
    /**
     * Starts at -1. initViewData sets it to 0 when the selected router disk has under 1 GB free,
     * or to 1 when the selected mobile disk does.
     */
    private int outOfSpaceDisk = -1;
    private Timer timeoutTimer = new Timer();
    // seconds left to wait for the camera's backup response
    private int timeOut = 18;
    /**
     * Ticks once a second on the timer thread and hops to the UI thread. Counting from 18, the
     * check first sees a value below 1 on the nineteenth tick, about 18 seconds after scheduling.
     * It then stops the timer and shows the not-found layout. Each tick decrements, so after
     * expiry timeOut is negative. That lets a late camera reply see timeOut > 0 as false and skip
     * initialisation.
     */
    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (timeOut < 1) {
                        timeoutTimer.cancel();
                        dismissProgress(2);
                        routerBackupSwitchItem.setVisibility(View.GONE);
                        notFoundLayout.setVisibility(View.VISIBLE);
                    }
                    AntsLog.d("CameraVideoBackupActivity", "TimerTask timeOut=" + timeOut);
                    timeOut--;
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_video_backup);
        setTitle(R.string.camera_setting_storage_video_backup_title);
        toolbar.setBackgroundColor(getResources().getColor(R.color.titleBar_color));
        setBaseLineColor(getResources().getColor(R.color.titleBar_color));
        setTitleColor(getResources().getColor(R.color.white));
        setNavigationIconResource(R.drawable.ic_back_player);
        // The uid extra selects the device, and this one lookup supplies every later model and
        // capability check.
        deviceUid = getIntent().getStringExtra("uid");
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(deviceUid);
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        camera.connect();
        // Views must be bound before any request starts, because every success and error callback
        // below writes to them.
        bindViews();
        bindListeners();
        // Cloud-capable devices get all backup data from a single HTTP call. The other branch
        // needs two independent replies, and videoBackupInit waits until both have arrived.
        if (deviceInfo.supportsMjCloud()) {
            // Each request shows its own numbered progress indicator and dismisses the same
            // number, so overlapping requests do not hide each other's indicator.
            showProgress(1);
            HttpClientFactory.getClient(deviceInfo.supportsMjCloud()).getVideoBackupInfo(deviceInfo.did, new CloudCallback<VideoBackupInfo>() {
                @Override
                public void onSuccess(int i, VideoBackupInfo info) {
                    dismissProgress(1);
                    backupInfo = info;
                    videoBackupInit();
                }

                @Override
                public void onError(int i, Bundle bundle) {
                    dismissProgress(1);
                    routerBackupSwitchItem.setVisibility(View.GONE);
                    notFoundLayout.setVisibility(View.VISIBLE);
                }
            });
        } else {
            showProgress(1);
            // The server record supplies the user-chosen settings: enable, resolution, period and
            // disk path.
            DevicesManager.getInstance().fetchServerDeviceInfo(deviceUid, new CloudCallback<ServerDeviceInfo>() {
                @Override
                public void onSuccess(int i, ServerDeviceInfo info) {
                    dismissProgress(1);
                    serverInfo = info;
                    videoBackupInit();
                }

                @Override
                public void onError(int i, Bundle bundle) {
                    dismissProgress(1);
                    routerBackupSwitchItem.setVisibility(View.GONE);
                    notFoundLayout.setVisibility(View.VISIBLE);
                }
            });
            showProgress(2);
            // Starts the countdown with no delay and a 1000 ms period before sending the camera
            // command, so the wait is bounded even if the camera never answers.
            timeoutTimer.schedule(timerTask, 0, 1000);
            camera.getCommandHelper().getVideoBackup(new CameraCommandHelper.OnCommandResponse() {
                @Override
                public void onResult(Object o) {
                    // The camera reply supplies the detected disks and their sizes. It is stored
                    // before the timeout check, but initialisation happens only if the countdown
                    // has not expired.
                    AVIOCTRLDEFs.SMsAVIoctrlVideoBackupGetResp resp = (AVIOCTRLDEFs.SMsAVIoctrlVideoBackupGetResp) o;
                    timeoutTimer.cancel();
                    dismissProgress(2);
                    videoBackupResp = resp;
                    if (timeOut > 0) {
                        videoBackupInit();
                    }
                }

                @Override
                public void onError(int i) {
                    timeoutTimer.cancel();
                    dismissProgress(2);
                    routerBackupSwitchItem.setVisibility(View.GONE);
                    notFoundLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Builds the working settings once the needed data is present and then renders them. It can
     * run more than once in the two-reply case, and whichever reply arrives last passes the null
     * checks. Mj1 models use the fetched VideoBackupInfo as it is.
     */
    private void videoBackupInit() {
        if (deviceInfo.isModelMj1()) {
            if (backupInfo != null) {
                originalEnabled = backupInfo.enable;
                originalResolution = backupInfo.resolution;
                originalPeriod = backupInfo.backupPeriod;
                originalDisk = backupInfo.userPath;
                initViewData();
            }
        } else {
            if (serverInfo != null && serverInfo.routerBackup != null && videoBackupResp != null) {
                // Merges the two sources. Disk detection and sizes come from the camera reply
                // through copyFromResponse. The four user settings then overwrite from the server
                // record, so the server's choices win.
                backupInfo = new VideoBackupInfo();
                backupInfo.copyFromResponse(videoBackupResp);
                backupInfo.enable = serverInfo.routerBackup.enable;
                backupInfo.resolution = serverInfo.routerBackup.resolution;
                backupInfo.backupPeriod = serverInfo.routerBackup.period;
                backupInfo.userPath = serverInfo.routerBackup.userPath;
                // Taken after the merge, so the snapshot matches exactly what the page will show
                // at first.
                originalEnabled = backupInfo.enable;
                originalResolution = backupInfo.resolution;
                originalPeriod = backupInfo.backupPeriod;
                originalDisk = backupInfo.userPath;
                initViewData();
            }
        }
    }

    private void bindViews() {
        routerBackupSwitchItem = (LabelLayout) findView(R.id.llRouterBackupSwitch);
        routerDiskItem = (LabelLayout) findView(R.id.llDiskRouter);
        mobileDiskItem = (LabelLayout) findView(R.id.llDiskMobile);
        hdItem = (LabelLayout) findView(R.id.llDiskBackupHD);
        sdItem = (LabelLayout) findView(R.id.llDiskBackupSD);
        dayItem = (LabelLayout) findView(R.id.llDiskBackupDay);
        weekItem = (LabelLayout) findView(R.id.llDiskBackupWeek);
        monthItem = (LabelLayout) findView(R.id.llDiskBackupMonth);
        unlimitedItem = (LabelLayout) findView(R.id.llDiskBackupUnlimited);
        backupScrollView = (ScrollView) findView(R.id.svRouterBackupLayout);
        routerBackupLayout = (LinearLayout) findView(R.id.llRouterBackupLayout);
        resolutionTitle = (TextView) findView(R.id.tvResolutionTitle);
        routerImage = (ImageView) findView(R.id.ivRouter);
        routerDescription1 = (TextView) findView(R.id.tvRouterDes1);
        routerDescription2 = (TextView) findView(R.id.tvRouterDes2);
        cannotBackupLink = (TextView) findView(R.id.tvCameraVideoCanNotBackup);
        notFoundLayout = (LinearLayout) findView(R.id.llNotFind);
        routerSpaceText = (TextView) findView(R.id.tvRouterSpace);
        checkTutorialText = (TextView) findView(R.id.tvVideoBackupCheckTutorial);
        resolutionSettingLayout = (LinearLayout) findView(R.id.llResolutionSetting);
        // The switch is the indicator view of its row, while the title and icon views are cached
        // so later code can rewrite labels and mark the selected option.
        routerBackupSwitch = (zjSwitch) routerBackupSwitchItem.getIndicatorView();
        routerDiskTitle = routerDiskItem.getTitleView();
        mobileDiskTitle = mobileDiskItem.getTitleView();
        hdTitle = hdItem.getTitleView();
        sdTitle = sdItem.getTitleView();
        routerDiskIcon = routerDiskItem.getIconView();
        mobileDiskIcon = mobileDiskItem.getIconView();
        hdIcon = hdItem.getIconView();
        sdIcon = sdItem.getIconView();
        dayIcon = dayItem.getIconView();
        weekIcon = weekItem.getIconView();
        monthIcon = monthItem.getIconView();
        unlimitedIcon = unlimitedItem.getIconView();
    }

    private void bindListeners() {
        routerBackupSwitchItem.setOnClickListener(this);
        routerDiskItem.setOnClickListener(this);
        mobileDiskItem.setOnClickListener(this);
        hdItem.setOnClickListener(this);
        sdItem.setOnClickListener(this);
        dayItem.setOnClickListener(this);
        weekItem.setOnClickListener(this);
        monthItem.setOnClickListener(this);
        unlimitedItem.setOnClickListener(this);
        routerBackupSwitch.setOnSwitchChangedListener(this);
        checkTutorialText.setOnClickListener(this);
        cannotBackupLink.setOnClickListener(this);
    }

    /**
     * Shows free and camera-used space for the disk the path selects. The router disk is used only
     * when userPath is 0 and a router disk exists; otherwise the mobile disk's numbers are used.
     * Sizes are in MB and are multiplied by 1024 twice to give bytes for Formatter. For example,
     * 2048 MB becomes 2147483648 bytes and is shown as about 2 GB.
     */
    private void videoBackupSdcardSpaceUpdate(VideoBackupInfo tempInfo) {
        long sdSize;
        long sdCamUsedSize;
        if (tempInfo.userPath == 0 && 0 != tempInfo.routerSdTotalSize) {
            sdSize = tempInfo.routerSdFreeSize;
            sdCamUsedSize = tempInfo.routerSdCamUsedSize;
        } else {
            sdSize = tempInfo.extraSdFreeSize;
            sdCamUsedSize = tempInfo.extraSdCamUsedSize;
        }
        routerSpaceText.setText(Html.fromHtml(String.format(getString(R.string.camera_setting_storage_video_backup_router_space),
                Formatter.formatFileSize(this, sdSize * 1024L * 1024L), Formatter.formatFileSize(this, sdCamUsedSize * 1024L * 1024L))));
    }

    /**
     * Writes the disk titles as free/total, or as a not-detected text when the total is zero. It
     * also resets the fixed resolution and period titles. initViewData may later override the disk
     * titles with out-of-space text.
     */
    private void videoBackupDiskStringUpdate(VideoBackupInfo tempInfo) {
        if (tempInfo.routerSdTotalSize != 0) {
            routerDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.camera_setting_storage_video_backup_disk_router),
                    Formatter.formatFileSize(this, tempInfo.routerSdFreeSize * 1024L * 1024L),
                    Formatter.formatFileSize(this, tempInfo.routerSdTotalSize * 1024L * 1024L))));
        } else {
            routerDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.camera_setting_storage_video_backup_disk_router_not_detected))));
        }
        if (tempInfo.extraSdTotalSize != 0L) {
            mobileDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.camera_setting_storage_video_backup_disk_mobile),
                    Formatter.formatFileSize(this, tempInfo.extraSdFreeSize * 1024L * 1024L),
                    Formatter.formatFileSize(this, tempInfo.extraSdTotalSize * 1024L * 1024L))));
        } else {
            mobileDiskTitle.setText(Html.fromHtml(String.format(getString(R.string.camera_setting_storage_video_backup_disk_mobile_not_detected))));
        }
        hdTitle.setText(Html.fromHtml(String.format(getString(R.string.camera_setting_storage_video_backup_resolution_hd))));
        sdTitle.setText(Html.fromHtml(String.format(getString(R.string.camera_setting_storage_video_backup_resolution_sd))));
        dayItem.getTitleView().setText(Html.fromHtml(String.format(getString(R.string.camera_setting_storage_video_backup_day))));
        weekItem.getTitleView().setText(Html.fromHtml(String.format(getString(R.string.camera_setting_storage_video_backup_week))));
        monthItem.getTitleView().setText(Html.fromHtml(String.format(getString(R.string.camera_setting_storage_video_backup_month))));
    }

    /**
     * Lays the page out from backupInfo. Without an SD card or a detected router it shows only the
     * not-found panel and returns before the space line. Otherwise it chooses between four cases
     * by which disk totals are nonzero. Free space is compared in whole GB by integer division, so
     * 5119 MB counts as 4 GB, which is below the 5 GB limit. When backup is off, it may pick the
     * disk. When backup is on, it flags a selected disk with under 1 GB free.
     */
    private void initViewData() {
        AntsLog.d("CameraVideoBackupActivity", "initViewData " + backupInfo.toString());
        // Any value other than 1 leads to the SD-card panel, including an unset field.
        if (backupInfo.isSdcard != 1) {
            routerImage.setBackgroundResource(R.drawable.sd);
            routerDescription1.setText(R.string.camera_setting_storage_video_backup_router_sdcard_unused);
            routerDescription2.setVisibility(View.INVISIBLE);
            cannotBackupLink.setVisibility(View.VISIBLE);
            routerBackupSwitchItem.setVisibility(View.GONE);
            notFoundLayout.setVisibility(View.VISIBLE);
            return;
        }
        if (backupInfo.isMiRouter == 0) {
            routerImage.setBackgroundResource(R.drawable.router);
            routerDescription1.setText(R.string.camera_setting_storage_video_backup_router_undetected);
            routerDescription2.setVisibility(View.INVISIBLE);
            cannotBackupLink.setVisibility(View.VISIBLE);
            routerBackupSwitchItem.setVisibility(View.GONE);
            notFoundLayout.setVisibility(View.VISIBLE);
            return;
        }
        videoBackupDiskStringUpdate(backupInfo);
        // Sets the base enabled state of the disk rows from the totals before the branches below
        // disable rows further.
        updateDiskEnabled(backupInfo);
        if (backupInfo.enable == 0) {
            routerBackupSwitch.setChecked(false);
            backupScrollView.setVisibility(View.VISIBLE);
            routerBackupSwitchItem.setVisibility(View.VISIBLE);
            routerBackupLayout.setVisibility(View.GONE);
            notFoundLayout.setVisibility(View.GONE);
        } else if (backupInfo.enable == 1) {
            routerBackupSwitch.setChecked(true);
            routerBackupLayout.setVisibility(View.VISIBLE);
            backupScrollView.setVisibility(View.VISIBLE);
            routerBackupSwitchItem.setVisibility(View.VISIBLE);
        }
        // sizes are in MB, so the "/ 1024L" thresholds below are in GB
        if (backupInfo.routerSdTotalSize == 0L && backupInfo.extraSdTotalSize == 0L) {
            routerImage.setBackgroundResource(R.drawable.hdd);
            routerDescription1.setText(R.string.camera_setting_storage_video_backup_router_can_not_access);
            routerDescription2.setVisibility(View.VISIBLE);
            routerDescription2.setText(R.string.camera_setting_storage_video_backup_router_access_setting);
            cannotBackupLink.setVisibility(View.VISIBLE);
            routerBackupSwitchItem.setVisibility(View.GONE);
            backupScrollView.setVisibility(View.GONE);
            notFoundLayout.setVisibility(View.VISIBLE);
        } else {
            if (backupInfo.routerSdTotalSize != 0L && backupInfo.extraSdTotalSize != 0L) {
                // Both disks are present but both have under 5 GB free. When backup is off the
                // page refuses to offer it; when it is on, the enabled checks below still run.
                if ((backupInfo.routerSdFreeSize / 1024L) < 5L && (backupInfo.extraSdFreeSize / 1024L) < 5L) {
                    if (backupInfo.enable == 0) {
                        routerImage.setBackgroundResource(R.drawable.hdd);
                        routerDescription1.setText(R.string.camera_setting_storage_video_backup_disk_router_and_mobile_clean_prompt);
                        routerDescription2.setVisibility(View.INVISIBLE);
                        cannotBackupLink.setVisibility(View.VISIBLE);
                        routerBackupSwitchItem.setVisibility(View.GONE);
                        backupScrollView.setVisibility(View.GONE);
                        notFoundLayout.setVisibility(View.VISIBLE);
                    }
                } else if ((backupInfo.routerSdFreeSize / 1024L) < 5L && (backupInfo.extraSdFreeSize / 1024L) >= 5L) {
                    if (backupInfo.enable == 0) {
                        backupInfo.userPath = 1;
                        routerDiskTitle.setText(Html.fromHtml(String.format(
                                getString(R.string.camera_setting_storage_video_backup_disk_router_subtitle_out_of_space_5G))));
                        routerDiskItem.setEnabled(false);
                    }
                } else if ((backupInfo.routerSdFreeSize / 1024L) >= 5L) {
                    if (backupInfo.enable == 0) {
                        backupInfo.userPath = 0;
                        if ((backupInfo.extraSdFreeSize / 1024L) < 5) {
                            mobileDiskTitle.setText(Html.fromHtml(String.format(
                                    getString(R.string.camera_setting_storage_video_backup_disk_mobile_subtitle_out_of_space_5G))));
                            mobileDiskItem.setEnabled(false);
                        }
                    }
                }
                // With backup on, the current disk is kept. It is flagged only below 1 GB, while
                // the other disk is blocked below the 5 GB limit for switching.
                if (backupInfo.enable == 1) {
                    if (backupInfo.userPath == 0) {
                        if ((backupInfo.routerSdFreeSize / 1024L) < 1) {
                            routerDiskItem.setEnabled(false);
                            outOfSpaceDisk = 0;
                            routerDiskTitle.setText(Html.fromHtml(String.format(
                                    getString(R.string.camera_setting_storage_video_backup_disk_router_subtitle_out_of_space))));
                            // The prompt opens while the page is still being laid out, so the user
                            // sees it as soon as the data loads.
                            showPromptDialog(R.string.camera_setting_storage_video_backup_disk_router_clean_dialog);
                            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_can_not_checked);
                            routerDiskIcon.setImageDrawable(drawable);
                        }
                        if ((backupInfo.extraSdFreeSize / 1024L) < 5L) {
                            mobileDiskItem.setEnabled(false);
                            mobileDiskTitle.setText(Html.fromHtml(String.format(
                                    getString(R.string.camera_setting_storage_video_backup_disk_mobile_subtitle_out_of_space_5G))));
                        }
                    } else {
                        if ((backupInfo.extraSdFreeSize / 1024L) < 1) {
                            outOfSpaceDisk = 1;
                            mobileDiskItem.setEnabled(false);
                            mobileDiskTitle.setText(Html.fromHtml(String.format(
                                    getString(R.string.camera_setting_storage_video_backup_disk_mobile_subtitle_out_of_space))));
                            showPromptDialog(R.string.camera_setting_storage_video_backup_disk_mobile_clean_dialog);
                            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_can_not_checked);
                            mobileDiskIcon.setImageDrawable(drawable);
                        }
                        if ((backupInfo.routerSdFreeSize / 1024L) < 5L) {
                            routerDiskItem.setEnabled(false);
                            routerDiskTitle.setText(Html.fromHtml(String.format(
                                    getString(R.string.camera_setting_storage_video_backup_disk_router_subtitle_out_of_space_5G))));
                        }
                    }
                }
            }
            // Only the router disk is present. Under 5 GB with backup off, the explanation panel
            // replaces the settings.
            if (backupInfo.routerSdTotalSize != 0L && backupInfo.extraSdTotalSize == 0L) {
                if ((backupInfo.routerSdFreeSize / 1024L) < 5L) {
                    if (backupInfo.enable == 0) {
                        routerImage.setBackgroundResource(R.drawable.hdd);
                        routerDescription1.setText(R.string.camera_setting_storage_video_backup_disk_router_clean_prompt);
                        routerDescription2.setVisibility(View.INVISIBLE);
                        cannotBackupLink.setVisibility(View.VISIBLE);
                        routerBackupSwitchItem.setVisibility(View.GONE);
                        backupScrollView.setVisibility(View.GONE);
                        notFoundLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (backupInfo.userPath == 0) {
                            if ((backupInfo.routerSdFreeSize / 1024L) < 1) {
                                showPromptDialog(R.string.camera_setting_storage_video_backup_disk_router_clean_dialog);
                                outOfSpaceDisk = 0;
                                routerDiskTitle.setText(Html.fromHtml(String.format(
                                        getString(R.string.camera_setting_storage_video_backup_disk_router_subtitle_out_of_space))));
                                routerDiskItem.setEnabled(false);
                                Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_can_not_checked);
                                routerDiskIcon.setImageDrawable(drawable);
                            }
                        } else {
                            if ((backupInfo.routerSdFreeSize / 1024L) < 5L) {
                                routerDiskTitle.setText(Html.fromHtml(String.format(
                                        getString(R.string.camera_setting_storage_video_backup_disk_router_subtitle_out_of_space_5G))));
                                routerDiskItem.setEnabled(false);
                            }
                            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_can_not_checked);
                            mobileDiskIcon.setImageDrawable(drawable);
                            mobileDiskItem.setEnabled(false);
                        }
                    }
                } else {
                    mobileDiskTitle.setText(Html.fromHtml(String.format(
                            getString(R.string.camera_setting_storage_video_backup_disk_mobile_not_detected))));
                    mobileDiskItem.setEnabled(false);
                    // Keeps a stored mobile choice visible as unselectable. Any other state is
                    // steered to the router disk.
                    if (backupInfo.enable == 1 && backupInfo.userPath == 1) {
                        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_can_not_checked);
                        mobileDiskIcon.setImageDrawable(drawable);
                    } else {
                        backupInfo.userPath = 0;
                    }
                }
            }
            // Mirror of the router-only case for when only the mobile disk is present.
            if (backupInfo.routerSdTotalSize == 0L && backupInfo.extraSdTotalSize != 0L) {
                if ((backupInfo.extraSdFreeSize / 1024L) < 5L) {
                    if (backupInfo.enable == 0) {
                        routerImage.setBackgroundResource(R.drawable.hdd);
                        routerDescription1.setText(R.string.camera_setting_storage_video_backup_disk_mobile_clean_prompt);
                        routerDescription2.setVisibility(View.INVISIBLE);
                        cannotBackupLink.setVisibility(View.VISIBLE);
                        backupScrollView.setVisibility(View.GONE);
                        routerBackupSwitchItem.setVisibility(View.GONE);
                        notFoundLayout.setVisibility(View.VISIBLE);
                    } else {
                        if ((backupInfo.extraSdFreeSize / 1024L) < 1) {
                            showPromptDialog(R.string.camera_setting_storage_video_backup_disk_mobile_clean_dialog);
                            outOfSpaceDisk = 1;
                            mobileDiskTitle.setText(Html.fromHtml(String.format(
                                    getString(R.string.camera_setting_storage_video_backup_disk_mobile_subtitle_out_of_space))));
                            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_can_not_checked);
                            mobileDiskIcon.setImageDrawable(drawable);
                            mobileDiskItem.setEnabled(false);
                        }
                    }
                } else {
                    routerDiskTitle.setText(Html.fromHtml(String.format(
                            getString(R.string.camera_setting_storage_video_backup_disk_router_not_detected))));
                    routerDiskItem.setEnabled(false);
                    // Keeps a stored router choice visible as unselectable. Any other state is
                    // steered to the mobile disk.
                    if (backupInfo.enable == 1 && backupInfo.userPath == 0) {
                        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_can_not_checked);
                        routerDiskIcon.setImageDrawable(drawable);
                    } else {
                        backupInfo.userPath = 1;
                    }
                }
            }
            // Applies the final choices. This also writes them back into backupInfo, so the
            // corrections made above become part of the working settings.
            setDiskSelection(backupInfo.userPath);
            setStorageType(backupInfo.resolution);
            setBackupPeriod(backupInfo.backupPeriod);
            AntsLog.d("CameraVideoBackupActivity", "mDevice.isDeviceH19=" + deviceInfo.isModelH19());
            // These models have no resolution choice, so the row is hidden and the loaded
            // resolution value is left as it is.
            if (deviceInfo.isModelH19() || deviceInfo.isModelH20() || deviceInfo.isModelMj1() || deviceInfo.isModelY20() || deviceInfo.isModelH30() || deviceInfo.isModelY19() || deviceInfo.isModelCommon()) {
                resolutionSettingLayout.setVisibility(View.GONE);
            }
        }
        // Runs for every path that gets past the SD-card and router checks, including the no-disk
        // panel.
        videoBackupSdcardSpaceUpdate(backupInfo);
    }

    /**
     * A disk row is clickable only when that disk reports a nonzero total.
     */
    private void updateDiskEnabled(VideoBackupInfo videoBackupInfo) {
        if (videoBackupInfo.routerSdTotalSize == 0L) {
            routerDiskItem.setEnabled(false);
        } else {
            routerDiskItem.setEnabled(true);
        }
        if (videoBackupInfo.extraSdTotalSize == 0L) {
            mobileDiskItem.setEnabled(false);
        } else {
            mobileDiskItem.setEnabled(true);
        }
    }

    /**
     * Maps each row to its stored code. Disk: 0 router, 1 mobile. Resolution: 0 HD, 1 SD. Period:
     * 0 day, 1 week, 2 month, 3 unlimited. These codes are written straight into backupInfo.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.llDiskMobile:
                setDiskSelection(1);
                break;
            case R.id.llDiskRouter:
                setDiskSelection(0);
                break;
            case R.id.llDiskBackupHD:
                setStorageType(0);
                break;
            case R.id.llDiskBackupSD:
                setStorageType(1);
                break;
            case R.id.llDiskBackupDay:
                setBackupPeriod(0);
                break;
            case R.id.llDiskBackupWeek:
                setBackupPeriod(1);
                break;
            case R.id.llDiskBackupMonth:
                setBackupPeriod(2);
                break;
            case R.id.llDiskBackupUnlimited:
                setBackupPeriod(3);
                break;
            case R.id.llRouterBackupSwitch:
                // A click on the row toggles by passing the inverse of the current state, so
                // turning on still goes through the cloud check.
                onSwitchChanged(routerBackupSwitch, !routerBackupSwitch.isChecked());
                break;
            case R.id.tvVideoBackupCheckTutorial:
                Intent intent = new Intent(this, CameraVideoBackupCheckTutorialActivity.class);
                startActivity(intent);
                break;
            case R.id.tvCameraVideoCanNotBackup:
                WebViewActivity.launch(this, "", "http://www.vendor.example/home_faq/faq/55/?lang=cn");
                break;
            default:
                break;
        }
    }

    /**
     * Shared exit path for navigation and back. With no data loaded it closes without saving.
     * Unchanged settings also just close. A shorter retention period than before asks for
     * confirmation first, for example going from month (2) to week (1). Every other change saves
     * straight away.
     */
    @Override
    public void onNavigationIconClick(View view) {
        AntsLog.d("CameraVideoBackupActivity", "onNavigationIconClick videoBackupInfo=" + backupInfo);
        if (backupInfo == null) {
            finish();
            return;
        }
        if (originalEnabled == backupInfo.enable &&
                originalDisk == backupInfo.userPath &&
                originalResolution == backupInfo.resolution &&
                originalPeriod == backupInfo.backupPeriod) {
            finish();
        } else {
            AntsLog.d("CameraVideoBackupActivity", "videoBackupInfo.backupPeriod=" + backupInfo.backupPeriod + "org backupPeriod=" + originalPeriod);
            // Codes rise with retention length, so a smaller code means a shorter period. Only
            // day, week and month can be smaller than an original value.
            if (backupInfo.backupPeriod < originalPeriod) {
                switch (backupInfo.backupPeriod) {
                    case 0:
                        showSwitchConfirmDialog(R.string.camera_setting_storage_video_backup_switch_duration_day);
                        break;
                    case 1:
                        showSwitchConfirmDialog(R.string.camera_setting_storage_video_backup_switch_duration_week);
                        break;
                    case 2:
                        showSwitchConfirmDialog(R.string.camera_setting_storage_video_backup_switch_duration_mouth);
                        break;
                    default:
                        break;
                }
            } else {
                saveBackupInfo();
            }
        }
    }

    /**
     * Writes the working settings and closes the page after the reply, whether it succeeded or
     * failed. Failure is reported with a toast. If the needed data is missing nothing is sent and
     * the page stays open.
     */
    public void saveBackupInfo() {
        if (deviceInfo.supportsMjCloud()) {
            if (backupInfo != null) {
                showProgress(3);
                HttpClientFactory.getClient(deviceInfo.supportsMjCloud()).saveVideoBackupInfo(deviceInfo.did, backupInfo, new CloudCallback<Boolean>() {
                    @Override
                    public void onSuccess(int i, Boolean resultBean) {
                        dismissProgress(3);
                        finish();
                    }

                    @Override
                    public void onError(int i, Bundle bundle) {
                        dismissProgress(3);
                        getHelper().showToast(R.string.save_failed);
                        finish();
                    }
                });
            }
        } else {
            // Copies the four edited fields into the server record and sends that record. On
            // success a device sync is queued for this uid.
            if (serverInfo != null && serverInfo.routerBackup != null) {
                serverInfo.routerBackup.enable = backupInfo.enable;
                serverInfo.routerBackup.resolution = backupInfo.resolution;
                serverInfo.routerBackup.period = backupInfo.backupPeriod;
                serverInfo.routerBackup.userPath = backupInfo.userPath;
                AntsLog.d("CameraVideoBackupActivity", "mServerDeviceInfoRouterBackup.mEnable=" + serverInfo.routerBackup.enable);
                showProgress(3);
                DevicesManager.getInstance().saveDeviceRecordInfo(serverInfo, serverInfo.routerBackup, new CloudCallback() {
                    @Override
                    public void onSuccess(int i, Object o) {
                        dismissProgress(3);
                        DevicesManager.getInstance().queueDeviceSync(deviceUid);
                        finish();
                    }

                    @Override
                    public void onError(int i, Bundle bundle) {
                        dismissProgress(3);
                        getHelper().showToast(R.string.save_failed);
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        onNavigationIconClick(null);
    }

    @Override
    public void onSwitchChanged(zjSwitch variableSwitch, boolean isChecked) {
        if (variableSwitch == routerBackupSwitch) {
            if (isChecked) {
                setCloudEnabled(isChecked);
            } else {
                routerBackupSwitch.setChecked(false);
                routerBackupLayout.setVisibility(View.GONE);
                backupInfo.enable = 0;
            }
        }
    }

    /**
     * The chosen option's icon is set disabled and the other enabled; that state is what marks the
     * selection. The space line is refreshed because it depends on the selected disk.
     */
    private void setDiskSelection(int diskID) {
        if (diskID == 0) {
            routerDiskIcon.setEnabled(false);
            mobileDiskIcon.setEnabled(true);
        } else if (diskID == 1) {
            routerDiskIcon.setEnabled(true);
            mobileDiskIcon.setEnabled(false);
        }
        backupInfo.userPath = diskID;
        videoBackupSdcardSpaceUpdate(backupInfo);
    }

    /**
     * Same selection marking for resolution. Codes other than 0 and 1 leave the icons untouched
     * but are still stored.
     */
    private void setStorageType(int type) {
        if (type == 0) {
            hdIcon.setEnabled(false);
            sdIcon.setEnabled(true);
        } else if (type == 1) {
            hdIcon.setEnabled(true);
            sdIcon.setEnabled(false);
        }
        backupInfo.resolution = type;
    }

    /**
     * Exactly one of the four period icons is disabled to mark the choice.
     */
    private void setBackupPeriod(int period) {
        if (period == 0) {
            dayIcon.setEnabled(false);
            weekIcon.setEnabled(true);
            monthIcon.setEnabled(true);
            unlimitedIcon.setEnabled(true);
        } else if (period == 1) {
            dayIcon.setEnabled(true);
            weekIcon.setEnabled(false);
            monthIcon.setEnabled(true);
            unlimitedIcon.setEnabled(true);
        } else if (period == 2) {
            dayIcon.setEnabled(true);
            weekIcon.setEnabled(true);
            monthIcon.setEnabled(false);
            unlimitedIcon.setEnabled(true);
        } else if (period == 3) {
            dayIcon.setEnabled(true);
            weekIcon.setEnabled(true);
            monthIcon.setEnabled(true);
            unlimitedIcon.setEnabled(false);
        }
        backupInfo.backupPeriod = period;
    }

    public void showPromptDialog(int message) {
        getHelper().showMessageDialog(message, R.string.ok, true, null);
    }

    /**
     * Confirming saves. Cancelling puts the disk, resolution and period selections back to the
     * originals and keeps the page open.
     */
    public void showSwitchConfirmDialog(int message) {
        getHelper().showConfirmDialog(message, R.string.cancel, R.string.ok, true, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment simpleDialogFragment) {
                setBackupPeriod(originalPeriod);
                setDiskSelection(originalDisk);
                setStorageType(originalResolution);
            }

            @Override
            public void onConfirm(SimpleDialogFragment simpleDialogFragment) {
                saveBackupInfo();
            }
        });
    }

    /**
     * Hides the loading indicator before handling any outcome. If the status request fails, the
     * switch is forced off and the enable field is left unchanged.
     */
    private void setCloudEnabled(final boolean isChecked) {
        showLoading();
        CloudApi2.fetchCloudStatus(deviceInfo.uid, new CloudApi2.ResultCallback<FileInfo>() {
            @Override
            public void onResult(boolean success, int code, FileInfo cloudStatus) {
                dismissLoading();

                if (success) {
                    // router backup cannot be turned on while a cloud service is active
                    if (cloudStatus.selected && cloudStatus.time > System.currentTimeMillis()) {
                        routerBackupSwitch.setChecked(false);
                        showPromptDialog(R.string.camera_setting_storage_video_backup_cloud_conflict_prompt);
                    } else {
                        if (isChecked) {
                            routerBackupLayout.setVisibility(View.VISIBLE);
                        } else {
                            routerBackupLayout.setVisibility(View.GONE);
                        }
                        routerBackupSwitch.setChecked(isChecked);
                        // Only this path sets enable to 1, so turning backup on always requires a
                        // successful cloud status check first.
                        backupInfo.enable = isChecked ? 1 : 0;
                    }
                } else {
                    routerBackupSwitch.setChecked(false);
                    getHelper().showToast(R.string.camera_setting_get_devices_info_error);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so pending ticks cannot touch views after the page is gone.
        timeoutTimer.cancel();
    }
}

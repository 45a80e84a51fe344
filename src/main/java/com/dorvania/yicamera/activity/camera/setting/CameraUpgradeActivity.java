/*
 * Screen that shows a camera's current and offered firmware versions and drives a firmware upgrade
 * or version rollback. On create it either takes update details passed in the intent or builds
 * them by chaining camera queries (device info, current version, previous version) and then a
 * cloud update check, and every path that ends with update details calls refreshViews to set the
 * labels, the button and the shared canUpgrade/upToDate flags. A button click reads those flags to
 * pick upgrade, rollback or an "already latest" dialog; upgrade and rollback both first check the
 * camera's storage and then ask for confirmation. Once an upgrade starts, a self-rescheduling
 * Runnable polls progress, through the cloud client or the camera connection depending on
 * supportsMjCloud, until onUpgradeFinished or onUpgradeFailed removes it.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.config.TextMapJson;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.CameraUpgradeProgressFragment;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.DeviceUtil;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

/**
 * Handles clicks for both the silent-upgrade row and the upgrade button, and listens to the
 * silent-upgrade switch.
 */
public class CameraUpgradeActivity extends SimpleBarRootActivity implements View.OnClickListener, com.dorvania.yicamera.view.OnSwitchChangedListener {

    private DeviceInfo deviceInfo;
    private AntsCamera camera;

    private CameraUpgradeProgressFragment progressFragment;
    private TextView titleView2;
    private Button upgradeButton;
    private TextView upgradeLabelView;
    /**
     * Set only to true, in the storage checks, when the camera reports it can update without a
     * card. onUpgradeFinished reads it to choose between its two reboot dialogs.
     */
    private boolean updateWithoutTf = false;
    private LabelLayout silentUpgradeLayout;
    private zjSwitch silentUpgradeSwitch;
    /**
     * Set once the user confirms an upgrade. onPause reads it, together with upgradeFinished and
     * progress, to decide whether to report an upgrade result.
     */
    private boolean upgradeStarted = false;
    private boolean upgradeFinished = false;
    /**
     * Last progress value from polling. In the cloud path, reaching 100 makes the next successful
     * poll finish the upgrade.
     */
    private int progress;
    /**
     * Starts as an empty object so the device-query callbacks can fill its fields one by one. It
     * is replaced wholesale when the intent carries a parcelable.
     */
    private DeviceUpdateInfo updateInfo = new DeviceUpdateInfo();
    /**
     * With canUpgrade set and this also set, a button click only shows the "already latest" dialog
     * instead of upgrading.
     */
    private boolean upToDate = false;
    private boolean canUpgrade = false;

    /**
     * Delay before the first poll and the gap between later polls. confirmUpgrade overwrites both
     * before polling starts: 3000/1500 on the cloud path, 5000/2000 on the camera path.
     */
    private int upgradePollDelay = 5000;
    private int pollInterval = 2000;
    /**
     * Consecutive cloud polls that gave no usable progress. Reset whenever a poll yields progress,
     * and reset to 0 when an upgrade starts.
     */
    private int pollFailCount = 0;

    /**
     * Each run polls once and then reschedules itself after pollInterval, so polling continues
     * until something removes this callback. Removing before posting keeps at most one pending
     * copy, so a second start cannot double the poll rate.
     */
    private Runnable progressPoller = new Runnable() {
        @Override
        public void run() {
            pollUpgradeProgress();
            getHandler().removeCallbacks(progressPoller);
            getHandler().postDelayed(progressPoller, pollInterval);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this screen is open, so the device does not sleep during a
        // long upgrade.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera_upgrade);
        setTitle(R.string.camera_firmware_version);
        String uid = getIntent().getStringExtra("uid");
        // The camera is resolved from the "uid" extra, and the connection is opened at once so the
        // commands below have a link to use.
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        camera.connect();

        titleView2 = (TextView) findViewById(R.id.txtTitle);
        upgradeLabelView = (TextView) findViewById(R.id.tvUpgradeLabel);
        silentUpgradeLayout = (LabelLayout) findView(R.id.llSilentUpgrade);
        silentUpgradeLayout.setOnClickListener(this);
        // Initial visibility only. refreshViews later hides the row again unless the camera
        // reports silent-upgrade support.
        silentUpgradeLayout.setVisibility(deviceInfo.isModelH30() ? View.GONE : View.VISIBLE);
        silentUpgradeSwitch = (zjSwitch) silentUpgradeLayout.getIndicatorView();
        silentUpgradeSwitch.setOnSwitchChangedListener(this);
        upgradeButton = (Button) findView(R.id.btnUpgrade);

        upToDate = false;
        canUpgrade = false;

        // When the caller already has update details, all camera and cloud queries are skipped and
        // the views are filled straight away.
        if (getIntent().hasExtra("CAMERA_UPDATE_INFO_PARCELABLE")) {
            updateInfo = getIntent().getParcelableExtra("CAMERA_UPDATE_INFO_PARCELABLE");
            refreshViews();
        } else {
            // Loading token 1 covers the whole chain that follows: device info, then camera
            // version, then fetchPreVersion, then fetchUpdateInfo. Each step that ends the chain
            // calls clearLoading(1).
            setLoading(1);
            camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp) {
                    // Stored as the raw value. refreshViews treats 0 as unsupported and 2 as on.
                    updateInfo.silentUpgrade = resp.v2_silent_upgrade;
                    updateInfo.sname = DeviceUtil.getDeviceModelName(deviceInfo, resp);
                    updateInfo.protocol = DeviceUtil.getRegionCode();
                    // Rollback support is any positive rollback value.
                    updateInfo.supportRecover = (resp.v2_extend_version_rollback > 0);
                    camera.getCommandHelper().doGetCameraVersion(new CameraCommandHelper.OnCommandResponse<String>() {
                        @Override
                        public void onResult(String o) {
                            updateInfo.currentVersion = o;
                            // Continues the chain only after the current version is known, because
                            // the cloud check in fetchUpdateInfo sends currentVersion.
                            fetchPreVersion();
                        }

                        @Override
                        public void onError(int retCode) {
                            clearLoading(1);
                            getHelper().showErrorMessage(R.string.fail_to_get_newest_version);
                            updateInfo.newVersion = "";
                            updateInfo.newMessage = "";
                            updateInfo.needUpdate = false;
                            refreshViews();
                        }
                    });
                }

                @Override
                public void onError(int retCode) {
                    clearLoading(1);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        if (upgradeStarted)
            StatisticHelper.sendCameraUpdateResult(this, upgradeFinished, deviceInfo.model, progress);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the poller so that it does not fire after the activity is gone.
        getHandler().removeCallbacks(progressPoller);
    }

    /**
     * Turns updateInfo into visible state and sets canUpgrade and upToDate, which onClick relies
     * on. Values are applied in a sequence of blocks, so a later block can overwrite texts and
     * flags set by an earlier one.
     */
    private void refreshViews() {
        // The silent-upgrade row is shown only when the camera reports support and is not an H30.
        // The switch is on only for value 2, so value 1 shows it off.
        if (updateInfo.silentUpgrade > 0 && !deviceInfo.isModelH30()) {
            silentUpgradeLayout.setVisibility(View.VISIBLE);
            silentUpgradeSwitch.setChecked(updateInfo.silentUpgrade == 2);
        } else {
            silentUpgradeLayout.setVisibility(View.GONE);
        }

        TextView memoView = (TextView) findViewById(R.id.tvCameraUpgradeMemo);
        // A localized message map is used only for ja-JP. Every other locale shows newMessage, and
        // so does any case where multiMessage is empty.
        if (updateInfo.multiMessage.equals("")) {
            memoView.setText(updateInfo.newMessage);
        } else {
            TextMapJson memoJson = new TextMapJson(updateInfo.multiMessage);
            if (RegionHelper.resolveLocale().equals("ja-JP")) {
                memoView.setText(memoJson.translations.get("ja-JP"));
            } else {
                memoView.setText(updateInfo.newMessage);
            }
        }
        // Lets a long release note scroll inside the TextView.
        memoView.setMovementMethod(ScrollingMovementMethod.getInstance());

        TextView currentView = (TextView) findViewById(R.id.tvCurrentVersionNo);
        currentView.setText(updateInfo.currentVersion);
        TextView newView = (TextView) findViewById(R.id.tvNewVersionNo);
        updateInfo.supportRecover = false;
        AntsLog.d("CameraUpgradeActivity", updateInfo.toString());

        // Simple display path: used whenever rollback is unsupported or any of the three version
        // strings is empty. Only needUpdate decides whether the upgrade button is made visible and
        // whether canUpgrade is set.
        if (!updateInfo.supportRecover || TextUtils.isEmpty(updateInfo.currentVersion) || TextUtils.isEmpty(updateInfo.newVersion) || TextUtils.isEmpty(updateInfo.preVersion)) {
            newView.setText(updateInfo.newVersion);
            if (!updateInfo.needUpdate) {
                ((TextView) findViewById(R.id.tvUpgradeLabel)).setText(R.string.new_version_no);
            } else {
                canUpgrade = true;
                upToDate = false;
                upgradeButton.setVisibility(View.VISIBLE);
            }
            upgradeButton.setText(R.string.camera_version_update);
            upgradeButton.setOnClickListener(this);
        } else {
            // Versions are split on "_" and only the second part is compared. For example, "X_1.2"
            // and "Y_1.2" both give "1.2" and count as equal.
            String[] currentVersionArray = updateInfo.currentVersion.split("_");
            String[] latestVersionArray = updateInfo.newVersion.split("_");
            String[] historyVersionArray = updateInfo.preVersion.split("_");
            String currentVersionNo = currentVersionArray[1];
            String latestVersionNo = latestVersionArray[1];
            String historyVersionNo = historyVersionArray[1];

            // A pending update takes priority. Otherwise the current version must equal the latest
            // one, and the previous version then decides between offering rollback and reporting
            // "latest".
            if (updateInfo.needUpdate) {
                titleView2.setText(R.string.current_version_no);
                upgradeLabelView.setText(R.string.new_version_no);
                currentView.setText(updateInfo.currentVersion);
                newView.setText(updateInfo.newVersion);
                upgradeButton.setText(R.string.camera_version_update);
                canUpgrade = true;
            } else if (currentVersionNo.compareTo(latestVersionNo) == 0
                    && currentVersionNo.compareTo(historyVersionNo) != 0) {
                titleView2.setText(R.string.current_is_last_version);
                upgradeLabelView.setText(R.string.history_version);
                currentView.setText(updateInfo.currentVersion);
                newView.setText(updateInfo.preVersion);
                upgradeButton.setText(R.string.camera_version_recover);
            } else if (currentVersionNo.compareTo(latestVersionNo) == 0
                    && currentVersionNo.compareTo(historyVersionNo) == 0) {
                titleView2.setText(R.string.current_is_last_version);
                upgradeLabelView.setText(R.string.history_version);
                currentView.setText(updateInfo.currentVersion);
                newView.setText(updateInfo.preVersion);
                upgradeButton.setText(R.string.camera_version_update);
                upToDate = true;
                canUpgrade = true;
            }
            upgradeButton.setVisibility(View.VISIBLE);
            upgradeButton.setOnClickListener(this);
        }

        // Runs after both branches above and overrides them when the camera's version is newer
        // than the offered one.
        if (!TextUtils.isEmpty(updateInfo.currentVersion) && !TextUtils.isEmpty(updateInfo.newVersion)) {
            try {
                String[] currentVersionArray = updateInfo.currentVersion.split("_");
                String[] newVersionArray = updateInfo.newVersion.split("_");
                // String compareTo is lexicographic, for example "1.3" against "1.2" gives a
                // positive value. When it is positive, the button is hidden and the memo is
                // cleared, except on ja-JP.
                if (currentVersionArray[1].compareTo(newVersionArray[1]) > 0) {
                    titleView2.setText(R.string.current_is_last_version);
                    upgradeLabelView.setText(R.string.history_version);
                    currentView.setText(updateInfo.currentVersion);
                    newView.setText(updateInfo.currentVersion);
                    upgradeButton.setText(R.string.camera_version_update);
                    upToDate = true;
                    canUpgrade = true;
                    ((TextView) findViewById(R.id.tvUpgradeLabel)).setText(R.string.new_version_no);
                    if (!RegionHelper.resolveLocale().equals("ja-JP")) {
                        memoView.setText("");
                    }
                    upgradeButton.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // A version without "_" has no element at index 1. The resulting exception lands
                // here, and the earlier display is kept.
                AntsLog.E("parse info error " + e.toString());
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llSilentUpgrade:
                // Tapping the whole row toggles the switch by passing the opposite of its current
                // state.
                onSwitchChanged(silentUpgradeSwitch, !silentUpgradeSwitch.isChecked());
                break;
            case R.id.btnUpgrade:
                // Order matters: canUpgrade is checked before rollback support. A screen that
                // offers both an update and rollback therefore upgrades.
                if (canUpgrade && !upToDate) {
                    checkStorageThenUpgrade();
                } else if (canUpgrade && upToDate) {
                    showAlreadyLatestDialog();
                } else if (updateInfo.supportRecover) {
                    checkStorageThenRecover();
                } else {
                    showAlreadyLatestDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSwitchChanged(zjSwitch view, boolean isChecked) {
        if (view == silentUpgradeSwitch) {
            AntsLog.d("CameraUpgradeActivity", "silentUpgrade status:" + isChecked);
            // 2 turns silent upgrade on, 1 turns it off
            camera.getCommandHelper().setSilentUpgrade(isChecked ? 2 : 1, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp) {
                }

                @Override
                public void onError(int retCode) {
                }
            });
            silentUpgradeSwitch.setChecked(isChecked);
        }
    }

    private void checkStorageThenUpgrade() {
        // The button stays disabled while the check runs. It is enabled again on failure, on no
        // storage, or on cancel in confirmUpgrade. Token 2 keeps this loading state apart from the
        // initial load.
        upgradeButton.setEnabled(false);
        setLoading(2);
        camera.connect();
        camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp) {
                clearLoading(2);
                // Upgrade may proceed if the camera declares card-free updating (interface version
                // 1 or higher and flag 1), or else if it reports storage with both total and free
                // above 0. Otherwise the user is asked to insert a card.
                if (resp.interface_version >= 1 && resp.update_without_tf == 1) {
                    updateWithoutTf = true;
                    confirmUpgrade();
                } else if (resp.total > 0 && resp.free > 0) {
                    confirmUpgrade();
                } else {
                    getHelper().showMessage(R.string.please_insert_sdcard);
                    upgradeButton.setEnabled(true);
                }
            }

            @Override
            public void onError(int retCode) {
                clearLoading(2);
                upgradeButton.setEnabled(true);
            }
        });
    }

    /**
     * Same storage gate as checkStorageThenUpgrade, but it leads to the rollback confirmation.
     */
    private void checkStorageThenRecover() {
        upgradeButton.setEnabled(false);
        setLoading(2);
        camera.connect();
        camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp) {
                clearLoading(2);
                if (resp.interface_version >= 1 && resp.update_without_tf == 1) {
                    updateWithoutTf = true;
                    confirmRecover();
                } else if (resp.total > 0 && resp.free > 0) {
                    confirmRecover();
                } else {
                    getHelper().showMessage(R.string.please_insert_sdcard);
                    upgradeButton.setEnabled(true);
                }
            }

            @Override
            public void onError(int retCode) {
                clearLoading(2);
                upgradeButton.setEnabled(true);
            }
        });
    }

    private void showAlreadyLatestDialog() {
        getHelper().showDialog(R.string.current_version_is_latest, R.string.ok, new SimpleDialogCallback() {
            @Override
            public void onConfirm(SimpleDialogFragment dialog) {

            }

            @Override
            public void onCancel(SimpleDialogFragment dialog) {

            }

        });
    }

    private void confirmRecover() {
        // Only result 1 counts as success and returns to the main screen. Any other result leaves
        // this screen as it is, with the button still disabled.
        getHelper().showConfirmDialog(R.string.sure_to_reboot_recover, new SimpleDialogCallback() {
            @Override
            public void onConfirm(SimpleDialogFragment dialog) {
                camera.getCommandHelper().setVersionRecover(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlVersionRecoverResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlVersionRecoverResp resp) {
                        AntsLog.d("CameraUpgradeActivity", "setVersionRecover getResult=" + resp.getResult());
                        if (resp.getResult() == 1) {
                            Intent intent = new Intent(CameraUpgradeActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onError(int retCode) {
                        AntsLog.d("CameraUpgradeActivity", "setVersionRecover onError=" + retCode);
                        getHelper().showDialog(R.string.recover_download_failed, R.string.ok, new SimpleDialogCallback() {
                            @Override
                            public void onConfirm(SimpleDialogFragment dialog) {

                            }

                            @Override
                            public void onCancel(SimpleDialogFragment dialog) {

                            }

                        });
                    }
                });
            }

            @Override
            public void onCancel(SimpleDialogFragment dialog) {
                upgradeButton.setEnabled(true);
            }
        });
    }

    private void confirmUpgrade() {
        getHelper().showConfirmDialog(R.string.sure_to_camera_upgrade, new SimpleDialogCallback() {
            @Override
            public void onConfirm(SimpleDialogFragment dialog) {
                // Cloud-capable devices are told to upgrade through the cloud client, with both
                // callbacks empty, so progress polling alone detects success or failure. Other
                // devices receive the download path over the camera link, and a send error fails
                // the upgrade at once.
                if (deviceInfo.supportsMjCloud()) {
                    HttpClientFactory.getClient(deviceInfo.supportsMjCloud()).requestUpgrade(deviceInfo.did, deviceInfo.productId, new CloudCallback<String>() {
                        @Override
                        public void onSuccess(int code, String cid) {

                        }

                        @Override
                        public void onError(int code, Bundle error) {

                        }
                    });
                    upgradePollDelay = 3000;
                    pollInterval = 1500;
                } else {
                    camera.getCommandHelper().doSendUpgradeCommand(updateInfo.downloadPath, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                        @Override
                        public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp) {

                        }

                        @Override
                        public void onError(int retCode) {
                            onUpgradeFailed();
                        }
                    });
                    upgradePollDelay = 5000;
                    pollInterval = 2000;
                }
                StatisticHelper.onClick(CameraUpgradeActivity.this, StatisticHelper.ClickEvent.UPGRADE);
                // A fresh progress dialog that cannot be cancelled is shown, and the counters are
                // reset so that values from an earlier attempt do not end this one early.
                progressFragment = CameraUpgradeProgressFragment.newInstance(100);
                progressFragment.show(getSupportFragmentManager(), "progress");
                progressFragment.setCancelEnabled(false);
                progress = 0;
                pollFailCount = 0;
                getHandler().removeCallbacks(progressPoller);
                // The first poll waits upgradePollDelay. After that, progressPoller reschedules
                // itself every pollInterval.
                getHandler().postDelayed(progressPoller, upgradePollDelay);
                upgradeStarted = true;
            }

            @Override
            public void onCancel(SimpleDialogFragment dialog) {
                upgradeButton.setEnabled(true);
            }
        });
    }

    private void pollUpgradeProgress() {
        // Cloud polling maps the reported OTA status to a progress value. Camera polling reads
        // progress and state straight from device info.
        if (deviceInfo.supportsMjCloud()) {
            HttpClientFactory.getClient(deviceInfo.supportsMjCloud()).checkUpdate(deviceInfo.model, deviceInfo.did, deviceInfo.productId, updateInfo.sname, updateInfo.protocol,
                    deviceInfo.uid, updateInfo.currentVersion, new CloudCallback<DeviceUpdateInfo>() {
                        @Override
                        public void onSuccess(int code, DeviceUpdateInfo newUpdateInfo) {
                            if (isFinishing())
                                return;
                            // Finishing needs two polls: one that reaches 100 and a later
                            // successful one. For example: downloading 40 sets progress to 40,
                            // installing sets it to 100, and the next success calls
                            // onUpgradeFinished.
                            if (progress == 100) {
                                pollFailCount = 0;
                                onUpgradeFinished();
                            } else {
                                // -1 marks "no usable progress". Progress counts only while
                                // updating is true, and only when the status is downloading with 0
                                // to 100, or downloaded/installing, which map to 100.
                                int tmpProgress = -1;
                                if (newUpdateInfo != null && newUpdateInfo.updating) {
                                    if ("downloading".equals(newUpdateInfo.otaStatus) && newUpdateInfo.otaProgress >= 0 && newUpdateInfo.otaProgress <= 100)
                                        tmpProgress = newUpdateInfo.otaProgress;
                                    else if ("downloaded".equals(newUpdateInfo.otaStatus) || "installing".equals(newUpdateInfo.otaStatus))
                                        tmpProgress = 100;
                                }
                                if (tmpProgress != -1) {
                                    progress = tmpProgress;
                                    pollFailCount = 0;
                                    progressFragment.setProgress(progress);
                                } else
                                    pollFailCount += 1;
                                // Three responses in a row without usable progress end the
                                // upgrade as failed. A usable one resets the count.
                                if (pollFailCount >= 3)
                                    onUpgradeFailed();
                            }
                        }

                        @Override
                        public void onError(int code, Bundle error) {
                            if (isFinishing())
                                return;
                            // Network errors share the failure count with unusable responses; the
                            // third one in a row ends the upgrade.
                            pollFailCount += 1;
                            if (pollFailCount >= 3)
                                onUpgradeFailed();
                        }
                    });
        } else {
            // update_stat 2 means finished and 3 means failed; any other value keeps polling. The
            // bar moves only for progress above 0, but progress itself is stored even when it is
            // 0.
            camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp) {
                    progress = resp.update_progress;
                    if (resp.update_progress > 0 && progressFragment != null)
                        progressFragment.setProgress(resp.update_progress);
                    if (resp.update_stat == 2)
                        onUpgradeFinished();
                    else if (resp.update_stat == 3)
                        onUpgradeFailed();
                }

                @Override
                public void onError(int retCode) {
                    // A failed device-info poll only re-enables the button. The poller stays
                    // scheduled and tries again.
                    upgradeButton.setEnabled(true);
                }
            });
        }
    }

    public void onUpgradeFinished() {
        // The work is queued through postRunnable with a 500 argument. Polling stops only when
        // that work runs, not at the moment this method is called.
        postRunnable(new Runnable() {
            @Override
            public void run() {
                // Clears this camera's pending-update flag and resets its prompt time, both keyed
                // by UID.
                getHelper().putBoolean("NEED_UPDATE" + camera.getUID(), false);
                getHelper().putLong("UPDATE_UPGRADE_PROMPT_TIME" + camera.getUID(), 0L);
                getHandler().removeCallbacks(progressPoller);
                upgradeFinished = true;
                // The progress dialog is closed only if it is showing, and the reference is
                // dropped so that a second call skips it. dismissAllowingStateLoss avoids an
                // exception if state was already saved.
                if (progressFragment != null && progressFragment.isVisible()) {
                    progressFragment.setProgress(100);
                    progressFragment.dismissAllowingStateLoss();
                    progressFragment = null;
                }
                // Only card-based updates on non-cloud devices get a cancellable prompt.
                // Cancelling there re-enables the button without rebooting.
                if (!updateWithoutTf && !deviceInfo.supportsMjCloud()) {
                    getHelper().showConfirmDialog(R.string.sure_to_reboot_upgrade_tf, new SimpleDialogCallback() {
                        @Override
                        public void onConfirm(SimpleDialogFragment dialog) {
                            rebootAndOpenMain();
                            getHelper().showErrorMessage(R.string.reboot_message_send_success);
                        }

                        @Override
                        public void onCancel(SimpleDialogFragment dialog) {
                            upgradeButton.setEnabled(true);
                        }
                    });
                } else {
                    getHelper().showDialog(R.string.sure_to_reboot_upgrade, R.string.ok, new SimpleDialogCallback() {
                        @Override
                        public void onConfirm(SimpleDialogFragment dialog) {
                            rebootAndOpenMain();
                            getHelper().showErrorMessage(R.string.reboot_message_send_success);
                        }

                        @Override
                        public void onCancel(SimpleDialogFragment dialog) {
                        }
                    });
                }
            }
        }, 500);
    }

    public void onUpgradeFailed() {
        // Unlike onUpgradeFinished, this is queued without the extra 500 argument.
        postRunnable(new Runnable() {
            @Override
            public void run() {
                getHandler().removeCallbacks(progressPoller);
                upgradeFinished = false;
                upgradeButton.setEnabled(true);
                if (progressFragment != null && progressFragment.isVisible()) {
                    progressFragment.dismissAllowingStateLoss();
                    progressFragment = null;
                }
                getHelper().showDialog(R.string.upgrade_download_failed, R.string.ok, null);
            }
        });
    }

    private void rebootAndOpenMain() {
        // The reboot command goes out before leaving this screen. CLEAR_TOP with SINGLE_TOP brings
        // an existing MainActivity to the front and removes the activities above it.
        camera.getCommandHelper().rebootDevice();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void fetchUpdateInfo() {
        HttpClientFactory.getClient(deviceInfo.supportsMjCloud()).checkUpdate(deviceInfo.model, deviceInfo.did, deviceInfo.productId, updateInfo.sname, updateInfo.protocol,
                deviceInfo.uid, updateInfo.currentVersion, new CloudCallback<DeviceUpdateInfo>() {
                    @Override
                    public void onSuccess(int code, DeviceUpdateInfo newUpdateInfo) {
                        clearLoading(1);
                        // Only code 20000 with a body counts as a valid answer. Any other outcome
                        // resets the offer to empty with needUpdate false, so refreshViews shows
                        // no pending update.
                        if (code == 20000 && newUpdateInfo != null) {
                            updateInfo.needUpdate = newUpdateInfo.needUpdate;
                            updateInfo.forceUpdate = newUpdateInfo.forceUpdate;
                            updateInfo.newVersion = newUpdateInfo.newVersion;
                            updateInfo.newMessage = newUpdateInfo.newMessage;
                            updateInfo.multiMessage = newUpdateInfo.multiMessage;
                            updateInfo.downloadPath = newUpdateInfo.downloadPath;
                        } else {
                            getHelper().showErrorMessage(R.string.fail_to_get_newest_version);
                            updateInfo.needUpdate = false;
                            updateInfo.forceUpdate = false;
                            updateInfo.newVersion = "";
                            updateInfo.newMessage = "";
                            updateInfo.multiMessage = "";
                            updateInfo.downloadPath = "";
                        }
                        refreshViews();
                    }

                    @Override
                    public void onError(int code, Bundle error) {
                        clearLoading(1);
                        getHelper().showErrorMessage(R.string.fail_to_get_newest_version);
                        updateInfo.needUpdate = false;
                        updateInfo.forceUpdate = false;
                        updateInfo.newVersion = "";
                        updateInfo.newMessage = "";
                        updateInfo.downloadPath = "";
                        refreshViews();
                    }
                });
    }

    private void fetchPreVersion() {
        camera.getCommandHelper().getPreVersion(new CameraCommandHelper.OnCommandResponse<String>() {
            @Override
            public void onResult(String p) {
                AntsLog.i("CameraUpgradeActivity", "getPreVersion-onResult:" + p);
                // The previous version is needed by refreshViews to choose between offering
                // rollback and reporting "latest". The cloud check runs only after it has arrived.
                updateInfo.preVersion = p;
                fetchUpdateInfo();
            }

            @Override
            public void onError(int retCode) {
                AntsLog.i("CameraUpgradeActivity", "getPreVersion-onError =" + retCode);
                // Ends the loading state without fetching update info or refreshing, so the views
                // stay at their initial state.
                clearLoading(1);
            }
        });
    }
}

/*
 * Builds the settings screen for one camera: it finds the device by the "uid" extra, connects the
 * camera, and shows or hides rows based on online state, capability flags, region and the camera's
 * own reply. A Handler-driven poll waits for the connection, then fetches device info from the
 * cloud (common models) or from the camera, retrying a failed fetch twice before showing the
 * failure state. The reply sets the live and motion switches, the SD card status and the section
 * visibility. The firmware version is then read and sent to a version check whose result fills the
 * update info handed to the base settings screen. Toggle rows all go through onSwitchChanged, and
 * sub-screens report back through request codes handled in onActivityResult.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.camera.connection.SwitchWifiActivity;
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraAlarmNotifyActivity;
import com.dorvania.yicamera.activity.camera.setting.alarm.CameraAlarmWeixinPublicActivity;
import com.dorvania.yicamera.activity.cloud.CloudMyActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.CloudApi;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.FingerprintAuthHelper;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.AlertSwitchInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.bean.FileInfo;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.constants.RegionSuffix;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.ExitEvent;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.DensityUtil;
import com.dorvania.yicamera.util.DeviceUtil;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;
import com.tencent.mm.opensdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

import org.json.JSONObject;

public class CameraSettingActivity extends SimpleBarRootActivity implements com.dorvania.yicamera.view.OnSwitchChangedListener {

    private static final String TAG = "CameraSettingActivity";

    /**
     * Obtained and connected in onCreate; every camera command below goes through its command
     * helper, and deleteDevice stops and disconnects it.
     */
    private AntsCamera camera;

    /**
     * Description view of the name row; after a rename (request 2017) it is refreshed from
     * deviceInfo.nickName.
     */
    private TextView tvCameraName;
    /**
     * The switch fields are pulled from their rows only in the online branch of onCreate
     * (switchPincode and switchPincodeFingerprint in initPincode), so any callback that touches
     * them relies on that branch having run.
     */
    private zjSwitch switchLive;
    private zjSwitch switchPincode;
    private zjSwitch switchPincodeFingerprint;
    private zjSwitch switchMotionDetect;
    private zjSwitch switchWeixin;
    private zjSwitch switchAppNotify;

    /**
     * Set only when the Weixin profile request is sent; onResume clears it and reloads the push
     * status once, 5 seconds later.
     */
    private boolean needWeixinRefresh;
    /**
     * Filled from "bind_openid" by loadWeixinPushStatus; when it is false, turning the Weixin
     * switch on goes through the QR code dialog instead of a plain push update.
     */
    private boolean bindWeixin;
    /**
     * Both sizes are copied from the device info reply and passed unchanged as extras to the SD
     * card screen.
     */
    private int sdTotalSize;
    private int sdFreeSize;
    /**
     * Looked up by uid in onCreate; replaced by the cloud result in fetchDeviceInfoFromCloud and
     * looked up again after the SD card screen returns OK.
     */
    private DeviceInfo deviceInfo;
    /**
     * Holds the user's user name, not the token; it is passed as the user argument of every
     * platformApi call.
     */
    private String userToken;
    /** Created in onCreate, once the context is attached; used only by the WeChat QR code flow. */
    private IWXAPI wxApi;
    /**
     * Built in onCreate from the user's token and secret before any push status is loaded; it
     * stays null when the device is offline.
     */
    private PlatformApi platformApi;

    /**
     * Its flag is preloaded from preferences, but a successful loadAlarmSetting replaces the whole
     * object; the video alert switch edits enabledValue before saving.
     */
    private AlertSwitchInfo alarmSettingInfo = new AlertSwitchInfo();

    /**
     * Counts 500 ms connection polls; with a maximum of 4, checkConnection waits about two seconds
     * before going on anyway. Neither retry counter is reset in this class.
     */
    private int retryCount;
    private final int maxRetryCount = 4;
    /**
     * Counts device info fetch retries after an error; with a maximum of 2 there are at most three
     * fetch attempts before the failure state.
     */
    private int errorRetryCount;
    private final int maxErrorRetryCount = 2;

    /**
     * Comes from the camera's cached info or from doGetCameraVersion, and is compared as a string
     * in updateAlarmLayout.
     */
    private String firmwareVersion;
    /**
     * Collects the current version, the model name, the region code and the version check result;
     * it is put into the intent as it stands at the moment the base settings row is clicked.
     */
    private DeviceUpdateInfo updateInfo = new DeviceUpdateInfo();

    /**
     * Both PIN rows are looked up in initPincode and shown or hidden from the PIN status and the
     * PIN screen results.
     */
    private View pincodeSettingLayout;
    private LabelLayout pincodeFingerprintLayout;

    /**
     * Rows looked up only in the online branch; applyDeviceInfo sets their visibility from
     * capability flags, and several visibility checks below read them back.
     */
    private LabelLayout liveLayout;
    private LabelLayout motionDetectLayout;
    private LabelLayout alarmSettingLayout;
    private LabelLayout appNotifyLayout;
    private LabelLayout weixinLayout;
    private LabelLayout weixinPublicLayout;
    private LabelLayout alarmVideoLayout;
    private zjSwitch switchAlarmVideo;
    private LabelLayout sdCardLayout;
    private LabelLayout videoBackupLayout;
    private LabelLayout timingPowerLayout;
    private LabelLayout networkInfoLayout;
    private LabelLayout networkMonitorLayout;
    private LabelLayout switchWifiLayout;
    /**
     * The "uid" extra; it is also used as the suffix of the preference keys for PIN freeze and
     * fingerprint state.
     */
    private String uid;
    /**
     * Created with the activity, so it posts to the looper of the thread that built it;
     * pollRunnable runs on it.
     */
    private Handler handler = new Handler();
    private TextView tvCloudDesc;
    private FingerprintAuthHelper fingerprintHelper;
    /**
     * Becomes true once a reply reports safe SD removal and is never set back to false; it is sent
     * to the SD card screen.
     */
    private boolean sdUnmountSupport;

    /**
     * Finishes at once for an unknown uid. Otherwise it starts the connection and wires the rows.
     * An offline device gets only the name, Wi-Fi switch and remove rows plus the failure state.
     * An online one gets every row, the alarm, PIN, push and cloud loads, and the connection poll.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
        setContentView(R.layout.activity_camera_setting);
        setTitle(R.string.camera_setting);
        uid = getIntent().getStringExtra("uid");
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        fingerprintHelper = new FingerprintAuthHelper(getApplicationContext());
        // The return matters because finish() only schedules the close; without it the rest of
        // onCreate would dereference a null deviceInfo.
        if (deviceInfo == null) {
            finish();
            return;
        }
        // The connection is started here so that the poll started by refreshCameraStatus can
        // observe it.
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        camera.connect();
        // A caller can ask for a PIN check before settings are usable; checkPinCode posts it so it
        // runs after onCreate completes.
        if (getIntent().getBooleanExtra("is_need_pin_code", false)) {
            checkPinCode();
        }

        LabelLayout llCameraName = (LabelLayout) findView(R.id.llCameraName);
        llCameraName.setOnClickListener(this);
        tvCameraName = (TextView) llCameraName.getDescriptionView();
        tvCameraName.setMaxEms(10);
        tvCameraName.setText(deviceInfo.nickName);
        // Looked up before the online check because showConnectFailed may show this row even for
        // an offline camera.
        switchWifiLayout = (LabelLayout) findView(R.id.llNetworkSwitchWifi);
        switchWifiLayout.setOnClickListener(this);

        findView(R.id.btnCameraRemove).setOnClickListener(this);

        // In the offline branch every row field, platformApi and tvCloudDesc stay null, and no
        // poll is started.
        if (!deviceInfo.online) {
            showConnectFailed();
        } else {
            liveLayout = (LabelLayout) findView(R.id.llLive);
            switchLive = (zjSwitch) liveLayout.getIndicatorView();
            switchLive.setOnSwitchChangedListener(this);
            liveLayout.setOnClickListener(this);

            motionDetectLayout = (LabelLayout) findView(R.id.llMotionDetect);
            switchMotionDetect = (zjSwitch) motionDetectLayout.getIndicatorView();
            switchMotionDetect.setOnSwitchChangedListener(this);
            motionDetectLayout.setOnClickListener(this);

            alarmSettingLayout = (LabelLayout) findView(R.id.llAlarmSetting);
            alarmSettingLayout.setOnClickListener(this);
            // The key is uid plus the region-suffixed "ALARM_FLAG", with "1" as the default; the
            // value only survives if loadAlarmSetting fails, since success replaces
            // alarmSettingInfo.
            alarmSettingInfo.flag = PreferenceHelper.getInstance().getString(deviceInfo.uid + RegionSuffix.appendRegionSuffix("ALARM_FLAG"), "1");

            alarmVideoLayout = (LabelLayout) findView(R.id.llAlarmVideo);
            alarmVideoLayout.setOnClickListener(this);
            switchAlarmVideo = (zjSwitch) alarmVideoLayout.getIndicatorView();
            switchAlarmVideo.setOnSwitchChangedListener(this);

            appNotifyLayout = (LabelLayout) findView(R.id.llAPPNotify);
            appNotifyLayout.setOnClickListener(this);
            switchAppNotify = (zjSwitch) appNotifyLayout.getIndicatorView();
            switchAppNotify.setOnSwitchChangedListener(this);

            weixinLayout = (LabelLayout) findView(R.id.llWeixin);
            switchWeixin = (zjSwitch) weixinLayout.getIndicatorView();
            switchWeixin.setOnSwitchChangedListener(this);
            weixinPublicLayout = (LabelLayout) findView(R.id.llWeixinPublic);
            weixinPublicLayout.setOnClickListener(this);

            LabelLayout cameraSettingLayout = (LabelLayout) findView(R.id.llCameraSetting);
            cameraSettingLayout.setOnClickListener(this);
            // Common models without a status LED get the shorter subtitle; all others get the
            // general one.
            cameraSettingLayout.getSubtitleView().setText(deviceInfo.isModelCommon() && !deviceInfo.isStatusLed() ? R.string.camera_cm_setting_subtitle : R.string.camera_setting_subtitle);

            LabelLayout myCloudLayout = (LabelLayout) findView(R.id.myCloud);
            myCloudLayout.setOnClickListener(this);
            tvCloudDesc = (TextView) myCloudLayout.getDescriptionView();

            networkInfoLayout = (LabelLayout) findView(R.id.llNetworkInfo);
            networkMonitorLayout = (LabelLayout) findView(R.id.llNetworkMonitor);
            networkMonitorLayout.setOnClickListener(this);
            // The network info row is shown, with sdStatus as its text, only when sdStatus is
            // non-empty; applyDeviceInfo may later change its visibility on the cloud path.
            if (!TextUtils.isEmpty(deviceInfo.sdStatus)) {
                ((TextView) networkInfoLayout.getDescriptionView()).setText(deviceInfo.sdStatus);
                networkInfoLayout.setOnClickListener(this);
            } else {
                networkInfoLayout.setVisibility(View.GONE);
            }
            // Only camera type 2 offers network monitoring.
            if (camera.getCameraType() == 2) {
                networkMonitorLayout.setVisibility(View.VISIBLE);
            } else {
                networkMonitorLayout.setVisibility(View.GONE);
            }
            if (deviceInfo.isModelHtwo1()) {
                switchWifiLayout.setVisibility(View.VISIBLE);
            } else {
                switchWifiLayout.setVisibility(View.GONE);
            }

            timingPowerLayout = (LabelLayout) findView(R.id.llCameraTimingPowerOnOff);
            timingPowerLayout.setOnClickListener(this);

            // Shared devices never show the notification section; updateVideoLayouts keeps this
            // rule.
            if (deviceInfo.isShared()) {
                findView(R.id.llNotificationLayout).setVisibility(View.GONE);
            }
            sdCardLayout = (LabelLayout) findView(R.id.llSDcard);
            videoBackupLayout = (LabelLayout) findView(R.id.llVideoBackup);
            videoBackupLayout.setOnClickListener(this);
            // This uses HttpClientFactory rather than platformApi, so it can run before
            // platformApi is built.
            loadAlarmSetting();


            // platformApi and userToken must be set before the push status loads below, because
            // those calls use both.
            UserInfo userInfo = UserManager.getInstance().getUser();
            platformApi = new PlatformApi(userInfo.getToken(), userInfo.getTokenSecret());
            userToken = UserManager.getInstance().getUser().getUserName();

            initPincode();

            // Only the China region loads push states. The Weixin row is hidden in both branches,
            // but loadWeixinPushStatus still runs and can show the Weixin public-account row.
            if (RegionHelper.isChina()) {
                loadAppPushStatus();
                loadWeixinPushStatus();
                appNotifyLayout.setVisibility(View.VISIBLE);
                weixinLayout.setVisibility(View.GONE);
            } else {
                appNotifyLayout.setVisibility(View.GONE);
                weixinLayout.setVisibility(View.GONE);
            }

            // Shared devices show the in-use text without asking the cloud; owned devices load
            // their order.
            if (AppConfig.cloudEnabled && deviceInfo.isSupported()) {
                if (deviceInfo.isShared()) {
                    tvCloudDesc.setText(R.string.cloud_order_service_using);
                } else {
                    loadCloudOrder();
                }
            }

            refreshCameraStatus();
        }
    }

    /**
     * Shows loading under key 1 << 3 for common models and 1 << 0 otherwise;
     * fetchDeviceInfoFromCloud and fetchDeviceInfoFromCamera hide the matching key. The first
     * connection check runs on the next handler turn.
     */
    public void refreshCameraStatus() {
        if (deviceInfo.isModelCommon()) {
            showLoading(1 << 3);
        } else {
            showLoading(1 << 0);
        }
        handler.post(pollRunnable);
    }

    /**
     * Kept as a field so the handler can post it again and remove it by the same reference in
     * onConnectChecked.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            checkConnection();
        }
    };

    /**
     * Goes on to the fetch as soon as the camera reports connected. If it never connects, checks
     * run at 0, 500, 1000, 1500 and 2000 ms; the fifth sees retryCount equal to 4 and calls
     * onConnectChecked anyway, so the fetch's error path decides the outcome.
     */
    private void checkConnection() {
        if (camera.isConnected()) {
            AntsLog.d(TAG, "连接成功");
            onConnectChecked();
        } else if (retryCount < maxRetryCount) {
            AntsLog.d(TAG, "继续等待");
            handler.postDelayed(pollRunnable, 500);
            retryCount++;
        } else {
            AntsLog.d(TAG, "等待超时");
            onConnectChecked();
        }
    }

    /**
     * Removes any poll still queued so that a late check cannot start a second fetch. The fetch
     * retry callbacks also re-enter here.
     */
    private void onConnectChecked() {
        handler.removeCallbacks(pollRunnable);
        if (deviceInfo.isModelCommon()) {
            fetchDeviceInfoFromCloud();
        } else {
            fetchDeviceInfoFromCamera();
        }

    }

    /**
     * On success the cloud's DeviceInfo replaces the held one, its capability flags set row
     * visibility, and the firmware load follows. Each failure retries through onConnectChecked
     * until errorRetryCount reaches 2; then showConnectFailed hides all loading, including key 1
     * << 3.
     */
    private void fetchDeviceInfoFromCloud() {
        DevicesManager.getInstance().loadDeviceInfo(camera, new DevicesManager.DeviceInfoCallback() {
            @Override
            public void onLoaded(DeviceInfo device) {
                hideLoading(1 << 3);
                deviceInfo = device;
                applyDeviceInfo(device);
                loadFirmwareVersion();
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                if (errorRetryCount < maxErrorRetryCount) {
                    onConnectChecked();
                    errorRetryCount++;
                } else {
                    showConnectFailed();
                }
                AntsLog.i(TAG, errorMsg);
            }
        });
    }

    /**
     * Unlike the cloud path, this does not call applyDeviceInfo, so the capability rows keep their
     * layout visibility. The reply itself drives the switches and sections, and errors use the
     * same two-retry rule as the cloud fetch.
     */
    private void fetchDeviceInfoFromCamera() {
        camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp) {
                AntsLog.d(TAG, "get device info return success.");
                hideLoading(1 << 0);
                applyDeviceInfoResp(deviceInfoResp);
                loadFirmwareVersion();
            }

            @Override
            public void onError(int errorCode) {
                AntsLog.d(TAG, "get device info return error:" + errorCode);
                if (errorRetryCount < maxErrorRetryCount) {
                    onConnectChecked();
                    errorRetryCount++;
                } else {
                    showConnectFailed();
                }
            }
        });
    }

    /**
     * If the camera already holds a device info reply, it is applied again and the model name and
     * region are filled into updateInfo. A cached non-empty firmware version is used directly;
     * otherwise it is requested under loading key 1 << 1. On error firmwareVersion stays unset, so
     * neither the alarm layout update nor the version check runs.
     */
    public void loadFirmwareVersion() {
        if (camera.getCameraInfo().deviceInfo != null) {
            applyDeviceInfoResp(camera.getCameraInfo().deviceInfo);
            fillUpdateInfo();
        }
        if (!TextUtils.isEmpty(camera.getCameraInfo().firmwareVersion)) {
            firmwareVersion = camera.getCameraInfo().firmwareVersion;
            updateInfo.currentVersion = firmwareVersion;
            updateAlarmLayout();
            checkNewestVersion();
        } else {
            showLoading(1 << 1);
            camera.getCommandHelper().doGetCameraVersion(new CameraCommandHelper.OnCommandResponse<String>() {
                @Override
                public void onResult(String version) {
                    AntsLog.i(TAG, "doGetCameraVersion-onResult:" + version);
                    hideLoading(1 << 1);
                    firmwareVersion = version;
                    updateInfo.currentVersion = firmwareVersion;
                    updateAlarmLayout();
                    checkNewestVersion();
                }

                @Override
                public void onError(int errorCode) {
                    AntsLog.i(TAG, "doGetCameraVersion-onError:" + errorCode);
                    hideLoading(1 << 1);
                }
            });
        }
    }

    /**
     * Called only when the camera holds a cached reply; otherwise sname and protocol keep their
     * initial values when checkNewestVersion sends them.
     */
    private void fillUpdateInfo() {
        updateInfo.sname = DeviceUtil.getDeviceModelName(deviceInfo, camera.getCameraInfo().deviceInfo);
        updateInfo.protocol = DeviceUtil.getRegionCode();
    }

    /**
     * Maps each capability flag to one row. sdCardLayout and networkInfoLayout are read back by
     * updateSdCardLayout and hasNetworkEntry, so this must run before those checks to affect them.
     */
    public void applyDeviceInfo(DeviceInfo device) {
        setViewVisible(liveLayout, device.isIpcamOnoff());
        setViewVisible(motionDetectLayout, device.isMotionDetectRecord());
        setViewVisible(findView(R.id.interactionLayout), device.isGestures());
        setViewVisible(sdCardLayout, device.isStorageStatus());
        setViewVisible(videoBackupLayout, device.isBackupMi());
        setViewVisible(networkInfoLayout, device.isNetworkInfo());
        setViewVisible(timingPowerLayout, device.isTimePoweron());
    }

    /**
     * GONE rather than INVISIBLE, so hidden rows take no space and count as hidden in the
     * visibility checks that compare against GONE.
     */
    public void setViewVisible(View view, boolean isVisible) {
        if (isVisible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Posted so it runs after onCreate has finished.
     */
    private void checkPinCode() {
        postRunnable(new Runnable() {
            @Override
            public void run() {
                // When resolution is 1, the PIN screen opens in check mode and a failed or
                // cancelled check (request 1001) closes settings.
                if (deviceInfo.resolution == 1) {
                    Intent intent = new Intent(CameraSettingActivity.this, CameraPincodeSettingActivity.class);
                    intent.putExtra("uid", deviceInfo.uid);
                    intent.putExtra("pincodeType", "checkPincode");
                    startActivityForResult(intent, 1001);
                } else {
                    AntsLog.d(TAG, "checkPinCode uid=" + uid);
                    // Stored defaults are 1 try and start time -1. For example, 3 stored tries
                    // with start -1 meet the condition and are written back as 1 and -1.
                    int mFreeze_try_times = PreferenceHelper.getInstance().getInt("freeze_try_times" + uid, 1);
                    long mFreeze_time_start = PreferenceHelper.getInstance().getLong("freeze_time_start" + uid, (long) -1);
                    // reset the pincode freeze state
                    if ((mFreeze_time_start >= 0) || (mFreeze_try_times > 1)) {
                        PreferenceHelper.getInstance().putLong("freeze_time_start" + uid, (long) -1);
                        PreferenceHelper.getInstance().putInt("freeze_try_times" + uid, 1);
                    }
                }
            }
        });
    }

    /**
     * The result's size and time fields are read as start and end times; either being 0 shows the
     * no-subscription text for the region. Otherwise an end time still ahead of
     * System.currentTimeMillis() shows in-use and a past one shows expired. A failed call leaves
     * the text unchanged.
     */
    private void loadCloudOrder() {
        showLoading(7);
        CloudApi2.getCloudOrderInfo(deviceInfo.uid, new CloudApi2.ResultCallback<FileInfo>() {
            @Override
            public void onResult(boolean success, int errorCode, FileInfo result) {
                hideLoading(7);
                if (success) {
                    long mStartTime = result.size;
                    long mEndTime = result.time;
                    if (mStartTime == 0 || mEndTime == 0) {
                        if (RegionHelper.isChina())
                            tvCloudDesc.setText(R.string.cloud_order_service_no_data);
                        else
                            tvCloudDesc.setText(R.string.cloud_international_subscription_no_subscription);
                        return;
                    }
                    if (System.currentTimeMillis() <= mEndTime)
                        tvCloudDesc.setText(R.string.cloud_order_service_using);
                    else
                        tvCloudDesc.setText(R.string.cloud_order_service_used);
                }
            }
        });
    }


    /**
     * After the Weixin profile request, the status reload waits 5000 ms under a progress
     * indicator; the flag is cleared first so that each request triggers only one reload.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (needWeixinRefresh) {
            needWeixinRefresh = false;
            showProgress();
            postRunnableDelayed(new Runnable() {
                @Override
                public void run() {
                    loadWeixinPushStatus();
                    dismissProgress();
                }
            },5000);
        }
    }

    /**
     * Most branches reuse the activity's own intent, so sub-screens get all the original extras,
     * including uid. Extras added here stay on that same object for later clicks.
     */
    @Override
    public void onClick(View v) {
        Intent intent = getIntent();
        switch (v.getId()) {
            case R.id.llNetworkSwitchWifi:
                // Sends the Wi-Fi switch command with no callback before opening the screen, so
                // its result is not awaited.
                camera.getCommandHelper().switchWifi(2, null);
                Intent intent1 = new Intent(this, SwitchWifiActivity.class);
                intent1.putExtra("uid", uid);
                startActivity(intent1);
                break;
            case R.id.llLive:
                // The row click calls the handler with the toggled value and then flips the switch
                // itself, because the live branch of onSwitchChanged does not set switchLive
                // directly.
                onSwitchChanged(switchLive, !switchLive.isChecked());
                switchLive.setChecked(!switchLive.isChecked());
                break;
            case R.id.llMotionDetect:
                // No flip here, because the motion branch of onSwitchChanged sets
                // switchMotionDetect itself.
                onSwitchChanged(switchMotionDetect, !switchMotionDetect.isChecked());
                break;
            case R.id.llAPPNotify:
                onSwitchChanged(switchAppNotify, !switchAppNotify.isChecked());
                break;
            case R.id.llWeixin:
                onSwitchChanged(switchWeixin, !switchWeixin.isChecked());
                break;
            case R.id.llAlarmVideo:
                onSwitchChanged(switchAlarmVideo, !switchAlarmVideo.isChecked());
                break;
            case R.id.btnCameraRemove:
                confirmDeleteDevice();
                break;
            case R.id.llCameraName:
                intent.setClass(this, CameraChangeNameActivity.class);
                intent.putExtra("CAMERA_SETTING_NAME_FROM", 1);
                // The result handler for 2017 only re-reads nickName from the held deviceInfo.
                startActivityForResult(intent, 2017);
                break;
            case R.id.llCameraSetting:
                intent.setClass(this, CameraSettingBaseActivity.class);
                // updateInfo is added as it is at click time; if checkNewestVersion has not
                // returned yet, the update fields are still empty.
                intent.putExtra("CAMERA_UPDATE_INFO_PARCELABLE", updateInfo);
                startActivity(intent);
                break;
            case R.id.myCloud:
                StatisticHelper.sendStringResult(this, "EnterCloud", "SettingsCloud");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setClass(this, CloudMyActivity.class);
                // Request 2002 lets the cloud screen return a state text for tvCloudDesc.
                startActivityForResult(intent, 2002);
                break;
            case R.id.llSDcard:
                intent.setClass(this, CameraSDCardSettingActivity.class);
                intent.putExtra("sdTotalSize", sdTotalSize);
                intent.putExtra("sdFreeSize", sdFreeSize);
                // The extra is sent under the key spelled as written.
                intent.putExtra("sdUmoutSupport", sdUnmountSupport);
                startActivityForResult(intent, 2001);
                break;
            case R.id.llWeixinPublic:
                intent.setClass(this, CameraAlarmWeixinPublicActivity.class);
                startActivity(intent);
                break;
            case R.id.llAlarmSetting:
                intent.setClass(this, CameraAlarmNotifyActivity.class);
                startActivity(intent);
                break;
            case R.id.llVideoBackup:
                intent.setClass(this, CameraVideoBackupActivity.class);
                startActivity(intent);
                break;
            case R.id.llPincodeSetting:
                // Type 1 opens the PIN screen in reset mode with request 2004.
                openPincodeSetting(1);
                break;
            case R.id.llPincode:
                // Like the live row, the handler gets the toggled value and the switch is flipped
                // here; onActivityResult sets it back if the PIN screen is cancelled.
                onSwitchChanged(switchPincode, !switchPincode.isChecked());
                switchPincode.setChecked(!switchPincode.isChecked());
                break;
            case R.id.llNetworkInfo:
                intent.setClass(this, CameraNetworkInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.llNetworkMonitor:
                intent.setClass(this, CameraNetworkMonitoringActivity.class);
                startActivity(intent);
                break;
            case R.id.llCameraTimingPowerOnOff:
                intent.setClass(this, CameraSchedulePowerActivity.class);
                startActivity(intent);
                break;
            // This row gets its click listener only in applyDeviceInfoResp, when the reply reports
            // a gesture mode on a non-H30 model.
            case R.id.llInteraction:
                intent.setClass(this, CameraIntelligentGestureActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Dispatches on which switch changed. Each branch either sends a camera command, opens the PIN
     * screen, or calls a platform or cloud API. The branches differ in whether the switch shows
     * the requested value at once or only after success.
     */
    @Override
    public void onSwitchChanged(zjSwitch switchView, boolean isChecked) {
        if (switchView == switchLive) {
            // Turning live off on a lapse-video device asks the camera first; with time-lapse time
            // left, the dialog's cancel path stops time-lapse before closing video and its confirm
            // path flips the switch back. A query error does nothing.
            if (!isChecked && deviceInfo.isLapseVideo()) {
                camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp) {
                        if (deviceInfoResp.v1_lapse_left_time > 0) {
                            getHelper()
                                    .showConfirmDialog(R.string.camera_player_close_camera_timelapsed,
                                    R.string.camera_setting_infrared_des_close,
                                            R.string.camera_alarm_customize_cancel,new SimpleDialogCallback(){
                                        @Override
                                        public void onCancel(SimpleDialogFragment fragment) {
                                            stopTimelapse();
                                        }

                                        @Override
                                        public void onConfirm(SimpleDialogFragment fragment) {
                                            switchLive.setChecked(!switchLive.isChecked());
                                        }
                                    });
                        } else {
                            setVideoOpen(false);
                        }
                    }

                    @Override
                    public void onError(int errorCode) {
                    }
                });
            } else {
                setVideoOpen(isChecked);
            }
        } else if (switchView == switchMotionDetect) {
            // The motion command has no callback, so the switch and the statistic show the
            // requested value whatever the camera replies.
            camera.getCommandHelper().setMotionRecord(isChecked, null);
            switchMotionDetect.setChecked(isChecked);
            StatisticHelper.sendOnOffEvent(this, "MotionDetectSettingResult", switchMotionDetect.isChecked());
        } else if (switchView == switchPincode) {
            // On starts the set flow (request 2003) and off starts the clear flow (request 2005);
            // the statistic records the switch before the PIN screen returns.
            if (isChecked) {
                openPincodeSetting(0);
            } else {
                openPincodeSetting(2);
            }
            StatisticHelper.sendOnOffEvent(this, "PINSettingResult", switchPincode.isChecked());
        } else if (switchView == switchAppNotify) {
            setAppPush(isChecked);
        } else if (switchView == switchWeixin) {
            getHelper().isWeixinInstalled();
            AntsLog.d(TAG, "isBindWeixin=" + bindWeixin + " status=" + isChecked);
            if (getHelper().isWeixinInstalled()) {
                // Enabling while unbound opens the QR code dialog; enabling while bound updates
                // the push flag; disabling asks for confirmation first. Without Weixin installed,
                // the requested value is inverted so the switch returns to its prior state.
                if (!bindWeixin && isChecked) {
                    showWeixinOpenDialog();
                } else {
                    if (isChecked) {
                        setWeixinPush(true);
                    } else {
                        showWeixinCloseDialog();
                    }
                }
            } else {
                isChecked = !isChecked;
                getHelper().showToast(R.string.camera_alarm_notify_weixin_not_exist);
            }
            // The switch shows the requested value at once; the dialogs and setWeixinPush set it
            // back on cancel or failure.
            switchView.setChecked(isChecked);
            StatisticHelper.sendOnOffEvent(this, "WechatAlertSettingResult", switchWeixin.isChecked());
        } else if (switchView == switchAlarmVideo) {
            // The value is saved as "1" or "0"; the switch is only confirmed by saveAlarmSetting
            // on success.
            alarmSettingInfo.enabledValue = isChecked ? "1" : "0";
            saveAlarmSetting();
            StatisticHelper.sendOnOffEvent(this, "VideoAlertSettingResult", switchAlarmVideo.isChecked());
        } else if (switchView == switchPincodeFingerprint) {
            // Enabling fingerprint requires a PIN check with fingerprint mode (request 2022);
            // disabling removes the stored value at once.
            if (isChecked) {
                openPincodeSetting(3);
            } else {
                PreferenceHelper.getInstance().remove("PINCODE_FINGERPRINT" + uid);
            }
        }
    }

    /**
     * The open or close command has no callback, so the sections update immediately from the
     * requested state.
     */
    private void setVideoOpen(boolean open) {
        camera.getCommandHelper().doOpenOrCloseVideo(open, null);
        updateVideoLayouts(open);
        StatisticHelper.sendCameraOnOff(this, open);
    }

    /**
     * Calls setTimelapsedState(1), then the cloud updateItemName with "5", and closes video only
     * after both succeed. A failure at either step just logs and leaves video on.
     */
    private void stopTimelapse() {
        if (camera != null) {
            camera.getCommandHelper().setTimelapsedState(1, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp) {
                    AntsLog.d(TAG, " sMsgAVIoctrlDeviceInfoResp: " + deviceInfoResp.v1_lapse_left_time);
                    CloudApi.updateItemName(uid, "5", new CloudCallback<Boolean>() {
                        @Override
                        public void onSuccess(int code, Boolean data) {
                            AntsLog.d(TAG, " stopTimelapsedPhotographyByUID: " + data);
                            setVideoOpen(false);
                        }

                        @Override
                        public void onError(int code, Bundle error) {
                            AntsLog.d(TAG, " stopTimelapsedPhotographyByUID: onFailure ");
                        }
                    });
                }

                @Override
                public void onError(int errorCode) {
                    AntsLog.d(TAG, " setTimelapsedState failed");
                }

            });
        }
    }

    /**
     * Live off hides the device info, notification, SD, cloud and network sections. Shared devices
     * always hide notifications, cloud also needs cloudEnabled and a supported device, and network
     * needs at least one visible entry.
     */
    private void updateVideoLayouts(boolean isOpen) {
        findView(R.id.llDeviceInfo).setVisibility(isOpen ? View.VISIBLE : View.GONE);
        if (!deviceInfo.isShared()) {
            findView(R.id.llNotificationLayout).setVisibility(isOpen ? View.VISIBLE : View.GONE);
        } else {
            findView(R.id.llNotificationLayout).setVisibility(View.GONE);
        }
        updateSdCardLayout(isOpen);

        if (AppConfig.cloudEnabled && isOpen && deviceInfo.isSupported()) {
            findView(R.id.llCloudLayout).setVisibility(View.VISIBLE);
        } else {
            findView(R.id.llCloudLayout).setVisibility(View.GONE);
        }

        if (isOpen && hasNetworkEntry()) {
            findView(R.id.llNetworkLayout).setVisibility(View.VISIBLE);
        } else {
            findView(R.id.llNetworkLayout).setVisibility(View.GONE);
        }

    }

    /**
     * For example, a device that is not Htwo1, has camera type other than 2 and has an empty
     * sdStatus has all three rows GONE, so the network section stays hidden even with live on.
     */
    private boolean hasNetworkEntry() {
        return networkInfoLayout.getVisibility() == View.VISIBLE
                || networkMonitorLayout.getVisibility() == View.VISIBLE
                || switchWifiLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Uses findView by id instead of the row fields because it also runs from the offline branch,
     * where those fields are null. Htwo1 models keep the network section with only the Wi-Fi
     * switch row visible.
     */
    private void showConnectFailed() {
        getHelper().showToast(R.string.failed_to_connect_camera);
        hideAllLoading();
        findView(R.id.llLive).setVisibility(View.GONE);
        findView(R.id.llDeviceInfo).setVisibility(View.GONE);
        findView(R.id.llNotificationLayout).setVisibility(View.GONE);
        findView(R.id.llCloudLayout).setVisibility(View.GONE);
        findView(R.id.llSDCardLayout).setVisibility(View.GONE);
        findView(R.id.tvGetCameraInfoFail).setVisibility(View.VISIBLE);

        if (deviceInfo.isModelHtwo1()) {
            findView(R.id.llNetworkMonitor).setVisibility(View.GONE);
            findView(R.id.llNetworkSwitchWifi).setVisibility(View.VISIBLE);
            findView(R.id.llNetworkLayout).setVisibility(View.VISIBLE);
        } else {
            findView(R.id.llNetworkLayout).setVisibility(View.GONE);
        }
    }

    /**
     * A close_camera of 1 means live is off and a record_mode of 1 means motion is off; tfstat
     * becomes deviceInfo.shareCount, which drives updateSdCardStatus. Outside China, for a V1
     * model the alarm condition reduces to interface_version below 2. The final updateVideoLayouts
     * call runs after updateSdCardStatus, so the live state has the last word on the SD section.
     */
    private void applyDeviceInfoResp(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp sMsgAVIoctrlDeviceInfoResp) {
        if (sMsgAVIoctrlDeviceInfoResp.v2_extend_gesture_mode > 0 && !deviceInfo.isModelH30()) {
            ((LabelLayout) findView(R.id.llInteraction)).setOnClickListener(this);
        }
        if (sMsgAVIoctrlDeviceInfoResp.v2_extend_safe_remove_sd > 0) {
            sdUnmountSupport = true;
        }
        switchLive.setChecked(sMsgAVIoctrlDeviceInfoResp.close_camera != 1);
        deviceInfo.liveOn = switchLive.isChecked();
        switchMotionDetect.setChecked(sMsgAVIoctrlDeviceInfoResp.record_mode != 1);
        deviceInfo.upgrading = switchMotionDetect.isChecked();
        AntsLog.d(TAG, "video_backup=" + (int) sMsgAVIoctrlDeviceInfoResp.video_backup);
        deviceInfo.shareCount = sMsgAVIoctrlDeviceInfoResp.tfstat;
        sdTotalSize = sMsgAVIoctrlDeviceInfoResp.total;
        sdFreeSize = sMsgAVIoctrlDeviceInfoResp.free;
        updateSdCardStatus();
        AntsLog.d(TAG, "device interface version:" + (int) sMsgAVIoctrlDeviceInfoResp.interface_version);
        if (!RegionHelper.isChina()) {
            if (deviceInfo.isModelV1() && (!deviceInfo.isModelV1() || sMsgAVIoctrlDeviceInfoResp.interface_version < 2)) {
                findViewById(R.id.llAlarmLayout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.llAlarmLayout).setVisibility(View.VISIBLE);
            }
        }
        updateVideoLayouts(switchLive.isChecked());
    }

    /**
     * Hidden when the SD, motion and backup rows are all GONE. Otherwise it is shown only when
     * live is on, the model is not Y10 and the status is not 5 (card not found); for example, a
     * Y10 with live on stays hidden.
     */
    private void updateSdCardLayout(boolean isOpen) {
        if (sdCardLayout.getVisibility() == View.GONE
                && motionDetectLayout.getVisibility() == View.GONE
                && videoBackupLayout.getVisibility() == View.GONE) {
            findViewById(R.id.llSDCardLayout).setVisibility(View.GONE);
        } else if (isOpen && deviceInfo.isNotY10() && deviceInfo.shareCount != 5) {
            findViewById(R.id.llSDCardLayout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.llSDCardLayout).setVisibility(View.GONE);
        }
    }

    private void updateAlarmLayout() {
        if (RegionHelper.isChina()) {
            if ((!deviceInfo.isModelV1() && !deviceInfo.isShared()) ||
                    (deviceInfo.isModelV1() && !TextUtils.isEmpty(firmwareVersion) &&
                            firmwareVersion.compareTo("1.8.5.1E_201504101745") > 0)
                    ) {
                findView(R.id.llAlarmLayout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.llAlarmLayout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-enables the row and its listener first, then maps status 0 to 6 to a text. Statuses 2 to
     * 4 allow several lines, 5 disables and hides the SD and backup rows, and 6 disables the row
     * while formatting. Any other value leaves the text unchanged, and the 150 dp limit is
     * converted to pixels.
     */
    private void updateSdCardStatus() {
        sdCardLayout.setOnClickListener(this);
        TextView descriptionView = (TextView) sdCardLayout.getDescriptionView();
        sdCardLayout.setEnabled(true);
        descriptionView.setMaxWidth(DensityUtil.dpToPx(150.0F));
        switch (deviceInfo.shareCount) {
            case 0:
                descriptionView.setText(R.string.sdcard_normal);
                break;
            case 1:
                descriptionView.setText(R.string.sdcard_slow);
                break;
            case 2:
                descriptionView.setSingleLine(false);
                descriptionView.setText(R.string.sdcard_need_format);
                break;
            case 3:
                descriptionView.setSingleLine(false);
                descriptionView.setText(R.string.sdcard_format_fail);
                break;
            case 4:
                descriptionView.setSingleLine(false);
                descriptionView.setText(R.string.sdcard_small);
                break;
            case 5:
                descriptionView.setText(R.string.sdcard_not_find);
                sdCardLayout.setEnabled(false);
                sdCardLayout.getIndicatorView().setVisibility(View.GONE);
                sdCardLayout.setVisibility(View.GONE);
                videoBackupLayout.setVisibility(View.GONE);
                break;
            case 6:
                descriptionView.setText(R.string.sdcard_in_formatting);
                sdCardLayout.setEnabled(false);
                sdCardLayout.getIndicatorView().setVisibility(View.GONE);
                break;
        }
        // Passes true for live, so after an SD card screen result the section is shown when the
        // other conditions hold; applyDeviceInfoResp follows with the real live state.
        updateSdCardLayout(true);
    }

    /**
     * The status call returns true when there is no PIN, so the switch shows the inverse and the
     * setting row is hidden. The fingerprint row appears only when a PIN is set and fingerprint is
     * available. Its switch is on when a non-empty value is stored under PINCODE_FINGERPRINT plus
     * uid, and an error leaves both switches untouched.
     */
    private void initPincode() {
        View llPincodeLayout = findView(R.id.llPincodeLayout);
        LabelLayout llPincodeLayout2 = (LabelLayout) findView(R.id.llPincode);
        pincodeSettingLayout = findView(R.id.llPincodeSetting);
        pincodeFingerprintLayout = (LabelLayout) findView(R.id.llPincodeFingerprint);

        llPincodeLayout.setVisibility(View.VISIBLE);
        pincodeSettingLayout.setOnClickListener(this);
        llPincodeLayout2.setOnClickListener(this);
        switchPincode = (zjSwitch) llPincodeLayout2.getIndicatorView();
        switchPincodeFingerprint = (zjSwitch) pincodeFingerprintLayout.getIndicatorView();
        switchPincode.setOnSwitchChangedListener(this);
        switchPincodeFingerprint.setOnSwitchChangedListener(this);
        showLoading(5);
        HttpClientFactory.getClient(deviceInfo.supportsCloudStorage()).getPincodeStatus(UserManager.getInstance().getUser().getUserName(), deviceInfo.did, "", new CloudCallback<Boolean>() {
            @Override
            public void onSuccess(int code, Boolean data) {
                hideLoading(5);
                switchPincode.setChecked(!data);
                pincodeSettingLayout.setVisibility(data ? View.GONE : View.VISIBLE);
                if (!data && fingerprintHelper.isFingerprintAvailable()) {
                    String pincode = PreferenceHelper.getInstance().readString("PINCODE_FINGERPRINT" + uid);
                    pincodeFingerprintLayout.setVisibility(View.VISIBLE);
                    switchPincodeFingerprint.setChecked(!TextUtils.isEmpty(pincode));
                }
            }

            @Override
            public void onError(int code, Bundle error) {
                hideLoading(5);
            }
        });
    }

    /**
     * Types 0 to 3 map to set (2003), reset (2004), clear (2005) and fingerprint check (2022); any
     * other value opens nothing.
     */
    private void openPincodeSetting(int pinType) {
        AntsLog.d("pincode", "pinType:" + pinType);
        Intent intent = new Intent(this, CameraPincodeSettingActivity.class);
        intent.putExtra("uid", deviceInfo.uid);
        if (pinType == 0) {
            intent.putExtra("pincodeType", "setPincode");
            startActivityForResult(intent, 2003);
        } else if (pinType == 1) {
            intent.putExtra("pincodeType", "resetPincode");
            startActivityForResult(intent, 2004);
        } else if (pinType == 2) {
            intent.putExtra("pincodeType", "clearPincode");
            startActivityForResult(intent, 2005);
        } else if (pinType == 3) {
            intent.putExtra("pincodeType", "checkPincode");
            intent.putExtra("openFingerprintType", true);
            startActivityForResult(intent, 2022);
        }
    }

    /**
     * The statistic is sent right after deletion starts, before its result, with the
     * fromOfflineDialog extra of the launching intent.
     */
    private void confirmDeleteDevice() {
        getHelper().showMessageDialog(R.string.sure_to_delete_device, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment fragment) {

            }

            @Override
            public void onConfirm(SimpleDialogFragment fragment) {
                deleteDevice();
                boolean fromOfflineDialog = getIntent().getBooleanExtra("fromOfflineDialog", false);
                StatisticHelper.sendDeleteDevice(CameraSettingActivity.this, deviceInfo.model, fromOfflineDialog);
            }
        });
    }

    /**
     * On success it broadcasts ExitEvent, stops and disconnects the camera, returns to
     * MainActivity with the stack above it cleared, and finishes. On failure only a toast is shown
     * and the screen stays.
     */
    private void deleteDevice() {
        showLoading(6);
        DevicesManager.getInstance().removeDevice(deviceInfo, new DevicesManager.OperationCallback<Void>() {
            @Override
            public void onComplete(boolean success, int errorCode, Void aVoid) {
                hideLoading(6);
                if (success) {
                    RxBus.getInstance().post(new ExitEvent());
                    camera.stopPlay();
                    camera.disconnect();
                    getHelper().showToastText(deviceInfo.uid + "CAMERA_IS_INVERSION");
                    getHelper().showToast(R.string.success_to_delete_device);
                    Intent intent = new Intent(CameraSettingActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    AntsLog.d(TAG, "unbind device fail");
                    getHelper().showToast(R.string.failed_to_remove_device);
                }

            }
        });
    }

    /**
     * Each request code maps to one sub-screen started here. The 2005, 2003, 1001 and 2022
     * branches also handle a non-OK result, mostly by setting a switch back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2001 && resultCode == RESULT_OK) {
            // The SD card screen may change the stored device, so it is looked up again before its
            // status is redrawn.
            deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
            updateSdCardStatus();
        } else if (requestCode == 2002 && resultCode == RESULT_OK) {
            String cloudDeviceStateText = data.getStringExtra("cloudDeviceState");
            // An empty or missing state text keeps the current cloud description.
            if (!TextUtils.isEmpty(cloudDeviceStateText)) {
                tvCloudDesc.setText(cloudDeviceStateText);
            }
        } else if (requestCode == 2017 && resultCode == RESULT_OK) {
            tvCameraName.setText(deviceInfo.nickName);
        } else if (requestCode == 2005) {
            if (resultCode == RESULT_OK) {
                if (switchPincodeFingerprint.isChecked()) {
                    switchPincodeFingerprint.setChecked(false);
                    PreferenceHelper.getInstance().remove("PINCODE_FINGERPRINT" + uid);
                }
                pincodeSettingLayout.setVisibility(View.GONE);
                pincodeFingerprintLayout.setVisibility(View.GONE);
            } else {
                switchPincode.setChecked(true);
            }
        } else if (requestCode == 2003) {
            // A set PIN shows the reset row, and the fingerprint row only when fingerprint is
            // available; a cancel puts the switch back off.
            if (resultCode == RESULT_OK) {
                pincodeSettingLayout.setVisibility(View.VISIBLE);
                if (fingerprintHelper.isFingerprintAvailable()) {
                    pincodeFingerprintLayout.setVisibility(View.VISIBLE);
                }
            } else {
                switchPincode.setChecked(false);
            }
        } else if (requestCode == 1001) {
            // After a passed check, the camera's password is updated from deviceInfo.ipAddress
            // when isSamePasswrod reports a difference; a failed or cancelled check closes
            // settings.
            if (resultCode == RESULT_OK) {
                if (!camera.isSamePasswrod(deviceInfo.ipAddress)) {
                    AntsLog.d(TAG, "updatePassword");
                    camera.updatePassword(deviceInfo.ipAddress);
                }
            } else {
                finish();
            }
        } else if (requestCode == 2022) {
            // Stores deviceInfo.apiVersion under the fingerprint key; initPincode only tests that
            // the stored value is non-empty.
            if (resultCode == RESULT_OK) {
                switchPincodeFingerprint.setChecked(true);
                PreferenceHelper.getInstance().putString("PINCODE_FINGERPRINT" + uid, deviceInfo.apiVersion);
            } else {
                switchPincodeFingerprint.setChecked(false);
            }
        } else if (requestCode == 2004) {
            // After a successful reset, the stored fingerprint value is written again whenever
            // fingerprint is available.
            if (resultCode == RESULT_OK && fingerprintHelper.isFingerprintAvailable()) {
                PreferenceHelper.getInstance().putString(
                        "PINCODE_FINGERPRINT" + uid, deviceInfo.apiVersion);
            }
        }
    }

    /**
     * With code 20000 and a data object, bind_openid decides binding, and a bound account shows
     * push_flag (default 1) on the switch plus the public-account row. Any other reply, including
     * a non-JSON one, turns the switch off and hides that row.
     */
    private void loadWeixinPushStatus() {
        showLoading(2);
        platformApi.getWeixinPush(userToken, uid, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int httpCode, JSONObject json) {
                hideLoading(2);
                int resultCode = json.optInt("code");
                JSONObject dataObject = json.optJSONObject("data");
                if (resultCode == 20000 && dataObject != null) {
                    int pushFlag = dataObject.optInt("push_flag", 1);
                    bindWeixin = dataObject.optBoolean("bind_openid");
                    if (bindWeixin) {
                        switchWeixin.setChecked(pushFlag == 1);
                        weixinPublicLayout.setVisibility(View.VISIBLE);
                    } else {
                        switchWeixin.setChecked(false);
                        weixinPublicLayout.setVisibility(View.GONE);
                    }
                } else {
                    switchWeixin.setChecked(false);
                    weixinPublicLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void handleStringResult(int httpCode, String result) {
                hideLoading(2);
                switchWeixin.setChecked(false);
                weixinPublicLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The caller has already shown the requested value; a non-20000 code or a non-JSON reply sets
     * the switch back to the opposite.
     */
    private void setWeixinPush(final boolean status) {
        showLoading(5);
        String pushFlag = status ? "1" : "0";
        platformApi.setWeixinPush(userToken, uid, pushFlag, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int httpCode, JSONObject json) {
                hideLoading(5);
                AntsLog.d(TAG, "weixin set_weixin_push_success:" + json);
                int resultCode = json.optInt("code");
                if (resultCode != 20000) {
                    switchWeixin.setChecked(!status);
                }
            }

            @Override
            public void handleStringResult(int httpCode, String result) {
                hideLoading(5);
                AntsLog.d(TAG, "weixin set_weixin_push_fail");
                switchWeixin.setChecked(!status);
            }
        });
    }

    /**
     * On code 20000, the returned qrCode goes into a profile jump request as extMsg. If sendReq
     * returns true, the switch is left as is and onResume reloads the status later. A missing
     * code, another code or a false sendReq turns the switch off.
     */
    private void loadWeixinQrCode() {
        showLoading(1 << 0);
        platformApi.getWeixinQrCode(userToken, uid, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int httpCode, JSONObject json) {
                hideLoading(1 << 0);
                AntsLog.d(TAG, "weixin get_qrcode_success:" + json);
                if (json != null && json.has("code") && 20000 == json.optInt("code")) {
                    String qrCode = json.optString("qrCode");
                    JumpToBizProfile.Req webpage = new JumpToBizProfile.Req();
                    webpage.toUserName = "YOUR_WEIXIN_ACCOUNT_ID";
                    webpage.profileType = 1;
                    webpage.extMsg = qrCode;
                    if (wxApi.sendReq(webpage)) {
                        needWeixinRefresh = true;
                        return;
                    }
                }
                switchWeixin.setChecked(false);
            }

            @Override
            public void handleStringResult(int httpCode, String result) {
                hideLoading(1 << 0);
                AntsLog.d(TAG, "weixin get_qrcode_fail");
                switchWeixin.setChecked(false);
            }
        });
    }

    /**
     * Cancel turns the switch back off; confirm starts the QR code flow, which settles the switch
     * itself.
     */
    private void showWeixinOpenDialog() {
        getHelper().showConfirmDialog(R.string.weixin_alarm_open, R.string.my_return, R.string.go_config, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment fragment) {
                switchWeixin.setChecked(false);
            }

            @Override
            public void onConfirm(SimpleDialogFragment fragment) {
                loadWeixinQrCode();
            }
        });
    }

    /**
     * Cancel turns the switch back on; confirm sends push off through setWeixinPush.
     */
    private void showWeixinCloseDialog() {
        getHelper().showConfirmDialog(R.string.weixin_alarm_close, R.string.my_return, R.string.ok_close, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment fragment) {
                switchWeixin.setChecked(true);
            }

            @Override
            public void onConfirm(SimpleDialogFragment fragment) {
                setWeixinPush(false);
            }
        });
    }

    /**
     * A reply without code 20000 and a data object, or a non-JSON reply, shows the switch on;
     * app_push_flag defaults to 1. An exception while reading, such as a null json, is caught and
     * leaves the switch unchanged.
     */
    private void loadAppPushStatus() {
        showLoading(3);
        platformApi.getAppPush(userToken, uid, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int httpCode, JSONObject json) {
                hideLoading(3);
                try {
                    AntsLog.d("weixin", "get_app_push_success:" + json);
                    int resultCode = json.optInt("code");
                    JSONObject dataObject = json.optJSONObject("data");
                    if (resultCode == 20000 && dataObject != null) {
                        int pushFlag = dataObject.optInt("app_push_flag", 1);
                        switchAppNotify.setChecked(pushFlag == 1);
                    } else {
                        switchAppNotify.setChecked(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void handleStringResult(int httpCode, String result) {
                hideLoading(3);
                AntsLog.d("weixin", "get_app_push_fail");
                switchAppNotify.setChecked(true);
            }
        });
    }

    /**
     * A non-20000 code shows a toast and leaves the switch as it was. An exception while reading
     * is caught without returning, so the switch is still set to the requested value; for example,
     * a null json ends with the switch at status.
     */
    private void setAppPush(final boolean status) {
        showLoading(6);
        String pushFlag = status ? "1" : "0";
        platformApi.setAppPush(userToken, uid, pushFlag, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int httpCode, JSONObject json) {
                hideLoading(6);
                try {
                    AntsLog.d("weixin", "set_app_push_success:" + json);
                    int resultCode = json.optInt("code");
                    if (resultCode != 20000) {
                        getHelper().showToast(R.string.save_alert_failed);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                switchAppNotify.setChecked(status);
            }

            @Override
            public void handleStringResult(int httpCode, String result) {
                hideLoading(6);
                getHelper().showToast(R.string.save_alert_failed);
                AntsLog.d("weixin", "set_app_push_fail");
            }
        });
    }

    /**
     * Uses a progress dialog instead of a keyed loading. The last argument is true for devices
     * without cloud storage. Success sets the switch from enabledValue, and an error only shows a
     * toast, leaving the switch at the user's value.
     */
    private void saveAlarmSetting() {
        showProgress();
        HttpClientFactory.getClient(deviceInfo.supportsCloudStorage()).saveAlertSwitch(deviceInfo.did, UserManager.getInstance().getUser().getUserName(), alarmSettingInfo, !deviceInfo.supportsCloudStorage(), new CloudCallback<Void>() {
            @Override
            public void onSuccess(int code, Void data) {
                dismissProgress();
                boolean isOpen = alarmSettingInfo.enabledValue.equals("1");
                switchAlarmVideo.setChecked(isOpen);
            }

            @Override
            public void onError(int code, Bundle error) {
                dismissProgress();
                getHelper().showToast(R.string.save_alert_failed);
            }
        });
    }

    /**
     * Success replaces alarmSettingInfo with the server object, dropping the preloaded flag, and
     * sets the switch from enabledValue. An error turns the switch off and keeps the preference
     * flag.
     */
    private void loadAlarmSetting() {
        showLoading(4);
        HttpClientFactory.getClient(deviceInfo.supportsCloudStorage()).getAlertSwitch(deviceInfo.did, UserManager.getInstance().getUser().getUserName(), new CloudCallback<AlertSwitchInfo>() {
            @Override
            public void onSuccess(int code, AlertSwitchInfo data) {
                hideLoading(4);
                alarmSettingInfo = data;
                boolean isOpen = data.enabledValue.equals("1");
                switchAlarmVideo.setChecked(isOpen);
            }

            @Override
            public void onError(int code, Bundle error) {
                hideLoading(4);
                switchAlarmVideo.setChecked(false);
            }
        });
    }

    /**
     * The client is chosen by isModelH307. On code 20000 with a result, six update fields are
     * copied into updateInfo, while currentVersion, sname and protocol keep their values. Both
     * callbacks hide key 1 << 1, including when the version came from the camera's cache and that
     * key was never shown.
     */
    private void checkNewestVersion() {
        HttpClientFactory.getClient(deviceInfo.isModelH307()).setPushProp(deviceInfo.model,
                deviceInfo.did, deviceInfo.productId, updateInfo.sname, updateInfo.protocol,
                deviceInfo.uid, updateInfo.currentVersion, new CloudCallback<DeviceUpdateInfo>() {
                    @Override
                    public void onSuccess(int returnCode, DeviceUpdateInfo deviceUpdateInfo) {
                        hideLoading(1 << 1);
                        AntsLog.d(TAG, "getNewestVersion-onSuccess:" + returnCode);
                        if (returnCode == 20000 && deviceUpdateInfo != null) {
                            updateInfo.needUpdate = deviceUpdateInfo.needUpdate;
                            updateInfo.forceUpdate = deviceUpdateInfo.forceUpdate;
                            updateInfo.newVersion = deviceUpdateInfo.newVersion;
                            updateInfo.newMessage = deviceUpdateInfo.newMessage;
                            updateInfo.multiMessage = deviceUpdateInfo.multiMessage;
                            updateInfo.downloadPath = deviceUpdateInfo.downloadPath;
                        }
                    }

                    @Override
                    public void onError(int errCode, Bundle errBundle) {
                        hideLoading(1 << 1);
                        AntsLog.d(TAG, "getNewestVersion-onFailure:" + errCode);
                    }
                });
    }
}

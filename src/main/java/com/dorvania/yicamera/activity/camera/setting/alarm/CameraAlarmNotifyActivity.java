/*
 * An Android settings screen for one camera's alarm notifications. It keeps two sources of state
 * in step. One is a cloud alert record (on/off flags, time window, frequency), which is read by
 * loadAlarmInfo and written by pushAlertInfo. The other is the camera's own settings, read and
 * changed through P2P commands such as device info, motion-detect region, sensitivity, ROI, baby
 * cry and ring. Toggles go through onSwitchChanged, which either sends a camera command or tags
 * pendingMode and saves the cloud record so that onSettingResult can confirm or revert the switch.
 * Detail screens are started for a result, and onActivityResult applies what they return. Local
 * preferences keyed by the device uid plus a region suffix cache the alert flag and time window
 * between visits.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.AlertSwitchInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.constants.PlatformConst;
import com.dorvania.yicamera.constants.RegionSuffix;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;
import com.bumptech.glide.Glide;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

/**
 * Acts as its own switch listener, so a tap on a row (through onClick) and a flip of the switch
 * itself both end in onSwitchChanged.
 */
public class CameraAlarmNotifyActivity extends SimpleBarRootActivity implements com.dorvania.yicamera.view.OnSwitchChangedListener {
    /**
     * Device id taken from the launching Intent, used to look the device up in DevicesManager.
     */
    private String uid;
    private DeviceInfo deviceInfo;
    /**
     * P2P camera handle. Every command helper call and the cached device-info response
     * (getCameraInfo().deviceInfo) go through it.
     */
    private AntsCamera camera;

    private LabelLayout alarmPersonLayout;
    private LabelLayout alarmRegionLayout;
    private LabelLayout alarmSensitivityLayout;
    private LabelLayout alarmRegionSettingLayout;
    private LabelLayout alarmRegionRoiLayout;

    private LabelLayout abnormalSoundLayout;
    private LabelLayout movingDetectLayout;

    private LabelLayout alarmFrequencyLayout;

    private LabelLayout soundSensitivityLayout;
    private LabelLayout babyCryLayout;
    private LabelLayout alarmRingLayout;
    private LabelLayout alarmTimeLayout;


    private zjSwitch alarmRegionSwitch;
    private zjSwitch alarmPersonSwitch;
    private zjSwitch babyCrySwitch;
    private zjSwitch regionRoiSwitch;
    private zjSwitch abnormalSoundSwitch;
    private zjSwitch movingDetectSwitch;

    private zjSwitch alarmRingSwitch;


    private TextView voiceAlarmView;
    private TextView alarmTimeView;
    private TextView alarmFrequencyView;
    private TextView alarmSensitivityView;
    private View babyCryBottomLine;
    private View alarmPersonBottomLine;


    /**
     * Cloud alert record shown and edited here. It starts empty with only flag filled from
     * preferences, and loadAlarmInfo replaces the whole object once the cloud answers.
     */
    private AlertSwitchInfo alertSwitchInfo = new AlertSwitchInfo();

    /**
     * Corners of the motion-detect region. All four are zero when no region is set or before the
     * region editor is opened for a new region.
     */
    private int cropTopLeftX;
    private int cropTopLeftY;
    private int cropBottomRightX;
    private int cropBottomRightY;
    /**
     * Motion sensitivity level read from the camera (0 high, 1 middle, 2 low) and passed to the
     * sensitivity screen.
     */
    private int alarmSensitivityId;
    /**
     * Whether a motion region is known to be in effect on the camera. onActivityResult uses it to
     * decide whether a result from the region editor switches the region on for the first time, or
     * whether a cancel must turn the switch back off.
     */
    private boolean regionSet = false;
    /**
     * Set from the camera's v2_extend_motion_roi field. It decides whether the ROI row is shown
     * and whether ROI results from the region editor are read.
     */
    private boolean roiSupported;
    private LinearLayout notifyTipLayout;
    private TextView notifyTipView;

    private final int modeNone = -1;
    private final int modeAbnormalSound = 1; // 异常声音（无规则声音）
    private final int modeMotionDetect = 2; // 移动侦测提醒
    private final int modeBabyCry = 3; // 宝宝哭声提醒

    /**
     * Tags which switch the next cloud save belongs to, so onSettingResult knows which switch to
     * confirm or flip back. It returns to modeNone after each result.
     */
    private int pendingMode = modeNone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The camera must connect before any command helper call. Those start from onResume and
        // from the views set up here.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alarm_notify);
        setTitle(R.string.camera_setting_alarm_setting_page);
        // If no device matches the uid, there is no camera to set, and the screen closes.
        uid = getIntent().getStringExtra("uid");
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        if (deviceInfo == null) {
            finish();
            return;
        }
        // connect is called right away so that the commands sent from onResume (device info,
        // motion detect) have a live link.
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        camera.connect();
        // initViews ends by loading the cloud alert record, so that load starts once per creation,
        // not on each resume.
        initViews();
    }

    /**
     * Binds each row to its switch or description view, registers this activity for clicks and
     * switch changes, shows the cached alarm time, then starts the cloud load.
     */
    private void initViews() {
        alarmPersonLayout = (LabelLayout) findView(R.id.llAlarmPerson);
        alarmPersonLayout.setOnClickListener(this);
        alarmPersonSwitch = (zjSwitch) alarmPersonLayout.getIndicatorView();
        alarmPersonSwitch.setOnSwitchChangedListener(this);

        alarmSensitivityLayout = (LabelLayout) findView(R.id.llAlarmSensitivity);
        alarmSensitivityView = (TextView) alarmSensitivityLayout.getDescriptionView();
        alarmSensitivityLayout.setOnClickListener(this);
        alarmRegionLayout = (LabelLayout) findView(R.id.llAlarmRegion);
        alarmRegionLayout.setOnClickListener(this);
        alarmRegionSwitch = (zjSwitch) alarmRegionLayout.getIndicatorView();
        alarmRegionSwitch.setOnSwitchChangedListener(this);
        alarmRegionSettingLayout = (LabelLayout) findView(R.id.llAlarmRegionSetting);
        alarmRegionSettingLayout.setOnClickListener(this);
        alarmRegionRoiLayout = (LabelLayout) findView(R.id.llAlarmRegionRoiSetting);
        alarmRegionRoiLayout.setOnClickListener(this);
        regionRoiSwitch = (zjSwitch) alarmRegionRoiLayout.getIndicatorView();
        regionRoiSwitch.setOnSwitchChangedListener(this);


        babyCryBottomLine = findView(R.id.babyCryBottomLine);
        alarmPersonBottomLine = findView(R.id.alarmPersonBottomLine);
        babyCryLayout = (LabelLayout) findView(R.id.llBabyCry);
        babyCryLayout.setOnClickListener(this);
        babyCrySwitch = (zjSwitch) babyCryLayout.getIndicatorView();
        babyCrySwitch.setOnSwitchChangedListener(this);
        abnormalSoundLayout = (LabelLayout) findView(R.id.llAbnormalSound);
        abnormalSoundLayout.setOnClickListener(this);
        abnormalSoundSwitch = (zjSwitch) abnormalSoundLayout.getIndicatorView();
        abnormalSoundSwitch.setOnSwitchChangedListener(this);
        soundSensitivityLayout = (LabelLayout) findView(R.id.llSoundSensitivity);
        soundSensitivityLayout.setOnClickListener(this);

        movingDetectLayout = (LabelLayout) findView(R.id.llMovingDetect);
        movingDetectLayout.setOnClickListener(this);
        movingDetectSwitch = (zjSwitch) movingDetectLayout.getIndicatorView();
        movingDetectSwitch.setOnSwitchChangedListener(this);
        alarmRingLayout = (LabelLayout) findView(R.id.llAlarmRing);
        alarmRingLayout.setOnClickListener(this);
        alarmRingSwitch = (zjSwitch) alarmRingLayout.getIndicatorView();
        alarmRingSwitch.setOnSwitchChangedListener(this);

        voiceAlarmView = (TextView) findView(R.id.tvVoiceAlarm);

        alarmTimeLayout = (LabelLayout) findView(R.id.llAlarmTime);
        alarmTimeLayout.setOnClickListener(this);

        alarmFrequencyLayout = (LabelLayout) findView(R.id.llAlarmFrequency);
        alarmFrequencyView = (TextView) alarmFrequencyLayout.getDescriptionView();
        alarmFrequencyLayout.setOnClickListener(this);


        notifyTipLayout = (LinearLayout) findView(R.id.notify_tip);
        notifyTipView = (TextView) notifyTipLayout.findViewById(R.id.tip_tv);
        notifyTipLayout.findViewById(R.id.close_btn).setOnClickListener(this);
        // The frequency row is made visible only for devices without cloud storage. This matches
        // the frequency save going to the non-cloud client in pushAlertInfo.
        if (!deviceInfo.supportsCloudStorage()) {
            alarmFrequencyLayout.setVisibility(View.VISIBLE);
        }

        // Cached alert flag, defaulting to "1" (full-time). It lets refreshAlarmTimeText show a
        // time before the cloud record arrives.
        String flag = PreferenceHelper.getInstance().getString((deviceInfo.uid + RegionSuffix.appendRegionSuffix("ALARM_FLAG")), "1");
        alertSwitchInfo.flag = flag;
        alarmTimeView = (TextView) alarmTimeLayout.getDescriptionView();
        alarmTimeLayout.setOnClickListener(this);
        refreshAlarmTimeText();


        loadAlarmInfo();
    }

    /**
     * Asks the camera for its full settings. The response is stored in the camera's cached info,
     * where isAbnormalSoundSupported and the sound sensitivity row read it, and is then applied to
     * the switches.
     */
    public void requestDeviceInfo() {
        showLoading();
        camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp) {
                CameraAlarmNotifyActivity.this.hideLoading();
                AntsLog.d("CameraAlarmNotifyActivity", "get device info return success.");
                // Cached before it is applied, because applyDeviceInfoResp can lead to calls such
                // as updateLayoutEnable that read this cache.
                camera.getCameraInfo().deviceInfo = deviceInfoResp;
                CameraAlarmNotifyActivity.this.applyDeviceInfoResp(deviceInfoResp);
            }

            @Override
            public void onError(int errCode) {
                CameraAlarmNotifyActivity.this.hideLoading();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from a detail screen re-reads the camera's settings
        // and redraws the switches from them.
        loadDeviceInfo();
    }

    /**
     * Uses the DeviceInfo found in onCreate when there is one. Otherwise it asks DevicesManager to
     * load it through the camera before showing rows and querying the camera. On failure only a
     * log line is written and no rows change.
     */
    private void loadDeviceInfo() {
        if (deviceInfo != null) {
            applyDeviceInfo(deviceInfo);
            requestDeviceInfo();
        } else {
            showLoading();
            DevicesManager.getInstance().loadDeviceInfo(camera, new DevicesManager.DeviceInfoCallback() {
                @Override
                public void onLoaded(DeviceInfo dInfo) {
                    hideLoading();
                    deviceInfo = dInfo;
                    applyDeviceInfo(dInfo);
                    requestDeviceInfo();
                }

                @Override
                public void onFailed(int code, String msg) {
                    hideLoading();
                    AntsLog.i("CameraAlarmNotifyActivity", msg);
                }
            });
        }
    }

    /**
     * Shows or hides each feature row from the device's capability flags. The shared voice-alarm
     * header is shown when abnormal voice or baby cry is present.
     */
    private void applyDeviceInfo(DeviceInfo dInfo) {
        setViewVisible(movingDetectLayout, dInfo.isMotionDetect());
        setViewVisible(alarmRegionLayout, dInfo.isMotionArea());
        setViewVisible(alarmPersonLayout, dInfo.isHumanDetect());
        setViewVisible(alarmSensitivityLayout, dInfo.isMotionSensitivity());
        setViewVisible(babyCryLayout, dInfo.isBabyCry());
        setViewVisible(soundSensitivityLayout, dInfo.isAbnormalVoice());
        setViewVisible(abnormalSoundLayout, dInfo.isAbnormalVoice());
        boolean isVoiceAlarmVisible = (dInfo.isAbnormalVoice() || dInfo.isBabyCry());
        setViewVisible(findView(R.id.voiceAlarmLayout), isVoiceAlarmVisible);
    }

    public void setViewVisible(View v, boolean visible) {
        if (visible) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The launching Intent is reused for every sub-screen, so its existing extras (such as
        // "uid") travel with the new ones added below.
        Intent intent = getIntent();
        super.onClick(view);
        switch (view.getId()) {
            // Row taps pass the inverted current state to onSwitchChanged, so tapping a row works
            // the same as flipping its switch.
            case R.id.llBabyCry:
                onSwitchChanged(babyCrySwitch, !babyCrySwitch.isChecked());
                break;
            case R.id.llAbnormalSound:
                onSwitchChanged(abnormalSoundSwitch, !abnormalSoundSwitch.isChecked());
                break;
            case R.id.llMovingDetect:
                onSwitchChanged(movingDetectSwitch, !movingDetectSwitch.isChecked());
                break;
            case R.id.llAlarmPerson:
                onSwitchChanged(alarmPersonSwitch, !alarmPersonSwitch.isChecked());
                break;
            case R.id.llAlarmRing:
                onSwitchChanged(alarmRingSwitch, !alarmRingSwitch.isChecked());
                break;
            // Request codes: 2012 region editor, 2013 motion sensitivity, 2014 frequency, 2015 and
            // 2016 alarm time, 2020 sound sensitivity. Each code is matched in onActivityResult.
            case R.id.llAlarmSensitivity:
                intent.setClass(CameraAlarmNotifyActivity.this, CameraAlarmSensitivityActivity.class);
                intent.putExtra("AlarmSensitivityID", alarmSensitivityId);
                this.startActivityForResult(intent, 2013);
                break;
            case R.id.llAlarmTime: {
                // Cloud-storage devices get the start/end time screen (2015). Other devices get
                // the screen that also carries time periods (2016).
                if (deviceInfo.supportsCloudStorage()) {
                    intent.setClass(CameraAlarmNotifyActivity.this, CameraAlarmTimeSettingActivity.class);
                    intent.putExtra("alertFlag", alertSwitchInfo.flag);
                    intent.putExtra("alertStartTime", alertSwitchInfo.startTime);
                    intent.putExtra("alertEndTime", alertSwitchInfo.endTime);
                    startActivityForResult(intent, 2015);
                } else {
                    intent.setClass(CameraAlarmNotifyActivity.this, CameraAlarmInternationalTimeSettingActiivty.class);
                    intent.putExtra("alertFlag", alertSwitchInfo.flag);
                    intent.putExtra("alertStartTime", alertSwitchInfo.startTime);
                    intent.putExtra("alertEndTime", alertSwitchInfo.endTime);
                    intent.putExtra("Timeperiods", alertSwitchInfo.timePeriods);
                    startActivityForResult(intent, 2016);
                }
            }
            break;
            case R.id.llAlarmFrequency: {
                intent.setClass(CameraAlarmNotifyActivity.this, CameraAlarmFrequencyActivity.class);
                intent.putExtra("AlarmFrequencyID", alertSwitchInfo.frequency);
                startActivityForResult(intent, 2014);
            }
            break;
            case R.id.llAlarmRegion:
                onSwitchChanged(alarmRegionSwitch, !alarmRegionSwitch.isChecked());
                break;
            case R.id.llAlarmRegionSetting:
                // Opens the region editor with the current corners, without changing the region
                // switch.
                setAlarmRegion(true);
                break;
            case R.id.llAlarmRegionRoiSetting:
                onSwitchChanged(regionRoiSwitch, !regionRoiSwitch.isChecked());
                break;
            case R.id.llSoundSensitivity:
                // getIntent returns the same Intent object as intent above, so the sensitivity
                // extra put on intent is carried by soundSensitive.
                Intent soundSensitive = getIntent();
                // The stored sensitivity comes from the cached P2P device info. Until
                // requestDeviceInfo has filled it, the row says the camera is not connected.
                if (camera.getCameraInfo().deviceInfo == null) {
                    getHelper().showToast(R.string.camera_status_disconnected);
                    break;
                }
                // The cached value is passed as an int. The screen's result is later read back as
                // a float extra of the same name.
                intent.putExtra("intent_alarm_sound_sensitivity", (int) camera.getCameraInfo().deviceInfo.v1_extend_abnormal_sound_sensitivity);
                soundSensitive.setClass(CameraAlarmNotifyActivity.this, CameraSoundSensitivityActivity.class);
                startActivityForResult(soundSensitive, 2020);
                break;
            case R.id.close_btn:
                // Records that the tip was dismissed for the screen it was opened from, so
                // loadAlarmInfo does not show that tip again.
                if ("cloud_motion_area".equals(getIntent().getStringExtra("notify_setting_from"))) {
                    PreferenceHelper.getInstance().putBoolean("notify_show_from_motion_area", true);
                } else if ("cloud_human_detect".equals(getIntent().getStringExtra("notify_setting_from"))) {
                    PreferenceHelper.getInstance().putBoolean("notify_show_from_human_detect", true);
                }
                notifyTipLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSwitchChanged(zjSwitch mSwitch, boolean isChecked) {
        if (!camera.isConnected()) {
            // Reverts the switch to its state before the change and sends nothing.
            mSwitch.setChecked(!isChecked);
            getHelper().showToast(R.string.camera_status_disconnected);
            return;
        }

        if (mSwitch == alarmPersonSwitch) {
            // If checkAbility turns the feature down for this device, the switch is reverted and
            // no command is sent.
            if (!getHelper().checkAbility(PlatformConst.Abilities.HUMAN_DETECT, deviceInfo)) {
                mSwitch.setChecked(!isChecked);
                return;
            }
            showLoading();
            // Human detection is sent as alarm mode 1 (on) or 0 (off). Only a failure changes the
            // switch, by flipping it back.
            camera.getCommandHelper().setAlarmMode(isChecked ? 1 : 0, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp) {
                    hideLoading();
                    AntsLog.d("CameraAlarmNotifyActivity", "setAlarmMode onResult, alarmMode:" + (deviceInfoResp == null ? "null" : deviceInfoResp.v2_alarm_mode));
                }

                @Override
                public void onError(int errCode) {
                    mSwitch.setChecked(!mSwitch.isChecked());
                    hideLoading();
                    AntsLog.d("CameraAlarmNotifyActivity", "setAlarmMode onError" + errCode);
                }
            });
            StatisticHelper.sendOnOffEvent(this, "HumanSettingResult", alarmPersonSwitch.isChecked());
        } else if (mSwitch == alarmRegionSwitch) {
            if (!getHelper().checkAbility(PlatformConst.Abilities.MOTION_AREA, DevicesManager.getInstance().findDeviceByUid(uid))) {
                mSwitch.setChecked(!isChecked);
                return;
            }
            // Turning the region on starts from empty corners, so the editor opens with no preset
            // region. Turning it off sends a cleared region to the camera in setAlarmRegion.
            if (isChecked) {
                cropTopLeftX = 0;
                cropTopLeftY = 0;
                cropBottomRightX = 0;
                cropBottomRightY = 0;
            }
            setAlarmRegion(isChecked);
            StatisticHelper.sendOnOffEvent(this, "ActivityRegionSettingResult", alarmRegionSwitch.isChecked());
        } else if (mSwitch == babyCrySwitch) {
            if (!getHelper().checkAbility(PlatformConst.Abilities.BABY_CRY, DevicesManager.getInstance().findDeviceByUid(uid))) {
                mSwitch.setChecked(!isChecked);
                return;
            }
            showLoading();
            // Baby cry is 2 for on, 1 for off.
            camera.getCommandHelper().setBabyCryingMode(isChecked ? 2 : 1, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp) {
                    AntsLog.d("CameraAlarmNotifyActivity", "setBabyCryingMode onResult");
                    hideLoading();
                    // On cameras without separate abnormal-sound support, the cloud soundFlag
                    // stands for baby cry. It is saved here only while that flag is "0", for
                    // example when the switch turns on while the cloud sound alert is off.
                    if ("0".equals(alertSwitchInfo.soundFlag) && !isAbnormalSoundSupported()) {
                        pendingMode = modeBabyCry;
                        saveAlertSettings(isChecked);
                    }
                    // Refreshes which dependent rows are enabled, since baby cry can enable time
                    // and frequency.
                    updateLayoutEnable();
                }

                @Override
                public void onError(int errCode) {
                    AntsLog.d("CameraAlarmNotifyActivity", "setBabyCryingMode onError=" + errCode);
                    hideLoading();
                }
            });
            StatisticHelper.sendOnOffEvent(this, "BabySettingResult", babyCrySwitch.isChecked());
        } else if (mSwitch == regionRoiSwitch) {
            showLoading();
            // ROI mode is 2 for on and 1 for off. The switch is not reverted on error.
            camera.getCommandHelper().setMotionRectRoiMode(isChecked ? 2 : 1, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp) {
                    AntsLog.d("CameraAlarmNotifyActivity", "setMotionRectRoiMode onResult " + deviceInfoResp.v2_extend_motion_roi);
                    hideLoading();
                }

                @Override
                public void onError(int errCode) {
                    AntsLog.d("CameraAlarmNotifyActivity", "setMotionRectRoiMode onError=" + errCode);
                    hideLoading();
                }
            });
        } else if (mSwitch == abnormalSoundSwitch) {
            // On image-index devices abnormal sound is a camera setting, and the cloud soundFlag
            // is saved only after the camera accepts it. Other devices keep abnormal sound only in
            // the cloud record.
            if (deviceInfo.isImageIndex()) {
                if (!getHelper().checkAbility(PlatformConst.Abilities.ABNORMAL_VOICE, deviceInfo)) {
                    mSwitch.setChecked(!isChecked);
                    return;
                }
                int val = isChecked ? 2 : 1;
                showLoading();
                camera.getCommandHelper().setAbnormalSound(val, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp) {
                        hideLoading();
                        AntsLog.d("CameraAlarmNotifyActivity", " obj sound switch:  " + deviceInfoResp.v1_extend_abnormal_sound + "" + " sentivity: " + deviceInfoResp.v1_extend_abnormal_sound_sensitivity);
                        // The tag is set just before the save, so onSettingResult handles this
                        // switch when the cloud answers.
                        pendingMode = modeAbnormalSound;
                        saveAlertSettings(isChecked);

                    }

                    @Override
                    public void onError(int errCode) {
                        mSwitch.setChecked(!mSwitch.isChecked());
                        hideLoading();
                    }
                });
            } else {
                pendingMode = modeAbnormalSound;
                saveAlertSettings(isChecked);
            }
        } else if (mSwitch == movingDetectSwitch) {
            // Motion alerts exist only in the cloud record (videoFlag). The switch is confirmed or
            // reverted in onSettingResult.
            pendingMode = modeMotionDetect;
            saveAlertSettings(isChecked);
            StatisticHelper.sendOnOffEvent(this, "MotionAlertSettingResult", movingDetectSwitch.isChecked());
            StatisticHelper.sendMotionDetectSetting(this, deviceInfo.model, movingDetectSwitch.isChecked());
        }
        // Applies the new state for every branch that did not return early. Async callbacks may
        // flip it back later.
        mSwitch.setChecked(isChecked);

        // The alarm ring is handled after the common setChecked, and its command sends 2 for on
        // and 1 for off.
        if (mSwitch == alarmRingSwitch) {
            showLoading();
            camera.getCommandHelper().setAlarmRing(isChecked ? 2 : 1, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp) {
                    mSwitch.setChecked(isChecked);
                    hideLoading();
                }

                @Override
                public void onError(int errCode) {
                    hideLoading();
                }
            });
            StatisticHelper.sendOnOffEvent(this, "AlarmRingSettingResult", alarmRingSwitch.isChecked());
        }
    }

    /**
     * Builds the cloud alert record for the switch tagged by pendingMode, then pushes it. The time
     * window is taken from local preferences, which hold the loaded record's (unless its alerts
     * were off) or the last saved one's, with defaults of 8 to 18.
     */
    private void saveAlertSettings(boolean isChecked) {
        // Example: turning motion on for a cloud-storage device gives videoFlag "1" and flag "1",
        // with startTime and endTime read from preferences (8 and 18 when none are stored).
        if (pendingMode == modeMotionDetect) {
            alertSwitchInfo.videoFlag = isChecked ? "1" : "0";
        }

        if (pendingMode == modeAbnormalSound) {
            alertSwitchInfo.soundFlag = isChecked ? "1" : "0";
        }

        if (!isAbnormalSoundSupported() && pendingMode == modeBabyCry) {
            alertSwitchInfo.soundFlag = isChecked ? "1" : "0";
        }

        // For cloud-storage devices the overall alert flag follows the switch just changed. Other
        // devices keep the cached flag, which may be "2" or "3" for a set time window.
        if (deviceInfo.supportsCloudStorage()) {
            alertSwitchInfo.flag = isChecked ? "1" : "0";
        } else {
            alertSwitchInfo.flag = PreferenceHelper.getInstance().getString((deviceInfo.uid + RegionSuffix.appendRegionSuffix("ALARM_FLAG")), "1");
        }
        alertSwitchInfo.startTime = PreferenceHelper.getInstance().getInt((deviceInfo.uid + RegionSuffix.appendRegionSuffix("ALARM_START_TIME")), 8);
        alertSwitchInfo.endTime = PreferenceHelper.getInstance().getInt((deviceInfo.uid + RegionSuffix.appendRegionSuffix("ALARM_END_TIME")), 18);
        pushAlertInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Region editor result. RESULT_OK brings new corners, and the first such result switches
        // the region on and reveals its setting rows. Any other result switches the region off
        // unless a region was already in effect. In both cases the ROI switch follows the editor's
        // ROI outcome when ROI is supported.
        if (requestCode == 2012) {
            if (resultCode == Activity.RESULT_OK) {
                cropTopLeftX = data.getIntExtra("alarm_region_crop_top_left_x", 0);
                cropTopLeftY = data.getIntExtra("alarm_region_crop_top_left_y", 0);
                cropBottomRightX = data.getIntExtra("alarm_region_crop_bottom_right_x", 0);
                cropBottomRightY = data.getIntExtra("alarm_region_crop_bottom_right_y", 0);
                if (!regionSet) {
                    regionSet = true;
                    alarmRegionSwitch.setChecked(true);
                    alarmRegionSettingLayout.setVisibility(View.VISIBLE);
                    if (roiSupported) {
                        alarmRegionRoiLayout.setVisibility(View.VISIBLE);
                    } else {
                        alarmRegionRoiLayout.setVisibility(View.GONE);
                    }
                }
                if (data != null) {
                    if (roiSupported) {
                        // Both extras must be present here, because equals is called on the
                        // returned strings.
                        if (data.getStringExtra("roi_success").equals("success")
                                && data.getStringExtra("close_open_roi").equals("open_roi")) {
                            regionRoiSwitch.setChecked(true);
                        } else {
                            regionRoiSwitch.setChecked(false);
                        }
                    }
                }
            } else {
                if (!regionSet) {
                    alarmRegionSwitch.setChecked(false);
                }
                if (data != null) {
                    if (roiSupported) {
                        if (data.getStringExtra("roi_success").equals("success")
                                && data.getStringExtra("close_open_roi").equals("open_roi")) {
                            regionRoiSwitch.setChecked(true);
                        } else {
                            regionRoiSwitch.setChecked(false);
                        }
                    }
                }
            }
        } else if (requestCode == 2013) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing extra gives -1, which sends nothing to the camera.
                alarmSensitivityId = data.getIntExtra("AlarmSensitivityID", -1);
                if (alarmSensitivityId != -1) {
                    showLoading();
                    camera.getCommandHelper().setAlarmSensitivity(alarmSensitivityId, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                        @Override
                        public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp) {
                            hideLoading();
                            // Redraws from the camera's reply, not from the chosen value, so the
                            // label shows what the camera accepted.
                            showAlarmSensitivity(deviceInfoResp);
                        }

                        @Override
                        public void onError(int errCode) {
                            hideLoading();
                        }
                    });
                }
            }
        }

        // Time and frequency results update the cloud record in memory, redraw their label, and
        // push the whole record. No pendingMode is set, so onSettingResult changes no switch for
        // them.
        if (requestCode == 2015 || requestCode == 2014 || requestCode == 2016) {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 2016) {
                    alertSwitchInfo.flag = data.getStringExtra("alertFlag");
                    alertSwitchInfo.timePeriods = data.getStringExtra("Timeperiods");
                    refreshAlarmTimeText();
                } else if (requestCode == 2015) {
                    alertSwitchInfo.flag = data.getStringExtra("alertFlag");
                    alertSwitchInfo.startTime = data.getIntExtra("alertStartTime", 8);
                    alertSwitchInfo.endTime = data.getIntExtra("alertEndTime", 18);
                    refreshAlarmTimeText();
                } else if (requestCode == 2014) {
                    // The default of 2 shows as low in showAlarmFrequency.
                    alertSwitchInfo.frequency = data.getIntExtra("AlarmFrequencyID", 2);
                    showAlarmFrequency();
                }
                pushAlertInfo();
            }
        }

        // 灵敏度
        if (requestCode == 2020) {
            if (resultCode == Activity.RESULT_OK) {
                // This cache was non-null when the 2020 screen was opened, because onClick returns
                // early otherwise.
                int sensitivity_temp = camera.getCameraInfo().deviceInfo.v1_extend_abnormal_sound_sensitivity;
                // The float from the screen is truncated to an int. For example 62.7 becomes 62,
                // and it is sent only when it differs from the cached value.
                int sensitivity = (int) data.getFloatExtra("intent_alarm_sound_sensitivity", 80);// 分贝80为默认值。
                if (sensitivity != sensitivity_temp) {
                    adjustSoundSensitivity2(sensitivity);
                }
            }
        }
    }

    /**
     * Sends a new abnormal-sound threshold to the camera and redraws the label from the value the
     * camera returns.
     */
    private void adjustSoundSensitivity2(int val) {
        showLoading();
        camera.getCommandHelper().adjustSoundSensitivity(val, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfoResp) {
                AntsLog.d("CameraAlarmNotifyActivity", "soundSensitivity: " + deviceInfoResp.v1_extend_abnormal_sound_sensitivity);
                hideLoading();
                showSoundSensitivity(deviceInfoResp.v1_extend_abnormal_sound_sensitivity);
            }

            @Override
            public void onError(int errCode) {
                AntsLog.d("CameraAlarmNotifyActivity", " onError: " + errCode);
                hideLoading();
            }
        });
    }

    private void showSoundSensitivity(int sensitivity) {
        TextView sensitivityText = (TextView) soundSensitivityLayout.getDescriptionView();
        // The value 90 uses the "plus" format. Any other value, such as 60, uses the plain decibel
        // format with that number.
        if (sensitivity == 90)
            sensitivityText.setText(String.format(getString(R.string.camera_setting_decibel_value_plus), sensitivity));
        else
            sensitivityText.setText(String.format(getString(R.string.camera_setting_decibel_value), sensitivity));
    }


    /**
     * Sends the whole cloud alert record. The client and the last boolean both depend on
     * cloud-storage support. On success the flag, videoFlag and time window are cached in
     * preferences; soundFlag is not cached. Either way onSettingResult then resolves pendingMode.
     */
    private void pushAlertInfo() {
        showLoading();
        AntsLog.d("CameraAlarmNotifyActivity", " setAlertInfo ->AlertSwitchInfo: " + alertSwitchInfo);


        // The user account is read from UserManager each time, so a logged-in user is assumed when
        // this runs.
        HttpClientFactory.getClient(deviceInfo.supportsCloudStorage()).setAlertInfo(deviceInfo.did, UserManager.getInstance().getUser().getUserAccount(), alertSwitchInfo, !deviceInfo.supportsCloudStorage(), new CloudCallback<Void>() {
            @Override
            public void onSuccess(int code, Void info) {
                hideLoading();
                PreferenceHelper.getInstance().putString((deviceInfo.uid + RegionSuffix.appendRegionSuffix("ALARM_FLAG")), alertSwitchInfo.flag);
                PreferenceHelper.getInstance().putString((deviceInfo.uid + RegionSuffix.appendRegionSuffix("ALARM_VIDEO_FLAG")), alertSwitchInfo.videoFlag);
                PreferenceHelper.getInstance().putInt((deviceInfo.uid + RegionSuffix.appendRegionSuffix("ALARM_START_TIME")), alertSwitchInfo.startTime);
                PreferenceHelper.getInstance().putInt((deviceInfo.uid + RegionSuffix.appendRegionSuffix("ALARM_END_TIME")), alertSwitchInfo.endTime);
                onSettingResult(true);
            }

            @Override
            public void onError(int code, Bundle errBundle) {
                hideLoading();
                getHelper().showToast(R.string.set_failed);
                onSettingResult(false);
            }
        });
    }

    /**
     * Reads the cloud alert record and redraws from it the motion and abnormal-sound switches, the
     * dependent rows, the alarm time and the frequency. It is called from initViews and after each
     * successful baby-cry save. On error the screen keeps its current values.
     */
    private void loadAlarmInfo() {
        showLoadingDialog(1);
        HttpClientFactory.getClient(deviceInfo.supportsCloudStorage()).getAlertInfo(deviceInfo.did, UserManager.getInstance().getUser().getUserAccount(), new CloudCallback<AlertSwitchInfo>() {
            @Override
            public void onSuccess(int code, AlertSwitchInfo alertInfo) {
                dismissLoadingDialog(1);
                // Replaces the record wholesale, including the flag that initViews read from
                // preferences.
                alertSwitchInfo = alertInfo;
                // A record whose alerts are on ("0" is off) keeps its time window as the local one,
                // which saveAlertSettings sends.
                if (!"0".equals(alertInfo.flag)) {
                    PreferenceHelper.getInstance().putString((deviceInfo.uid + RegionSuffix.appendRegionSuffix("ALARM_FLAG")), alertInfo.flag);
                    PreferenceHelper.getInstance().putInt((deviceInfo.uid + RegionSuffix.appendRegionSuffix("ALARM_START_TIME")), alertInfo.startTime);
                    PreferenceHelper.getInstance().putInt((deviceInfo.uid + RegionSuffix.appendRegionSuffix("ALARM_END_TIME")), alertInfo.endTime);
                }
                AntsLog.d("CameraAlarmNotifyActivity", " getAlarmInfo ->AlertSwitchInfo: " + alertInfo);

                // 移动侦测提醒开关
                boolean isAlarmOn = "1".equals(alertInfo.videoFlag);
                movingDetectSwitch.setChecked(isAlarmOn);
                setMovingDetectSubItemsVisible(isAlarmOn);
                // A tip with an animated image is shown only while motion alerts are off, when the
                // screen was opened from the motion-area or human-detect entry and that tip has
                // not been dismissed before.
                if (!isAlarmOn) {
                    if (!PreferenceHelper.getInstance().getBoolean("notify_show_from_motion_area", false)
                            && "cloud_motion_area".equals(getIntent().getStringExtra("notify_setting_from"))) {
                        Glide.with(CameraAlarmNotifyActivity.this).load(R.drawable.notify_tip_region).asGif().override(1080, 541).into((ImageView) notifyTipLayout.findViewById(R.id.tip_iv));
                        notifyTipView.setText(R.string.ex_ability_set_order_warn1);
                        notifyTipLayout.setVisibility(View.VISIBLE);
                    } else if (!PreferenceHelper.getInstance().getBoolean("notify_show_from_human_detect", false)
                            && "cloud_human_detect".equals(getIntent().getStringExtra("notify_setting_from"))) {
                        Glide.with(CameraAlarmNotifyActivity.this).load(R.drawable.notify_tip).asGif().override(1080, 541).into((ImageView) notifyTipLayout.findViewById(R.id.tip_iv));
                        notifyTipView.setText(R.string.ex_ability_set_order_warn2);
                        notifyTipLayout.setVisibility(View.VISIBLE);
                    }
                }

                // On cameras without abnormal-sound support, baby cry shares soundFlag. With both
                // the alert flag and soundFlag at "0", baby cry is shown as off.
                if ("0".equals(alertInfo.flag) && "0".equals(alertInfo.soundFlag) && !isAbnormalSoundSupported()) {
                    babyCrySwitch.setChecked(false);
                }

                // 异常声音（无规则声音）提醒开关
                boolean isAbnormalSoundOn = "1".equals(alertInfo.soundFlag);


                // Image-index devices take abnormal sound from the camera in applyDeviceInfoResp
                // instead of from the cloud record.
                if (!deviceInfo.isImageIndex()) {
                    abnormalSoundSwitch.setChecked(isAbnormalSoundOn);
                    onAbnormalSoundStateChanged(isAbnormalSoundOn);
                }

                updateLayoutEnable();

                refreshAlarmTimeText();
                showAlarmFrequency();
            }

            @Override
            public void onError(int code, Bundle errBundle) {
                dismissLoadingDialog(1);
            }
        });
    }

    /**
     * True only once the camera's device-info response is cached and reports abnormal-sound
     * support. Before requestDeviceInfo returns, this is false, so baby-cry rules apply.
     */
    private boolean isAbnormalSoundSupported() {
        return camera != null
                && camera.getCameraInfo() != null
                && camera.getCameraInfo().deviceInfo != null
                && camera.getCameraInfo().deviceInfo.v2_extend_abnormal_sound > 0;
    }

    /**
     * Settles the switch tagged by pendingMode after a cloud save. A success keeps the switch and
     * runs its follow-up, and a failure flips it back. When the tag is modeNone (time or frequency
     * saves), only the reset and the enable refresh run.
     */
    private void onSettingResult(boolean succeeded) {
        switch (pendingMode) {
            case modeMotionDetect:
                if (succeeded) {
                    setMovingDetectSubItemsVisible(movingDetectSwitch.isChecked());
                    if (deviceInfo.isModelHtwo1() && movingDetectSwitch.isChecked() && !alarmPersonSwitch.isChecked()) {// H2-1的"移动侦测"打开后，"AI智能侦测"一定也是打开的
                        // Goes through the full switch path, so the human-detect command is sent
                        // to the camera and the switch is updated there.
                        onSwitchChanged(alarmPersonSwitch, true);
                    }
                } else {
                    movingDetectSwitch.setChecked(!movingDetectSwitch.isChecked());
                }
                break;

            case modeBabyCry:
                if (succeeded) {
                    // Reloads the cloud record, so the baby-cry and sound switches are redrawn
                    // from what the cloud now holds.
                    loadAlarmInfo();
                } else {
                    babyCrySwitch.setChecked(!babyCrySwitch.isChecked());
                }
                break;

            case modeAbnormalSound:
                if (succeeded) {
                    onAbnormalSoundStateChanged(abnormalSoundSwitch.isChecked());
                } else {
                    abnormalSoundSwitch.setChecked(!abnormalSoundSwitch.isChecked());
                }
                break;
        }
        pendingMode = modeNone;
        updateLayoutEnable();
    }

    private void setMovingDetectSubItemsVisible(boolean visible) {
        if (visible) {
            findView(R.id.llMovingDetectSubItems).setVisibility(View.VISIBLE);
        } else {
            findView(R.id.llMovingDetectSubItems).setVisibility(View.GONE);
        }
    }

    /**
     * Time and frequency rows are enabled only while some alert that uses them is on. With
     * abnormal-sound support that means motion or abnormal sound. Without it, motion or baby cry
     * count, and the ring row also needs motion.
     */
    private void updateLayoutEnable() {
        if (isAbnormalSoundSupported()) {
            if (movingDetectSwitch.isChecked() || abnormalSoundSwitch.isChecked()) {
                alarmFrequencyLayout.setLayoutEnable(true);
                alarmTimeLayout.setLayoutEnable(true);
            } else {
                alarmFrequencyLayout.setLayoutEnable(false);
                alarmTimeLayout.setLayoutEnable(false);
            }
        } else {
            if (!movingDetectSwitch.isChecked()) {
                alarmRingLayout.setLayoutEnable(false);
            } else {
                alarmRingLayout.setLayoutEnable(true);
            }
            if (movingDetectSwitch.isChecked() || babyCrySwitch.isChecked()) {
                alarmFrequencyLayout.setLayoutEnable(true);
                alarmTimeLayout.setLayoutEnable(true);
            } else {
                alarmFrequencyLayout.setLayoutEnable(false);
                alarmTimeLayout.setLayoutEnable(false);
            }
        }
    }

    private void onAbnormalSoundStateChanged(boolean isOn) {
    }

    /**
     * Flag "1" is full-time and resets the window to 8 to 18. Flag "2" shows the window, for
     * example 8 and 18 formatted by TimeUtil.formatHour around a dash. Flag "3" is custom. Any
     * other flag leaves the text as it was.
     */
    private void refreshAlarmTimeText() {
        if ("1".equals(alertSwitchInfo.flag)) {
            alarmTimeView.setText(getString(R.string.full_time_alarm));
            alertSwitchInfo.startTime = 8;
            alertSwitchInfo.endTime = 18;
        } else if ("2".equals(alertSwitchInfo.flag)) {
            String text = TimeUtil.formatHour(alertSwitchInfo.startTime) + "-" + TimeUtil.formatHour(alertSwitchInfo.endTime);
            alarmTimeView.setText(text);
        } else if ("3".equals(alertSwitchInfo.flag)) {
            alarmTimeView.setText(R.string.custom_alarm);
        }
    }

    /**
     * Reads the camera's motion-detect region. An error is treated like a missing config, which
     * hides the region rows.
     */
    private void requestMotionDetect() {
        showLoading();
        camera.getCommandHelper().getMotionDetect(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg motionDetectCfg) {
                hideLoading();
                applyMotionDetectCfg(motionDetectCfg);
            }

            @Override
            public void onError(int errCode) {
                hideLoading();
                applyMotionDetectCfg(null);
            }
        });
    }

    /**
     * Opening the region hands the current corners and ROI support to the region editor, and the
     * result comes back as request 2012. Closing clears the stored corners and sends open 0 with
     * resolution 5 and an all-zero rectangle, then redraws from the camera's reply.
     */
    private void setAlarmRegion(boolean isChecked) {
        if (isChecked) {
            AntsLog.d("CameraAlarmNotifyActivity", "setAlarmRegion, open, res:5(" + cropTopLeftX + "," + cropTopLeftY + "," + cropBottomRightX + "," + cropBottomRightY + ")");
            Intent intent = new Intent(this, CameraAlarmRegionActivity.class);
            intent.putExtra("uid", deviceInfo.uid);
            intent.putExtra("alarm_region_crop_top_left_x", cropTopLeftX);
            intent.putExtra("alarm_region_crop_top_left_y", cropTopLeftY);
            intent.putExtra("alarm_region_crop_bottom_right_x", cropBottomRightX);
            intent.putExtra("alarm_region_crop_bottom_right_y", cropBottomRightY);
            intent.putExtra("isRoiSupport", roiSupported);
            startActivityForResult(intent, 2012);
        } else {
            showLoading();
            int open = 0;
            int resolution = 5;
            cropTopLeftX = 0;
            cropTopLeftY = 0;
            cropBottomRightX = 0;
            cropBottomRightY = 0;
            AntsLog.d("CameraAlarmNotifyActivity", "setAlarmRegion, close, res:5(0,0,0,0)");
            camera.getCommandHelper().setMotionDetect(open, resolution, cropTopLeftX, cropTopLeftY, cropBottomRightX, cropBottomRightY, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg motionDetectCfg) {
                    AntsLog.d("CameraAlarmNotifyActivity", "setMotionDetect onResult");
                    hideLoading();
                    applyMotionDetectCfg(motionDetectCfg);
                }

                @Override
                public void onError(int errCode) {
                    AntsLog.d("CameraAlarmNotifyActivity", "setMotionDetect onError");
                    hideLoading();
                    applyMotionDetectCfg(null);
                }
            });
        }
    }

    private void setTriggerAlarmLineVisibility(int visibility) {
        alarmPersonBottomLine.setVisibility(visibility);
    }

    /**
     * Applies the camera's settings to the switches and labels. Several switches show on only when
     * the camera reports the feature on and either the device lacks the matching ability entry or
     * its network type is 2. Depending on model and version it also asks for the motion region,
     * then reads ROI support and baby-cry state.
     */
    private void applyDeviceInfoResp(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp obj) {
        showAlarmSensitivity(obj);
        showSoundSensitivity(obj.v1_extend_abnormal_sound_sensitivity);

        alarmPersonSwitch.setChecked((!deviceInfo.hasAbility(PlatformConst.Abilities.HUMAN_DETECT) || deviceInfo.getNetworkType() == 2) && obj.v1_extend_human_detect == 1);
        if (deviceInfo.isImageIndex()) {
            abnormalSoundSwitch.setChecked((!deviceInfo.hasAbility(PlatformConst.Abilities.ABNORMAL_VOICE) || deviceInfo.getNetworkType() == 2) && obj.v1_extend_abnormal_sound == 2);
            onAbnormalSoundStateChanged(abnormalSoundSwitch.isChecked());
        }

        AntsLog.d("CameraAlarmNotifyActivity", " deviceinfo: " + obj.baby_crying_mode + ",deviceInfo.v1_extend_abnormal_sound_sensitivity:" + obj.v1_extend_abnormal_sound_sensitivity);
        if (deviceInfo != null) {
            // H2-1 devices always query the motion region and show the sound sensitivity row only
            // when the v2 abnormal-sound sensitivity field is positive.
            if (deviceInfo.isModelHtwo1()) {
                setTriggerAlarmLineVisibility(View.VISIBLE);
                findView(R.id.triggerAlarmLayout).setVisibility(View.VISIBLE);
                if (obj.v2_extend_abnormal_sound_sensitivity > 0) {
                    soundSensitivityLayout.setVisibility(View.VISIBLE);
                } else {
                    soundSensitivityLayout.setVisibility(View.GONE);
                }
                requestMotionDetect();
            } else if (deviceInfo.isModelV1() || deviceInfo.isModelMj1()) {
                findView(R.id.triggerAlarmLayout).setVisibility(View.VISIBLE);
                if (obj.interface_version >= 6) {
                    requestMotionDetect();
                }
                setTriggerAlarmLineVisibility(View.GONE);
            } else {
                setTriggerAlarmLineVisibility(View.GONE);
                AntsLog.d("CameraAlarmNotifyActivity", "hardware_version=" + obj.hardware_version + " interface_version=" + obj.interface_version);
                // Other models query the motion region only for the listed hardware_version values
                // with interface_version at least 9, or for hardware_version 0xC.
                if (((obj.hardware_version == 0x0B || obj.hardware_version == 0x10 || obj.hardware_version == 0x5 || obj.hardware_version == 0xD) && obj.interface_version >= 9) || obj.hardware_version == 0xC) {
                    requestMotionDetect();
                }
                if (deviceInfo.isModelH30()) {
                    alarmRingLayout.setVisibility(View.VISIBLE);
                    alarmRingSwitch.setChecked(obj.alarm_ring == 2);
                }
                findView(R.id.triggerAlarmLayout).setVisibility(View.VISIBLE);
            }
            // A positive value means ROI is supported, and 2 means it is on.
            if (obj.v2_extend_motion_roi > 0) {
                roiSupported = true;
                if (obj.v2_extend_motion_roi == 2) {
                    regionRoiSwitch.setChecked(true);
                } else {
                    regionRoiSwitch.setChecked(false);
                }
            } else {
                roiSupported = false;
            }
            // Baby cry is only redrawn when the camera reports a mode. A mode of 0 leaves the
            // switch as the cloud load set it.
            if (obj.baby_crying_mode > 0) {
                babyCrySwitch.setChecked((!deviceInfo.hasAbility(PlatformConst.Abilities.BABY_CRY) || deviceInfo.getNetworkType() == 2) && (obj.baby_crying_mode == 2));
            }
        } else {
            setTriggerAlarmLineVisibility(View.GONE);
        }
    }

    /**
     * Shows the region as set only when a config arrived with open 1 and resolution 5, and the
     * device does not combine the MOTION_AREA ability with a network type other than 2. Otherwise
     * it clears regionSet and hides the region rows.
     */
    private void applyMotionDetectCfg(AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg motionDetectCfg) {
        if ((deviceInfo.hasAbility(PlatformConst.Abilities.MOTION_AREA) && deviceInfo.getNetworkType() != 2) || motionDetectCfg == null || motionDetectCfg.open != 1 || motionDetectCfg.resolution != 5) {
            regionSet = false;
            alarmRegionSwitch.setChecked(false);
            alarmRegionSettingLayout.setVisibility(View.GONE);
            alarmRegionRoiLayout.setVisibility(View.GONE);
        } else {
            AntsLog.d("CameraAlarmNotifyActivity", "motionDetect:" + motionDetectCfg.open + ",getMotionDetect onResult:top_left_x=" + motionDetectCfg.top_left_x + ",bottom_right_x=" + motionDetectCfg.bottom_right_x + ",top_left_y=" + motionDetectCfg.top_left_y + ",bottom_right_y=" + motionDetectCfg.bottom_right_y);
            // Keeps the camera's corners so that reopening the editor starts from the region
            // already in effect.
            cropTopLeftX = motionDetectCfg.top_left_x;
            cropTopLeftY = motionDetectCfg.top_left_y;
            cropBottomRightX = motionDetectCfg.bottom_right_x;
            cropBottomRightY = motionDetectCfg.bottom_right_y;
            regionSet = true;
            alarmRegionSwitch.setChecked(true);
            alarmRegionSettingLayout.setVisibility(View.VISIBLE);
            if (roiSupported) {
                alarmRegionRoiLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sensitivity ids run inversely: 0 is high, 1 middle, 2 low. Any other id keeps the stored id
     * but leaves the label unchanged.
     */
    private void showAlarmSensitivity(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp obj) {
        alarmSensitivityId = obj.alarm_sensitivity;
        if (alarmSensitivityId == 2) {
            alarmSensitivityView.setText(R.string.low);
        } else if (alarmSensitivityId == 1) {
            alarmSensitivityView.setText(R.string.middle);
        } else if (alarmSensitivityId == 0) {
            alarmSensitivityView.setText(R.string.high);
        }
    }

    /**
     * Frequency ids map 0 to high, 1 to middle and 2 to low. Any other value leaves the label
     * unchanged.
     */
    private void showAlarmFrequency() {
        int frequency = alertSwitchInfo.frequency;
        if (frequency == 0) {
            alarmFrequencyView.setText(R.string.high);
        } else if (frequency == 1) {
            alarmFrequencyView.setText(R.string.middle);
        } else if (frequency == 2) {
            alarmFrequencyView.setText(R.string.low);
        }
    }
}

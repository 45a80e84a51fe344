/*
 * Runs a camera's settings screen. It finds the device by the "uid" intent extra, gets and if
 * needed connects its camera, and binds each row. Rows are shown or hidden from DeviceInfo
 * capability flags, and switch states come from the camera's cached device-info response. A tap or
 * toggle either sends a command through the camera's command helper or opens another settings
 * screen; onActivityResult then sends what that screen returned. The fields encodeType,
 * resolutionId, dayNightMode and lightSwitchValue hold the values the camera last reported, and
 * dialogs and sub-screens start from them. The time zone is fetched from the server and uploaded
 * back to it.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DeviceDbManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.DecodeTypeDialogFragment;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.fragment.TalkModeDialogFragment;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

import java.util.TimeZone;

/**
 * Serves as the listener for every zjSwitch row and for the decode-type dialog's OK button, so
 * toggles and dialog choices all come back to this activity.
 */
public class CameraSettingBaseActivity extends SimpleBarRootActivity implements com.dorvania.yicamera.view.OnSwitchChangedListener, DecodeTypeDialogFragment.DialogOkBtnClickListener {
    private String uid;
    private TextView timeZoneView;
    /**
     * Set only when the server fetch in onCreate succeeds; a time zone picked while it is still
     * null is dropped in onActivityResult.
     */
    private ServerDeviceInfo timeZoneInfo;
    private TextView resolutionView;
    /**
     * Last v2_hd_resolution the camera reported; sent to the resolution screen as its
     * "ResolutionID" extra.
     */
    private int resolutionId;
    private LabelLayout timeZoneLayout;
    private LabelLayout resolutionLayout;
    private LabelLayout ldcModeLayout;
    private LabelLayout ldcModeH20Layout;
    private LabelLayout micVolumeLayout;
    private LabelLayout nightVisionH18Layout;
    private LabelLayout nightVisionH21Layout;
    private LabelLayout lightLayout;
    private TextView talkModeView;
    private LabelLayout talkModeLayout;
    private zjSwitch lightSwitch, ldcModeSwitch, micVolumeSwitch, nightVisionSwitch;
    private DeviceInfo deviceInfo;
    private AntsCamera camera;
    /**
     * Reassigned in onCreate from the CAMERA_UPDATE_INFO_PARCELABLE extra; preVersion,
     * supportRecover and silentUpgrade are filled in here before it goes on to the upgrade screen.
     */
    private DeviceUpdateInfo updateInfo = new DeviceUpdateInfo();
    private LabelLayout reverseLayout;
    private zjSwitch reverseSwitch;
    /**
     * Last day_night_mode the camera reported; the night-vision switch is reset to it before each
     * new request.
     */
    private int dayNightMode;
    private TextView lightSwitchView;
    private LabelLayout lightSwitchLayout;
    private LabelLayout voiceWarningLayout;
    private zjSwitch voiceWarningSwitch;
    private LabelLayout decodeTypeLayout;
    private TextView decodeTypeView;
    /**
     * Last v1_encode_type the camera reported; used as the decode-type dialog's starting choice.
     */
    private byte encodeType;
    /**
     * Index into the array_light_switch string array, taken from the camera's switch_light; sent
     * to the light-switch screen as "LightSwitch".
     */
    private int lightSwitchValue;
    private LabelLayout volumeSettingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_base_setting);
        setTitle(R.string.camera_setting_title);
        uid = getIntent().getStringExtra("uid");
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        // A camera that is not yet connected is asked to connect here. Its cached device info can
        // still be null when refreshSettings runs, and then the camera-based values are skipped.
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        if (!camera.isConnected()) {
            camera.connect();
        }
        // Replaces the default DeviceUpdateInfo built in the field initializer with the one passed
        // by the launching screen.
        updateInfo = getIntent().getParcelableExtra("CAMERA_UPDATE_INFO_PARCELABLE");
        lightLayout = (LabelLayout) findView(R.id.llLight);
        // These rows need a zjSwitch as their indicator view; the cast would fail for any other
        // type.
        lightSwitch = (zjSwitch) lightLayout.getIndicatorView();
        lightSwitch.setOnSwitchChangedListener(this);
        lightLayout.setOnClickListener(this);
        reverseLayout = (LabelLayout) findView(R.id.llReverse);
        reverseSwitch = (zjSwitch) reverseLayout.getIndicatorView();
        reverseSwitch.setOnSwitchChangedListener(this);
        reverseLayout.setOnClickListener(this);
        ldcModeLayout = (LabelLayout) findView(R.id.llLdcMode);
        ldcModeSwitch = (zjSwitch) ldcModeLayout.getIndicatorView();
        ldcModeSwitch.setOnSwitchChangedListener(this);
        ldcModeLayout.setOnClickListener(this);
        ldcModeH20Layout = (LabelLayout) findView(R.id.llLdcModeH20);
        ldcModeH20Layout.setOnClickListener(this);
        nightVisionH21Layout = (LabelLayout) findView(R.id.llNightVisionH21);
        nightVisionH21Layout.setOnClickListener(this);
        nightVisionH18Layout = (LabelLayout) findView(R.id.llNightVisionH18);
        nightVisionSwitch = (zjSwitch) nightVisionH18Layout.getIndicatorView();
        nightVisionSwitch.setOnSwitchChangedListener(this);
        nightVisionH18Layout.setOnClickListener(this);
        resolutionLayout = (LabelLayout) findView(R.id.llResolution);
        resolutionView = (TextView) resolutionLayout.getDescriptionView();
        resolutionLayout.setOnClickListener(this);
        timeZoneLayout = (LabelLayout) findView(R.id.llTimeZone);
        timeZoneView = timeZoneLayout.getSubtitleView();
        timeZoneLayout.setOnClickListener(this);
        micVolumeLayout = (LabelLayout) findView(R.id.llMicVolume);
        micVolumeSwitch = (zjSwitch) micVolumeLayout.getIndicatorView();
        micVolumeLayout.setOnClickListener(this);
        micVolumeSwitch.setOnSwitchChangedListener(this);
        volumeSettingLayout = (LabelLayout) findView(R.id.llVolumeSetting);
        volumeSettingLayout.setOnClickListener(this);
        talkModeLayout = (LabelLayout) findView(R.id.llTalkMode);
        talkModeLayout.setOnClickListener(this);
        talkModeView = (TextView) talkModeLayout.getDescriptionView();
        decodeTypeLayout = (LabelLayout) findView(R.id.llDecodeType);
        decodeTypeLayout.setOnClickListener(this);
        decodeTypeView = (TextView) decodeTypeLayout.getDescriptionView();
        lightSwitchLayout = (LabelLayout) findView(R.id.llLightSwitch);
        lightSwitchLayout.setOnClickListener(this);
        lightSwitchView = (TextView) lightSwitchLayout.getDescriptionView();
        voiceWarningLayout = (LabelLayout) findView(R.id.llVoiceWarning);
        voiceWarningLayout.setOnClickListener(this);
        voiceWarningSwitch = (zjSwitch) voiceWarningLayout.getIndicatorView();
        voiceWarningSwitch.setOnSwitchChangedListener(this);
        // The device's talk mode (stored, and read by the player). True means phone-call
        // style, false means push-to-speak.
        if (deviceInfo.talkMode) {
            talkModeView.setText(R.string.talk_mode_phone);
        } else {
            talkModeView.setText(R.string.talk_mode_speak);
        }

        // Runs only after every row is bound, because it writes into those views.
        refreshSettings();
        // The time-zone row is hidden in the China region. Elsewhere it is shown and loaded only
        // when the config flag and isTimeZoneSupported both allow it; otherwise its visibility
        // stays as the layout sets it.
        if (RegionHelper.isChina()) {
            timeZoneLayout.setVisibility(View.GONE);
        } else if (AppConfig.timeZoneEnabled && isTimeZoneSupported()) {
            timeZoneLayout.setVisibility(View.VISIBLE);
            // Loading task 3 is ended in both callbacks. The separate id keeps it apart from task
            // 4, the previous-version request.
            startLoadingTask(3);
            DevicesManager.getInstance().fetchServerDeviceInfo(uid, new CloudCallback<ServerDeviceInfo>() {
                @Override
                public void onSuccess(int requestCode, ServerDeviceInfo serverDeviceInfo) {
                    finishLoadingTask(3);
                    // Keeping the server record lets a later time-zone choice be uploaded with its
                    // other fields.
                    timeZoneInfo = serverDeviceInfo;
                    showDeviceTimeZone(timeZoneInfo.timezone);
                }

                @Override
                public void onError(int requestCode, Bundle errorBundle) {
                    finishLoadingTask(3);
                }
            });
        }
    }

    /**
     * True in any region other than Korea and Taiwan. In those two it is true only for a device
     * shared with others; for example, Korea with shareWithOthers false gives false.
     */
    private boolean isTimeZoneSupported() {
        return (!RegionHelper.isKorea() && !RegionHelper.isTaiwan()) || deviceInfo.shareWithOthers;
    }

    /**
     * Visibility comes from DeviceInfo flags only for common models, while switch values come from
     * the camera's cached response when it exists. The version row is then filled from updateInfo.
     */
    public void refreshSettings() {
        if (deviceInfo.isModelCommon()) {
            applyDeviceInfo(deviceInfo);
        }
        if (camera.getCameraInfo().deviceInfo != null) {
            applyDeviceInfoResp(camera.getCameraInfo().deviceInfo);
        }
        setupVersionItem();
        refreshVersionState();
    }

    /**
     * Each listed row follows one capability flag. The talk-mode row appears only when the device
     * has both isTalkSingle and isTalkTwo, and rows not listed here keep their current visibility.
     */
    public void applyDeviceInfo(DeviceInfo deviceInfo) {
        setViewVisible(lightLayout, deviceInfo.isStatusLed());
        setViewVisible(reverseLayout, deviceInfo.isImageRotation());
        setViewVisible(ldcModeLayout, deviceInfo.isLdc());
        setViewVisible(micVolumeLayout, deviceInfo.isMic());
        setViewVisible(nightVisionH18Layout, deviceInfo.isNightLed());
        setViewVisible(talkModeLayout, deviceInfo.isTalkSingle() && deviceInfo.isTalkTwo());
        setViewVisible(lightSwitchLayout, deviceInfo.isLightSwitch());
        setViewVisible(voiceWarningLayout, deviceInfo.isVoiceWarning());
    }

    /**
     * GONE rather than INVISIBLE, so hidden rows take no space in the list.
     */
    public void setViewVisible(View v, boolean visible) {
        if (visible) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The activity's own launching intent is retargeted for each screen, so the "uid" and
        // update-info extras it came with travel on. Extras added here also stay on it.
        Intent intent = getIntent();
        switch (v.getId()) {
            case R.id.llTimeZone:
                intent.setClass(this, CameraTimeZoneActivity.class);
                // Request code 2006 is the time-zone branch in onActivityResult.
                startActivityForResult(intent, 2006);
                break;
            case R.id.llLdcMode:
                // Tapping a row toggles its switch. onSwitchChanged gets the new value first,
                // while the switch still shows the old one, and the switch is flipped afterwards.
                // The same pattern is used for the light, mic, night-vision and voice-warning
                // rows; the reverse row flips its switch first.
                onSwitchChanged(ldcModeSwitch, !ldcModeSwitch.isChecked());
                ldcModeSwitch.setChecked(!ldcModeSwitch.isChecked());
                break;
            case R.id.llLdcModeH20:
                intent.setClass(this, CameraLdcPercentActivity.class);
                startActivity(intent);
                break;
            case R.id.llLight:
                // The light command goes out with the new value before the switch itself flips.
                onSwitchChanged(lightSwitch, !lightSwitch.isChecked());
                lightSwitch.setChecked(!lightSwitch.isChecked());
                break;
            case R.id.llMicVolume:
                onSwitchChanged(micVolumeSwitch, !micVolumeSwitch.isChecked());
                micVolumeSwitch.setChecked(!micVolumeSwitch.isChecked());
                // Runs after the flip, so the statistic records the new mic state.
                StatisticHelper.sendMicrophoneState(this, deviceInfo.model, micVolumeSwitch.isChecked());
                break;
            case R.id.llNightVisionH18:
                onSwitchChanged(nightVisionSwitch, !nightVisionSwitch.isChecked());
                nightVisionSwitch.setChecked(!nightVisionSwitch.isChecked());
                break;
            case R.id.llNightVisionH21:
                intent.setClass(this, CameraInfraredSettingActivity.class);
                startActivityForResult(intent, 2009);
                break;
            case R.id.llResolution:
                intent.setClass(this, CameraResolutionActivity.class);
                intent.putExtra("ResolutionID", resolutionId);
                // Request code 2008 is the resolution branch in onActivityResult.
                startActivityForResult(intent, 2008);
                break;
            case R.id.llReverse:
                // Flipped first so that confirmReverse, on models that ask, reads the requested
                // state from the switch for both its text and the command.
                reverseSwitch.setChecked(!reverseSwitch.isChecked());
                onSwitchChanged(reverseSwitch, reverseSwitch.isChecked());
                break;
            case R.id.llVersion:
                // Common models without OTA support get a toast and the upgrade screen is not
                // opened.
                if (deviceInfo.isModelCommon() && !deviceInfo.isOtaUpdate()) {
                    getHelper().showToastText("您的设备不支持在线升级固件");
                    return;
                }
                if (camera != null && camera.getCameraInfo().deviceInfo != null) {
                    // Copied from the live camera response just before launch, so the upgrade
                    // screen sees the current silent-upgrade flag.
                    updateInfo.silentUpgrade = camera.getCameraInfo().deviceInfo.v2_silent_upgrade;
                }
                intent.setClass(this, CameraUpgradeActivity.class);
                intent.putExtra("CAMERA_UPDATE_INFO_PARCELABLE", updateInfo);
                startActivity(intent);
                break;
            case R.id.llTalkMode:
                showTalkModeDialog();
                break;
            case R.id.llDecodeType:
                showDecodeTypeDialog();
                break;
            case R.id.llLightSwitch:
                intent.setClass(this, CameraLightSwitchActivity.class);
                intent.putExtra("LightSwitch", lightSwitchValue);
                // Request code 9001 is the light-switch branch in onActivityResult.
                startActivityForResult(intent, 9001);
                break;
            case R.id.llVolumeSetting:
                intent.setClass(this, CameraVolumeSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.llVoiceWarning:
                onSwitchChanged(voiceWarningSwitch, !voiceWarningSwitch.isChecked());
                voiceWarningSwitch.setChecked(!voiceWarningSwitch.isChecked());
            default:
                break;
        }
    }

    private void showTalkModeDialog() {
        // The dialog starts at 1 for phone-call mode and 0 for push-to-speak. On OK, the choice is
        // stored on the device and persisted, the label is set, and the camera gets audio mode 2
        // for phone-call or 1 for push-to-speak. For example, choosing phone-call sends
        // setAudioMode(2).
        TalkModeDialogFragment.newInstance(deviceInfo.talkMode ? 1 : 0, new TalkModeDialogFragment.DialogOkBtnClickListener() {
                    @Override
                    public void onDialogOkBtnClick(boolean isOn) {
                        AntsLog.e("xyz", "onDialogOkBtnClick---isConversation=" + isOn);
                        deviceInfo.talkMode = isOn;
                        DeviceDbManager.getInstance().insertOrUpdate(deviceInfo);
                        int type;
                        if (deviceInfo.talkMode) {
                            talkModeView.setText(R.string.talk_mode_phone);
                            type = 2;
                        } else {
                            talkModeView.setText(R.string.talk_mode_speak);
                            type = 1;
                        }
                        camera.getCommandHelper().setAudioMode(type);
                        StatisticHelper.sendCallMode(CameraSettingBaseActivity.this, deviceInfo.talkMode);
                    }
                }, true).showDialog(getSupportFragmentManager());
    }

    private void showDecodeTypeDialog() {
        // Passes this activity as the OK listener, which lands in onDialogOkBtnClick(byte).
        DecodeTypeDialogFragment.newInstance(encodeType, this, true).showDialog(getSupportFragmentManager());
    }

    // The dialog finds this listener again when the system recreates it.
    @Override
    public void onDialogOkBtnClick(byte type) {
        // Loading stays up until the camera answers or fails. On error the label and encodeType
        // keep their earlier values.
        showLoading();
        camera.getCommandHelper().setEncodeType(type, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
                dismissLoading();
                // The label follows the encode type the camera reports back, not
                // the one requested.
                applyEncodeType(result);
            }

            @Override
            public void onError(int errorCode) {
                dismissLoading();
            }
        });
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and drops the screens above
     * it, and finish closes this one too.
     */
    private void backToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Expects the switch to already show the requested state, as the row click arranges.
     * Confirming sends setReverse and returns to the main screen on success; cancelling only
     * restores the switch.
     */
    private void confirmReverse() {
        int tips = reverseSwitch.isChecked() ? R.string.camera_setting_reverse_open_des : R.string.camera_setting_reverse_close_des;
        getHelper().showConfirmDialog(tips, R.string.cancel, R.string.ok, new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment fragment) {
                // No command has gone out yet, so putting the switch back is all that is needed.
                reverseSwitch.setChecked(!reverseSwitch.isChecked());
            }

            @Override
            public void onConfirm(SimpleDialogFragment fragment) {
                reverseSwitch.setChecked(reverseSwitch.isChecked());
                showLoading();
                camera.getCommandHelper().setReverse(reverseSwitch.isChecked(), new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
                        dismissLoading();
                        backToMain();
                    }

                    @Override
                    public void onError(int errorCode) {
                        dismissLoading();
                    }
                });
            }
        });
    }

    @Override
    public void onSwitchChanged(zjSwitch zSwitch, boolean isChecked) {
        if (zSwitch == lightSwitch) {
            camera.getCommandHelper().doOpenOrCloseLight(isChecked, null);
            StatisticHelper.sendLightOnOff(this, isChecked);
        } else if (zSwitch == reverseSwitch) {
            // Only isModelHtwo1 devices ask for confirmation first. The statistic below is sent
            // either way, even if the user then cancels.
            if (deviceInfo.isModelHtwo1()) {
                confirmReverse();
            } else {
                camera.getCommandHelper().setReverse(isChecked, null);
            }
            StatisticHelper.sendCameraReverse(this, isChecked);
        } else if (zSwitch == ldcModeSwitch) {
            // LDC on and off map to the ends of a percent scale: on gives 100, off gives 0.
            int seekBarProgress = isChecked ? 100 : 0;
            camera.getCommandHelper().setLdcMode(seekBarProgress, null);
            StatisticHelper.sendOnOffEvent(this, "DistortionSettingResult", ldcModeSwitch.isChecked());
        } else if (zSwitch == micVolumeSwitch) {
            // 101 is the value that applyDeviceInfoResp reads back as mic off. Turning the mic on
            // sends 100 and turning it off sends 101.
            int seekBarProgress = isChecked ? 100 : 101;
            camera.getCommandHelper().setMicVolume(seekBarProgress, null);
        } else if (zSwitch == nightVisionSwitch) {
            //先根据日夜状态标记置上夜视开关的状态
            setDayNightSwitch(dayNightMode);
            showLoading();
            // 1 asks for night vision on and 2 for off, matching setDayNightSwitch, which treats
            // only 2 as off.
            int dayNight = isChecked ? 1 : 2;
            //设置完成后根据返回的日夜模式标记置上开关
            camera.getCommandHelper().setDayNight(dayNight, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
                    dismissLoading();
                    applyDayNight(result);
                }

                @Override
                public void onError(int errorCode) {
                    dismissLoading();
                }
            });
            StatisticHelper.sendCameraNightVersion(this, isChecked);
        } else if (zSwitch == voiceWarningSwitch) {
            int value = isChecked ? 1 : 0;
            camera.getCommandHelper().setDoubleBipPlayback(value, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2006 && resultCode == RESULT_OK) {
            // Without the server record from onCreate there is nothing to upload, so the chosen
            // zone is dropped.
            if (timeZoneInfo == null) {
                return;
            }
            showLoading();
            final String timeZoneID = data.getStringExtra("TimeZoneID");
            final String timeZoneOffset = data.getStringExtra("TimeZoneOffset");
            final String timeZoneName = data.getStringExtra("TimeZoneName");
            timeZoneInfo.timezone = timeZoneID;
            // The uploaded record carries the new zone id together with the device's language.
            timeZoneInfo.language = deviceInfo.language;
            DevicesManager.getInstance().uploadServerDeviceInfo(timeZoneInfo, new CloudCallback() {
                @Override
                public void onSuccess(int requestCode, Object cloudTimeZoneInfo) {
                    dismissLoading();
                    // Same "offset,name" format that showDeviceTimeZone builds from the resource
                    // arrays.
                    timeZoneView.setText(timeZoneOffset + "," + timeZoneName);
                    deviceInfo.timezone = timeZoneID;
                    DeviceDbManager.getInstance().insertOrUpdate(deviceInfo);
                    getHelper().showToast(R.string.timezone_setting_success);
                    // The device sync is queued only after the new zone is stored locally.
                    DevicesManager.getInstance().queueDeviceSync(uid);
                }

                @Override
                public void onError(int requestCode, Bundle errorBundle) {
                    dismissLoading();
                    getHelper().showToast(R.string.timezone_setting_failure);
                }
            });
        }else if(requestCode == 2008 && resultCode == RESULT_OK){
            // -1 means no resolution came back, and then no command or statistic is sent.
            int resolution = data.getIntExtra("ResolutionID", -1);
            if (resolution != -1) {
                StatisticHelper.sendHDSettingResult(this, resolution);
                showLoading();
                camera.getCommandHelper().setResolutionHigh(resolution, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
                        dismissLoading();
                        // The label follows the resolution the camera reports, not the one that
                        // was asked for.
                        applyResolution(result);
                    }

                    @Override
                    public void onError(int errorCode) {
                        dismissLoading();
                    }
                });
            }
        } else if (requestCode == 2009 && resultCode == RESULT_OK) {
            int infraredId = data.getIntExtra("InfraredID", -1);
            // No command is sent from here; only the label changes. A missing id of -1 matches no
            // case in showInfraredDesc, so the label stays, and the statistic is sent only for
            // positive ids.
            showInfraredDesc(infraredId);
            if (infraredId > 0) {
                StatisticHelper.sendIntResult(this, "IRLightSettingResult", infraredId);
            }
        }else if(requestCode == 9001 && resultCode == RESULT_OK){
            int lightSwitch = data.getIntExtra("LightSwitch", -1);
            if(lightSwitch != -1){
                // The chosen option shows right away and is replaced by the camera's reported
                // switch_light once it answers.
                showLightSwitchText(lightSwitch);
                showLoading();
                camera.getCommandHelper().setSwitchLight(lightSwitch,new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
                        dismissLoading();
                        lightSwitchValue = result.switch_light;
                        showLightSwitchText(lightSwitchValue);
                    }

                    @Override
                    public void onError(int errorCode) {
                        dismissLoading();
                    }
                });
            }
        }
    }

    /**
     * Loading task 4 runs until the camera answers. The previous version is stored in updateInfo,
     * which the version row passes to the upgrade screen; on error preVersion is left unchanged.
     */
    private void requestPreVersion() {
        startLoadingTask(4);
        AntsLog.i("CameraSettingBaseActivity", "getPreVersion IN:");
        CameraCommandHelper helper = camera.getCommandHelper();
        helper.getPreVersion(new CameraCommandHelper.OnCommandResponse<String>() {
            @Override
            public void onResult(String preVersion) {
                AntsLog.i("CameraSettingBaseActivity", "getPreVersion-onResult:" + preVersion);
                updateInfo.preVersion = preVersion;
                finishLoadingTask(4);
            }

            @Override
            public void onError(int errorCode) {
                AntsLog.i("CameraSettingBaseActivity", "getPreVersion-onError =" + errorCode);
                finishLoadingTask(4);
            }
        });
    }

    /**
     * Copies a camera device-info response into the switches, labels and cached fields. It does
     * nothing for a null response.
     */
    private void applyDeviceInfoResp(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp respInfo) {
        if (respInfo == null) {
            return;
        }
        // close_light of 1 means the light is off; for example, close_light 0 turns the switch on.
        lightSwitch.setChecked(respInfo.close_light != 1);
        // lightOn and dirty are only set in memory here; nothing is persisted in this method.
        deviceInfo.lightOn = lightSwitch.isChecked();
        reverseSwitch.setChecked(respInfo.reverse_mode != 0);
        deviceInfo.dirty = reverseSwitch.isChecked();
        ldcModeSwitch.setChecked(respInfo.ldc_mode != 0);
        // The mic switch is set again after the model branches, and that last assignment decides
        // its state for every response.
        if (respInfo.mic_mode > 0) {
            micVolumeSwitch.setChecked(respInfo.mic_mode != 101);
        }
        AntsLog.d("CameraSettingBaseActivity", "device interface_version:" + respInfo.interface_version + ", isDeviceH21:" + deviceInfo.isModelHtwo1());
        // isModelHtwo1 devices show the resolution and volume rows and take resolution and
        // day/night from the response. A positive rollback value marks recovery as supported and
        // fetches the previous version.
        if (deviceInfo.isModelHtwo1()) {
            resolutionLayout.setVisibility(View.VISIBLE);
            volumeSettingLayout.setVisibility(View.VISIBLE);
            AntsLog.d("CameraSettingBaseActivity", "deviceInfo.v2_extend_video_talkmode=" + respInfo.v2_extend_video_talkmode);
            applyResolution(respInfo);
            applyDayNight(respInfo);
            if (respInfo.v2_extend_version_rollback > 0) {
                updateInfo.supportRecover = true;
                requestPreVersion();
            }
        } else{
            if (!RegionHelper.isChina() && respInfo.interface_version >= 2) {
            }

            // Other models take day/night only when interface_version is 5 or higher, and always
            // hide the H21 night-vision, resolution and volume rows.
            if (respInfo.interface_version >= 5) {
                applyDayNight(respInfo);
            }

            if(deviceInfo.isModelH20() || deviceInfo.isModelY20() || deviceInfo.isModelY10()
                 || deviceInfo.isModelH30() || deviceInfo.isModelY19() || deviceInfo.isModelCommon()){
                micVolumeSwitch.setChecked(respInfo.mic_mode != 101);
            }
            nightVisionH21Layout.setVisibility(View.GONE);
            resolutionLayout.setVisibility(View.GONE);
            volumeSettingLayout.setVisibility(View.GONE);
        }
        // The mic switch is on for any mic_mode except 101.
        micVolumeSwitch.setChecked(respInfo.mic_mode != 101);
        voiceWarningSwitch.setChecked(respInfo.double_bip_playback == 1);
        applyEncodeType(respInfo);

        // switch_light is used directly as an index into array_light_switch.
        lightSwitchValue = respInfo.switch_light;
        showLightSwitchText(lightSwitchValue);
    }

    private void setupVersionItem() {
        // Subtitle shows updateInfo.currentVersion through the current_version format string.
        LabelLayout llVersion = (LabelLayout) findView(R.id.llVersion);
        TextView vVersion = llVersion.getSubtitleView();
        llVersion.setOnClickListener(this);
        vVersion.setText(String.format(getString(R.string.current_version), updateInfo.currentVersion));
        if (RegionHelper.isChina()) {
        }
    }

    /**
     * Shows a new-version badge when needUpdate is set, then compares the parts after the first
     * underscore as strings, character by character. For example, "a_2.1" against "a_2.0" compares
     * "2.1" with "2.0", which is greater, so the "latest" text is shown and the badge is removed.
     * A version without an underscore, or a null newVersion, throws. The exception is logged and
     * the earlier label stays.
     */
    private void refreshVersionState() {
        AntsLog.d("CameraSettingBaseActivity", "handleNewVersion " + updateInfo);
        LabelLayout llVersion = (LabelLayout) findView(R.id.llVersion);
        TextView vVersion = (TextView) llVersion.getDescriptionView();
        if (updateInfo.needUpdate) {
            vVersion.setText("");
            vVersion.setBackgroundResource(R.drawable.ic_version_new);
        } else {
            vVersion.setText(R.string.current_is_last_version);
        }
        try {
            String version_old = updateInfo.currentVersion.split("_")[1];
            String version_server = updateInfo.newVersion.split("_")[1];
            // the installed firmware is newer than the one offered by the server
            if (version_old.compareTo(version_server) > 0) {
                vVersion.setText(R.string.current_is_last_version);
                vVersion.setBackground(null);
            }
        } catch (Exception e) {
            AntsLog.E("handle new version error " + e.toString());
        }
    }

    /**
     * Linear search of timezone_id; returns the match's index or -1. showDeviceTimeZone uses that
     * index in timezone_name and timezone_utc_offset, so those arrays must follow the same order.
     */
    private int findTimeZoneIndex(String strTimeZone) {
        int j;
        int nLen = 0;
        String[] timeZone = getResources().getStringArray(R.array.timezone_id);

        for (j = 0; j < timeZone.length; j++) {
            if (strTimeZone.equals(timeZone[j])) {
                break;
            }
        }
        nLen = timeZone.length;
        if (j >= nLen)
            return -1;
        else
            return j;
    }

    /**
     * An empty or null id leaves the label unchanged.
     */
    private void showDeviceTimeZone(String timeZone) {
        String showTimeZoneText = "";
        String timeZoneOffset = "";

        if (TextUtils.isEmpty(timeZone)) {
            return;
        }
        // TimeZone.getTimeZone returns GMT for an id it does not know, so the lookup below uses
        // the normalized id.
        TimeZone deviceTimeZone = TimeZone.getTimeZone(timeZone);
        AntsLog.d("CameraSettingBaseActivity", "handleDeviceTimeZone, mDevice.timeZone=" + timeZone);
        int nTimeZonePos = findTimeZoneIndex(deviceTimeZone.getID());
        AntsLog.d("CameraSettingBaseActivity", "handleDeviceTimeZone, deviceTimeZone.getID()=" + deviceTimeZone.getID()
                + ", nTimeZonePos=" + nTimeZonePos);
        if (nTimeZonePos < 0) {
            // A zone not in the resource list falls back to TimeUtil's formatting of its id.
            showTimeZoneText = TimeUtil.formatTimeZone(deviceTimeZone.getID());
            AntsLog.d("CameraSettingBaseActivity", "nTimeZonePos < 0, showTimeZoneText=" + showTimeZoneText);
        } else {
            String[] timeZoneName = getResources().getStringArray(R.array.timezone_name);

            String[] timeZoneUTCOffset = getResources().getStringArray(R.array.timezone_utc_offset);
            timeZoneOffset = timeZoneUTCOffset[nTimeZonePos];
            showTimeZoneText = timeZoneOffset + ","
                    + timeZoneName[nTimeZonePos];
            AntsLog.d("CameraSettingBaseActivity", "nTimeZonePos >= 0, showTimeZoneText=" + showTimeZoneText);
        }
        timeZoneView.setText(showTimeZoneText);
    }

    private void applyEncodeType(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp respInfo) {
        // 1 is H.264 and 2 is H.265; any other value leaves the label unchanged.
        if (respInfo.v1_encode_type == 1) {
            decodeTypeView.setText(R.string.camera_setting_video_decode_h264);
        } else if (respInfo.v1_encode_type == 2) {
            decodeTypeView.setText(R.string.camera_setting_video_decode_h265);
        }
        // Stored even when it is neither 1 nor 2, so the dialog gets the raw value.
        encodeType = respInfo.v1_encode_type;
    }

    /**
     * Values 1, 2 and 3 pick the high, super and super-1080 titles. Any other value leaves the
     * label unchanged but is still stored in resolutionId.
     */
    private void applyResolution(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp respInfo) {
        resolutionId = respInfo.v2_hd_resolution;
        if(respInfo.v2_hd_resolution == 1){
            resolutionView.setText(R.string.resolution_high_title);
        }else if(respInfo.v2_hd_resolution == 2){
            resolutionView.setText(R.string.resolution_super_title);
        } else if (respInfo.v2_hd_resolution == 3) {
            resolutionView.setText(R.string.resolution_super1080_title);
        }
    }

    /**
     * Only 2 shows the switch off; any other value, including 0 or 3, shows it on.
     */
    private void setDayNightSwitch(int nDayNight){
        if(nDayNight == 2){
            nightVisionSwitch.setChecked(false);
        }else{
            nightVisionSwitch.setChecked(true);
        }
        AntsLog.d("CameraSettingBaseActivity", "setDayNightSwitchState nDayNight=" + nDayNight);
    }

    /**
     * The infrared description is updated only while the H21 night-vision row is visible.
     */
    private void applyDayNight(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp respInfo){
        dayNightMode = respInfo.day_night_mode;
        setDayNightSwitch(dayNightMode);
        AntsLog.d("CameraSettingBaseActivity", "handleDayNight = " + dayNightMode);
        if(nightVisionH21Layout.getVisibility() == View.VISIBLE){
            showInfraredDesc(dayNightMode);
        }
    }

    /**
     * Any value outside 1 to 3, such as -1, leaves the description unchanged.
     */
    private void showInfraredDesc(int value){
        TextView infrareIdView = (TextView) nightVisionH21Layout.getDescriptionView();
        switch (value) {
            case 1://自动模式
                infrareIdView.setText(getString(R.string.camera_setting_infrared_des_auto));
                break;
            case 2://关闭红外灯
                infrareIdView.setText(getString(R.string.camera_setting_infrared_des_close));
                break;
            case 3://开启红外灯
                infrareIdView.setText(getString(R.string.camera_setting_infrared_des_open));
                break;
        }
    }

    /**
     * position must be a valid index into array_light_switch; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private void showLightSwitchText(int position){
        String[] array = getResources().getStringArray(R.array.array_light_switch);
        lightSwitchLayout.getSubtitleView().setText(array[position]);
    }

}

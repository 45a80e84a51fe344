/*
 * Shows and changes two camera settings, speaker volume on a SeekBar and beep mode on a switch,
 * for the device named by the intent's "uid" extra. It connects to that device's camera and fills
 * the controls from cached device info, or asks the camera for it behind a loading indicator.
 * Every change first passes checkNetworkAvailable and is sent as a camera command. The device-info
 * reply from a successful command is applied through applyDeviceInfo, which stores the confirmed
 * values. On failure the control is reset to those stored values, so beepMode and speakerVolume
 * always hold the last state the camera confirmed.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

public class CameraVolumeSettingActivity extends SimpleBarRootActivity implements SeekBar.OnSeekBarChangeListener, com.dorvania.yicamera.view.OnSwitchChangedListener {
    private final String logTag = "CameraVolumeSettingActivity";

    private DeviceInfo deviceInfo;
    private AntsCamera camera;
    private LabelLayout speakerVolumeLayout;
    private LabelLayout beepModeLayout;
    private SeekBar volumeSeekBar;
    private zjSwitch beepModeSwitch;
    /**
     * Last values confirmed by the camera, used to roll the controls back. They stay at 1 and 100
     * until device info arrives.
     */
    private int beepMode = 1, speakerVolume = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_volume_setting);
        setTitle(R.string.camera_setting_volume);
        initViews();

        String uid = getIntent().getStringExtra("uid");
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        camera.connect();

        // Cached device info is applied at once with no network round trip. Only when it is absent
        // is a getDeviceInfo request sent.
        if (camera.getCameraInfo().deviceInfo != null) {
            applyDeviceInfo(camera.getCameraInfo().deviceInfo);
        } else {
            showLoading();
            CameraCommandHelper.OnCommandResponse responseListener = new CameraCommandHelper.OnCommandResponse() {
                @Override
                public void onResult(Object result) {
                    AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp = (AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp) result;
                    dismissLoading();
                    AntsLog.d(logTag, "get device info return success.");
                    applyDeviceInfo(resp);
                }

                @Override
                public void onError(int errorCode) {
                    dismissLoading();
                    AntsLog.d(logTag, "get device info return error:" + errorCode);
                    getHelper().showError(R.string.failed_to_connect_camera);
                }
            };
            camera.getCommandHelper().getDeviceInfo(responseListener);
        }
    }

    /**
     * Stores the reported values before updating the controls, so later rollbacks use them. Beep
     * mode 1 maps to a checked switch, and any other value maps to unchecked.
     */
    private void applyDeviceInfo(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfo) {
        AntsLog.d(logTag, "speakerVolume: " + deviceInfo.v2_speaker_volume + " beepMode: " + deviceInfo.v2_beep_mode);

        speakerVolume = deviceInfo.v2_speaker_volume;
        beepMode = deviceInfo.v2_beep_mode;
        volumeSeekBar.setProgress(speakerVolume);
        beepModeSwitch.setChecked(beepMode == 1);
    }


    private void initViews() {
        speakerVolumeLayout = findViewById(R.id.llSpeakerVolume);
        beepModeLayout = findViewById(R.id.llBeepMode);
        // Taps on the whole beep row go to onClick, which toggles the switch state through
        // onBeepSwitchChanged.
        beepModeLayout.setOnClickListener(this);
        beepModeSwitch = (zjSwitch) beepModeLayout.getIndicatorView();
        beepModeSwitch.setOnSwitchChangedListener(this);
        volumeSeekBar = findViewById(R.id.volumeSeekBar);
        volumeSeekBar.setOnSeekBarChangeListener(this);
    }


    @Override
    public void onBeepSwitchChanged(zjSwitch switchButton, boolean isChecked) {
        if (checkNetworkAvailable()) {
            // Only the beep switch is handled here, because it is the only switch registered with
            // this listener.
            if (switchButton == beepModeSwitch) {
                AntsLog.d(logTag, "BeepMode status:" + isChecked);
                showLoading();
                CameraCommandHelper.OnCommandResponse responseListener = new CameraCommandHelper.OnCommandResponse() {
                    @Override
                    public void onResult(Object result) {
                        AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp = (AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp) result;
                        AntsLog.d(logTag, "setBeepMode onResult:" + resp.v2_beep_mode);
                        dismissLoading();
                        applyDeviceInfo(resp);
                    }

                    @Override
                    public void onError(int errorCode) {
                        dismissLoading();
                        // Puts the switch back to the last confirmed mode, since the user's toggle
                        // was not applied.
                        beepModeSwitch.setChecked(beepMode == 1);
                        getHelper().showError(R.string.camera_setting_beep_mode_fail);
                        AntsLog.d(logTag, "setBeepMode onError:" + errorCode);
                    }
                };
                // Checked sends 1 and unchecked sends 0. The statistic below is sent right after
                // the command is issued, whatever its outcome.
                camera.getCommandHelper().setBeepMode(isChecked ? 1 : 0, responseListener);
                StatisticHelper.sendCameraBeepMode(this, isChecked ? 1 : 0);
            }
        }
    }

    /**
     * When offline, shows a message and resets both controls to their last confirmed values. This
     * undoes whichever change triggered the check, whether a slider drag or a switch toggle,
     * before returning false.
     */
    private boolean checkNetworkAvailable() {
        if (!getHelper().isNetworkConnected()) {
            getHelper().showMessage(R.string.camera_not_network);
            beepModeSwitch.setChecked(beepMode == 1);
            volumeSeekBar.setProgress(speakerVolume);
            return false;
        }
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The volume is sent only when the drag ends, not on each progress step, so one drag gives
        // one command with the final progress.
        if (checkNetworkAvailable()) {
            showLoading();
            CameraCommandHelper.OnCommandResponse responseListener = new CameraCommandHelper.OnCommandResponse() {
                @Override
                public void onResult(Object result) {
                    AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp = (AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp) result;
                    AntsLog.d(logTag, "setSpeakerVolume onResult:" + resp.v2_speaker_volume);
                    dismissLoading();
                    applyDeviceInfo(resp);
                }

                @Override
                public void onError(int errorCode) {
                    dismissLoading();
                    // Moves the slider back to the last confirmed volume after a failed change.
                    volumeSeekBar.setProgress(speakerVolume);
                    getHelper().showError(R.string.camera_setting_speaker_adjust_fail);
                    AntsLog.d(logTag, "setSpeakerVolume onError:" + errorCode);
                }
            };

            camera.getCommandHelper().setSpeakerVolume(seekBar.getProgress(), responseListener);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBeepMode:
                // Asks for the opposite of the switch's current state; e.g. a checked switch leads
                // to setBeepMode(0).
                onBeepSwitchChanged(beepModeSwitch, !beepModeSwitch.isChecked());
                break;
        }
    }
}

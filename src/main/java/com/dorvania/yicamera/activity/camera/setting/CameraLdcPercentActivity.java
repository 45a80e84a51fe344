/*
 * Lets the user adjust the camera's lens distortion correction value with a seek bar. The current
 * value comes from cached device info or from a fetch, and it is stored in ldcProgress before the
 * bar is moved. A command is sent only when the user lets go of the bar, and only if the phone has
 * a network connection. A success reply sets the bar and ldcProgress from the camera's answer; an
 * error or a missing network moves the bar back to ldcProgress. The last confirmed value is
 * reported to statistics when the screen is destroyed.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.view.LabelLayout;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

public class CameraLdcPercentActivity extends SimpleBarRootActivity implements SeekBar.OnSeekBarChangeListener {
    /**
     * Log tag shared by every log line in this class.
     */
    private final String tag = "CameraVolumeSettingActivity";

    private LabelLayout llLdcModePercent;
    private SeekBar ldcSeekBar;
    private DeviceInfo deviceInfo;
    private AntsCamera camera;
    /**
     * Last value confirmed by the camera; every rollback returns the bar here.
     */
    private int ldcProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_ldc_percent_setting);
        setTitle(R.string.camera_setting_ldc_mode_title);
        initViews();

        String uid = this.getIntent().getStringExtra("uid");
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        camera.connect();
        // Cached info skips the fetch; otherwise a loading indicator covers the request.
        if (camera.getCameraInfo().deviceInfo != null) {
            updateDeviceInfo(camera.getCameraInfo().deviceInfo);
        } else {
            this.showLoading();
            camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(SMsgAVIoctrlDeviceInfoResp result) {
                    CameraLdcPercentActivity.this.dismissLoading();
                    AntsLog.d(tag, "get device info return success.");
                    updateDeviceInfo(result);
                }

                @Override
                public void onError(int errno) {
                    CameraLdcPercentActivity.this.dismissLoading();
                    AntsLog.d(tag, "get device info return error:" + errno);
                    // On a fetch error the bar keeps the position the layout gave it, and
                    // ldcProgress stays at 0.
                    getHelper().showErrorMessage(R.string.failed_to_connect_camera);
                }
            });
        }
    }

    private void updateDeviceInfo(SMsgAVIoctrlDeviceInfoResp info) {
        AntsLog.d(tag, "ldcModePercent: " + info.ldc_mode);
        // Stored before the bar moves, so later rollbacks use the camera's value.
        ldcProgress = info.ldc_mode;
        ldcSeekBar.setProgress(ldcProgress);
    }

    private void initViews() {
        llLdcModePercent = (LabelLayout)findViewById(R.id.llLdcModePercent);
        ldcSeekBar = (SeekBar)findViewById(R.id.ldcModePercentSeekBar);
        ldcSeekBar.setOnSeekBarChangeListener(this);
    }


    /**
     * Returns false and moves the bar back when there is no connection, e.g. dragging from 40 to
     * 70 offline shows a message and returns the bar to 40.
     */
    private boolean checkNetworkAvailable() {
        if (!getHelper().isNetworkConnected()) {
            getHelper().showMessage(R.string.camera_not_network);
            ldcSeekBar.setProgress(ldcProgress);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reports the last confirmed value, not where the bar was left, so an unconfirmed drag is
        // not counted.
        StatisticHelper.sendDistortionSettingResult(this, ldcProgress);
    }

    /**
     * Left empty so that dragging sends nothing; the command goes only from onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (checkNetworkAvailable()) {
            this.showLoading();
            // Sends the bar position at the moment of release.
            camera.getCommandHelper().setLdcMode(seekBar.getProgress(), new CameraCommandHelper.OnCommandResponse<SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(SMsgAVIoctrlDeviceInfoResp result) {
                    AntsLog.d(tag, "setLdcMode onResult:" + result.mic_mode);
                    CameraLdcPercentActivity.this.dismissLoading();
                    // The bar and ldcProgress take the value from the camera's reply, not the
                    // value that was sent.
                    updateDeviceInfo(result);
                }

                @Override
                public void onError(int errno) {
                    CameraLdcPercentActivity.this.dismissLoading();
                    // Moves the bar back to the last confirmed value, so the screen never shows a
                    // value the camera rejected.
                    ldcSeekBar.setProgress(ldcProgress);
                    getHelper().showErrorMessage(R.string.camera_setting_ldc_adjust_fail);
                    AntsLog.d(tag, "setLdcMode onError:" + errno);
                }
            });
        }
    }
}

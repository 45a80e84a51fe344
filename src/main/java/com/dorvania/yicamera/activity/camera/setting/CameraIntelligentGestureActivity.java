/*
 * Shows and changes the camera's gesture interaction setting, and opens a tutorial video. The
 * switch starts from cached device info, where v2_extend_gesture_mode 2 means on; no info is
 * fetched if the cache is empty. Turning the switch or tapping its row sends setSmartIaMode with 2
 * for on and 1 for off. The video link comes from the app config and is chosen by region.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.ConfigJson;
import com.dorvania.yicamera.config.ConfigStore;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;

public class CameraIntelligentGestureActivity extends SimpleBarRootActivity implements com.dorvania.yicamera.view.OnSwitchChangedListener {

    private AntsCamera camera;

    private zjSwitch gestureSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_intelligent_gesture);
        setTitle(getString(R.string.camera_setting_smart_interaction));

        // The row's indicator view is the switch; the row and the video button both report clicks
        // to this activity's onClick.
        LabelLayout smartGesture = (LabelLayout) findView(R.id.smartGesture);
        smartGesture.setOnClickListener(this);
        gestureSwitch = (zjSwitch) smartGesture.getIndicatorView();
        gestureSwitch.setOnSwitchChangedListener(this);
        findView(R.id.gestureVideoPlay).setOnClickListener(this);

        String uid = this.getIntent().getStringExtra("uid");
        DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        camera.connect();
        // With no cached device info the switch starts off, since nothing is requested from the
        // camera here.
        boolean isGestureOn = false;
        if (camera.getCameraInfo().deviceInfo != null) {
            isGestureOn = camera.getCameraInfo().deviceInfo.v2_extend_gesture_mode == 2;
        }
        gestureSwitch.setChecked(isGestureOn);

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.smartGesture:
                // A row tap sends the command for the opposite state first, then flips the switch
                // at once without waiting for the camera's reply.
                onSwitchChanged(gestureSwitch, !gestureSwitch.isChecked());
                gestureSwitch.setChecked(!gestureSwitch.isChecked());
                // Reads the switch after the flip, so the event records the new state.
                StatisticHelper.sendOnOffEvent(this,"GestureSettingResult",gestureSwitch.isChecked());
                break;
            case R.id.gestureVideoPlay:
                playGestureVideo();
                break;
        }
    }

    private void playGestureVideo() {
        ConfigJson configJson = ConfigStore.getConfig();
        // All three checks must pass: a config must exist, hold a gesture video entry, and have
        // that entry marked as parsed.
        if (configJson != null && configJson.gestureVideo != null && configJson.gestureVideo.parsed) {
            String url;
            // China region gets the Simplified Chinese video; every other region gets the English
            // one.
            if (RegionHelper.isChina()) {
                url = configJson.gestureVideo.videoSimplifiedChinese;
            } else {
                url = configJson.gestureVideo.videoEnglish;
            }
            // An empty or null link for the region means the tap does nothing.
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the link with any app that accepts mp4 video; if none is installed
                // nothing is opened.
                intent.setDataAndType(Uri.parse(url),"video/mp4");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app can play the video.
                }
            }
        }
    }

    @Override
    public void onSwitchChanged(zjSwitch zjSwitch, boolean isChecked) {
        // Only the gesture switch is handled; other switches reporting here are ignored.
        if (zjSwitch == gestureSwitch) {
            this.showLoading();
            // Both callbacks only clear the loading indicator, so on error the switch keeps the
            // state the user gave it.
            camera.getCommandHelper().setSmartIaMode(isChecked ? 2 : 1, new CameraCommandHelper.OnCommandResponse<SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(SMsgAVIoctrlDeviceInfoResp result) {
                    CameraIntelligentGestureActivity.this.dismissLoading();
                }

                @Override
                public void onError(int errno) {
                    CameraIntelligentGestureActivity.this.dismissLoading();
                }

            });
        }
    }
}

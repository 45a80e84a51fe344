/*
 * Lets the user move a camera to another Wi-Fi network. onCreate finds the camera from the "uid"
 * extra through DevicesManager and keeps its serial number for the hand-off. It also writes a
 * model key into the shared static FirmwareChecker.appId. The switch button forwards to
 * ConfigWifiActivity in switch mode. Leaving by the toolbar icon or Back asks for confirmation
 * and, if confirmed, sends the camera a switchWifi command before closing.
 */
package com.dorvania.yicamera.activity.camera.connection;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.activity.WebViewActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.constants.FirmwareChecker;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;

public class SwitchWifiActivity extends SimpleBarRootActivity {
    private TextView promptView;
    private String deviceDid;
    private AntsCamera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swicth_wifi);
        setTitle(R.string.connect_switch_wifi_title);
        setToolbarColor(getResources().getColor(R.color.windowBackground));
        promptView = findViewById(R.id.tvPrompt);
        promptView.setText(Html.fromHtml(getString(R.string.connect_switch_wifi_prompt)));
        // The "uid" extra must name a device that DevicesManager knows, because deviceInfo is
        // dereferenced straight away.
        String uid = getIntent().getStringExtra("uid");
        DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        // The serial number, not the uid, is what gets passed on as "show_did" when the user
        // starts the switch.
        deviceDid = deviceInfo.sn;
        applyModelName(deviceInfo);
        TextView tvNotFlashYellowLight = findView(R.id.tvNotFlashYellowLight);
        tvNotFlashYellowLight.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvNotFlashYellowLight.setOnClickListener(this);
        findView(R.id.btnSwitchWifi).setOnClickListener(this);
        final ImageView animView = findView(R.id.imgAnim);
        // Posting defers the drawable lookup until the view is attached and the queue runs it. The
        // isRunning check keeps an animation that is already running from being kicked again.
        animView.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable animationDrawable = (AnimationDrawable) animView.getDrawable();
                if (!animationDrawable.isRunning())
                    animationDrawable.run();
            }
        });
    }

    /**
     * Checks the model predicates in a fixed order and stores the first match in the static
     * FirmwareChecker.appId, so a device matching several predicates gets the earliest key. When
     * none match, appId keeps whatever value it already had.
     */
    private void applyModelName(DeviceInfo camera) {
        if (camera.isModelHtwo1())
            FirmwareChecker.appId = "yunyi.camera.htwo1";
        else if (camera.isModelH20())
            FirmwareChecker.appId = "h20";
        else if (camera.isModelH19())
            FirmwareChecker.appId = "h19";
        else if (camera.isModelV1())
            FirmwareChecker.appId = "yunyi.camera.v1";
        else if (camera.isModelY20())
            FirmwareChecker.appId = "yunyi.camera.y20";
        else if (camera.isModelMj1())
            FirmwareChecker.appId = "yunyi.camera.mj1";
        else if (camera.isModelY10())
            FirmwareChecker.appId = "y10";
        else if (camera.isModelY19())
            FirmwareChecker.appId = "y19";
        else if (camera.isModelH30())
            FirmwareChecker.appId = "h30";
        else if (camera.isModelCommon())
            FirmwareChecker.appId = "common";
    }

    @Override
    public void onNavigationIconClick(View v) {
        // Both the toolbar icon and Back end here, so leaving always goes through this
        // confirmation.
        getHelper().showDialog(R.string.connect_switch_wifi_exit_dialog, new SimpleDialogCallback() {
            // Cancelling does nothing, so the user stays on this screen.
            @Override
            public void onNegativeClick(SimpleDialogFragment dialog) {

            }

            @Override
            public void onPositiveClick(SimpleDialogFragment dialog) {
                // On confirm, the camera is connected and sent switchWifi with argument 1. The
                // reply and any error code are dropped, and finish runs right after sending
                // without waiting for either.
                camera.connect();
                camera.getCommandHelper().switchWifi(1, new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlCloudStorageResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlCloudStorageResp data) {
                    }

                    @Override
                    public void onError(int errorCode) {

                    }

                });
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Super is not called, so Back never closes the activity directly. Passing null works
        // because the handler ignores its view argument.
        onNavigationIconClick(null);
    }

    @Override
    public void onClick(View v) {
        // The base class sees the click first, and the switch then handles only this screen's two
        // views.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btnSwitchWifi:
                // ConfigWifiActivity is flagged with switchWifi=true and given the serial number
                // as show_did.
                Intent intent = new Intent(this, ConfigWifiActivity.class);
                intent.putExtra("switchWifi", true);
                intent.putExtra("show_did", deviceDid);
                startActivity(intent);
                break;
            case R.id.tvNotFlashYellowLight:
                // The help page for a yellow light that does not flash is picked by region: a
                // Chinese-language page when RegionHelper.isChina() is true, and an English one
                // otherwise.
                if (RegionHelper.isChina()) {
                    WebViewActivity.a(this, "", "http://www.camera-vendor.example/home_faq/result/wifiyltwinkle?lang=cn");
                } else {
                    WebViewActivity.a(this, "", "http://faq.us.camera-vendor.example/result/wifiyltwinkle?lang=en");
                }
                break;
        }
    }
}

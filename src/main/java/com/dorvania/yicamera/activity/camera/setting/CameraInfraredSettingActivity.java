/*
 * Lets the user pick the camera's infrared mode (automatic, on or off) and passes the chosen mode
 * back to the screen that opened it. onCreate finds the device by the "uid" extra, connects its
 * camera and marks the current mode, taken from cached device info or fetched from the camera. A
 * row tap sends a set command, and only a successful reply updates the images and the stored mode.
 * Leaving through the toolbar or back button returns that mode as a result only when it differs
 * from the "InfraredID" extra the caller passed in.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

public class CameraInfraredSettingActivity extends SimpleBarRootActivity implements View.OnClickListener {
    /**
     * Clickable rows, one per mode; each click goes to onClick, which maps the row to a mode code.
     */
    private RelativeLayout rlAutoSwithInfrared;
    private RelativeLayout rlOpenInfrared;
    private RelativeLayout rlCloseInfrared;

    /**
     * Selection markers; updateModeView selects exactly one of them for a known mode code.
     */
    private ImageView ivAutoSwith;
    private ImageView ivOpenInfrared;
    private ImageView ivCloseInfrared;

    /**
     * Stays -1 until a set command succeeds, so backing out without a successful change returns no
     * result.
     */
    private int infraredMode = -1;
    /**
     * Device id from the "uid" intent extra, used to look up the stored device record.
     */
    private String uid;
    private DeviceInfo deviceInfo;
    /**
     * Camera handle shared by onCreate and setInfraredMode; connect is called on it before any
     * command is sent.
     */
    private AntsCamera camera;

    /**
     * @ClassName: CameraInfraredSettingActivity
     * @Description: Infrared settings interface
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while this screen is in front, so it does not sleep during the
        // command round trip.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_camera_infrared_setting);
        setTitle(R.string.camera_infrared_setting);

        uid = this.getIntent().getStringExtra("uid");

        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);

        camera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        camera.connect();

        initViews();

        // Cached device info avoids a round trip; only when it is absent is a loading dialog shown
        // and the info requested.
        if (camera.getCameraInfo().deviceInfo != null) {
            updateDeviceInfo(camera.getCameraInfo().deviceInfo);
        } else {
            // Dialog id 1 pairs with dismissLoadingDialog(1) in both callbacks below.
            showLoadingDialog(1);
            camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse<SMsgAVIoctrlDeviceInfoResp>() {
                @Override
                public void onResult(SMsgAVIoctrlDeviceInfoResp result) {
                    dismissLoadingDialog(1);
                    AntsLog.d("CameraInfraredSettingActivity", "get device info return success.");
                    updateDeviceInfo(result);
                }

                @Override
                public void onError(int errno) {
                    // On error updateModeView is never called, so the images keep the state the
                    // layout gave them.
                    dismissLoadingDialog(1);
                    AntsLog.d("CameraInfraredSettingActivity", "get device info return error:" + errno);
                }
            });
        }
    }

    /**
     * @ClassName: CameraInfraredSettingActivity
     * @Description: initialization view
     */
    private void initViews() {
        rlAutoSwithInfrared = (RelativeLayout) findViewById(R.id.rlAutoSwithInfrared);
        rlOpenInfrared = (RelativeLayout) findViewById(R.id.rlOpenInfrared);
        rlCloseInfrared = (RelativeLayout) findViewById(R.id.rlCloseInfrared);

        ivAutoSwith = (ImageView) findViewById(R.id.ivAutoSwith);
        ivOpenInfrared = (ImageView) findViewById(R.id.ivOpenInfrared);
        ivCloseInfrared = (ImageView) findViewById(R.id.ivCloseInfrared);

        rlAutoSwithInfrared.setOnClickListener(this);
        rlOpenInfrared.setOnClickListener(this);
        rlCloseInfrared.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * @ClassName: CameraInfraredSettingActivity
     * @Description: click event
     */
    @Override
    public void onClick(View view) {
        // Rows map to codes out of layout order: auto row sends 1, open row sends 3, close row
        // sends 2.
        switch (view.getId()) {
            case R.id.rlAutoSwithInfrared:
                setInfraredMode(1);
                break;
            case R.id.rlOpenInfrared:
                setInfraredMode(3);
                break;
            case R.id.rlCloseInfrared:
                setInfraredMode(2);
                break;
            default:
                break;
        }
    }

    /**
     * @param mode 1: automatic mode, 2: infrared off, 3: infrared on
     * @ClassName: CameraInfraredSettingActivity
     * @Description: set infrared mode
     */
    private void setInfraredMode(final int mode) {
        // The loading indicator is dismissed in both callbacks, so a reply of either kind clears
        // it.
        this.showLoading();
        camera.getCommandHelper().setDayNight(mode, new CameraCommandHelper.OnCommandResponse<SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(SMsgAVIoctrlDeviceInfoResp result) {
                CameraInfraredSettingActivity.this.dismissLoading();
                // The view and infraredMode change only after the camera confirms, so a failed
                // command leaves the previous selection shown.
                updateModeView(mode);
                infraredMode = mode;
            }

            @Override
            public void onError(int errno) {
                // Failure leaves infraredMode at its last confirmed value, or -1 if nothing has
                // succeeded yet.
                CameraInfraredSettingActivity.this.dismissLoading();
            }
        });
    }


    /**
     * @param mode 1: automatic mode, 2: infrared off, 3: infrared on
     * @ClassName: CameraInfraredSettingActivity
     * @Description: Display Settings interface
     */
    private void updateModeView(int mode) {
        // Codes 1, 2 and 3 each select one image and clear the other two; any other value matches
        // no case and leaves all three unchanged.
        switch (mode) {
            case 1:
                ivAutoSwith.setSelected(true);
                ivOpenInfrared.setSelected(false);
                ivCloseInfrared.setSelected(false);
                break;
            case 2:
                ivAutoSwith.setSelected(false);
                ivOpenInfrared.setSelected(false);
                ivCloseInfrared.setSelected(true);
                break;
            case 3:
                ivAutoSwith.setSelected(false);
                ivOpenInfrared.setSelected(true);
                ivCloseInfrared.setSelected(false);
                break;
        }
    }

    /**
     * @param info  Return information from the machine
     * @ClassName: CameraInfraredSettingActivity
     * @Description: update device information
     */
    private void updateDeviceInfo(SMsgAVIoctrlDeviceInfoResp info) {
        // The camera's day_night_mode uses the same 1/2/3 codes that setInfraredMode sends, so it
        // can be passed straight to updateModeView.
        if (info != null) {
            AntsLog.d("CameraInfraredSettingActivity", "day_night_mode=" + info.day_night_mode);
            updateModeView(info.day_night_mode);
        }
    }

    /**
     * @ClassName: CameraInfraredSettingActivity
     * @Description: the toolbar back button click event
     */
    @Override
    public void onNavigationIconClick(View view) {
        // Example: the caller passes InfraredID 1 and the user sets 3 successfully, so the result
        // is RESULT_OK with 3; if the user then sets 1 again, the values match and the screen just
        // finishes. A missing extra reads as -1, a case already caught by the first test.
        if (infraredMode == -1 || getIntent().getIntExtra("InfraredID", -1) == infraredMode) {
            finish();
        } else {
            Intent intent = new Intent();
            intent.putExtra("InfraredID", infraredMode);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    /**
     * @ClassName: CameraInfraredSettingActivity
     * @Description: back event
     */
    @Override
    public void onBackPressed() {
        // Routes the hardware back key through the same result logic as the toolbar button.
        onNavigationIconClick(null);
    }
}

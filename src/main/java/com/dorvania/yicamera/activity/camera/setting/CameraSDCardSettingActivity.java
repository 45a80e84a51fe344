/*
 * Shows a camera's SD card capacity and status and lets the user format or unmount the card. The
 * launching intent supplies the device uid plus the card's total size, free size and whether
 * unmount is offered. initViews draws the capacity bar, the size text and the status subtitle from
 * these fields and deviceInfo.shareCount. Both card commands go through the camera's command
 * helper. Their success callbacks store the returned status and sizes, then close the screen:
 * unmount returns RESULT_OK, and format jumps back to MainActivity.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.view.LabelLayout;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.log.AntsLog;

public class CameraSDCardSettingActivity extends SimpleBarRootActivity implements View.OnClickListener {
    private AntsCamera antsCamera;
    private DeviceInfo deviceInfo;
    /**
     * Total and free card size, taken from the intent and later replaced by command responses;
     * both default to 0 when the extra is absent.
     */
    private int sdTotalSize;
    private int sdFreeSize;
    private boolean sdUmoutSupport;

    private LabelLayout llUmountSDcard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_sdcard_setting);
        setTitle(R.string.camera_setting_storage_situation);

        Intent intent = getIntent();
        String uid = intent.getStringExtra("uid");
        deviceInfo = DevicesManager.getInstance().getDeviceInfo(uid);
        // The camera object is resolved once here and reused by both card commands.
        antsCamera = CameraManagerProxy.getCamera(deviceInfo.toP2PDevice());
        sdTotalSize = intent.getIntExtra("sdTotalSize", 0);
        sdFreeSize = intent.getIntExtra("sdFreeSize", 0);
        sdUmoutSupport = intent.getBooleanExtra("sdUmoutSupport", false);


        initViews();

        // The unmount row is visible only for V2 devices whose intent flagged unmount support;
        // every other case hides it.
        if (deviceInfo.isV2Device()) {
            if (sdUmoutSupport) {
                llUmountSDcard.setVisibility(View.VISIBLE);
            } else {
                llUmountSDcard.setVisibility(View.GONE);
            }
        } else {
            llUmountSDcard.setVisibility(View.GONE);
        }

        if (deviceInfo.isV2Device()) {
            findView(R.id.tvSDVolumeHint).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the views, wires the click listeners and fills the size and status views. It runs
     * again after a successful format, so it must stay safe to call more than once.
     */
    private void initViews() {
        ProgressBar barSDcardSize = (ProgressBar) findViewById(R.id.barSDcardSize);
        TextView tvSDcardSize = (TextView) findViewById(R.id.tvSDCardSize);
        LabelLayout llFormatSDcard = findView(R.id.llFormatSDcard2);
        llUmountSDcard = (LabelLayout) findViewById(R.id.llUmountSDcard);
        llUmountSDcard.setEnabled(true);
        llUmountSDcard.setOnClickListener(this);
        // With a zero or negative total the bar and size text are left as laid out, which also
        // avoids a meaningless bar maximum. Example: total 2097152 and free 524288 give max
        // 2097152 and secondary progress 1572864, the used part. The text gets 0.5 and 2.0 because
        // both values are divided by 1048576 (2^20).
        if (sdTotalSize > 0) {
            barSDcardSize.setMax(sdTotalSize);
            barSDcardSize.setSecondaryProgress(sdTotalSize - sdFreeSize);
            tvSDcardSize.setText(String.format(getString(R.string.sdcard_size), sdFreeSize / 1048576f, sdTotalSize / 1048576f));
        }

        llFormatSDcard.setEnabled(true);
        llFormatSDcard.setOnClickListener(this);
        View llSDCardSize = findViewById(R.id.llSDCardSize);
        llSDCardSize.setVisibility(View.VISIBLE);
        // shareCount holds the card status code here. Codes 0 to 4 only change the format row's
        // subtitle. Any other value except 5 leaves the subtitle as laid out.
        switch (deviceInfo.shareCount) {
            case 0:
                llFormatSDcard.getSubtitleView().setText(R.string.sdcard_normal);
                break;
            case 1: // 存储速度慢
                llFormatSDcard.getSubtitleView().setText(R.string.sdcard_slow);
                break;
            case 2: //文件系统
                llFormatSDcard.getSubtitleView().setText(R.string.sdcard_need_format);
                break;
            case 3: // 格式化失败
                llFormatSDcard.getSubtitleView().setText(R.string.sdcard_format_fail);
                break;
            case 4: //存储空间不足
                llFormatSDcard.getSubtitleView().setText(R.string.sdcard_small);
                break;
            // Status 5 hides the size row and its divider, disables formatting and greys the row
            // title.
            case 5:
                llSDCardSize.setVisibility(View.GONE);
                findViewById(R.id.lineFormat).setVisibility(View.GONE);
                llFormatSDcard.setEnabled(false);
                llFormatSDcard.getTitleView().setTextColor(getResources().getColor(R.color.label_subtitle_color));
                llFormatSDcard.getSubtitleView().setText(R.string.sdcard_not_find);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llFormatSDcard2:
                formatSdcard();
                break;
            case R.id.llUmountSDcard:
                AntsLog.d("CameraSDCardSettingActivity", "llUmountSDcard");
                umountSdcard();
                break;
        }
    }

    /**
     * 设置卸载TF卡,下发指令
     */
    private void umountSdcard() {
        // The loading indicator stays up until one of the two callbacks dismisses it.
        showLoading();
        antsCamera.connect();
        antsCamera.getCommandHelper().setUmountSDcard(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
            @Override
            public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp smsgAVIoctrlDeviceInfoResp) {
                // Logs the status as it was before the response overwrites it below.
                AntsLog.d("CameraSDCardSettingActivity", "sdStatus=" + deviceInfo.shareCount);
                dismissLoading();
                deviceInfo.shareCount = smsgAVIoctrlDeviceInfoResp.tfstat;
                sdTotalSize = smsgAVIoctrlDeviceInfoResp.total;
                sdFreeSize = smsgAVIoctrlDeviceInfoResp.free;
                // Tells the caller the card state changed, so it can refresh before this screen
                // closes.
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onError(int errorCode) {
                AntsLog.d("CameraSDCardSettingActivity", "onError");
                // On failure the screen stays open and no fields change, so the user can try
                // again.
                dismissLoading();
            }
        });
    }

    private void formatSdcard() {
        // V2 devices get a different confirmation text.
        int messageId = deviceInfo.isV2Device() ? R.string.winexperience_ensure_format_tfcard_info_v2 : R.string.winexperience_ensure_format_tfcard_info;
        getHelper().showConfirmDialog(messageId, new SimpleDialogCallback() {
            @Override
            public void onConfirm(SimpleDialogFragment dialog) {
                showLoading();
                antsCamera.getCommandHelper().formatTfCard(new CameraCommandHelper.OnCommandResponse<AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp>() {
                    @Override
                    public void onResult(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp result) {
                        CameraSDCardSettingActivity.this.dismissLoading();
                        deviceInfo.shareCount = result.tfstat;
                        sdTotalSize = result.total;
                        sdFreeSize = result.free;
                        // Redraws with the returned status and sizes before the screen is left.
                        initViews();
                        // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity and drops
                        // the activities above it, instead of stacking a new copy.
                        Intent intent = new Intent(CameraSDCardSettingActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                        // The follow-up message differs for V2 and other devices, and is shown
                        // after finish() has been called.
                        if (deviceInfo.isV2Device())
                            getHelper().showMessage(R.string.format_in_process_please_wait);
                        else
                            getHelper().showMessage(R.string.format_success_wait_restart);
                    }

                    @Override
                    public void onError(int error) {
                        CameraSDCardSettingActivity.this.dismissLoading();
                    }
                });
                // The confirmed-format statistic is sent as soon as the command is issued, before
                // any result arrives. Cancelling sends false.
                StatisticHelper.sendFormatResult(CameraSDCardSettingActivity.this, true);
            }

            @Override
            public void onCancel(SimpleDialogFragment dialog) {
                StatisticHelper.sendFormatResult(CameraSDCardSettingActivity.this, false);
            }
        });
    }
}

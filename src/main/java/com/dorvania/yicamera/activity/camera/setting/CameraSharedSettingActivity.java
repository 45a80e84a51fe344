/*
 * Settings screen for a camera that has been shared with the current user. It looks up the device
 * from the "uid" extra, shows its nickname and offers a remove button. Pressing the button opens a
 * confirm dialog. Confirming asks DeviceShareManager to revoke the share as the invitee, with a
 * loading indicator shown during the request. On success it posts an ExitEvent and returns to
 * MainActivity; on failure it shows a message and stays open.
 */
package com.dorvania.yicamera.activity.camera.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.ExitEvent;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.view.LabelLayout;

public class CameraSharedSettingActivity extends SimpleBarRootActivity {
    private DeviceInfo deviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_shared_setting);
        setTitle(R.string.camera_setting);

        // The line that sets the nickname reads a field of the found device, so this uid must
        // match a device that DevicesManager already knows.
        String uid = getIntent().getStringExtra("uid");
        deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);

        TextView cameraNameView = (TextView) ((LabelLayout) findView(R.id.llCameraName)).getDescriptionView();
        // Caps the description width at about 10 ems so a long nickname stays within the label
        // row.
        cameraNameView.setMaxEms(10);
        cameraNameView.setText(deviceInfo.nickName);
        ((Button) findView(R.id.btnCameraRemove)).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCameraRemove:
                confirmRemove();
                break;
        }
    }

    private void confirmRemove() {
        getHelper().showConfirmDialog(R.string.device_share_msg_remove_camera, new SimpleDialogCallback() {
            @Override
            public void onConfirm(SimpleDialogFragment dialog) {
                removeDevice(deviceInfo);
            }

            @Override
            public void onCancel(SimpleDialogFragment dialog) {
            }
        });
    }

    private void removeDevice(DeviceInfo deviceInfo) {
        showLoading();
        // The callback dismisses the loading indicator before it checks the outcome, so the
        // indicator is cleared on both success and failure.
        DeviceShareManager.getInstance().revokeDeviceShareByInvitee(deviceInfo.uid, new DeviceShareManager.ResultCallback<Boolean>() {
            @Override
            public void onResult(boolean succeeded, int errorCode, Boolean data) {
                dismissLoading();
                if (succeeded) {
                    RxBus.getInstance().post(new ExitEvent());
                    Intent intent = new Intent(CameraSharedSettingActivity.this, MainActivity.class);
                    // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivity through
                    // onNewIntent and finishes every activity above it, instead of starting a
                    // second MainActivity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    getHelper().showMessage(R.string.failed_to_remove_device);
                }
            }
        });
    }
}

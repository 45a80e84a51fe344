/*
 * Shows one group device's name, picture and enabled switch, and lets the user turn the device on
 * or off or remove it from the group. onCreate copies the group id, device uid, state and name
 * from the launching intent into fields, and initViews then binds them to the views. Every toggle,
 * from the switch or from a row tap, goes through onSwitchChanged: turning on sends the update at
 * once, and turning off first asks for confirmation. A confirmed change or removal calls the group
 * manager and, on success, queues a sync of the device. A failed or cancelled change puts devState
 * and the switch back.
 */
package com.dorvania.yicamera.activity.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.UserGroupManager;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.syvolin.log.AntsLog;

import java.io.File;

/**
 * 修改详情
 */

public class UserGroupsDevicesManageSelectedActivity extends SimpleBarRootActivity implements com.dorvania.yicamera.view.OnSwitchChangedListener{

    /**
     * Row holding the switch; its indicator view is the zjSwitch, and a tap on the whole row also
     * toggles it.
     */
    private LabelLayout switchLayout;
    private TextView deviceNameView;
    private ImageView deviceImage;

    private zjSwitch switchView;
    private Button removeButton;

    private Intent intent;

    /**
     * These four values come only from the launching intent; devState 1 checks the switch, and any
     * other value, including the default 0 when the extra is missing, leaves it unchecked.
     */
    private String devUid;
    private String groupId;
    private int devState;
    private String devName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an intent the four fields stay null or 0, so the name, the picture and the
        // server calls below are all skipped.
        intent = getIntent();
        if(intent != null)
        {
            groupId = intent.getStringExtra("USER_GROUP_GROUPID");
            devUid = intent.getStringExtra("USER_GROUP_DEV_UID");
            devState = intent.getIntExtra("USER_GROUP_DEV_STATE",0);
            devName = intent.getStringExtra("USER_GROUP_DEV_NAME");
        }
        setTitle(R.string.user_own_groups_setting_devices_manage_title);
        setContentView(R.layout.activity_user_groups_devices_selected_manager);
        initViews();
    }

    private void initViews() {
        deviceImage = (ImageView) findContentView(R.id.ivDevice);

        switchLayout = (LabelLayout) findContentView(R.id.llSwitch);

        deviceNameView = (TextView) findContentView(R.id.tvDeviceName);
        removeButton  = (Button)findViewById(R.id.btnRemove);

        // The row's indicator must be a zjSwitch for this cast; switch events reach
        // onSwitchChanged, and row and button taps reach onClick.
        switchView = (zjSwitch)switchLayout.getIndicatorView();
        switchView.setOnSwitchChangedListener(this);


        switchLayout.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        if(devState == 1)
        {
            switchView.setChecked(true);
        }else{
            switchView.setChecked(false);
        }

        if (!TextUtils.isEmpty(devName)) {
            deviceNameView.setText(devName);
        }

        // The picture is looked up only when both ids are present; otherwise the layout's default
        // image stays.
        if( !TextUtils.isEmpty(devUid) && !TextUtils.isEmpty(groupId)) {
            String picPath = CloudApi2.getGroupDevicePicPath(groupId, devUid);
            if (new File(picPath).exists()) {
                // Glide also loads a half-size thumbnail, and it skips its disk and memory caches,
                // so each load reads the file again. If decoding fails it falls back to the
                // default camera drawable.
                com.bumptech.glide.Glide.with(this)
                        .load(picPath)
                        .asBitmap()
                        .thumbnail(0.5f)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .error(R.drawable.img_camera_pic_def)
                        .dontAnimate()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                deviceImage.setImageBitmap(resource);
                            }
                        });
            } else {
                // With no file on disk the default camera image is shown.
                deviceImage.setImageResource(R.drawable.img_camera_pic_def);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRemove:
                showRemoveDialog();
                break;
            case R.id.llSwitch:
                // A row tap reports the value the switch would take before flipping it, so the
                // same confirm and rollback rules apply as for a direct switch change; e.g. a
                // checked switch reports false, which opens the close dialog.
                onSwitchChanged(switchView,!switchView.isChecked());
                switchView.setChecked(!switchView.isChecked());
                break;
        }
    }

    /**
     * 删除设备
     */
    private void removeDevice()
    {
        // Nothing is sent when either id is empty; on success the device is queued for sync and
        // the screen closes, on error only a toast is shown and the screen stays.
        if(!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(devUid)){
            UserGroupManager.getInstance().deleteGroupDev(groupId, devUid, new CloudCallback<String>() {
                @Override
                public void onSuccess(int resultCode, String responseData) {
                    DevicesManager.getInstance().queueDeviceSync(devUid);
                    finish();
                }

                @Override
                public void onError(int errorId, Bundle bundle) {
                    getHelper().showToast(R.string.set_failed);
                }
            });
        }
    }

    /**
     * 设备开关（启用状态）
     */
    @Override
    public void onSwitchChanged(zjSwitch title, boolean status) {
        // Only events from this screen's switch are handled; status true updates at once, while
        // status false waits for the confirm dialog.
        if (title == switchView) {
            AntsLog.d("UserGroupsDevicesManageSelectedActivity","status="+status);
            if (status) {
                updateDeviceState(status);
            } else {
                showCloseDialog(status);
            }
        }
    }


    /**
     * 删除设备dialog
     */
    private void  showRemoveDialog() {
        getHelper().showConfirmDialog(getString(R.string.user_own_groups_setting_devices_remove_camera_dialog),
                getString(R.string.cancel),
                getString(R.string.ok),
                new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment fragment) {
            }

            @Override
            public void onConfirm(SimpleDialogFragment fragment) {
                removeDevice();
            }
        });
    }

    /**
     * 关闭设备通知dialog
     */
    private void showCloseDialog(final boolean status) {
        // Cancel flips devState and the switch back, undoing the change the user just made;
        // confirm sends status to the server.
        getHelper().showConfirmDialog(getString(R.string.user_own_groups_setting_devices_close_camera_dialog),
                getString(R.string.cancel),
                getString(R.string.ok),
                new SimpleDialogCallback() {
            @Override
            public void onCancel(SimpleDialogFragment fragment) {
                dismissLoading();
                devState = devState ==1? 0:1;
                switchView.setChecked(!switchView.isChecked());
            }

            @Override
            public void onConfirm(SimpleDialogFragment fragment) {
                updateDeviceState(status);
            }
        });
    }

    /**
     * The update needs the group id, name and uid; if any is empty, no request is sent, no loading
     * indicator appears and devState keeps its old value.
     */
    private void updateDeviceState(final boolean status) {
        //修改设备状态,接口
        if(!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(devName) && !TextUtils.isEmpty(devUid))
        {
            showLoading();
            // devState is set before the request so the server call and the callbacks share the
            // new value: true becomes 1, false becomes 0.
            if(status)
            {
                devState = 1;
            }else{
                devState = 0;
            }

            UserGroupManager.getInstance().updateGroupDevInfo(groupId, devUid,devName,devState, new CloudCallback<String>()
            {
                @Override
                public void onSuccess(int resultCode, String responseData) {
                    dismissLoading();
                    // The new state is written back into the held launch intent, and the device is
                    // queued for sync.
                    intent.putExtra("USER_GROUP_DEV_STATE",devState);
                    DevicesManager.getInstance().queueDeviceSync(devUid);
                }

                @Override
                public void onError(int errorId, Bundle bundle) {
                    dismissLoading();
                    // On failure the early change is undone: devState flips back (1 to 0 or 0 to
                    // 1) and the switch is inverted again.
                    devState = devState ==1? 0:1;
                    switchView.setChecked(!switchView.isChecked());
                }
            });
        }
    }
}

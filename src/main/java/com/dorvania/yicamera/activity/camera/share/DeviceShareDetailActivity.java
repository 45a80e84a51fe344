/*
 * Shows one accepted share of a camera and lets the owner rename the invitee's remark, switch
 * three permissions, or revoke the share. The device uid and the parcelled share detail both come
 * from the intent built by the share list. loadShareDetail fills the views from them, so it must
 * run after initViews. sharePermission holds the current permission bits: each switch change edits
 * one bit and sends the whole set to the server. A successful revoke finishes the screen, and the
 * list reloads on resume.
 */
package com.dorvania.yicamera.activity.camera.share;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.deviceshare.DeviceShareDetail;
import com.dorvania.yicamera.bean.deviceshare.PermissionFlags;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.util.TimeUtil;
import com.dorvania.yicamera.view.LabelLayout;
import com.dorvania.yicamera.view.zjSwitch;
import com.bumptech.glide.Glide;
import com.syvolin.log.AntsLog;

public class DeviceShareDetailActivity extends SimpleBarRootActivity implements com.dorvania.yicamera.view.OnSwitchChangedListener {
    /**
     * Device uid from the intent; sent with every permission and revoke request alongside the
     * invitee's user id.
     */
    private String uid;
    private DeviceShareDetail shareDetail;

    /**
     * Mutable copy of the share's permission bits, created in loadShareDetail; onSwitchChanged
     * relies on it being set.
     */
    private PermissionFlags sharePermission;

    // views for user info
    private TextView lastAccessTimeView;
    private TextView accessCountView;
    private TextView userIdView;
    private EditText nicknameEdit;
    private ImageView avatarView;
    private ImageButton remarkButton;
    // views for setting user permission
    private zjSwitch permissionVideoSwitch;
    private zjSwitch permissionControlSwitch;
    private zjSwitch permissionReceiveMessageSwitch;

    /**
     * False at start, so the first tap on the remark button enters editing and the next one saves.
     */
    private boolean editingRemark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.device_share_detail_title);
        setContentView(R.layout.activity_device_share_detail);
        initViews();
        loadShareDetail();
    }

    private void initViews() {
        LabelLayout llPermissionVideo = (LabelLayout) findContentView(R.id.llPermissionVideo);
        LabelLayout llPermissionControl = (LabelLayout) findContentView(R.id.llPermissionControl);
        LabelLayout llPermissionReceiveMessage = (LabelLayout) findContentView(R.id.llPermissionReceiveMessage);

        permissionVideoSwitch = (zjSwitch) llPermissionVideo.getIndicatorView();
        permissionControlSwitch = (zjSwitch) llPermissionControl.getIndicatorView();
        permissionReceiveMessageSwitch = (zjSwitch) llPermissionReceiveMessage.getIndicatorView();
        permissionVideoSwitch.setOnSwitchChangedListener(this);
        permissionControlSwitch.setOnSwitchChangedListener(this);
        permissionReceiveMessageSwitch.setOnSwitchChangedListener(this);

        Button btnDeviceShareCancel = (Button) findContentView(R.id.btnDeviceShareCancel);
        btnDeviceShareCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelShare();
            }
        });

        lastAccessTimeView = (TextView) findContentView(R.id.tvLastAccessTime);
        accessCountView = (TextView) findContentView(R.id.tvAccessCount);
        userIdView = (TextView) findContentView(R.id.tvUserId);
        nicknameEdit = (EditText) findContentView(R.id.etNickname);
        avatarView = (ImageView) findContentView(R.id.ivAvatar);
        remarkButton = (ImageButton) findContentView(R.id.ibDeviceShareRemark);
        final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        remarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving disables the field and hides the keyboard before sending. editingRemark
                // returns to false even when modifyRemark refuses an empty remark, so the user
                // must tap again to edit.
                if (editingRemark) {
                    remarkButton.setImageResource(R.drawable.ic_device_edit);
                    nicknameEdit.setEnabled(false);
                    inputMethodManager.hideSoftInputFromWindow(nicknameEdit.getWindowToken(), 0);
                    String remark = nicknameEdit.getText().toString().trim();
                    modifyRemark(shareDetail.userId, remark);
                    editingRemark = false;
                } else {
                    // Entering edit mode swaps in the save icon, enables the field and opens the
                    // keyboard on it.
                    remarkButton.setImageResource(R.drawable.ic_device_edit_save);
                    nicknameEdit.setEnabled(true);
                    nicknameEdit.requestFocus();
                    inputMethodManager.showSoftInput(nicknameEdit, 0);
                    editingRemark = true;
                }
            }
        });
    }

    private void loadShareDetail() {
        uid = getIntent().getStringExtra("uid");
        DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
        // Devices whose isNotY10() is false get a different subtitle under the video permission.
        if (!deviceInfo.isNotY10()) {
            LabelLayout llPermissionVideo = (LabelLayout) findContentView(R.id.llPermissionVideo);
            llPermissionVideo.getSubtitleView().setText(R.string.device_share_permission_video_subtitle_y10);
        }

        shareDetail = getIntent().getParcelableExtra("DEVICE_SHARE_INVITATION_INFO");
        // With no accesses, the last-access line shows the "none" text instead of a formatted
        // time; the count line always shows the raw count.
        if (shareDetail.accessCount > 0) {
            lastAccessTimeView.setText(String.format(getString(R.string.device_share_last_access_time), TimeUtil.formatDateTime(shareDetail.lastAccessTime * 1000L)));
        } else {
            lastAccessTimeView.setText(String.format(getString(R.string.device_share_last_access_time), getString(R.string.device_share_last_access_time_none)));
        }
        accessCountView.setText(String.format(getString(R.string.device_share_access_count), shareDetail.accessCount + ""));
        userIdView.setText(shareDetail.userId);
        if (!TextUtils.isEmpty(shareDetail.nickname)) {
            // Nicknames longer than 15 characters are cut to their first 15, and the cursor is
            // placed at the length of the trimmed text.
            if (shareDetail.nickname.length() > 15) {
                nicknameEdit.setText(shareDetail.nickname.substring(0, 15));
            } else {
                nicknameEdit.setText(shareDetail.nickname);
            }
            nicknameEdit.setSelection(nicknameEdit.getText().toString().trim().length());
        }
        if (!TextUtils.isEmpty(shareDetail.avatarUrl)) {
            Glide.with(DeviceShareDetailActivity.this).load(shareDetail.avatarUrl).asBitmap().placeholder(R.drawable.ic_user_def).dontAnimate().into(avatarView);
        }
        // With an empty permission string all permissions start switched off.
        if (!TextUtils.isEmpty(shareDetail.permission)) {
            sharePermission = PermissionFlags.fromBits(Integer.parseInt(shareDetail.permission));
        } else {
            sharePermission = PermissionFlags.fromBits(0);
        }
        // Same bit mapping as the list screen: bit1 video/history, bit3 control, bit2 event
        // messages.
        permissionVideoSwitch.setChecked(sharePermission.bit1 == 1);
        permissionControlSwitch.setChecked(sharePermission.bit3 == 1);
        permissionReceiveMessageSwitch.setChecked(sharePermission.bit2 == 1);
    }

    @Override
    public void onSwitchChanged(zjSwitch zjSwitch, boolean isChecked) {
        // Only the bit for the switch that changed is updated, and the other two keep their
        // values. The mask sent therefore reflects all three switches; for example, turning
        // control on while video and messages are on sends all three set.
        if (zjSwitch == permissionVideoSwitch) {
            sharePermission.bit1 = isChecked ? 1 : 0;
        } else if (zjSwitch == permissionControlSwitch) {
            sharePermission.bit3 = isChecked ? 1 : 0;
        } else if (zjSwitch == permissionReceiveMessageSwitch) {
            sharePermission.bit2 = isChecked ? 1 : 0;
        }
        // toBits turns the flags back into an integer, sent as its decimal string, the same form
        // loadShareDetail parses. The local flag changes before the request returns, and the
        // callback only shows a toast.
        modifyAccessRight(PermissionFlags.toBits(sharePermission) + "");
        zjSwitch.setChecked(isChecked);
    }

    private void modifyRemark(final String inviteeUserId, String inviteeRemark) {
        // A blank remark, checked after the caller's trim, is refused locally with a toast and no
        // request is sent.
        if (TextUtils.isEmpty(inviteeRemark)) {
            getHelper().showToast(R.string.device_share_msg_remark_cannot_be_null);
        } else {
            showLoading();
            DeviceShareManager.getInstance().alterDeviceShareFriendNickname(inviteeUserId, inviteeRemark, new DeviceShareManager.ResultCallback<Boolean>() {
                @Override
                public void onResult(boolean success, int code, Boolean data) {
                    dismissLoading();
                    if (success) {
                        AntsLog.d("DeviceShareDetailActivity", " modify friend remark successfully");
                        getHelper().showToast(R.string.device_share_msg_remark_alter_successful);
                    } else {
                        AntsLog.d("DeviceShareDetailActivity", " modify friend remark failed");
                        getHelper().showToast(R.string.device_share_msg_remark_alter_failed);
                    }
                }
            });
        }
    }

    private void modifyAccessRight(String permissionBits) {
        showLoading();
        // Permission changes are per device and invitee: uid identifies the camera, and
        // shareDetail.userId the invited user.
        DeviceShareManager.getInstance().alterDeviceSharePermission(uid, shareDetail.userId, permissionBits, new DeviceShareManager.ResultCallback<Boolean>() {
            @Override
            public void onResult(boolean success, int code, Boolean data) {
                dismissLoading();
                if (success) {
                    AntsLog.d("DeviceShareDetailActivity", " modify access right successfully");
                    getHelper().showToast(R.string.device_share_msg_right_alter_successful);

                } else {
                    AntsLog.d("DeviceShareDetailActivity", " modify access right failed");
                    getHelper().showToast(R.string.device_share_msg_right_alter_failed);
                }
            }
        });
    }

    private void cancelShare() {
        // Without network only a message is shown, and no confirmation dialog opens.
        if (!getHelper().isNetworkConnected()) {
            getHelper().showMessage(R.string.camera_not_network);
        } else {
            getHelper().showConfirmDialogCancelable(R.string.devshare_invited_delete_prompt, R.string.cancel, R.string.ok, true, new SimpleDialogCallback() {
                @Override
                public void onCancel(SimpleDialogFragment fragment) {
                    fragment.dismiss();
                }

                @Override
                public void onConfirm(SimpleDialogFragment fragment) {
                    showLoading();
                    // Only a successful revoke closes the screen; on failure the screen stays open
                    // with a toast.
                    DeviceShareManager.getInstance().revokeDeviceShare(uid, shareDetail.userId, new DeviceShareManager.ResultCallback<Boolean>() {
                        @Override
                        public void onResult(boolean success, int code, Boolean data) {
                            dismissLoading();
                            if (success) {
                                AntsLog.d("DeviceShareDetailActivity", " cancel share successfully");
                                getHelper().showToast(R.string.device_share_revoke_success);
                                finish();
                            } else {
                                AntsLog.d("DeviceShareDetailActivity", " cancel share failed");
                                getHelper().showToastText(getString(R.string.devshare_invited_delete_fail));
                            }
                        }
                    });
                }
            });
            // The cancel-share click statistic is sent when the dialog opens, whether or not the
            // user confirms.
            StatisticHelper.sendShareClick(DeviceShareDetailActivity.this.getApplication(), StatisticHelper.ShareClickEvent.CANCLE_SHARE);
        }
    }
}

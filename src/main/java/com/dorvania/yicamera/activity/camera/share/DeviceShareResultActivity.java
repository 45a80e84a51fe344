/*
 * Shows an incoming device-share invitation with the inviter's name and lets the user accept or
 * deny it. The intent's share-way extra picks the path. Account invitations go through
 * respondToShare, which sends the accept flag to the share manager, records the outcome in the
 * local message store and returns to the main screen. QR-code invitations are accepted through
 * acceptByQrCode, and denying one just returns to the camera tab without a server call.
 * readIntentExtras must fill the fields before setupViews and the server callbacks read them.
 * Failures turn server error codes into a message dialog and a statistics event.
 */
package com.dorvania.yicamera.activity.camera.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.DeviceShareDbManager;
import com.dorvania.yicamera.activity.MainActivity;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.base.StatisticHelper;
import com.dorvania.yicamera.base.DeviceShareManager;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.syvolin.log.AntsLog;

/**
 * 接收分享的页面
 */
public class DeviceShareResultActivity extends SimpleBarRootActivity {
    /**
     * Share token handed to the share manager on both the account and QR-code paths; null when the
     * extra is absent.
     */
    private String token;
    private String ownerName;
    /**
     * Id of the locally stored share message, whose state is updated after an account-way response
     * succeeds.
     */
    private String messageId;

    /**
     * True only when the DEVICE_SHARE_WAY extra equals "DEVICE_SHARE_WAY_ACCOUNT" exactly; a
     * missing or different value selects the QR-code path.
     */
    private boolean isAccountWay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setNavigationIconResource(R.drawable.ic_camera_connection_back);
        // Keeps the display on while this page is in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_device_share_result);
        setTitle(getString(R.string.device_share_result_title));
        setBaseLineVisible(true);
        // Must come before setupViews, which puts ownerName into the text view.
        readIntentExtras();
        setupViews();
    }

    private void readIntentExtras() {
        Intent data = getIntent();
        token = data.getStringExtra("DEVICE_SHARE_TOKEN");
        ownerName = data.getStringExtra("DEVICE_SHARE_OWNER_NAME");
        messageId = data.getStringExtra("DEVICE_SHARE_MESSAGE_ID");
        // Calling equals on the constant avoids a NullPointerException when the extra is missing.
        isAccountWay = "DEVICE_SHARE_WAY_ACCOUNT".equals(data.getStringExtra("DEVICE_SHARE_WAY"));
    }


    private void setupViews() {
        TextView nickNameText = (TextView) findView(R.id.tvInviterName);
        nickNameText.setText(ownerName);
        TextView subTitleText = (TextView) findView(R.id.tvCameraDescription);
        subTitleText.setText(R.string.device_share_accept_subtitle);
        ((TextView) findViewById(R.id.btnInvitationAccept)).setOnClickListener(this);
        ((Button) findView(R.id.btnInvitationDeny)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Accept on the account path calls respondToShare(true) and on the QR path calls
        // acceptByQrCode. Deny on the account path calls respondToShare(false), while deny on the
        // QR path only navigates back to the camera tab.
        switch (v.getId()) {
            case R.id.btnInvitationAccept:
                if (!isAccountWay) {
                    acceptByQrCode();
                } else {
                    respondToShare(true);
                }
                break;
            case R.id.btnInvitationDeny:
                if (isAccountWay) {
                    respondToShare(false);
                } else {
                    goToMainPage(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and removes activities
     * above it instead of stacking a new one. The extra selects the tab: true opens the camera tab
     * and false opens the my tab.
     */
    private void goToMainPage(boolean cameraTab) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (cameraTab) {
            intent.putExtra("main_fragment", R.id.rbCameraTab);
        } else {
            intent.putExtra("main_fragment", R.id.rbMyTab);
        }
        // RESULT_OK is set before finish so that a caller waiting for a result sees this page as
        // completed.
        setResult(RESULT_OK);
        startActivity(intent);
        finish();
    }

    /**
     * The loading indicator stays up until the callback, which dismisses it before any branch
     * runs.
     */
    private void respondToShare(final boolean accept) {
        showLoading();
        DeviceShareManager.getInstance().acceptDeviceShareInvitation(token, accept, new DeviceShareManager.ResultCallback<Boolean>() {
            @Override
            public void onResult(boolean success, int error, Boolean isAccepted) {
                dismissLoading();
                if (success) {
                    // An accepted message is stored with state 2 and a denied one with 4. The user
                    // then goes to the camera tab after accepting or the my tab after denying.
                    if (accept) {
                        getHelper().showToast(R.string.device_share_msg_accepted);
                        DeviceShareDbManager.getInstance().updateMessageAccepted(messageId, 2);
                    } else {
                        getHelper().showToast(R.string.device_share_msg_denied);
                        DeviceShareDbManager.getInstance().updateMessageAccepted(messageId, 4);
                    }
                    goToMainPage(accept);
                    AntsLog.d("DeviceShareResultActivity", " acceptDeviceShareAccount success");
                }else {
                    // Only failed accepts are mapped to specific messages; a failed deny shows a
                    // single toast, and the user stays on the page either way.
                    if (accept) {
                        String errorMsg = "";
                        // For example, error 41403 shows the device-existed text and logs
                        // DEVICE_EXISTED. Codes not listed show the generic accept-failed text and
                        // send no statistics event.
                        switch (error) {
                            case 41401:
                                errorMsg = getString(R.string.device_share_expired);
                                StatisticHelper.sendShareDeviceFailure(getApplication(), StatisticHelper.ShareDeviceEvent.TOKEN_EXPIRED);
                                break;
                            case 41402:
                                errorMsg = getString(R.string.devshare_accept_max_count_exceed);
                                StatisticHelper.sendShareDeviceFailure(getApplication(), StatisticHelper.ShareDeviceEvent.EXCEED_MAX_COUNT);
                                break;
                            case 41403:
                                errorMsg = getString(R.string.devshare_accept_device_existed);
                                StatisticHelper.sendShareDeviceFailure(getApplication(), StatisticHelper.ShareDeviceEvent.DEVICE_EXISTED);
                                break;
                            case 41404:
                                errorMsg = getString(R.string.device_share_code_invalid);
                                StatisticHelper.sendShareDeviceFailure(getApplication(), StatisticHelper.ShareDeviceEvent.QRCODE_INVALID);
                                break;
                            case 41409:
                                errorMsg = getString(R.string.devshare_accept_shared_to_self);
                                StatisticHelper.sendShareDeviceFailure(getApplication(), StatisticHelper.ShareDeviceEvent.SHARED_TO_SELF);
                                break;
                            default:
                                errorMsg = getString(R.string.device_share_msg_accept_failed);
                                break;
                        }
                        if (!TextUtils.isEmpty(errorMsg)) {
                            showMessageDialog(errorMsg);
                        }
                    } else {
                        getHelper().showToast(R.string.device_share_msg_denied_failed);
                    }
                    AntsLog.d("DeviceShareResultActivity", " acceptDeviceShareAccount failed");
                }
            }
        });
    }

    /**
     * Unlike the account path, this path does not update the local message store or set a result.
     * On success it opens the camera tab with a success toast.
     */
    private void acceptByQrCode() {
        showLoading();
        DeviceShareManager.getInstance().acceptDeviceShareInvitationQRCode(token, new DeviceShareManager.ResultCallback<Boolean>() {
            @Override
            public void onResult(boolean success, int error, Boolean data) {
                dismissLoading();
                if (success) {
                    openCameraTab();
                    StatisticHelper.sendShareDeviceFailure(getApplication(), StatisticHelper.ShareDeviceEvent.SUCCESS);
                } else {
                    String errorMsg="";
                    // 41404 has no case here, so it falls to default along with any other unlisted
                    // code. It shows the QR-invalid text and logs QRCODE_INVALID.
                    switch (error) {
                        case 41401:
                            errorMsg = getString(R.string.devshare_accept_qrcode_expired);
                            StatisticHelper.sendShareDeviceFailure(getApplication(), StatisticHelper.ShareDeviceEvent.TOKEN_EXPIRED);
                            break;
                        case 41402:
                            errorMsg = getString(R.string.devshare_accept_max_count_exceed);
                            StatisticHelper.sendShareDeviceFailure(getApplication(), StatisticHelper.ShareDeviceEvent.EXCEED_MAX_COUNT);
                            break;
                        case 41403:
                            errorMsg = getString(R.string.devshare_accept_device_existed);
                            StatisticHelper.sendShareDeviceFailure(getApplication(), StatisticHelper.ShareDeviceEvent.DEVICE_EXISTED);
                            break;
                        case 41409:
                            errorMsg = getString(R.string.devshare_accept_shared_to_self);
                            StatisticHelper.sendShareDeviceFailure(getApplication(), StatisticHelper.ShareDeviceEvent.SHARED_TO_SELF);
                            break;
                        default:
                            errorMsg = getString(R.string.devshare_accept_qrcode_invalid);
                            StatisticHelper.sendShareDeviceFailure(getApplication(), StatisticHelper.ShareDeviceEvent.QRCODE_INVALID);
                            break;
                    }
                    showMessageDialog(errorMsg);
                }
            }
        });
    }

    /**
     * Same navigation as goToMainPage(true), but it first shows a success toast and does not call
     * setResult.
     */
    private void openCameraTab() {
        getHelper().showToastMessage(getString(R.string.devshare_accept_add_success));
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("main_fragment", R.id.rbCameraTab);
        startActivity(intent);
        finish();
    }

    /**
     * Both dialog callbacks are empty, so closing the dialog leaves the user on this page to try
     * again or go back.
     */
    private void showMessageDialog(String errorMsg) {
        getHelper().showDialog(errorMsg, R.string.ok, new SimpleDialogCallback() {
            @Override
            public void onConfirm(SimpleDialogFragment dialog) {
            }

            @Override
            public void onCancel(SimpleDialogFragment dialog) {
            }
        });
    }
}

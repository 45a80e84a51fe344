/*
 * Manages WeChat official-account alarm pushes for one camera, identified by the "uid" intent
 * extra, on behalf of the signed-in user. onCreate registers with the WeChat SDK and builds a
 * PlatformApi client from the user's token and secret. One row asks for confirmation, then tells
 * the server to turn pushes off and closes the screen on success. The other row works only when
 * WeChat is installed: it fetches a QR code from the server and passes it to WeChat in a
 * profile-jump request.
 */
package com.dorvania.yicamera.activity.camera.setting.alarm;

import android.os.Bundle;
import android.view.View;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.SimpleBarRootActivity;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.dialog.SimpleDialogCallback;
import com.dorvania.yicamera.fragment.SimpleDialogFragment;
import com.dorvania.yicamera.view.LabelLayout;
import com.tencent.mm.opensdk.modelbiz.JumpToBizProfile;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.syvolin.log.AntsLog;

import org.json.JSONObject;

public class CameraAlarmWeixinPublicActivity extends SimpleBarRootActivity {

    private IWXAPI weixinApi;
    /**
     * Server client used for both the push switch and the QR code request, built once in onCreate.
     */
    private PlatformApi qrCodeApi;

    private String deviceUid;
    /**
     * The user's user name, passed as the first argument of both server calls.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_alarm_weixin_public);
        setTitle(R.string.camera_setting_weixin_alarm_public_title);
        // Made once the activity has its context: the SDK reads the application context from it.
        weixinApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        weixinApi.registerApp("YOUR_WECHAT_APP_ID");
        deviceUid = getIntent().getStringExtra("uid");
        // Precondition: UserManager must hold a user at this point, as its token, secret and user
        // name are read straight away.
        UserInfo userInfo = UserManager.getInstance().getUser();
        userId = UserManager.getInstance().getUser().getUserName();
        qrCodeApi = new PlatformApi(userInfo.getToken(), userInfo.getTokenSecret());
        initListeners();
    }

    private void initListeners() {
        ((LabelLayout) findView(R.id.llWeixinPublicCancel)).setOnClickListener(this);
        ((LabelLayout) findView(R.id.llWeixinPublicChange)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.llWeixinPublicCancel:
                showCancelDialog();
                break;
            case R.id.llWeixinPublicChange:
                // Checked before any network call, so no QR code is requested while WeChat is
                // missing.
                if (getHelper().isWeixinInstalled()) {
                    requestQrCode();
                } else {
                    getHelper().showToast(R.string.camera_alarm_notify_weixin_not_exist);
                }
                break;
            default:
                break;
        }
    }

    private void showCancelDialog() {
        // Only onConfirm acts; cancelling the dialog leaves the push setting as it is.
        getHelper().showConfirmDialog(R.string.weixin_alarm_public_cancel_message,
                R.string.sure, new SimpleDialogCallback() {

                    @Override
                    public void onConfirm(SimpleDialogFragment dialog) {
                        stopWeixinPush();
                    }

                    @Override
                    public void onCancel(SimpleDialogFragment dialog) {
                    }
                });
    }

    /** Turns the WeChat alerts of this camera off; the screen closes once the server took it. */
    private void stopWeixinPush() {
        // Loading id 2 belongs to this request and is dismissed with the same id in both
        // callbacks, while requestQrCode uses id 1.
        showLoading(2);
        // "0" is the value sent to switch pushes off.
        qrCodeApi.setWeixinPush(userId, deviceUid, "0", new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int errorCode, JSONObject jsonObject) {
                dismissLoading(2);
                // Success needs a JSON body whose code is 20000; a missing code reads as 0 through
                // optInt and counts as failure.
                if (jsonObject != null && 20000 == jsonObject.optInt("code")) {
                    finish();
                } else {
                    getHelper().showToast(R.string.set_failed);
                }
            }

            @Override
            public void handleStringResult(int errorCode, String message) {
                dismissLoading(2);
                // A non-JSON reply is treated as a failure.
                getHelper().showToast(R.string.set_failed);
            }
        });
    }

    private void requestQrCode() {
        showLoading(1);
        qrCodeApi.getWeixinQrcode(userId, deviceUid, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int errorCode, JSONObject jsonObject) {
                dismissLoading(1);
                AntsLog.d("CameraAlarmWeixinPublicActivity", "weixin get_qrcode_success:" + jsonObject);
                // Uses the same 20000 success code as stopWeixinPush; any other reply only reaches
                // the log, with no message to the user.
                if (jsonObject != null && jsonObject.has("code") && 20000 == jsonObject.optInt("code")) {
                    String qrcode = jsonObject.optString("qrCode");
                    // Hand the QR code over to WeChat for the official account
                    JumpToBizProfile.Req payLoad = new JumpToBizProfile.Req();
                    payLoad.toUserName = "gh_000000000000";
                    payLoad.profileType = 1;
                    // The server's qrCode field is passed to WeChat unchanged in extMsg.
                    payLoad.extMsg = qrcode;
                    // sendReq hands the request to the installed WeChat app; nothing here waits
                    // for its outcome.
                    weixinApi.sendReq(payLoad);
                }
            }

            @Override
            public void handleStringResult(int errorCode, String message) {
                // The loading indicator is closed, but the user sees no message on this path.
                dismissLoading(1);
                AntsLog.d("CameraAlarmWeixinPublicActivity", "weixin get_qrcode_fail");
            }
        });
    }
}

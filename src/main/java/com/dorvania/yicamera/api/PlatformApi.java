/*
 * Each public call lists its parameters through params and hands them to request, which prepares,
 * signs, sends and logs them using the client, token and secret kept by BaseApiClient; the handler
 * then gets the platform's reply. Several methods are only other names for another call and
 * forward to it, sometimes with fixed arguments. getValidationCode alone skips request, so the
 * captcha is fetched with no parameters and no hmac.
 */
package com.dorvania.yicamera.api;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.LinkedHashMap;

/**
 * 平台接口：账号、登录、注册、密码、验证码、设备密码、推送和分享。
 * Built like ServerApi: the parameters go into a LinkedHashMap in the order below, empty values
 * are dropped, the rest is signed with token + "&" + secret and the signature added as "hmac".
 * Calls made before login (token null) carry no hmac. GET and POST send the parameters in the
 * query or the form body of the platform host of the region; PUT and DELETE send them in the
 * signed url, as ServerApi does.
 */
public class PlatformApi extends BaseApiClient {
    /**
     * Method codes are read only by request; any code other than GET, POST and PUT is sent as
     * DELETE there.
     */
    private static final int GET = 0;
    private static final int POST = 1;
    private static final int PUT = 2;
    private static final int DELETE = 3;

    /**
     * token and secret are kept by BaseApiClient; with a null token every call here goes out
     * without an hmac.
     */
    public PlatformApi(String token, String secret) {
        super(token, secret);
    }

    /**
     * Pairs of name and value, in signing order.
     */
    private static LinkedHashMap<String, String> params(String... namesAndValues) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        // Names and values are read in pairs, and an odd final name with no value is dropped. A
        // repeated name keeps its first place in the order but takes the later value. Null values
        // go into the map as given.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            map.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    private void request(int method, String path, LinkedHashMap<String, String> map, AsyncHttpResponseHandler responseHandler) {
        // Stripping comes before signing, so the hmac covers exactly the parameters that are sent.
        map = removeEmptyValues(map);
        // RequestParams is built from the stripped map, so hmac is the only value added on top of
        // it.
        RequestParams requestParams = new RequestParams(map);
        if (token != null) {
            // hmac is added to the request parameters after signing and is never in map, so it is
            // not part of its own signature.
            requestParams.add("hmac", signParams(map, token + "&" + secret));
        }
        if (method == GET) {
            client.get(buildPltUrl(path), requestParams, responseHandler);
        } else if (method == POST) {
            client.post(buildPltUrl(path), requestParams, responseHandler);
        } else if (method == PUT) {
            client.put(getSignedUrl(path, requestParams), responseHandler);
        } else {
            client.delete(getSignedUrl(path, requestParams), responseHandler);
        }
        // The request is logged after it is handed to the client, with hmac among the logged
        // parameters when a token is set.
        logRequest(path, requestParams);
    }

    //------------------------------------------ 登录、用户信息

    /**
     * 账号登录。data: userid, account, name, img, mobile, token, token_secret, flag (first login).
     */
    public void login(String account, String password, AsyncHttpResponseHandler responseHandler) {
        // seq is "1" in every call that goes through request.
        request(POST, "/v5/users/login", params("seq", "1", "account", account, "password", password), responseHandler);
    }

    /**
     * 手机号或邮箱登录。data as login, with the address under "email".
     */
    public void loginByEmailOrMobile(String account, String password, AsyncHttpResponseHandler responseHandler) {
        request(POST, "/v5/users/mobile/login", params("seq", "1", "account", account, "password", password), responseHandler);
    }

    /**
     * Approves the login of another device whose QR code carried authToken.
     */
    public void verifyAuthToken(String userid, String authToken, AsyncHttpResponseHandler responseHandler) {
        // Sent as PUT, so userid and the scanned authtoken go into the signed url.
        request(PUT, "/v5/users/qrcode/login", params("seq", "1", "userid", userid, "authtoken", authToken), responseHandler);
    }

    /**
     * data: userid, email or account, name, img, mobile, flag.
     */
    public void getUserProp(String userid, AsyncHttpResponseHandler responseHandler) {
        // Sent as GET, so the parameters and the hmac go into the query string.
        request(GET, "/v5/users/prop", params("seq", "1", "userid", userid), responseHandler);
    }

    /**
     * Only the values given are changed; null ones are left out.
     */
    public void updateUserProp(String userid, String name, String img, String mobile, AsyncHttpResponseHandler responseHandler) {
        // For example, a call with only name given sends seq, userid and name, in that order, so
        // the signature covers just those three.
        request(PUT, "/v5/users/prop", params("seq", "1", "userid", userid, "name", name, "img", img, "mobile", mobile), responseHandler);
    }

    /**
     * data: url, where the new user icon is PUT before it is saved with updateUserProp.
     */
    public void getImgUploadUrl(String userid, AsyncHttpResponseHandler responseHandler) {
        request(GET, "/v5/users/img/upload_url", params("seq", "1", "userid", userid), responseHandler);
    }

    /**
     * data: timezone, language, location.
     */
    public void getUserExtInfo(String userid, AsyncHttpResponseHandler responseHandler) {
        request(GET, "/v5/users/extinfo", params("seq", "1", "userid", userid), responseHandler);
    }

    public void setUserExtInfo(String userid, String timezone, String language, String location, AsyncHttpResponseHandler responseHandler) {
        request(PUT, "/v5/users/extinfo", params("seq", "1", "userid", userid, "timezone", timezone,
                "language", language, "location", location), responseHandler);
    }

    public void changePassword(String userid, String oldPassword, String newPassword, AsyncHttpResponseHandler responseHandler) {
        // The old password goes under "password" and the new one under "newpassword".
        request(PUT, "/v5/users/password", params("seq", "1", "userid", userid, "password", oldPassword,
                "newpassword", newPassword), responseHandler);
    }

    /**
     * 注销账号; the password must match (20261 otherwise).
     */
    public void deleteUser(String userid, String password, AsyncHttpResponseHandler responseHandler) {
        // Sent as DELETE, so the password travels in the signed url.
        request(DELETE, "/v5/users", params("seq", "1", "userid", userid, "password", password), responseHandler);
    }

    /**
     * Sends a code to the new email address; 50107 when it is bound already, 20261 for a wrong
     * password.
     */
    public void requestEditSecurityProp(String userid, String email, String password, AsyncHttpResponseHandler responseHandler) {
        // This POST starts the change, and setSecurityProp's PUT on the same path completes it
        // with the code, so the two run in that order.
        request(POST, "/v5/users/security/email", params("seq", "1", "userid", userid, "email", email,
                "password", password), responseHandler);
    }

    /**
     * Binds the email with the code sent to it; data: email.
     */
    public void setSecurityProp(String userid, String email, String code, AsyncHttpResponseHandler responseHandler) {
        request(PUT, "/v5/users/security/email", params("seq", "1", "userid", userid, "email", email, "code", code), responseHandler);
    }

    //------------------------------------------ 注册、验证码、找回密码

    /**
     * 图形验证码: the body is the image.
     */
    public void getValidationCode(AsyncHttpResponseHandler responseHandler) {
        client.get(buildPltUrl("/v5/users/captcha"), responseHandler);
        logRequest("/v5/users/captcha", null);
    }

    /**
     * Makes the same request as getValidationCode under another name, as requestVerifyCodeImage
     * does.
     */
    public void getCaptchaImage(AsyncHttpResponseHandler responseHandler) {
        getValidationCode(responseHandler);
    }

    public void requestVerifyCodeImage(AsyncHttpResponseHandler responseHandler) {
        getValidationCode(responseHandler);
    }

    /**
     * 邮箱注册; an activation mail goes to the address. 20254 when it is registered, 40120 for a
     * wrong captcha.
     */
    public void registerByAccount(String name, String account, String password, String language, String captcha,
                                  AsyncHttpResponseHandler responseHandler) {
        request(POST, "/v5/users/register", params("seq", "1", "name", name, "account", account, "password", password,
                "language", language, "captcha", captcha), responseHandler);
    }

    public void resendActivationCode(String name, String account, String password, AsyncHttpResponseHandler responseHandler) {
        // Resends using the same name, account and password; no captcha is sent.
        request(POST, "/v5/users/register/resend", params("seq", "1", "name", name, "account", account,
                "password", password), responseHandler);
    }

    /**
     * 手机号注册 with the code sent by SMS; 20254 when the number is registered, 40120 for a wrong
     * code.
     */
    public void registerByMobile(String mobile, String code, String password, String region, AsyncHttpResponseHandler responseHandler) {
        // region is sent as given after password; an empty region is left out of the request and
        // the signature.
        request(POST, "/v5/users/mobile/register", params("seq", "1", "mobile", mobile, "code", code,
                "password", password, "region", region), responseHandler);
    }

    /**
     * Sends an SMS code to the account once the captcha is right (40120 otherwise, 41502 when the
     * SMS fails).
     */
    public void getSmsValidationCode(String account, String captcha, AsyncHttpResponseHandler responseHandler) {
        request(POST, "/v5/users/sms/code", params("seq", "1", "account", account, "captcha", captcha), responseHandler);
    }

    /**
     * Checks the account and captcha and sends a reset code by SMS (isPhone) or email. 20253: no
     * such account, 40110: not activated, 40120: wrong captcha.
     */
    public void checkResetAccount(boolean isPhone, String account, String captcha, AsyncHttpResponseHandler responseHandler) {
        // isPhone picks the type: true sends "mobile" and false sends "email", and the account
        // field carries either the number or the address.
        request(POST, "/v5/users/password/reset/code", params("seq", "1", "type", isPhone ? "mobile" : "email",
                "account", account, "captcha", captcha), responseHandler);
    }

    public void requestResetPwd(String email, String captcha, AsyncHttpResponseHandler responseHandler) {
        // The email-only form of checkResetAccount, with type "email".
        checkResetAccount(false, email, captcha, responseHandler);
    }

    /**
     * Sets the new password with the reset code. 40111: wrong code, 40112: code expired.
     */
    public void resetPassword(boolean isPhone, String account, String password, String code, AsyncHttpResponseHandler responseHandler) {
        // type is chosen from isPhone in the same way as in checkResetAccount.
        request(PUT, "/v5/users/password/reset", params("seq", "1", "type", isPhone ? "mobile" : "email",
                "account", account, "password", password, "code", code), responseHandler);
    }

    public void resetPasswordByEmail(String email, String password, String code, AsyncHttpResponseHandler responseHandler) {
        // Forwards to resetPassword with isPhone false.
        resetPassword(false, email, password, code, responseHandler);
    }

    //------------------------------------------ 设备

    /**
     * Checks a pincode digest against the device's; the reply's "match" says whether it fits.
     */
    public void setPincode(String userid, String uid, String pincode, AsyncHttpResponseHandler responseHandler) {
        // The pincode is sent as given; as a GET, it goes in the query string along with the hmac.
        request(GET, "/v5/devices/pincode", params("seq", "1", "userid", userid, "uid", uid, "pincode", pincode), responseHandler);
    }

    /**
     * Replaces the device pincode; an empty new pincode clears it.
     */
    public void changePincode(String userid, String uid, String oldPincode, String pincode, AsyncHttpResponseHandler responseHandler) {
        request(PUT, "/v5/devices/pincode", params("seq", "1", "userid", userid, "uid", uid, "oldpincode", oldPincode,
                "pincode", pincode), responseHandler);
    }

    /**
     * data: DID, InitString, License of the TNP p2p connection.
     */
    public void getTnpDeviceInfo(String userid, String uid, AsyncHttpResponseHandler responseHandler) {
        request(GET, "/v5/devices/tnp/info", params("seq", "1", "userid", userid, "uid", uid), responseHandler);
    }

    /**
     * Deletes alerts: alerts is a JSON array of {uid, time}.
     */
    public void getAlertEvents(String userid, String alerts, AsyncHttpResponseHandler responseHandler) {
        // Sent as a POST form field, so the JSON array text is signed as a single string.
        request(POST, "/v5/alert/delete", params("seq", "1", "userid", userid, "alerts", alerts), responseHandler);
    }

    /**
     * The alert push setting read by AlertApi.getPushAlerts; starttime and endtime are hours. The
     * camera's uid comes first, as in AlertApi.getPushAlerts and ServerApi.updatePushSettings.
     */
    public void setPushProp(String uid, String userid, String pushFlag, String pushRate, String uploadFlag,
                            String startTime, String endTime, AsyncHttpResponseHandler responseHandler) {
        // A GET on the v2 path, with userid signed before uid even though uid is the first
        // argument; starttime and endtime are sent as the strings given.
        request(GET, "/v2/alert/set_push", params("seq", "1", "userid", userid, "uid", uid, "pushflag", pushFlag,
                "pushrate", pushRate, "uploadflag", uploadFlag, "starttime", startTime, "endtime", endTime), responseHandler);
    }

    /**
     * data: app_push_flag (1 on).
     */
    public void getAppPush(String userid, String uid, AsyncHttpResponseHandler responseHandler) {
        // Read side of setAppPush: both use the same path, GET to read and PUT to write.
        request(GET, "/v5/alert/app_push", params("seq", "1", "userid", userid, "uid", uid), responseHandler);
    }

    public void setAppPush(String userid, String uid, String pushFlag, AsyncHttpResponseHandler responseHandler) {
        // The flag goes under app_push_flag, the field that getAppPush reads back.
        request(PUT, "/v5/alert/app_push", params("seq", "1", "userid", userid, "uid", uid, "app_push_flag", pushFlag), responseHandler);
    }

    /**
     * data: push_flag (1 on), bind_openid (whether a WeChat account follows the device).
     */
    public void getWeixinPush(String userid, String uid, AsyncHttpResponseHandler responseHandler) {
        // setWeixinPush writes with a PUT on this same path.
        request(GET, "/v5/alert/weixin_push", params("seq", "1", "userid", userid, "uid", uid), responseHandler);
    }

    public void setWeixinPush(String userid, String uid, String pushFlag, AsyncHttpResponseHandler responseHandler) {
        // Here the flag field is push_flag, matching what getWeixinPush returns.
        request(PUT, "/v5/alert/weixin_push", params("seq", "1", "userid", userid, "uid", uid, "push_flag", pushFlag), responseHandler);
    }

    /**
     * The reply's qrCode is the WeChat official-account QR code that binds the device.
     */
    public void getWeixinQrCode(String userid, String uid, AsyncHttpResponseHandler responseHandler) {
        request(GET, "/v5/alert/weixin_qrcode", params("seq", "1", "userid", userid, "uid", uid), responseHandler);
    }

    public void getWeixinQrcode(String userid, String uid, AsyncHttpResponseHandler responseHandler) {
        // Another name for getWeixinQrCode.
        getWeixinQrCode(userid, uid, responseHandler);
    }

    //------------------------------------------ 分享、群组

    /**
     * data: url, the content of the QR code that shares the device; 41402 when it is shared to
     * the most users already.
     */
    public void requestDeviceShareQrCode(String userid, String uid, String language, AsyncHttpResponseHandler responseHandler) {
        request(POST, "/v5/deviceshare/qrcode", params("seq", "1", "userid", userid, "uid", uid, "language", language), responseHandler);
    }

    /**
     * Accepts the share whose id was read from a QR code.
     */
    public void acceptShare(String userid, String shareId, AsyncHttpResponseHandler responseHandler) {
        request(PUT, "/v5/deviceshare/qrcode/accept", params("seq", "1", "userid", userid, "share_id", shareId), responseHandler);
    }

    /**
     * 41407 when the device is no longer shared to the user.
     */
    public void getSharePassword(String userid, String uid, AsyncHttpResponseHandler responseHandler) {
        request(GET, "/v5/deviceshare/password", params("seq", "1", "userid", userid, "uid", uid), responseHandler);
    }

    /**
     * data: the friends the device uid is shared with, one DeviceShareDetail each.
     */
    public void getSharedDetails(String userid, String uid, AsyncHttpResponseHandler responseHandler) {
        request(GET, "/v5/deviceshare/shareddetails", params("seq", "1", "userid", userid, "uid", uid), responseHandler);
    }

    /**
     * 撤销分享 by the share id, given by the inviter.
     */
    public void getInviterDevice(String userid, String shareId, String inviter, AsyncHttpResponseHandler responseHandler) {
        // Sent as DELETE, so share_id and inviter travel in the signed url.
        request(DELETE, "/v5/deviceshare/share", params("seq", "1", "userid", userid, "share_id", shareId,
                "inviter", inviter), responseHandler);
    }

    /**
     * 撤销分享 by the share id alone, as the invitee.
     */
    public void getInviteeDevices(String userid, String shareId, AsyncHttpResponseHandler responseHandler) {
        // The empty inviter is stripped in request, so only seq, userid and share_id are sent and
        // signed.
        getInviterDevice(userid, shareId, "", responseHandler);
    }

    /**
     * Cloud state of a group device between startTime and endTime; the whole reply is a
     * GetGroupCloudStateResponse.
     */
    public void getDeviceStats(String userid, String groupId, String uid, long startTime, long endTime, int showDetail,
                               AsyncHttpResponseHandler responseHandler) {
        // groupId goes both into the path and, as a parameter, into the signature; the times and
        // showDetail become decimal strings, so a showDetail of 1 is sent as "1".
        request(GET, "/v5/group/" + groupId + "/device/" + uid + "/stats", params("seq", "1", "groupId", groupId,
                "userid", userid, "start_time", String.valueOf(startTime), "end_time", String.valueOf(endTime),
                "show_detail", String.valueOf(showDetail)), responseHandler);
    }
}

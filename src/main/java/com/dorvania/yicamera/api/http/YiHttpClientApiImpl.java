/*
 * Carries out the CloudApi operations over several HTTP client classes. Each request method builds
 * a fresh BaseApiClient, PlatformApi, ServerApi or AlertApi, issues one request and turns the
 * reply into a bean handed to a CloudCallback, so callers get a status integer plus a typed
 * result. Replies arrive through an ApiResponseHandler: handleJsonResult reads the integer "code"
 * field, and handleStringResult mostly reports -10002. Device-list and alert replies go through
 * two private parsers into DeviceInfo and AlertInfo objects. Alert deletion is sent in chunks of
 * up to 20 by a recursive batch uploader. The constructor passes the Context to
 * HttpClientFactory.registerAppHeaders before any method on the instance can run.
 */
package com.dorvania.yicamera.api.http;

import android.content.Context;
import android.text.TextUtils;

import com.dorvania.yicamera.api.AlertApi;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.BaseApiClient;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.api.ServerApi;
import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.AlertSwitchInfo;
import com.dorvania.yicamera.bean.CheckResult;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.bean.VideoBackupInfo;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.mihome.AlertRecord;
import com.dorvania.yicamera.util.DeviceUtil;
import com.dorvania.yicamera.util.HmacSha1Util;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no per-request fields: each method creates its own client and anonymous handler, and the
 * handlers capture only final locals, so overlapping calls on one instance do not write to shared
 * state.
 */
public class YiHttpClientApiImpl implements CloudApi {
    /**
     * Read at each call when a client is built, so a new value takes effect on the next request.
     * The client in checkUpdate is built without these two fields.
     */
    public String accountId;
    public String appKey;

    public YiHttpClientApiImpl(Context context, String accountId, String appKey) {
        this.accountId = accountId;
        this.appKey = appKey;
        HttpClientFactory.registerAppHeaders(context);
    }

    @Override
    public void getDeviceList(String token, String regionCode, String phoneNr, final CloudCallback<List<DeviceInfo>> callback) {
        // The client class is chosen per call from AppConfig.usePlatformApi, so changing that flag
        // affects the next listing without recreating this object; PlatformApi is usable here
        // because it can be assigned to a BaseApiClient variable.
        BaseApiClient yiApi = AppConfig.usePlatformApi ? new PlatformApi(accountId, appKey) : new BaseApiClient(accountId, appKey);
        yiApi.listDevices(phoneNr, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int code, JSONObject data) {
                // optInt returns 0 when "code" is absent, so a reply with no code is forwarded as
                // 0 rather than as -10002.
                int responseCode = data.optInt("code");
                AntsLog.d("YiHttpClientApiImpl", "getMyDeviceList onYiSuccess response=" + data);
                // Starts as an empty list so the callback gets an empty list, not null, when the
                // JSON reply has no "data" array.
                List<DeviceInfo> deviceList = new ArrayList<>();
                JSONArray devicesJson = data.optJSONArray("data");
                if (devicesJson != null) {
                    deviceList = parseDevices(devicesJson);
                }
                // The server code is forwarded unchanged even when it is not 20000, so callers
                // must check it before trusting the list.
                callback.onResult(responseCode, deviceList);
            }

            @Override
            public void handleStringResult(int code, String message) {
                // A non-JSON reply gives -10002 and a null list, unlike the empty list given on
                // the JSON path.
                callback.onResult(-10002, null);
            }
        });
    }

    @Override
    public void unbindDevice(String token, String uid, final CloudCallback<Void> callback) {
        BaseApiClient yi = new BaseApiClient(accountId, appKey);
        yi.deleteDevice(token, "", uid, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int code, JSONObject response) {
                // Defaults to -1 rather than optInt's usual 0, so a reply without "code" is not
                // passed on as 0.
                int returnCode = response.optInt("code", -1);
                callback.onResult(returnCode, null);
            }

            @Override
            public void handleStringResult(int code, String message) {
                callback.onResult(-10002, null);
            }
        });
    }

    @Override
    public void getSecurityCode(String token, final String uid, String regionCode, final CloudCallback<String> callback) {
        // Only a digest of the region code and uid from HmacSha1Util reaches setDevicePassword;
        // the region code itself is not sent by this method.
        String hmac1String = HmacSha1Util.hmacSha1WithDefaultSalt(regionCode, uid);
        ServerApi api = new ServerApi(accountId, appKey);
        api.setDevicePassword(token, uid, hmac1String, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int code, JSONObject response) {
                int status = response.optInt("code");
                if (status == 20000) {
                    // If a 20000 reply lacks a "data" object, the callback still gets 20000 with
                    // an empty password.
                    String password = "";
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        String passwordEncode = data.optString("password");
                        // An empty or missing "password" falls back to DeviceUtil's uid-based
                        // default; otherwise the value is decrypted with the first 16 characters
                        // of the uid as the first argument.
                        if (TextUtils.isEmpty(passwordEncode)) {
                            password = DeviceUtil.getDefaultPassword(uid);
                        } else {
                            // Requires a uid of at least 16 characters; substring(0, 16) throws
                            // StringIndexOutOfBoundsException otherwise, and nothing in this
                            // handler catches it.
                            password = DeviceUtil.decryptString(uid.substring(0, 16), passwordEncode);
                        }
                    }
                    callback.onResult(20000, password);
                } else if (status == 51125) {
                    callback.onResult(51125, "");
                } else
                    callback.onResult(-10002, null);
            }

            @Override
            public void handleStringResult(int code, String message) {
                callback.onResult(-10002, null);
            }
        });
    }

    @Override
    public void addDevice(String token, DeviceInfo deviceInfo, final CloudCallback<Boolean> callback) {
        BaseApiClient yi = new BaseApiClient(accountId, appKey);
        // Adding goes through editDevice with only uid, nickName and description; no other
        // DeviceInfo field is sent.
        yi.editDevice(token, deviceInfo.uid, deviceInfo.nickName, deviceInfo.description, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int code, JSONObject response) {
                int returnCode = response.optInt("code", -1);
                // The Boolean result is always null here, so success can only be read from the
                // returned code.
                callback.onResult(returnCode, null);
            }

            @Override
            public void handleStringResult(int code, String message) {
                callback.onResult(-10002, null);
            }
        });
    }

    @Override
    public void getDeviceToken(String syvolinToken, final CloudCallback<String> callback) {
        AlertApi api = new AlertApi(accountId, appKey);
        api.getBindKey(syvolinToken, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int code, JSONObject response) {
                int statusCode = response.optInt("code", -1);
                JSONObject data = response.optJSONObject("data");
                // With a "data" object present, the server code is forwarded even if it is not
                // 20000, and a missing "bindkey" gives an empty string through optString.
                if (data != null) {
                    String token = data.optString("bindkey");
                    callback.onResult(statusCode, token);
                } else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void handleStringResult(int code, String message) {
                callback.onResult(-10002, null);
            }
        });
    }

    @Override
    public void getDeviceStatus(String syvolinToken, CloudCallback<CheckResult> callback) {
        AlertApi api = new AlertApi(accountId, appKey);
        api.checkBindKey(syvolinToken, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int code, JSONObject response) {
                int statusCode = response.optInt("code", -1);
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    CheckResult checkResult = new CheckResult();
                    // A missing check_after or ret becomes 0 and a missing uid an empty string, so
                    // a partial "data" object still yields a CheckResult.
                    checkResult.checkAfter = data.optInt("check_after", 0);
                    checkResult.ret = data.optInt("ret", 0);
                    checkResult.uid = data.optString("uid");
                    callback.onResult(statusCode, checkResult);
                }
                else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void handleStringResult(int code, String message) {
                callback.onResult(-10002, null);
            }
        });
    }

    @Override
    public void getAlerts(final String uid, long startTime, long endTime, final int count, final CloudCallback<List<AlertInfo>> callback) {
        AlertApi api = new AlertApi(accountId, appKey);
        // The true and 10 arguments are fixed here, so callers of getAlerts cannot change them;
        // startTime, endTime and count are passed straight through.
        api.listAlerts(uid, startTime, endTime, count, true, 10, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int code, JSONObject response) {
                int statusCode = response.optInt("code");
                // A reply without "code" reads as 0 and so takes the -10002 branch.
                if (statusCode == 20000) {
                    JSONArray ary = response.optJSONArray("data");
                    // The uid argument becomes each AlertInfo's alias, while each alert's own uid
                    // comes from its entry; a null "data" array gives an empty list.
                    List<AlertInfo> list = parseAlerts(uid, ary);
                    callback.onResult(20000, list);
                }
                else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void handleStringResult(int code, String message) {
                callback.onResult(-10002, null);
            }
        });
    }

    @Override
    public void getAlertHistory(final String uid, long startTime,long endTime, final int count,final CloudCallback<List<AlertInfo>> callback) {
        ServerApi api = new ServerApi(accountId, appKey);

        // Fetches from ServerApi.getAlertDeleteList but parses with the same parseAlerts as
        // getAlerts, so both methods hand back AlertInfo objects built the same way.
        api.getAlertDeleteList(uid, startTime, endTime, count, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int code, JSONObject response) {
                if(response.optInt("code")==20000){
                    JSONArray ary = response.optJSONArray("data");
                    List<AlertInfo> list = parseAlerts(uid, ary);
                    callback.onResult(20000, list);
                }
                else{
                    callback.onResult(-10002, null);
                }

            }

            @Override
            public void handleStringResult(int code, String message) {
                callback.onResult(-10002, null);
            }
        });
    }

    @Override
    public void deleteAlerts(String token, List<AlertInfo> alertInfoList, final CloudCallback<Boolean> callback) {
        // Rejects a null or empty list before any request; without this an empty list would still
        // send one request with an empty array.
        if (alertInfoList == null || alertInfoList.size() == 0) {
            callback.onResult(-10002, null);
            return;
        }
        List<AlertRecord> alertRecords = new ArrayList<>();
        for (int i = 0; i < alertInfoList.size(); i++) {
            AlertInfo alertInfo = alertInfoList.get(i);
            AlertRecord record = new AlertRecord();
            // Only uid and timestamp are carried into the request; every other AlertInfo field
            // plays no part in deletion.
            record.uid = alertInfo.uid;
            record.time = alertInfo.timestamp;
            alertRecords.add(record);
        }

        // The starting retryCount of 1 lets each batch be resent once after a string reply.
        uploadAlertsBatch(token, alertRecords, 1, callback);
    }

    @Override
    public void getDeviceSetting(String syvolinToken, String uid, final CloudCallback<AlertSwitchInfo> callback) {

        AlertApi api = new AlertApi(accountId, appKey);
        api.getPushAlerts(syvolinToken, uid, new ApiResponseHandler() {

            @Override
            public void handleStringResult(int code, String message) {
                callback.onResult(-10002, null);
            }

            @Override
            public void handleJsonResult(int code, JSONObject response) {
                int result = response.optInt("code");

                // 20000 parses the settings, 20200 yields a default object, and any other code is
                // forwarded with a null result.
                switch (result) {
                    case 20000:
                        JSONObject obj = response.optJSONObject("data");

                        // When a 20000 reply has no "data" object, the switch breaks without
                        // calling the callback at all.
                        if (null != obj) {
                            try {

                                AlertSwitchInfo alertSettingInfo = new AlertSwitchInfo();
                                // getString throws JSONException when "pushflag" is missing; the
                                // catch below turns that into -10002.
                                alertSettingInfo.flag = obj.getString("pushflag");
                                // Start and end hours are read only when pushflag is "2"; for any
                                // other flag they keep the values AlertSwitchInfo starts with.
                                if (alertSettingInfo.flag.equals("2")) {
                                    // Integer.valueOf throws NumberFormatException on a
                                    // non-numeric hour, and that exception is not a JSONException,
                                    // so the catch below does not handle it.
                                    alertSettingInfo.startTime = Integer.valueOf(obj.getString("starttime"));
                                    alertSettingInfo.endTime = Integer.valueOf(obj.getString("endtime"));

                                    // An hour of 24 or more loses 24 once, reversing the +24 that
                                    // updateSetting adds when the end is not after the start; a
                                    // stored end of 30 reads back as 6.
                                    if (alertSettingInfo.startTime >= 24)
                                        alertSettingInfo.startTime = alertSettingInfo.startTime - 24;

                                    if (alertSettingInfo.endTime >= 24)
                                        alertSettingInfo.endTime = alertSettingInfo.endTime - 24;
                                }

                                // Without "pushflagaudio", the sound flag follows the main flag:
                                // "0" when pushflag is "0", otherwise "1".
                                if (obj.has("pushflagaudio")) {
                                    alertSettingInfo.soundFlag = obj.getString("pushflagaudio");
                                } else {
                                    if (alertSettingInfo.flag.equals("0")) {
                                        alertSettingInfo.soundFlag = "0";
                                    } else {
                                        alertSettingInfo.soundFlag = "1";
                                    }
                                }

                                // The video flag gets the same fallback as the sound flag when
                                // "pushflagvideo" is absent.
                                if (obj.has("pushflagvideo")) {
                                    alertSettingInfo.videoFlag = obj.getString("pushflagvideo");
                                } else {
                                    if (alertSettingInfo.flag.equals("0")) {
                                        alertSettingInfo.videoFlag = "0";
                                    } else {
                                        alertSettingInfo.videoFlag = "1";
                                    }
                                }

                                if (obj.has("pushflagaudio")) {
                                    alertSettingInfo.soundFlag = obj.getString("pushflagaudio");
                                } else {
                                    if (alertSettingInfo.flag.equals("0")) {
                                        alertSettingInfo.soundFlag = "0";
                                    } else {
                                        alertSettingInfo.soundFlag = "1";
                                    }
                                }

                                // frequency and timePeriods are set only when their keys exist, so
                                // absent keys leave AlertSwitchInfo's own values.
                                if(obj.has("pushinterval")){
                                    alertSettingInfo.frequency = obj.getInt("pushinterval");
                                }

                                if(obj.has("timeperiod")){
                                    alertSettingInfo.timePeriods = obj.getString("timeperiod");
                                }

                                // The sense is inverted: an uploadflag that is non-empty and not
                                // "0" gives enabledValue "0", while an empty or "0" uploadflag
                                // gives "1"; updateSetting inverts it back into hiddenPro. A
                                // missing "uploadflag" makes getString throw and drops the whole
                                // result.
                                String flag = obj.getString("uploadflag");
                                if (!TextUtils.isEmpty(flag) && !flag.equals("0")) {
                                    alertSettingInfo.enabledValue = "0";
                                } else {
                                    alertSettingInfo.enabledValue = "1";
                                }

                                callback.onResult(result, alertSettingInfo);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onResult(-10002, null);
                            }
                        }
                        break;

                    case 20200:
                        // push flag not set: just return flag zero
                        AlertSwitchInfo alertSettingInfo = new AlertSwitchInfo();
                        // The server's 20200 is reported as 20000, so callers take this default
                        // object as a normal success.
                        alertSettingInfo.flag = "0";
                        callback.onResult(20000, alertSettingInfo);
                        break;

                    default:
                        // Unknown codes reach the caller unchanged, with a null result instead of
                        // -10002.
                        callback.onResult(result, null);
                        break;
                }
            }
        });
    }

    @Override
    public void updateSetting(String token, String uid, AlertSwitchInfo alertSwitchInfo, boolean useServer, final CloudCallback<Void> callback) {
        // hiddenPro becomes "1" only when enabledValue is non-empty and not "1"; null, empty or
        // "1" sends "0". For example, enabledValue "0", as getDeviceSetting sets for a non-zero
        // uploadflag, sends "1".
        String hiddenPro = "0";
        if (!TextUtils.isEmpty(alertSwitchInfo.enabledValue) && !alertSwitchInfo.enabledValue.equals("1")) {
            hiddenPro = "1";
        }

        // useServer picks the request. PlatformApi.setPushProp takes start and end hours.
        // ServerApi.updatePushSettings takes the video and sound flags, frequency and timePeriods,
        // and sends empty strings in the hour positions.
        if (!useServer) {
            int start = alertSwitchInfo.startTime;
            int end = alertSwitchInfo.endTime;
            // An end hour not after the start moves into the next day so the window always
            // increases: start 22 and end 6 send 22 and 30, and start 8 and end 8 send 8 and 32.
            // getDeviceSetting subtracts 24 when reading back.
            if (end <= start)
                end += 24;

            PlatformApi platform = new PlatformApi(accountId, appKey);
            platform.setPushProp(token, uid, alertSwitchInfo.flag, "", hiddenPro, start + "", end + "", new ApiResponseHandler() {
                @Override
                public void handleJsonResult(int code, JSONObject response) {
                    // Any JSON reply counts as success on this path; the "code" field is not read.
                    callback.onResult(20000, null);
                }


                @Override
                public void handleStringResult(int code, String message) {
                    callback.onResult(-10002, null);
                }
            });

        } else {
            ServerApi server = new ServerApi(accountId, appKey);
            server.updatePushSettings(token, uid, alertSwitchInfo.flag, alertSwitchInfo.videoFlag,
                    alertSwitchInfo.soundFlag, "", hiddenPro, "", "", alertSwitchInfo.frequency, alertSwitchInfo.timePeriods, new ApiResponseHandler() {
                        @Override
                        public void handleJsonResult(int code, JSONObject response) {
                            // As on the platform path, any JSON reply is reported as 20000 without
                            // reading "code".
                            callback.onResult(20000, null);
                        }

                        @Override
                        public void handleStringResult(int code, String message) {
                            callback.onResult(-10002, null);
                        }
                    });
        }
    }

    @Override
    public void checkVerifyCode(String token, final String uid, String verifyCode, final CloudCallback<Boolean> callback) {
        // This method sends only the HmacSha1Util digest of the verify code and uid to setPincode,
        // never the code itself.
        final String hmac1String = HmacSha1Util.hmacSha1WithDefaultSalt(verifyCode, uid);
        PlatformApi platform = new PlatformApi(accountId, appKey);
        platform.setPincode(token, uid, hmac1String, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject data) {
                int returnCode = data.optInt("code");
                if (returnCode == 20000) {
                    // optBoolean gives false when "match" is absent, so a 20000 reply without it
                    // reads as a mismatch.
                    boolean match = data.optBoolean("match");
                    callback.onResult(20000, match);
                } else {
                    // A code other than 20000 is forwarded with false, so callers see the server's
                    // code rather than -10002.
                    callback.onResult(returnCode, false);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String data) {
                // Unlike the other string handlers in this class, this one forwards the handler's
                // status code instead of -10002, with a null result.
                callback.onResult(statusCode, null);
            }
        });
    }

    @Override
    public void verifyPassword(String token, String uid, String oldPassword, String newPassword, final CloudCallback<Boolean> callback) {
        // Both passwords are digested with the uid the same way checkVerifyCode digests its code;
        // changePincode receives the new digest first and the old one second.
        String newPasswordDigest = HmacSha1Util.hmacSha1WithDefaultSalt(newPassword, uid);
        String oldPasswordDigest = HmacSha1Util.hmacSha1WithDefaultSalt(oldPassword, uid);
        PlatformApi api = new PlatformApi(accountId, appKey);
        api.changePincode(token, uid, newPasswordDigest, oldPasswordDigest, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int code, JSONObject response) {
                int statusCode = response.optInt("code");
                // Only 20000 yields true; any other code gives -10002 with null rather than false.
                if (statusCode == 20000) {
                    callback.onResult(20000, true);
                }
                else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void handleStringResult(int code, String message) {
                callback.onResult(-10002, null);
            }
        });
    }

    @Override
    public void checkUpdate(String token, String regionCode, String phoneNr, String model, String accessRight, String version, String currVersion,final CloudCallback<DeviceUpdateInfo> callback) {
        // Created with no accountId or appKey, unlike every other client built in this class.
        BaseApiClient api = new BaseApiClient();
        api.checkUpgrade(currVersion, model, accessRight, version, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                if(response.optInt("code")==20000) {
                    DeviceUpdateInfo updateInfo = new DeviceUpdateInfo();

                    // optBoolean and optString supply false or an empty string for missing keys,
                    // so a partial reply still yields an object; "md5Code" is stored in
                    // pendingText.
                    updateInfo.needUpdate = response.optBoolean("needUpdate");
                    updateInfo.forceUpdate = response.optBoolean("forceUpdate");
                    updateInfo.newVersion = response.optString("version");
                    updateInfo.newMessage = response.optString("message");
                    updateInfo.multiMessage = response.optString("multiMessage");
                    updateInfo.downloadPath = response.optString("downloadPath");
                    updateInfo.pendingText = response.optString("md5Code");

                    // When no update is needed and the reply names no version, currVersion is
                    // reported as newVersion so callers never see an empty version in that case.
                    if (!updateInfo.needUpdate && TextUtils.isEmpty(updateInfo.newVersion)) {
                        updateInfo.newVersion = currVersion;
                    }

                    callback.onResult(20000, updateInfo);
                }
                else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void handleStringResult(int code, String message) {
                callback.onResult(-10002, null);
            }
        });
    }

    @Override
    public void getServerUrl(String syvolinToken, String uid, CloudCallback<String> callback) {
        // Reports -10002 straight away on the calling thread and makes no request.
        callback.onResult(-10002, null);
    }

    @Override
    public void getVideoBackup(String syvolinToken, CloudCallback<VideoBackupInfo> callback) {
        // Like getServerUrl, answers -10002 at once without any request.
        callback.onResult(-10002, null);
    }

    @Override
    public void updateVideoBackup(String syvolinToken, VideoBackupInfo backupInfo, CloudCallback<Boolean> callback) {
        // Like getServerUrl, answers -10002 at once without any request.
        callback.onResult(-10002, null);
    }

    /**
     * Builds one AlertInfo per array entry: it copies the server fields, derives a numeric type
     * from channel and sub_type, and fills the local bookkeeping fields. A null array gives an
     * empty list.
     */
    private List<AlertInfo> parseAlerts(String alias, JSONArray array) {
        List<AlertInfo> list = new ArrayList<>();

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                AlertInfo info = new AlertInfo();
                // A non-object entry gives null here, and the next optString call on it then
                // throws NullPointerException, which this method does not catch.
                JSONObject obj = array.optJSONObject(i);
                info.alias = alias;
                info.uid = obj.optString("uid");
                info.timestamp = obj.optLong("time");
                info.channel = obj.optInt("type");
                info.subType = obj.optInt("sub_type");
                // Server keys land in fields named differently: pic_urls in xPoints, video_urls in
                // picture, pic_pwd in yPoints and video_pwd in mediaUrl.
                info.xPoints = obj.optString("pic_urls");
                info.picture = obj.optString("video_urls");
                info.yPoints = obj.optString("pic_pwd");
                info.mediaUrl = obj.optString("video_pwd");
                // isNew is true when "category" is 0 or absent, since optInt defaults to 0.
                info.isNew = obj.optInt("category") == 0;
                info.type = 0;

                // Each pair takes its even number when picture (the video_urls value) is
                // non-empty. Channel 0 with subType 1 to 5 gives 1/2, 3/4, 5/6, 9/10 or 11/12,
                // channel 2 with subType 1 gives 7/8, and channel 3 with subType 1 gives 101. Any
                // other combination, including all of channel 1, keeps 0. For example, channel 0,
                // subType 3 and a non-empty video_urls give 6.
                if (info.channel == 0) {
                    if (info.subType == 1) {
                        if (info.picture.equals("")) {
                            info.type = 1;
                        } else {
                            info.type = 2;
                        }
                    } else if (info.subType == 2) {
                        if (info.picture.equals("")) {
                            info.type = 3;
                        } else {
                            info.type = 4;
                        }
                    } else if (info.subType == 3) {
                        if (info.picture.equals("")) {
                            info.type = 5;
                        } else {
                            info.type = 6;
                        }
                    } else if (info.subType == 4) {
                        if (info.picture.equals("")) {
                            info.type = 9;
                        } else {
                            info.type = 10;
                        }
                    } else if (info.subType == 5) {
                        if (info.picture.equals("")) {
                            info.type = 11;
                        } else {
                            info.type = 12;
                        }
                    }
                } else if (info.channel == 1) {

                } else if (info.channel == 2) {
                    if (info.subType == 1) {
                        if (info.picture.equals("")) {
                            info.type = 7;
                        } else {
                            info.type = 8;
                        }
                    }
                } else if (info.channel == 3) {
                    if (info.subType == 1) {
                        info.type = 101;
                    }
                }

                info.count = 0;
                info.status = 0;
                info.flagged = false;
                // endTime and receivedTime are both set to nine minutes (9 * 60 * 1000 = 540000
                // ms) after parsing time, not derived from the alert's own timestamp.
                long now = System.currentTimeMillis();
                info.endTime = now + 9 * 60 *1000;
                info.receivedTime = now + 9 *60 *1000;
                info.level = 0;
                // remark joins type, uid and server time with underscores; type 2, uid "abc" and
                // time 1000 give "2_abc_1000".
                info.remark = info.type + "_" + info.uid + "_" + info.timestamp;

                list.add(info);
            }
        }

        return list;
    }

    /**
     * Converts each array entry into a DeviceInfo. The try around each entry means one malformed
     * entry is logged and skipped while the rest are still returned.
     */
    private List<DeviceInfo> parseDevices(JSONArray devicesJson) {
        List<DeviceInfo> list = new ArrayList<>();
        for (int i = 0; i < devicesJson.length(); i++) {
            try {
                JSONObject jsonObj = devicesJson.getJSONObject(i);
                // A missing model counts as type 1.
                int type = jsonObj.optInt("model", 1);
                    DeviceInfo info = new DeviceInfo();
                    info.uid = jsonObj.optString("uid");
                    // did and regionCode both take the uid string, while the server's own "did"
                    // value goes into sn.
                    info.did = info.uid;
                    info.regionCode = info.uid;
                    info.nickName = jsonObj.optString("name");
                    info.description = jsonObj.optString("message");
                    info.isPublic = jsonObj.optBoolean("flag");
                    // hasCloud is always the opposite of isPublic, which comes from "flag" and is
                    // false when that key is absent.
                    info.hasCloud = !info.isPublic;
                    info.isLocal = jsonObj.optBoolean("share");
                    // resolution stores hasPincode as 1 or 0, and it later decides whether
                    // ipAddress gets the derived password.
                    info.resolution = jsonObj.optBoolean("hasPincode") ? 1:0;
                    info.sn = jsonObj.optString("did");
                    // The integer from "model", or 1 when absent, is mapped through
                    // DeviceInfo.getModelFromType.
                    info.model = DeviceInfo.getModelFromType(type);
                    info.shareType = jsonObj.optInt("category",0);
                    info.deviceType = jsonObj.optInt("count",0);
                    info.region = jsonObj.optString("nickname","");
                    info.port = jsonObj.optInt("type",0);
                    info.password = "";
                    info.licenseKey = "";
                    info.shareWithOthers = false;
                    // favorite is true when "category" is 0 or missing, because shareType takes
                    // optInt's default of 0.
                    info.favorite = info.shareType == 0;
                    info.online = info.online;
                    info.modelCode = jsonObj.optInt("accessRight");
                    info.sensorType = jsonObj.optInt("accessCount");
                    info.cameraType = jsonObj.optInt("sharedBy");
                    info.cloudStatus = jsonObj.optInt("sharedTime");
                    info.bindStatus = jsonObj.optInt("lastAccessTime");
                    info.coverImage = "admin";
                    // The "password" value follows the same rule as getSecurityCode: empty gives
                    // DeviceUtil's uid-based default, otherwise it is decrypted with the uid's
                    // first 16 characters. A uid shorter than 16 throws here, and the outer catch
                    // skips the entry.
                    String ipPassword = jsonObj.optString("password");
                    if (TextUtils.isEmpty(ipPassword)) {
                        ipPassword = DeviceUtil.getDefaultPassword(info.uid);
                    } else {
                        ipPassword = DeviceUtil.decryptString(info.uid.substring(0,16), ipPassword);
                    }
                    // With a pincode (resolution 1), ipAddress stays empty; otherwise it holds the
                    // derived password.
                    if (info.resolution == 1) {
                        info.ipAddress = "";
                    } else {
                        info.ipAddress = ipPassword;
                    }
                    int groupAuth = jsonObj.optInt("groupBindable");
                    // shared is true only when groupBindable is exactly 1; a missing key reads as
                    // 0 and gives false.
                    info.shared = groupAuth == 1;
                    String ipPrm = jsonObj.optString("ipcParam");
                    if (!TextUtils.isEmpty(ipPrm)) {
                        // "ipcParam" holds nested JSON text. If it fails to parse, the failure is
                        // logged, the fields below keep their earlier values, and the device is
                        // still added.
                        try {
                            JSONObject param = new JSONObject(ipPrm);
                            // p2p_encrypt defaults to true when the nested object lacks it, unlike
                            // the other nested keys, which default to empty or 0.
                            info.visible = param.optBoolean("p2p_encrypt", true);
                            info.sdStatus = param.optString("ssid", "");
                            info.mac = param.optString("mac", "");
                            info.ssid = param.optString("ip", "");
                            info.signalLevel = param.optInt("rssi", 0);
                            info.firmwareVersion = param.optString("signal_quality", "");
                        } catch (Exception e) {
                            AntsLog.d("YiHttpClientApiImpl", "ipcParam is not json format:" + ipPrm);
                            e.printStackTrace();
                        }
                    }

                    list.add(info);
            } catch (Exception e) {
                AntsLog.d("YiHttpClientApiImpl", "fail to parse json string to DeviceInfo object");
                e.printStackTrace();
            }
        }
        return list;
    }

    // Sends the records in batches of 20; a failed batch is retried while retryCount allows.
    private void uploadAlertsBatch(String syvolinToken, final List<AlertRecord> alertRecords, final int retryCount, final CloudCallback<Boolean> callback) {
        // count is the smaller of 20 and the list size. 45 records go out as batches of 20, 20 and
        // 5, and isLast is true only for the final batch of 5.
        int count = 20;
        if(alertRecords.size() < 20){
            count = alertRecords.size();
        }
        final boolean isLast = (count == alertRecords.size());
        final int finalCount = count;
        // subList is a view over alertRecords, so each recursive call narrows the same backing
        // list; the list must not change size while batches are in flight.
        final List<AlertRecord> tmpRecordList = alertRecords.subList(0, count);
        JSONArray alertArray = new JSONArray();
        for (AlertRecord alertRecord : tmpRecordList) {
            JSONObject alertRecordInfo = new JSONObject();
            // A record that fails to encode is left out of this batch but still counted in
            // finalCount, so the next batch starts after it.
            try {
                alertRecordInfo.accumulate("uid", alertRecord.uid);
                alertRecordInfo.accumulate("time", alertRecord.time);
                alertArray.put(alertRecordInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A new PlatformApi is made for each batch, and getAlertEvents receives the batch as a
        // JSON array string of uid and time objects.
        final PlatformApi api = new PlatformApi(accountId, appKey);
        api.getAlertEvents(syvolinToken, alertArray.toString(), new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int code, JSONObject response) {
                int statusCode = response.optInt("code");

                // Only code 20000 moves on. Any other JSON code is reported as -10002, so the
                // caller is told the upload stopped.
                if(statusCode == 20000){
                        if(isLast){
                            callback.onResult(20000, true);
                        }
                        else{
                            // Each successful batch restarts the next one with retryCount 1, so
                            // the retry allowance applies per batch, not across the whole upload.
                            uploadAlertsBatch(syvolinToken, alertRecords.subList(finalCount, alertRecords.size()), 1, callback);
                        }
                } else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void handleStringResult(int code, String message) {
                // A string reply resends the same batch with one retry fewer. From deleteAlerts'
                // starting value of 1, a batch is tried at most twice before -10002 is reported.
                if (retryCount > 0) {
                    uploadAlertsBatch(syvolinToken, alertRecords, retryCount-1, callback);
                } else {
                    callback.onResult(-10002, null);
                }
            }
        });
    }
}

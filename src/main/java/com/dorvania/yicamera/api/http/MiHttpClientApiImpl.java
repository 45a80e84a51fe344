/*
 * Adapts MiHomeRemoteApi calls to the app's CloudApi interface. Most methods send one request
 * through the MiHomeRemoteApi built in the constructor, turn the reply into the app's beans, and
 * answer through CloudCallback.onResult. Alert deletion sends a chain of requests, and
 * getAlertHistory sends none. Success is reported as 20000 and most failures as -10002, with
 * handleError as the shared failure path that also signals token expiry. Field mappings run both
 * ways: toDeviceInfo and toAlertInfo map server records into beans, while addDevice, deleteAlerts
 * and updateSetting map beans back. The pairings in each direction must therefore stay in step.
 */
package com.dorvania.yicamera.api.http;

import android.content.Context;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.AlertSwitchInfo;
import com.dorvania.yicamera.bean.CheckResult;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.bean.VideoBackupInfo;
import com.dorvania.yicamera.mihome.AlarmConfig;
import com.dorvania.yicamera.mihome.AlertRecord;
import com.dorvania.yicamera.mihome.Callback2;
import com.dorvania.yicamera.mihome.Device;
import com.dorvania.yicamera.mihome.FirmwareInfo;
import com.dorvania.yicamera.mihome.MiHomeRemoteApi;
import com.dorvania.yicamera.mihome.Scene;
import com.syvolin.camera.sdk.P2PDevice;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiHttpClientApiImpl implements CloudApi {

    /**
     * The one remote client, built in the constructor from the user id and access token. Every
     * CloudApi method here goes through it, so using different credentials needs a new instance.
     */
    private MiHomeRemoteApi api;

    private Context context;

    public MiHttpClientApiImpl(Context context, Long userId, String accessToken) {
        this.context = context;
        api = new MiHomeRemoteApi(context, userId, accessToken);
        // The api is created first because the header registration is handed this same instance.
        HttpClientFactory.registerMiHeader(context, api);
    }

    @Override
    public void getDeviceList(String countryCode, String phoneNumber, String smsCode, final CloudCallback<List<DeviceInfo>> callback) {
        api.fetchDeviceList(null, null, countryCode, phoneNumber, new Callback2<List<Device>>() {
            @Override
            public void onSuccess(List<Device> deviceList) {
                // The result list is never null; when the server returns nothing, the caller still
                // gets an empty list with code 20000.
                List<DeviceInfo> list = new ArrayList<DeviceInfo>();
                if (deviceList != null && deviceList.size() > 0) {
                    for (Device device : deviceList) {
                        DeviceInfo deviceInfo = toDeviceInfo(device);
                        // Devices are skipped when toDeviceInfo gives null (shared or
                        // unrecognised), when they are local, or when isModelMj1() is true.
                        if (deviceInfo != null && !deviceInfo.isLocal && !deviceInfo.isModelMj1()) {
                            // Favorite devices are appended in server order. Any other device is
                            // inserted at index 0, so such devices end up ahead in reverse order:
                            // A then B becomes B, A.
                            if (deviceInfo.favorite) {
                                list.add(deviceInfo);
                            } else {
                                list.add(0, deviceInfo);
                            }
                        }
                    }
                }
                callback.onResult(20000, list);
            }

            @Override
            public void onFailure(int error, String errorMessage) {
                handleError(error, callback);
            }
        });

    }

    @Override
    public void unbindDevice(String countryCode, String phoneNumber, final CloudCallback<Void> callback) {
        api.unbindDevice(phoneNumber, new Callback2<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onResult(20000, null);
            }

            @Override
            public void onFailure(int error, String errorMessage) {
                handleError(error, callback);
            }
        });
    }

    @Override
    public void getSecurityCode(String countryCode, String phoneNumber, String smsCode, final CloudCallback<String> callback) {
        api.fetchYunyiPassword(phoneNumber, smsCode, new Callback2<String>() {
            @Override
            public void onSuccess(String encryptPassword) {
                // An empty or null password is not passed through as success; it is reported as
                // code 51125 with an empty string rather than null.
                if (TextUtils.isEmpty(encryptPassword)) {
                    callback.onResult(51125, "");
                } else {
                    callback.onResult(20000, encryptPassword);
                }
            }

            @Override
            public void onFailure(int error, String errorMessage) {
                handleError(error, callback);

            }
        });
    }

    @Override
    public void addDevice(String qrCodeData, DeviceInfo deviceInfo, final CloudCallback<Boolean> callback) {
        // Builds a Device that reverses toDeviceInfo's mapping: ipAddress goes back into token,
        // because toDeviceInfo filled ipAddress from token or altToken.
        Device device = new Device();
        device.did = deviceInfo.did;
        device.token = deviceInfo.ipAddress;
        device.pid = deviceInfo.productId;
        device.model = deviceInfo.model;
        String deviceName = deviceInfo.nickName;

        AntsLog.d("MiHttpClientApiImpl", "updateDevice device.mDid=" + device.did + " device.mToken=" + device.token + " device.mProductId=" + device.pid + "  device.mModel=" + device.model);

        // The request sent is a rename to the bean's nickName, and a successful reply is reported
        // as true.
        api.renameDevice(device, deviceName, new Callback2<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onResult(20000, true);
            }

            @Override
            public void onFailure(int error, String errorMessage) {
                handleError(error, callback);
            }
        });
    }

    @Override
    public void getDeviceToken(String countryCode, final CloudCallback<String> callback) {
        api.fetchBindKey(new Callback2<String>() {
            @Override
            public void onSuccess(String bindKey) {
                // The bind key is passed through unchanged. A later getDeviceStatus call takes it
                // to poll the binding state.
                callback.onResult(20000, bindKey);
            }

            @Override
            public void onFailure(int error, String errorMessage) {
                handleError(error, callback);
            }
        });
    }

    @Override
    public void getDeviceStatus(String bindKey, final CloudCallback<CheckResult> callback) {
        api.checkBindKey(bindKey, new Callback2<JSONObject>() {
            @Override
            public void onSuccess(JSONObject obj) {
                AntsLog.d("MiHttpClientApiImpl", "checkBindKey result=" + obj);
                // Missing keys fall back to defaults: check_after and ret become 0, and org.json's
                // optString gives an empty string for a missing bind_did.
                CheckResult checkResult = new CheckResult();
                checkResult.checkAfter = obj.optInt("check_after", 0);
                checkResult.ret = obj.optInt("ret", 0);
                checkResult.uid = obj.optString("bind_did");
                callback.onResult(20000, checkResult);
            }

            @Override
            public void onFailure(int error, String errorMessage) {
                handleError(error, callback);
            }
        });
    }

    @Override
    public void getAlerts(String uid, long startTime, long endTime, int maxNumber, final CloudCallback<List<AlertInfo>> callback) {
        // The model, data type and key are fixed, so the query always asks for motion events of
        // model yunyi.camera.v1 between startTime and endTime, capped at maxNumber.
        api.fetchDeviceData("yunyi.camera.v1", "event", "motion", startTime, endTime, maxNumber, new Callback2<List<AlertRecord>>() {
            @Override
            public void onSuccess(List<AlertRecord> alertRecords) {
                AntsLog.d("MiHttpClientApiImpl", "getAlertList onSuccess:" + (alertRecords == null ? "null" : alertRecords.size()));
                List<AlertInfo> result = new ArrayList<AlertInfo>();
                if (alertRecords != null && alertRecords.size() > 0) {
                    for (AlertRecord ar : alertRecords) {
                        // Each record is converted by toAlertInfo, which also turns its seconds
                        // into milliseconds before the sort below compares them.
                        result.add(toAlertInfo(ar));
                    }
                }
                // newest first
                Collections.sort(result, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByTime((AlertInfo) o1, (AlertInfo) o2);
                    }

                    // Compares explicitly instead of subtracting, since a long difference cast to
                    // int could overflow and flip the order. With timestamps 1000 and 2000,
                    // compare(1000, 2000) returns 1, so 2000 sorts first.
                    public int compareByTime(AlertInfo o1, AlertInfo o2) {
                        if (o1.timestamp < o2.timestamp) {
                            return 1;
                        } else if (o1.timestamp == o2.timestamp) {
                            return 0;
                        } else {
                            return -1;
                        }
                    }
                });
                AntsLog.d("MiHttpClientApiImpl", "getAlertList callback return:" + result.size());
                callback.onResult(20000, result);
            }

            @Override
            public void onFailure(int error, String errorMessage) {
                AntsLog.d("MiHttpClientApiImpl", "getAlertList onFailure.");
                handleError(error, callback);
            }
        });
    }

    @Override
    public void getAlertHistory(String uid, long startTime, long endTime, int maxNumber, final CloudCallback<List<AlertInfo>> callback) {
        // No request is made; every call fails at once with -10002 and a null result.
        callback.onResult(-10002, null);
    }

    @Override
    public void deleteAlerts(String uid, List<AlertInfo> alertInfos, final CloudCallback<Boolean> callback) {
        List<AlertRecord> alertRecordList = new ArrayList<AlertRecord>();
        // Builds the records in the reverse of toAlertInfo's mapping. subtitle goes back to type,
        // detail to key, and uid to did.
        for (int i = 0; i < alertInfos.size(); i++) {
            AlertInfo alertInfo = alertInfos.get(i);
            AlertRecord alertRecord = new AlertRecord();
            alertRecord.did = alertInfo.uid;
            // Milliseconds back to seconds with truncation: 1500 ms becomes 1 s. Any sub-second
            // part the caller added is dropped.
            alertRecord.time = alertInfo.timestamp / 1000L;
            alertRecord.type = alertInfo.subtitle;
            alertRecord.key = alertInfo.detail;
            alertRecordList.add(alertRecord);
        }
        // Starts the batched delete with one retry allowed. An empty alertInfos list therefore
        // ends as a -10002 failure, not a success.
        uploadAlertsInBatches(alertRecordList, 1, callback);
    }

    @Override
    public void getDeviceSetting(String uid, String password, final CloudCallback<AlertSwitchInfo> callback) {
        api.fetchScenes(uid, "4", uid, "", new Callback2<List<Scene>>() {
            @Override
            public void onSuccess(List<Scene> scenes) {

                // Only the first scene returned is read; any others are ignored.
                if (scenes != null && scenes.size() > 0) {
                    Scene scene = scenes.get(0);

                    AlarmConfig ac = scene.getAlarmConfig();
                    AlertSwitchInfo settingInfo = new AlertSwitchInfo();
                    // enableAlarm 0 turns every flag off and leaves startTime and endTime unset.
                    if (ac.enableAlarm == 0) {
                        settingInfo.flag = "0";
                        settingInfo.soundFlag = "0";
                        settingInfo.videoFlag = "0";
                    } else {
                        // Hours 24 to 24 mean flag "1", the value updateSetting writes for flag
                        // "1". Any other pair gives flag "2" with the hours copied, for example 8
                        // and 18.
                        if (ac.startHour == 24 && ac.endHour == 24) {
                            settingInfo.flag = "1";
                        } else {
                            settingInfo.flag = "2";
                            settingInfo.startTime = ac.startHour;
                            settingInfo.endTime = ac.endHour;
                        }
                        settingInfo.soundFlag = "1";
                        settingInfo.videoFlag = "1";
                    }

                    settingInfo.title = "";
                    settingInfo.enabledValue = ac.uploadAlertVideo;
                    // The scene is kept in the bean so that updateSetting can edit this same scene
                    // rather than build a new one.
                    settingInfo.device = scene;
                    callback.onResult(20000, settingInfo);
                } else {
                    // With no scene, everything is reported off with code 20000, and device stays
                    // null. A later updateSetting then starts from a fresh Scene.
                    AlertSwitchInfo settingInfo = new AlertSwitchInfo();
                    settingInfo.flag = "0";
                    settingInfo.soundFlag = "0";
                    settingInfo.videoFlag = "0";
                    callback.onResult(20000, settingInfo);
                }
            }

            @Override
            public void onFailure(int error, String errorMessage) {
                handleError(error, callback);

            }
        });
    }

    @Override
    public void updateSetting(String uid, String password, AlertSwitchInfo settingInfo, boolean passByUpdate, final CloudCallback<Void> callback) {
        // Reuses the scene loaded by getDeviceSetting when there is one, so the edit keeps that
        // scene's other data.
        Scene scene = settingInfo.device;
        if (scene == null) {
            scene = new Scene();
        }
        // settingInfo.flag must not be null here, or equals throws. Minutes are always written as
        // "0".
        if (settingInfo.flag.equals("0")) {
            // Flag "0" writes enable "0" with hours 8 and 18. getDeviceSetting ignores those hours
            // while enable is 0.
            scene.setAlarmConfig("0", settingInfo.enabledValue, "8", "0", "18", "0");
        } else if (settingInfo.flag.equals("1")) {
            // Flag "1" writes hours 24 and 24, which getDeviceSetting maps back to flag "1".
            scene.setAlarmConfig("1", settingInfo.enabledValue, "24", "0", "24", "0");
        } else {
            // Any flag other than "0" or "1" is treated as a time window. startTime and endTime
            // are turned into strings by concatenation, so 8 becomes "8".
            scene.setAlarmConfig("1", settingInfo.enabledValue, settingInfo.startTime + "", "0", settingInfo.endTime + "", "0");
        }
        api.editScene(scene, new Callback2<String>() {
            @Override
            public void onSuccess(String result) {
                callback.onResult(20000, null);
            }

            @Override
            public void onFailure(int error, String errorMessage) {
                handleError(error, callback);
            }
        });
    }

    @Override
    public void checkVerifyCode(String uid, String openId, String pincode, final CloudCallback<Boolean> callback) {
        // The status maps three ways: 0 means the pin matched (true), -1 means it did not (false),
        // and any other value is a failure (-10002). A wrong pin is therefore still a 20000
        // answer.
        api.checkPinCode(openId, pincode, new Callback2<Integer>() {
            @Override
            public void onSuccess(Integer status) {
                AntsLog.d("pincode", "checkPincode result:" + status);
                if (status == 0) {
                    callback.onResult(20000, true);
                } else if (status == -1) {
                    callback.onResult(20000, false);
                } else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void onFailure(int error, String errorMessage) {
                AntsLog.d("pincode", "checkPincode failure");
                handleError(error, callback);

            }
        });
    }

    @Override
    public void verifyPassword(String openId, String uid, String pin, String newPin, final CloudCallback<Boolean> callback) {
        // Only status 0 counts as success; every other status, including -1, is reported as
        // -10002.
        api.setPinCode(uid, pin, newPin, new Callback2<Integer>() {
            @Override
            public void onSuccess(Integer status) {
                AntsLog.d("pincode", "setPincode result:" + status);
                if (status == 0) {
                    callback.onResult(20000, true);
                } else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void onFailure(int error, String errorMessage) {
                AntsLog.d("pincode", "setPincode failure");
                handleError(error, callback);

            }
        });
    }

    @Override
    public void checkUpdate(String openId, String uid, String did, String ver, String latestVer, String defaultVer, String softVer, final CloudCallback<DeviceUpdateInfo> callback) {
        api.checkVersion(openId, uid, did, new Callback2<FirmwareInfo>() {
            @Override
            public void onSuccess(FirmwareInfo firmwareInfo) {
                DeviceUpdateInfo deviceUpdateInfo = new DeviceUpdateInfo();
                // forceUpdate is always false and downloadPath is always empty here. The other
                // fields are copied from FirmwareInfo unchanged.
                deviceUpdateInfo.needUpdate = firmwareInfo.hasUpdate;
                deviceUpdateInfo.forceUpdate = false;
                deviceUpdateInfo.newVersion = firmwareInfo.latestVersion;
                deviceUpdateInfo.newMessage = firmwareInfo.description;
                deviceUpdateInfo.downloadPath = "";
                deviceUpdateInfo.currentVersion = firmwareInfo.currentVersion;
                deviceUpdateInfo.updating = firmwareInfo.updating;
                deviceUpdateInfo.otaProgress = firmwareInfo.otaProgress;
                deviceUpdateInfo.otaStatus = firmwareInfo.otaStatus;
                deviceUpdateInfo.otaFailedCode = firmwareInfo.otaFailedCode;
                deviceUpdateInfo.otaFailedReason = firmwareInfo.otaFailedReason;
                callback.onResult(20000, deviceUpdateInfo);
            }

            @Override
            public void onFailure(int error, String errorMessage) {
                handleError(error, callback);
            }
        });
    }

    @Override
    public void getServerUrl(String did, String uid, final CloudCallback<String> callback) {
        // The string from startDeviceUpgrade's success is handed to the caller as the url.
        api.startDeviceUpgrade(did, uid, new Callback2<String>() {
            @Override
            public void onSuccess(String url) {
                callback.onResult(20000, url);
            }

            @Override
            public void onFailure(int error, String errorMessage) {
                handleError(error, callback);
            }
        });
    }

    @Override
    public void getVideoBackup(final String did, final CloudCallback<VideoBackupInfo> callback) {
        // The get call takes an empty parameter array. A reply that parseJson rejects becomes
        // -10002 even though the request itself succeeded.
        api.callRpc(did, "get_router_config", new JSONArray(), new Callback2<String>() {
            @Override
            public void onSuccess(String result) {

                VideoBackupInfo info = new VideoBackupInfo();
                if (info.parseJson(result)) {
                    callback.onResult(20000, info);
                } else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void onFailure(int error, String errorMessage) {
                handleError(error, callback);
            }
        });
    }

    @Override
    public void updateVideoBackup(String did, VideoBackupInfo videoBackup, final CloudCallback<Boolean> callback) {
        // The config is sent as the only element of the parameter array. Only an exact "ok" reply
        // counts as success; any other text is reported as -10002.
        api.callRpc(did, "set_router_config", new JSONArray().put(videoBackup.toJson()), new Callback2<String>() {
            @Override
            public void onSuccess(String result) {

                if ("ok".equals(result)) {
                    callback.onResult(20000, true);
                } else {
                    callback.onResult(-10002, null);
                }
            }

            @Override
            public void onFailure(int error, String errorMessage) {
                handleError(error, callback);
            }
        });
    }

    /**
     * Returns null for a null record. Server times in seconds become milliseconds: time 1500 gives
     * timestamp 1500000, and both expiry times are scaled the same way.
     */
    private AlertInfo toAlertInfo(AlertRecord alertRecord) {
        AlertInfo alertInfo = null;
        if (alertRecord != null) {
            alertInfo = new AlertInfo();
            alertInfo.type = alertRecord.mediaType;
            alertInfo.alias = alertRecord.alias;
            alertInfo.timestamp = alertRecord.time * 1000L;
            alertInfo.subtitle = alertRecord.type;
            alertInfo.detail = alertRecord.key;
            alertInfo.extra = alertRecord.extra;
            // videoUrl goes into picture and imageUrl into xPoints. Callers reading these beans
            // depend on this pairing.
            alertInfo.picture = alertRecord.videoUrl;
            alertInfo.xPoints = alertRecord.imageUrl;
            alertInfo.endTime = alertRecord.videoExpireTime * 1000L;
            alertInfo.receivedTime = alertRecord.imageExpireTime * 1000L;
            alertInfo.uid = alertRecord.did;
            // Count, flagged, status, level and isNew are fixed values, not taken from the record.
            alertInfo.count = 0;
            alertInfo.flagged = false;
            alertInfo.status = 0;
            alertInfo.yPoints = alertRecord.yPoints;
            alertInfo.mediaUrl = alertRecord.mediaUrl;
            alertInfo.level = 1;
            alertInfo.isNew = true;
            // remark joins mediaType, did and the millisecond timestamp with underscores. Two
            // alerts of the same type from one device at the same second get the same remark.
            alertInfo.remark = alertInfo.type + "_" + alertInfo.uid + "_" + alertInfo.timestamp;
            alertInfo.originalTime = alertRecord.originalTime;
        }
        return alertInfo;
    }

    private DeviceInfo toDeviceInfo(Device device) {
        DeviceInfo deviceInfo = null;
        // Only the user's own devices (not shared to the user; DeviceInfo calls them favorite) are
        // turned into DeviceInfo; all others give null and are dropped by getDeviceList.
        if (device != null && !device.isShared) {
            // Since && binds tighter than ||, the first clause is model v1 with a did that starts
            // with "yunyi.". Models mj1 and y20 need a non-empty sn with that prefix, and htwo1
            // needs a p2p_id in extra with that prefix.
            if (device.model.equals("yunyi.camera.v1") && device.did.startsWith("yunyi.")
                    || (device.model.equals("yunyi.camera.mj1") && !TextUtils.isEmpty(device.sn) && device.sn.startsWith("yunyi."))
                    || (device.model.equals("yunyi.camera.y20") && !TextUtils.isEmpty(device.sn) && device.sn.startsWith("yunyi."))
                    || (device.model.equals("yunyi.camera.htwo1") && device.extra.optString("p2p_id").startsWith("yunyi."))) {
                deviceInfo = new DeviceInfo();
                deviceInfo.model = device.model;
                deviceInfo.did = device.did;
                // the camera uid is the model-specific id without the "yunyi." prefix
                if (device.model.equals("yunyi.camera.v1")) {
                    deviceInfo.uid = device.did.substring("yunyi.".length());
                    deviceInfo.ipAddress = device.token;
                } else if (device.model.equals("yunyi.camera.mj1")) {
                    deviceInfo.uid = device.sn.substring("yunyi.".length());
                    deviceInfo.ipAddress = device.altToken;
                } else if (device.model.equals("yunyi.camera.y20")) {
                    deviceInfo.uid = device.sn.substring("yunyi.".length());
                    deviceInfo.ipAddress = device.altToken;
                } else if (device.model.equals("yunyi.camera.htwo1")) {
                    deviceInfo.uid = device.extra.optString("p2p_id").substring("yunyi.".length());
                    deviceInfo.ipAddress = device.token;
                }
                // regionCode is a copy of the uid, not a separate value from the server.
                deviceInfo.regionCode = deviceInfo.uid;
                deviceInfo.nickName = device.name;
                // This is always true here, since shared devices never pass the outer check.
                deviceInfo.favorite = !device.isShared;
                deviceInfo.isLocal = device.isLocal;
                deviceInfo.online = device.online;
                // -1 marks the last online time as not provided; no time comes from the server
                // record.
                deviceInfo.lastOnlineTime = -1;
                deviceInfo.port = P2PDevice.getDeviceType(deviceInfo.uid);
                deviceInfo.password = "";
                deviceInfo.licenseKey = "";
                deviceInfo.isPublic = false;
                deviceInfo.hasCloud = true;
                deviceInfo.coverImage = "admin";
                deviceInfo.description = "";
                deviceInfo.sdStatus = device.sdStatus;
                deviceInfo.latitude = device.latitude;
                deviceInfo.longitude = device.longitude;
                deviceInfo.ssid = device.ssid;
                deviceInfo.productId = device.pid;
                deviceInfo.mac = device.mac;
                deviceInfo.hardwareVersion = device.hardwareVersion;
                deviceInfo.softwareVersion = device.softwareVersion;
                deviceInfo.deviceType = 0;
                deviceInfo.shareType = 0;
                deviceInfo.shareWithOthers = false;
                deviceInfo.shared = false;
                deviceInfo.upgradeAvailable = false;
                deviceInfo.signalLevel = device.rssi;
                deviceInfo.firmwareVersion = "";
                // Each extra key below overwrites a field only when present. Otherwise
                // upgradeAvailable and visible stay false, shareCount stays -1, and resolution
                // keeps the DeviceInfo default.
                if (device.extra != null && device.extra.has("needVerifyCode")) {
                    deviceInfo.upgradeAvailable = device.extra.optInt("needVerifyCode") == 1;
                }
                deviceInfo.visible = false;
                if (device.extra != null && device.extra.has("isPasswordEncrypt")) {
                    deviceInfo.visible = device.extra.optInt("isPasswordEncrypt") == 1;
                }
                deviceInfo.shareCount = -1;
                if (device.extra != null && device.extra.has("sdcard_status")) {
                    deviceInfo.shareCount = device.extra.optInt("sdcard_status");
                }
                if (device.extra != null && device.extra.has("isSetPincode")) {
                    deviceInfo.resolution = device.extra.optInt("isSetPincode");
                }
                // When isSetPincode is 1, the ipAddress copied from the token is cleared.
                // addDevice would then send an empty token for this device.
                if (deviceInfo.resolution == 1) {
                    deviceInfo.ipAddress = "";
                }
            }
        }
        return deviceInfo;
    }

    /**
     * Deletes at most 20 records per request, and on success recurses on the rest. For example, 45
     * records go out as 20, 20 and 5, and only the last batch reports true. The sublists are views
     * over the caller's list, which must not be changed during the chain.
     */
    private void uploadAlertsInBatches(final List<AlertRecord> alertRecordList, final int maxRetry, final CloudCallback<Boolean> callback) {
        if (alertRecordList == null || alertRecordList.size() == 0) {
            callback.onResult(-10002, null);
        } else {
            final int batchLength = alertRecordList.size() < 20 ? alertRecordList.size() : 20;
            // isFinished is true only when this batch holds everything left, so only then does a
            // success end the chain.
            final boolean isFinished = batchLength == alertRecordList.size();
            final List<AlertRecord> batch = alertRecordList.subList(0, batchLength);
            api.deleteDeviceData(batch, new Callback2<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (isFinished) {
                        callback.onResult(20000, true);
                    } else {
                        // Each later batch starts with its own single retry again, because
                        // maxRetry is reset to 1.
                        uploadAlertsInBatches(alertRecordList.subList(batchLength, alertRecordList.size()), 1, callback);
                    }
                }

                @Override
                public void onFailure(int error, String errorMessage) {
                    // Only error -4 gets another attempt, and only once per batch. The retry starts
                    // again from the failed batch with the rest of the list, so the records after
                    // it are still sent. Any other error, or a second -4, goes to
                    // handleError.
                    if (maxRetry > 0 && error == -4) { // Retry
                        uploadAlertsInBatches(alertRecordList, maxRetry - 1, callback);
                    } else {
                        handleError(error, callback);
                    }
                }
            });
        }
    }

    private void handleError(int errorCode, CloudCallback callback) {
        // A null callback is ignored. For error -13, onTokenExpired is called first, and the
        // callback then also receives the usual -10002 result, so it hears both.
        if (callback != null) {
            if (errorCode == -13) {
                callback.onTokenExpired();
            }
            callback.onResult(-10002, null);
        }
    }

}

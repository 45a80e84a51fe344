/*
 * Declares the cloud operations the app calls; each reports through a CloudCallback instead of
 * returning a value. The first block is what an implementation must supply. The default methods
 * after it only forward to that block, sometimes putting a value into a parameter slot with a
 * different name. An implementation therefore sees a caller's did or pincode under the core
 * method's parameter name. With DefaultCloudApi every call, forwarded ones included, ends in
 * onError with -10002.
 */
package com.dorvania.yicamera.api.http;

import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.AlertSwitchInfo;
import com.dorvania.yicamera.bean.CheckResult;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.bean.VideoBackupInfo;

import java.util.List;

public interface CloudApi {

    void getDeviceList(String userId, String serviceToken, String ssecurity, CloudCallback<List<DeviceInfo>> callback);

    void unbindDevice(String userId, String did, CloudCallback<Void> callback);

    void getSecurityCode(String userId, String account, String phoneOrEmail, CloudCallback<String> callback);

    void addDevice(String userId, DeviceInfo deviceInfo, CloudCallback<Boolean> callback);

    void getDeviceToken(String country, CloudCallback<String> callback);

    void getDeviceStatus(String uid, CloudCallback<CheckResult> callback);

    void getAlerts(String uid, long startTime, long endTime, int limit, CloudCallback<List<AlertInfo>> callback);

    void getAlertHistory(String uid, long startTime, long endTime, int limit, CloudCallback<List<AlertInfo>> callback);

    void deleteAlerts(String uid, List<AlertInfo> alerts, CloudCallback<Boolean> callback);

    void getDeviceSetting(String country, String account, CloudCallback<AlertSwitchInfo> callback);

    void updateSetting(String country, String account, AlertSwitchInfo setting, boolean isSinglePostSetting, CloudCallback<Void> callback);

    void checkVerifyCode(String app, String country, String phone, CloudCallback<Boolean> callback);

    void verifyPassword(String country, String phone, String app, final String psd, CloudCallback<Boolean> callback);

    void checkUpdate(String channel, String updateType, String deviceModel, String deviceVersion,
                     String appVersion, String lang, String appIdOrDid, CloudCallback<DeviceUpdateInfo> callback);

    void getServerUrl(String country, String account, CloudCallback<String> callback);

    void getVideoBackup(String userId, CloudCallback<VideoBackupInfo> callback);

    void updateVideoBackup(String userId, VideoBackupInfo videoBackupInfo, CloudCallback<Boolean> callback);

    // The calls below are the ones above under the names their callers use.

    default void deleteDevice(String userId, String did, CloudCallback<Void> callback) {
        // The callback's type argument is Void, so any result it receives can only be null.
        unbindDevice(userId, did, callback);
    }

    default void updateDevice(String userId, DeviceInfo deviceInfo, CloudCallback<Boolean> callback) {
        addDevice(userId, deviceInfo, callback);
    }

    default void getDevicePassword(String userId, String did, String pincode, CloudCallback<String> callback) {
        // did fills the account slot and pincode fills the phoneOrEmail slot of getSecurityCode.
        getSecurityCode(userId, did, pincode, callback);
    }

    default void checkBindKey(String bindKey, CloudCallback<CheckResult> callback) {
        // The bind key travels as the uid of getDeviceStatus.
        getDeviceStatus(bindKey, callback);
    }

    default void getAlertsByTime(String uid, long startTime, long endTime, int limit, CloudCallback<List<AlertInfo>> callback) {
        // Same arguments in the same order, so getAlertsByTime and getAlerts are interchangeable.
        getAlerts(uid, startTime, endTime, limit, callback);
    }

    default void getDeletedAlerts(String uid, long startTime, long endTime, int limit, CloudCallback<List<AlertInfo>> callback) {
        // Likewise a plain forward, so getDeletedAlerts and getAlertHistory behave alike.
        getAlertHistory(uid, startTime, endTime, limit, callback);
    }

    default void getAlertSwitch(String did, String account, CloudCallback<AlertSwitchInfo> callback) {
        // did fills the country slot of getDeviceSetting. getAlertSwitch, getAlertInfo and
        // getAlertSwitchInfo all make this same call.
        getDeviceSetting(did, account, callback);
    }

    default void getAlertInfo(String did, String account, CloudCallback<AlertSwitchInfo> callback) {
        getDeviceSetting(did, account, callback);
    }

    default void getAlertSwitchInfo(String did, String account, CloudCallback<AlertSwitchInfo> callback) {
        getDeviceSetting(did, account, callback);
    }

    default void saveAlertSwitch(String did, String account, AlertSwitchInfo setting, boolean isSinglePostSetting, CloudCallback<Void> callback) {
        // did goes in the country slot of updateSetting. saveAlertSwitch and setAlertInfo forward
        // identically, including the isSinglePostSetting flag.
        updateSetting(did, account, setting, isSinglePostSetting, callback);
    }

    default void setAlertInfo(String did, String account, AlertSwitchInfo setting, boolean isSinglePostSetting, CloudCallback<Void> callback) {
        updateSetting(did, account, setting, isSinglePostSetting, callback);
    }

    /**
     * Checks a pincode: true when it matches the device's.
     */
    default void verifyPincode(String userId, String did, String pincode, CloudCallback<Boolean> callback) {
        // userId, did and pincode fill the app, country and phone slots of checkVerifyCode.
        checkVerifyCode(userId, did, pincode, callback);
    }

    /**
     * True when the device has no pincode, that is when the empty pincode matches.
     */
    default void getPincodeStatus(String userId, String did, String pincode, CloudCallback<Boolean> callback) {
        // This forwards exactly as verifyPincode does; the two differ only in what the caller
        // passes as pincode.
        checkVerifyCode(userId, did, pincode, callback);
    }

    default void setPincode(String userId, String did, String newPincode, String oldPincode, CloudCallback<Boolean> callback) {
        // The order shifts here: userId becomes country, did becomes phone, newPincode becomes app
        // and oldPincode becomes psd in verifyPassword.
        verifyPassword(userId, did, newPincode, oldPincode, callback);
    }

    default void getDeviceUpdateInfo(String channel, String updateType, String deviceModel, String deviceVersion,
                                     String appVersion, String lang, String appIdOrDid, CloudCallback<DeviceUpdateInfo> callback) {
        // getDeviceUpdateInfo, requestUpdateInfo and setPushProp all pass their eight arguments
        // unchanged to checkUpdate. Their callbacks therefore receive the same DeviceUpdateInfo
        // outcome.
        checkUpdate(channel, updateType, deviceModel, deviceVersion, appVersion, lang, appIdOrDid, callback);
    }

    default void requestUpdateInfo(String channel, String updateType, String deviceModel, String deviceVersion,
                                   String appVersion, String lang, String appIdOrDid, CloudCallback<DeviceUpdateInfo> callback) {
        checkUpdate(channel, updateType, deviceModel, deviceVersion, appVersion, lang, appIdOrDid, callback);
    }

    default void setPushProp(String channel, String updateType, String deviceModel, String deviceVersion,
                             String appVersion, String lang, String appIdOrDid, CloudCallback<DeviceUpdateInfo> callback) {
        // Forwards to checkUpdate in the same way as the two methods above.
        checkUpdate(channel, updateType, deviceModel, deviceVersion, appVersion, lang, appIdOrDid, callback);
    }

    default void requestUpgrade(String did, String pid, CloudCallback<String> callback) {
        // did fills the country slot and pid fills the account slot of getServerUrl.
        getServerUrl(did, pid, callback);
    }

    default void getVideoBackupInfo(String did, CloudCallback<VideoBackupInfo> callback) {
        // did is passed as getVideoBackup's userId.
        getVideoBackup(did, callback);
    }

    default void saveVideoBackupInfo(String did, VideoBackupInfo videoBackupInfo, CloudCallback<Boolean> callback) {
        // did is passed as updateVideoBackup's userId, with the info object unchanged.
        updateVideoBackup(did, videoBackupInfo, callback);
    }

}

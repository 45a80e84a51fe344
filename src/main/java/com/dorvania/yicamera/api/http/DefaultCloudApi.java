/*
 * Serves as the inert CloudApi. Every operation, including the interface's forwarding defaults,
 * answers at once on the caller's thread with callback.onError(-10002, null) and makes no request.
 * HttpClientFactory holds it before init, after reset, and as the Xiaomi client outside mainland
 * mode.
 */
package com.dorvania.yicamera.api.http;

import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.bean.AlertSwitchInfo;
import com.dorvania.yicamera.bean.CheckResult;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.DeviceUpdateInfo;
import com.dorvania.yicamera.bean.VideoBackupInfo;

import java.util.List;

/**
 * In CloudCallback, onError forwards to onFailure, whose default body is empty. A callback that
 * overrides neither therefore sees nothing, and onSuccess and onResult are never reached from
 * here.
 */
public class DefaultCloudApi implements CloudApi {

    @Override
    public void getDeviceList(String userId, String serviceToken, String ssecurity, CloudCallback<List<DeviceInfo>> callback) {
        // The callback is dereferenced directly, so passing null throws NullPointerException in
        // the caller.
        callback.onError(-10002, null);
    }

    @Override
    public void unbindDevice(String userId, String did, CloudCallback<Void> callback) {
        // Because the error is delivered synchronously, the callback's onError has already
        // returned when the code after this call runs.
        callback.onError(-10002, null);
    }

    @Override
    public void getSecurityCode(String userId, String account, final String token, CloudCallback<String> callback) {
        callback.onError(-10002, null);
    }

    @Override
    public void addDevice(String userId, DeviceInfo deviceInfo, CloudCallback<Boolean> callback) {
        callback.onError(-10002, null);
    }

    @Override
    public void getDeviceToken(String userId, CloudCallback<String> callback) {
        callback.onError(-10002, null);
    }

    @Override
    public void getDeviceStatus(String uid, CloudCallback<CheckResult> callback) {
        callback.onError(-10002, null);
    }

    @Override
    public void getAlerts(String uid, long startTime, long endTime, int limit, CloudCallback<List<AlertInfo>> callback) {
        callback.onError(-10002, null);
    }

    @Override
    public void getAlertHistory(String uid, long startTime, long endTime, int limit, CloudCallback<List<AlertInfo>> callback) {

        // No history is read; the error is the only outcome, whatever the time range or limit.
        callback.onError(-10002, null);
    }

    @Override
    public void deleteAlerts(String uid, List<AlertInfo> alerts, CloudCallback<Boolean> callback) {

        callback.onError(-10002, null);
    }

    @Override
    public void getDeviceSetting(String uid, String did, CloudCallback<AlertSwitchInfo> callback) {
        callback.onError(-10002, null);
    }

    @Override
    public void updateSetting(String uid, String did, AlertSwitchInfo setting, boolean isSinglePostSetting, CloudCallback<Void> callback) {
        // No setting is sent, whether isSinglePostSetting is true or false.
        callback.onError(-10002, null);
    }

    @Override
    public void checkVerifyCode(String app, String country, String phone, CloudCallback<Boolean> callback) {
        callback.onError(-10002, null);
    }

    @Override
    public void verifyPassword(String country, String phone, String app, final String pwd, CloudCallback<Boolean> callback) {
        callback.onError(-10002, null);
    }

    @Override
    public void checkUpdate(String channel, String updateType, String deviceModel, String deviceVersion, String appVersion, String lang, String appIdOrDid, CloudCallback<DeviceUpdateInfo> callback) {
        callback.onError(-10002, null);
    }

    @Override
    public void getServerUrl(String uid, String cmdName, CloudCallback<String> callback) {
        callback.onError(-10002, null);
    }

    @Override
    public void getVideoBackup(String userId, CloudCallback<VideoBackupInfo> callback) {
        callback.onError(-10002, null);
    }

    @Override
    public void updateVideoBackup(String userId, VideoBackupInfo videoBackupInfo, CloudCallback<Boolean> callback) {
        // The videoBackupInfo argument is not read, and the callback gets -10002 with no result.
        callback.onError(-10002, null);
    }

}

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

}

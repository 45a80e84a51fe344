/*
 * Keeps the in-memory list of the user's cameras, starting from DeviceDbManager's stored rows and
 * then refreshing it from the cloud. The refresh merges server results into the existing
 * DeviceInfo objects and loads the TNP connection data for each device. It then asks eligible
 * cameras for their online state and writes the sorted list back to the database before reporting
 * to the caller. Other methods read that same shared list to look up devices, fetch and upload
 * per-device server settings, and query cloud subscription and free-card data. Device sync
 * requests are queued and sent one at a time, with retries, on a background HandlerThread. Several
 * methods also derive feature flags from the list.
 */
package com.dorvania.yicamera.ads;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.api.ApiClient;
import com.dorvania.yicamera.api.ApiResponseHandler;
import com.dorvania.yicamera.api.PlatformApi;
import com.dorvania.yicamera.api.ServerApi;
import com.dorvania.yicamera.api.callback.PlatformResultCallback;
import com.dorvania.yicamera.api.http.CloudCallback;
import com.dorvania.yicamera.api.http.HttpClientFactory;
import com.dorvania.yicamera.base.CameraManagerProxy;
import com.dorvania.yicamera.base.CloudApi2;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.CloudFreeInfo;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.PushConfig;
import com.dorvania.yicamera.bean.RouterBackup;
import com.dorvania.yicamera.bean.ServerDeviceInfo;
import com.dorvania.yicamera.bean.ServerDeviceInfoPeopleStatistics;
import com.dorvania.yicamera.bean.ServerDeviceInfoPowerSchedule;
import com.dorvania.yicamera.bean.UserInfo;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.constants.PlatformConst;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.TimeUtil;
import com.p2p.pppp_api.PPPP_APIs;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.AntsCameraTnp;
import com.syvolin.camera.sdk.CameraCommandHelper;
import com.syvolin.camera.sdk.P2PDevice;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton. Most methods below read or change the shared deviceList, so a list swap
 * in refreshDevices is seen by any lookup that runs after it.
 */
public class DevicesManager {

    /**
     * Inner class filled only by getDeviceFlags. Every field starts false, and devicesPresent
     * becomes true only when the device list is non-empty.
     */
    public class DeviceFlags{
        public boolean needsAlarmPrompt;
        public boolean needsRecordPrompt;
        public boolean needsNightMode;
        public boolean needsLiveSetting;
        public boolean needsCloudPrompt;
        public boolean needsTimelapse;
        public boolean needsSharePrompt;
        public boolean devicesPresent;
    }

    /**
     * Result callback for the cloud operations here. statusCode is the server code, 20000 on
     * success, or the code passed to the failing callback. Every call in this class passes null as
     * object.
     */
    public interface OperationCallback<T> {
        void onComplete(boolean success, int statusCode, T object);
    }

    /**
     * Failure types used by loadDeviceInfo and applyDeviceInfo: 1001 when the model query fails,
     * and 1004 when the camera's own device-info command fails.
     */
    public interface DeviceInfoCallback {
        void onLoaded(DeviceInfo device);

        void onFailed(int type, String message);
    }

    /**
     * Created lazily by the first getInstance call, which also loads the stored device list.
     */
    private static DevicesManager instance = null;
    /**
     * Replaced as a whole by loadDeviceList and by a successful refreshDevices, so a list obtained
     * earlier from getDevices may no longer be the current one.
     */
    private List<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    //当前选中的设备索引
    public int currentDeviceIndex = -1;
    /**
     * Static guard for PPPP_Initialize. It is read and written only inside the synchronized static
     * initTnp and deinitTnp, so those calls are serialized on the class lock.
     */
    private static boolean tnpInitialized = false;
    /**
     * Written only through setLoginInvalid.
     */
    private static boolean loginInvalid = false;
    /**
     * Devices waiting for a sync trigger. queueDeviceSync adds to it on the caller's thread, and
     * SyncMessageHandler drains it on syncThread.
     */
    private CopyOnWriteArrayList<DeviceInfo> pendingSyncQueue = new CopyOnWriteArrayList<>();


    private final int idleState = 0;
    private final int busyState = 1;
    /**
     * Set true when triggerDeviceSync starts a device and false only when SyncMessageHandler finds
     * the queue empty. While it is true, queueDeviceSync just enqueues and does not post.
     */
    private boolean syncing = false;

    /**
     * Bound to syncThread's looper and dispatches to SyncMessageHandler. Both fields are created
     * on the first queueDeviceSync call for a known uid.
     */
    private Handler syncHandler;
    private HandlerThread syncThread;

    private DevicesManager() {
    }

    /**
     * The first call builds the instance and loads devices from the database before returning it.
     */
    public static DevicesManager getInstance() {
        if (instance == null) {
            instance = new DevicesManager();
            //load device list from database;
            instance.loadDeviceList();
        }
        return instance;
    }

    /**
     * Sorts the stored devices by DeviceInfo's natural ordering so the in-memory order matches the
     * order refreshDevices persists.
     */
    private synchronized void loadDeviceList() {
        List<DeviceInfo> deviceList = DeviceDbManager.getInstance().getAllDevices();
        Collections.sort(deviceList);
        this.deviceList = deviceList;
    }

    /**
     * Returns the live list itself, so callers see later in-place changes but not a later
     * replacement of the list.
     */
    public List<DeviceInfo> getDevices() {
        return deviceList;
    }

    /**
     * Sends the current Wi-Fi SSID and BSSID with the user name to the device-list request. In
     * HttpClientFactory mode 2 it merges the results of two clients; in any other mode it asks
     * only getClient(false). Every path ends in listCallback, which updates deviceList and finally
     * calls callback.
     */
    public void refreshDevices(final Context context, final OperationCallback callback) {
        String ssid = "";
        String bsid = "";
        String userName = PreferenceHelper.getInstance().getString("USER_NAME");
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // If the WifiManager lookup throws, ssid and bsid keep their empty defaults and the
            // request still goes out.
            ssid = wifiManager.getConnectionInfo().getSSID();
            bsid = wifiManager.getConnectionInfo().getBSSID();
            //去掉SSID两侧的引号
            if (ssid != null && ssid.startsWith("\"") && ssid.length() > 2) {
                // Android reports the SSID wrapped in quotes. For example, the reported value
                // "Home" with its quotes becomes Home. The length check keeps a bare pair of
                // quotes from being cut into an empty string.
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Shared completion step for both modes. It merges the new list into the known devices,
        // refreshes abilities and TNP data, and then waits for online checks before persisting and
        // reporting.
        final CloudCallback listCallback = new CloudCallback<List<DeviceInfo>>() {
            @Override
            public void onSuccess(final int statusCode, List<DeviceInfo> deviceInfos) {
                AntsLog.d("DevicesManager", "handle newDeviceList:" + deviceInfos.size());
                List<DeviceInfo> newList = new ArrayList<>();
                List<DeviceInfo> addList = new ArrayList<>();
                for (DeviceInfo newDevice : deviceInfos) {
                    // A device already known by uid keeps its existing object, updated through
                    // copyFrom, so references held elsewhere see the new values. Devices missing
                    // from the response are dropped from the list.
                    DeviceInfo oldDevice = findDeviceByUid(newDevice.uid);
                    if (oldDevice != null) {
                        oldDevice.copyFrom(newDevice);
                        newList.add(oldDevice);
                    } else {
                        newList.add(newDevice);
                        addList.add(newDevice);
                    }
                }
                // The list is swapped unsorted here. Sorting and the database write wait for
                // syncCompleteTask, so the stored rows change only once the online checks are done
                // or timed out.
                deviceList = newList;
                refreshDeviceAbilities();
                // When exactly one device is new, the selection is set to index 0.
                if (addList.size() == 1) {
                    currentDeviceIndex = 0;
                }
                // This must run before checkTnpOnlineStatus. It synchronously copies the cached
                // TNP DID, key and port into each device, and checkTnpOnlineStatus selects devices
                // by those fields.
                refreshTnpDeviceInfo();
                //延迟做回调
                final boolean[] finished = new boolean[]{false};
                final Runnable syncCompleteTask = new Runnable() {
                    @Override
                    public void run() {
                        AntsLog.d("DevicesManager", "handleSuccessCallbackRunnable");
                        if (!finished[0]) {
                            Collections.sort(deviceList);
                            DeviceDbManager.getInstance().replaceAll(deviceList);
                            callback.onComplete(true, statusCode, null);
                            finished[0] = true;
                        }
                    }
                };
                // Fallback after 5000 ms in case some camera never answers the online-status
                // query. checkTnpOnlineStatus removes this post and runs the task at once when
                // every query has answered.
                mainHandler.postDelayed(syncCompleteTask, 5000);
                checkTnpOnlineStatus(syncCompleteTask, finished);
            }

            @Override
            public void onError(int statusCode, Bundle errorData) {
                // On failure the existing deviceList is left unchanged.
                callback.onComplete(false, statusCode, null);
            }
        };
        if (HttpClientFactory.getMode() == 2) {
            final int isMiDevice = 0;
            final int isYiDevice = 1;
            final int doneFlag = 2;
            //同步状态：0 进行中，1 失败，2 成功
            final int[] isSynced = {isYiDevice, isYiDevice};
            final List<DeviceInfo> list = new ArrayList<>();


            // Source 0 is marked pending just before its request is issued. notifyDeviceListResult
            // waits until neither slot is 0.
            isSynced[isMiDevice] = isMiDevice;
            HttpClientFactory.getClient(true).getDeviceList(ssid, bsid, userName, new CloudCallback<List<DeviceInfo>>() {
                @Override
                public void onSuccess(int i, List<DeviceInfo> result) {
                    AntsLog.d("DevicesManager", "deviceList Mi onSuccess code:" + i + ", size:" + (result != null ? result.size() : 0));
                    AntsLog.d("DevicesManager", "deviceList Mi onSuccess ist<DeviceInfo> result1=" + result);
                    isSynced[isMiDevice] = doneFlag;

                    // From this source only V1 and Mj1 models are kept. The other source keeps
                    // every other model, so each model is taken from one source only.
                    for (DeviceInfo deviceInfo : result) {
                        if (deviceInfo.isModelV1() || deviceInfo.isModelMj1()) {
                            list.add(deviceInfo);
                        }
                    }

                    notifyDeviceListResult(isSynced[isMiDevice], isSynced[isYiDevice], list, listCallback);
                }

                @Override
                public void onError(int i, Bundle bundle) {
                    // On failure this source counts as failed, and cached devices that support
                    // cloud storage stand in for its results. A partial outage therefore keeps
                    // those devices in the merged list.
                    isSynced[isMiDevice] = isYiDevice;
                    for (DeviceInfo deviceInfo : getDevices()) {
                        if (deviceInfo.supportsCloudStorage()) {
                            list.add(deviceInfo);
                        }
                    }
                    notifyDeviceListResult(isSynced[isMiDevice], isSynced[isYiDevice], list, listCallback);
                }
            });

            // Source 1 is marked pending; both requests write into the same list.
            isSynced[isYiDevice] = isMiDevice;
            HttpClientFactory.getClient(false).getDeviceList(ssid, bsid, userName, new CloudCallback<List<DeviceInfo>>() {
                @Override
                public void onSuccess(int i, List<DeviceInfo> result) {
                    AntsLog.d("DevicesManager", "deviceList Yi onSuccess code:" + i + ", size:" + (result != null ? result.size() : 0));
                    isSynced[isYiDevice] = doneFlag;
                    for (DeviceInfo deviceInfo : result) {
                        // Complement of the filter on the first source.
                        if (!deviceInfo.isModelV1() && !deviceInfo.isModelMj1()) {
                            list.add(deviceInfo);
                        }
                    }

                    notifyDeviceListResult(isSynced[isMiDevice], isSynced[isYiDevice], list, listCallback);
                }

                @Override
                public void onError(int i, Bundle bundle) {
                    // On failure, cached devices without cloud storage support stand in for this
                    // source.
                    isSynced[isYiDevice] = isYiDevice;
                    for (DeviceInfo deviceInfo : getDevices()) {
                        if (!deviceInfo.supportsCloudStorage()) {
                            list.add(deviceInfo);
                        }
                    }
                    notifyDeviceListResult(isSynced[isMiDevice], isSynced[isYiDevice], list, listCallback);
                }
            });
        } else {
            HttpClientFactory.getClient(false).getDeviceList(ssid, bsid, userName, listCallback);
        }
    }

    /**
     * Acts only when both states are above 0, meaning neither is pending. Both failed (1,1) gives
     * onError -10002. Any other finished pair gives onSuccess 20000 with the merged list. For
     * example, (2,1) succeeds with the first source's devices plus the cached non-cloud devices.
     */
    private void notifyDeviceListResult(int isSynced1, int isSynced2, List<DeviceInfo> list, CloudCallback<List<DeviceInfo>> listCallback) {
        AntsLog.d("DevicesManager", "isSynced1:" + isSynced1 + ", isSynced2:" + isSynced2 + ", size:" + (list != null ? list.size() : 0));
        if (isSynced1 > 0 && isSynced2 > 0) {
            if (isSynced1 == 1 && isSynced2 == 1) {
                listCallback.onError(-10002, null);
            } else {
                listCallback.onSuccess(20000, list);
            }
        }
    }

    /**
     * The alias is written into the in-memory device before the request goes out. A reply other
     * than 20000 restores the old name, and only a 20000 reply persists the nickname.
     */
    public void setDeviceAlias(DeviceInfo device, String alias, OperationCallback<Void> callback) {
        String userName = UserManager.getInstance().getUser().getUserName();
        String oldNickName = device.nickName;
        device.nickName = alias;
        // The client is chosen by the device's cloud storage support, the same split
        // refreshDevices uses.
        HttpClientFactory.getClient(device.supportsCloudStorage()).updateDevice(userName, device, new CloudCallback<Boolean>() {
            @Override
            public void onSuccess(int statusCode, Boolean data) {
                if (statusCode == 20000) {
                    DeviceDbManager.getInstance().updateNickname(device.uid, alias);
                    callback.onComplete(true, statusCode, null);
                } else {
                    device.nickName = oldNickName;
                    callback.onComplete(false, statusCode, null);
                }
            }

            @Override
            public void onError(int statusCode, Bundle errorData) {
                callback.onComplete(false, statusCode, null);
            }
        });
    }

    public void updateDeviceLocally(String uid, String password) {
        DeviceInfo device = findDeviceByUid(uid);
        if (device != null) {
            device.ipAddress = password;
            DeviceDbManager.getInstance().updateViewPwd(uid, password);
        }
    }

    /**
     * Both 20000 and 20243 count as removed: the device leaves the memory list and the database.
     * Any other code leaves both untouched.
     */
    public void removeDevice(final DeviceInfo device, final OperationCallback<Void> callback) {
        String userName = PreferenceHelper.getInstance().getString("USER_NAME");
        // The cloud request is keyed by the device's did, while the local database row is deleted
        // by uid.
        HttpClientFactory.getClient(device.supportsCloudStorage()).deleteDevice(userName, device.did, new CloudCallback<Void>() {
            @Override
            public void onSuccess(int statusCode, Void data) {
                if (statusCode == 20000 || statusCode == 20243) {
                    deviceList.remove(device);
                    DeviceDbManager.getInstance().deleteByUid(device.uid);
                    callback.onComplete(true, statusCode, null);
                } else {
                    callback.onComplete(false, statusCode, null);
                }
            }

            @Override
            public void onError(int statusCode, Bundle errorData) {
                callback.onComplete(false, statusCode, null);
            }
        });
    }

    /**
     * Empties the live list in place, so holders of getDevices see it cleared, and deletes every
     * stored row.
     */
    public void clearDevices() {
        deviceList.clear();
        DeviceDbManager.getInstance().deleteAll();
    }

    /**
     * Builds a timeline ordered by timestamp that maps each parsed "time" to its "data" count. An
     * answer with no "metadata" still succeeds with an empty map, and any code other than 20000 or
     * a non-JSON reply gives -10002.
     */
    public void queryMetadataTimeline(String uid, String date, final CloudCallback<SortedMap<Long, Integer>> callback) {
        UserInfo user = UserManager.getInstance().getUser();
        ServerApi serverApi = new ServerApi(user.getToken(), user.getTokenSecret());
        serverApi.getAlgorithmData(user.getUserName(), uid, date, new ApiResponseHandler() {

            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                int code = response.optInt("code");
                if (code == 20000) {
                    SortedMap<Long, Integer> timeline = new TreeMap<>();
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        JSONArray metadata = data.optJSONArray("metadata");
                        if (metadata != null && metadata.length() > 0) {
                            for (int i = 0; i < metadata.length(); i++) {
                                JSONObject item = metadata.optJSONObject(i);
                                long timestamp = TimeUtil.parseTimeString(item.optString("time"));
                                int number = item.optInt("data");
                                // Entries whose time does not parse to a positive value are
                                // skipped. A repeated timestamp keeps the count of its last
                                // occurrence.
                                if (timestamp > 0) {
                                    timeline.put(timestamp, number);
                                }
                            }
                        }
                    }
                    callback.onSuccess(20000, timeline);
                } else {
                    callback.onError(-10002, null);
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
                callback.onError(-10002, null);
            }
        });
    }

    /**
     * 刷新DeviceInfo中的timezone、language和sn字段。
     */
    public void refreshServerDeviceInfos(List<String> uids, final CloudCallback callback) {
        // A null or empty uid list fails at once with -10002, without a request.
        if (uids != null && uids.size() > 0) {
            fetchServerDeviceInfos(uids, new CloudCallback<List<ServerDeviceInfo>>() {
                @Override
                public void onSuccess(int statusCode, List<ServerDeviceInfo> response) {
                    // The returned map pairs every uid in the response with its did, including
                    // uids that are not in deviceList.
                    Map<String, String> dids = new HashMap<>();
                    List<DeviceInfo> devices = new ArrayList<>(response.size());
                    for (ServerDeviceInfo info : response) {
                        DeviceInfo device = findDeviceByUid(info.uid);
                        // Only devices found locally get the new timezone, language and sn (copied
                        // from the server's did). Only those devices are written back to the
                        // database.
                        if (device != null && device.uid.equals(info.uid)) {
                            device.timezone = info.timezone;
                            device.language = info.language;
                            device.sn = info.did;

                            devices.add(device);
                        }
                        dids.put(info.uid, info.did);
                    }
                    DeviceDbManager.getInstance().insertAll(devices);

                    callback.onSuccess(20000, dids);

                }

                @Override
                public void onError(int statusCode, Bundle errorData) {
                    callback.onError(-10002, null);
                }
            });
        } else {
            callback.onError(-10002, null);
        }
    }

    /**
     * Wraps the list fetch for one uid and forwards only the entry whose uid equals the one asked
     * for. If no entry matches, neither onSuccess nor onError is called.
     */
    public void fetchServerDeviceInfo(final String uid, final CloudCallback<ServerDeviceInfo> callback){
        List<String> list = new ArrayList<>();
        list.add(uid);
        fetchServerDeviceInfos(list, new CloudCallback<List<ServerDeviceInfo>>() {
            @Override
            public void onSuccess(int statusCode, List<ServerDeviceInfo> response) {
                for (ServerDeviceInfo info : response) {
                    if (!TextUtils.isEmpty(info.uid) && info.uid.equals(uid)) {
                        callback.onSuccess(20000, info);
                    }
                }
            }

            @Override
            public void onError(int statusCode, Bundle errorData) {
                callback.onError(statusCode, errorData);
            }
        });
    }

    /**
     * On code 20000 with a data object, the result has one entry per requested uid, in the same
     * order. A uid absent from data yields an unparsed ServerDeviceInfo instead of being skipped.
     */
    public void fetchServerDeviceInfos(final List<String> uids, final CloudCallback<List<ServerDeviceInfo>> callback) {
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi serverApi = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        serverApi.getDeviceInfoList(userInfo.getUserName(), uids, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int status, JSONObject response) {
                AntsLog.d("DevicesManager", "getServerDeviceInfo response=" + response);
                int code = response.optInt("code");
                if (code == 20000) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null && uids != null) {
                        List<ServerDeviceInfo> list = new ArrayList<>();
                        for (String uid : uids) {//此处遍历uids，json中没有数据的uid也会得到一个空的ServerDeviceInfo
                            JSONObject devicejson = data.optJSONObject(uid);
                            ServerDeviceInfo deviceInfo = new ServerDeviceInfo();
                            if (devicejson != null) {
                                deviceInfo.parseFrom(uid, devicejson);
                            }
                            list.add(deviceInfo);
                        }
                        callback.onSuccess(20000, list);
                        return;
                    }
                }

                // Reached for a code other than 20000, a missing data object or a null uid list.
                callback.onError(-10002, null);
            }

            @Override
            public void handleStringResult(int status, String response) {
                callback.onError(-10002, null);
            }
        });
    }

    /**
     * Sends the given info through serverApi.getDeviceInfo. Only a JSON reply with code 20000
     * counts as success, and callback receives a null payload.
     */
    public void uploadServerDeviceInfo(final ServerDeviceInfo info, final CloudCallback callback) {
        UserInfo userInfo = UserManager.getInstance().getUser();
        ServerApi serverApi = new ServerApi(userInfo.getToken(), userInfo.getTokenSecret());
        serverApi.getDeviceInfo(userInfo.getUserName(), info, new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int status, JSONObject response) {
                if (response.optInt("code") == 20000) {
                    AntsLog.d("DevicesManager", "setDeviceInfo success");
                    callback.onSuccess(20000, null);
                } else {
                    callback.onError(-10002, null);
                }
            }

            @Override
            public void handleStringResult(int status, String response) {
                AntsLog.d("DevicesManager", "setDeviceInfo failure " + status);
                callback.onError(-10002, null);
            }
        });
    }

    /**
     * Both arguments are required. The settings are serialized into info.appParam before the
     * upload, so the uploaded JSON and the in-memory object match.
     */
    public void saveDevicePeopleStatistics(ServerDeviceInfo info, ServerDeviceInfoPeopleStatistics peopleStatisticsSettings, CloudCallback callback) {
        if (info == null || peopleStatisticsSettings == null) {
            callback.onError(-10002, null);
            return;
        }
        peopleStatisticsSettings.writeToJson(info.appParam);
        info.peopleStatistics = peopleStatisticsSettings;
        uploadServerDeviceInfo(info, callback);
    }

    /**
     * Same pattern as saveDevicePeopleStatistics: the backup is written into appParam and stored
     * on info, then the whole info is uploaded.
     */
    public void saveDeviceRecordInfo(ServerDeviceInfo info, RouterBackup backup, CloudCallback callback) {
        if (info == null || backup == null) {
            callback.onError(-10002, null);
            return;
        }
        backup.writeTo(info.appParam);
        info.routerBackup = backup;
        uploadServerDeviceInfo(info, callback);
    }

    /**
     * Alias of fetchServerDeviceInfo, so it shares its silence when no entry matches.
     */
    public void getServerDeviceInfo(String uid, CloudCallback<ServerDeviceInfo> callback) {
        fetchServerDeviceInfo(uid, callback);
    }

    /**
     * Alias of saveDevicePowerSchedule.
     */
    public void setServerDeviceInfoSchedulePower(ServerDeviceInfo info, ServerDeviceInfoPowerSchedule onSchedule, ServerDeviceInfoPowerSchedule offSchedule, CloudCallback callback) {
        saveDevicePowerSchedule(info, onSchedule, offSchedule, callback);
    }

    /**
     * The on and off schedules go into appParam under "schedule_power_on" and
     * "schedule_power_off", are stored on info, and are uploaded together.
     */
    public void saveDevicePowerSchedule(ServerDeviceInfo info, ServerDeviceInfoPowerSchedule onSchedule, ServerDeviceInfoPowerSchedule offSchedule, CloudCallback callback) {
        if (info == null || onSchedule == null) {
            callback.onError(-10002, null);
            return;
        }
        onSchedule.writeToJson(info.appParam, "schedule_power_on");
        offSchedule.writeToJson(info.appParam, "schedule_power_off");
        info.powerOnSchedule = onSchedule;
        info.powerOffSchedule = offSchedule;
        uploadServerDeviceInfo(info, callback);
    }

    /**
     * An unknown uid is ignored. Otherwise the device is queued and, when no sync is running, the
     * queue head is posted as a what=1 message, the same code SyncMessageHandler uses for an
     * attempt on msg.obj.
     */
    public void queueDeviceSync(String uid) {
        DeviceInfo device = findDeviceByUid(uid);
        if (device != null) {
            pendingSyncQueue.add(device);

            if (syncThread == null) {
                syncThread = new HandlerThread("DevicesManager");
                syncThread.start();
                syncHandler = new Handler(syncThread.getLooper(), new SyncMessageHandler());
            }

            if (!syncing) {
                Message msg = syncHandler.obtainMessage();
                msg.what = 1;
                // Takes the head of the queue, which may be a device queued earlier rather than
                // the one just added.
                msg.obj = pendingSyncQueue.remove(0);
                msg.sendToTarget();
            }
        }
    }

    /**
     * Runs on syncThread from SyncMessageHandler. It connects the camera and sends the sync
     * trigger. A response posts what=0 to move on to the next device; an error posts what=1 with
     * the same device to retry it.
     */
    private void triggerDeviceSync(final DeviceInfo device) {
        syncing = true;
        AntsCamera camera = CameraManagerProxy.getCamera(device.toP2PDevice());
        camera.connect();
        camera.getCommandHelper().triggerDeviceSyncInfoFromServer(1, new CameraCommandHelper.OnCommandResponse() {
            @Override
            public void onResult(Object resp) {
                handleSyncResp((AVIOCTRLDEFs.SMsgAVIoctrlTriggerDeviceSyncResp) resp);
            }

            @Override
            public void onError(int errorCode) {
                AntsLog.D("-------发送失败-------");
                Message msg = syncHandler.obtainMessage();
                msg.what = 1;
                msg.obj = device;
                msg.sendToTarget();
            }

            public void handleSyncResp(AVIOCTRLDEFs.SMsgAVIoctrlTriggerDeviceSyncResp resp) {
                AntsLog.D("-------发送成功-------");
                Message msg = syncHandler.obtainMessage();
                msg.what = 0;
                msg.sendToTarget();
            }
        });
    }

    /**
     * Same lookup as findDeviceByUid.
     */
    public DeviceInfo getDevice(String uid) {
        return findDeviceByUid(uid);
    }

    /**
     * Same lookup as findDeviceByUid.
     */
    public DeviceInfo getDeviceInfo(String uid) {
        return findDeviceByUid(uid);
    }

    /**
     * Linear scan that returns the first device with an equal uid. A null or empty uid returns
     * null without scanning.
     */
    public DeviceInfo findDeviceByUid(String uid) {
        if (!TextUtils.isEmpty(uid)) {
            for (DeviceInfo device : deviceList) {
                if (uid.equals(device.uid)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Same scan keyed on did. A null or empty did returns null.
     */
    public DeviceInfo findDeviceByDeviceId(String did) {
        if (!TextUtils.isEmpty(did)) {
            for (DeviceInfo device : deviceList) {
                if (did.equals(device.did)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Only devices without cloud storage are touched. Those on port 2, bound more than 180000 ms
     * ago and holding a license key get an online-status query. Every other such device is marked
     * online with lastOnlineTime -1. Each answer or error lowers the counter, and at zero the
     * pending timeout is replaced by an immediate post of callbackRunnable.
     */
    private void checkTnpOnlineStatus(final Runnable callbackRunnable, final boolean[] finished) {
        final int[] count = {0};
        for (final DeviceInfo device : getDevices()) {
            if (!device.supportsCloudStorage()) {
                // A missing bind time reads as -1, so the elapsed time is very large and passes
                // the three-minute check.
                final long bindTime = PreferenceHelper.getInstance().getLong("DEVICE_BIND_TIME_PREFIX_" + device.uid, -1);
                // 3 * 60 * 1000 = 180000 ms. A device bound 60 s ago is therefore not queried and
                // is marked online below.
                if (device.port == 2 && (System.currentTimeMillis() - bindTime) > 3 * 60 * 1000 && !TextUtils.isEmpty(device.licenseKey)) {
                    count[0]++;
                    AntsCameraTnp camera = (AntsCameraTnp) CameraManagerProxy.getCamera(device.toP2PDevice());
                    camera.registerCameraListener();
                    camera.getCommandHelper().getOnlineStatus(new CameraCommandHelper.OnCommandResponse() {
                        @Override
                        public void onResult(Object resp) {
                            handleOnlineStatus((AVIOCTRLDEFs.SMsgAVIoctrlOnlineStatusResp) resp);
                        }

                        @Override
                        public void onError(int errorCode) {
                            count[0]--;
                            AntsLog.d("DevicesManager", "getTnpDeviceOnlineStatus, count:" + count[0] + ", uid:" + device.uid + ", onError");
                            if (count[0] <= 0 && !finished[0]) {
                                mainHandler.removeCallbacks(callbackRunnable);
                                mainHandler.post(callbackRunnable);
                            }
                        }

                        public void handleOnlineStatus(AVIOCTRLDEFs.SMsgAVIoctrlOnlineStatusResp resp) {
                            count[0]--;
                            AntsLog.d("DevicesManager", "getTnpDeviceOnlineStatus, count:" + count[0] + ", uid:" + device.uid + ", online:" + resp.online + ", lastLoginTime:" + (resp.lastOnlineTime > 0 ? TimeUtil.formatTime(resp.lastOnlineTime * 1000L) : resp.lastOnlineTime));
                            // When the camera reports offline, the last-online time, given in
                            // seconds and multiplied by 1000 to get milliseconds, is taken only if
                            // the device was online or had no time stored. An earlier offline time
                            // is kept across refreshes. When the camera reports online,
                            // lastOnlineTime is reset to -1.
                            if (resp.online == 0) {
                                if (device.online || device.lastOnlineTime <= 0) {
                                    device.online = false;
                                    device.lastOnlineTime = resp.lastOnlineTime * 1000L;
                                }
                            } else {
                                device.online = true;
                                device.lastOnlineTime = -1;
                            }
                            if (count[0] <= 0 && !finished[0]) {
                                mainHandler.removeCallbacks(callbackRunnable);
                                mainHandler.post(callbackRunnable);
                            }
                        }
                    });
                } else {
                    device.online = true;
                    device.lastOnlineTime = -1;
                }
            }
        }
        // Covers the case where no device was queried, so the task is posted at once rather than
        // after the 5000 ms fallback. The finished check stops it from running twice.
        if (count[0] <= 0 && !finished[0]) {
            mainHandler.removeCallbacks(callbackRunnable);
            mainHandler.post(callbackRunnable);
        }
    }

    /**
     * Works in two passes per device. First it applies the TNP data cached in preferences,
     * synchronously, so callers can use it at once. Then it requests fresh data, rewrites the
     * cache and updates the device when the new DID qualifies.
     */
    private void refreshTnpDeviceInfo() {
        UserInfo user = UserManager.getInstance().getUser();
        PlatformApi api = new PlatformApi(user.getToken(), user.getTokenSecret());

        for (DeviceInfo device : getDevices()) {
            final String uid = device.uid;
            //TNP设备信息缓存在PreferenceHelper中
            String did = PreferenceHelper.getInstance().getString("TNP_DID_PREFIX_" + uid);
            final String initString = PreferenceHelper.getInstance().getString("TNP_SEV_PREFIX_" + uid);
            String licenseKey = PreferenceHelper.getInstance().getString("TNP_KEY_PREFIX_" + uid);


            // A cached DID of type 2 plus a non-empty license key makes the device use that DID as
            // regionCode, the InitString as password and port 2. TNP is then initialized if it has
            // not been.
            if (P2PDevice.getDeviceType(did) == 2 && !TextUtils.isEmpty(licenseKey)) {
                device.regionCode = did;
                device.port = 2;
                device.password = initString;
                device.licenseKey = licenseKey;
                initTnp(false);
            } else {
                // Otherwise the device falls back to its own uid and the type derived from it, and
                // its TNP password and key are cleared.
                device.regionCode = device.uid;
                device.port = P2PDevice.getDeviceType(device.uid);
                device.password = "";
                device.licenseKey = "";
            }
            final DeviceInfo finalDeviceInfo = device;
            api.getTnpDeviceInfo(user.getUserName(), uid, new ApiResponseHandler() {
                @Override
                public void handleStringResult(int statusCode, String response) {
                }

                @Override
                public void handleJsonResult(int statusCode, JSONObject response) {
                    if (null != response) {
                        int code = response.optInt("code");
                        JSONObject data = response.optJSONObject("data");
                        if (code == 20000 && null != data) {
                            String newDid = data.optString("DID", "");
                            String newInitString = data.optString("InitString", "");
                            String newLicenseKey = data.optString("License", "");
                            // Only the text before the first colon is kept as the license key. For
                            // example, "ABC:xyz" is stored as "ABC", and a value without a colon
                            // is kept whole.
                            String[] array = newLicenseKey.split(":");
                            newLicenseKey = array[0];

                            PreferenceHelper.getInstance().putString("TNP_DID_PREFIX_" + uid, newDid);
                            PreferenceHelper.getInstance().putString("TNP_SEV_PREFIX_" + uid, newInitString);
                            PreferenceHelper.getInstance().putString("TNP_KEY_PREFIX_" + uid, newLicenseKey);

                            // The cache above is rewritten for any 20000 reply, but the in-memory
                            // device changes only when the new DID is of type 2.
                            if (P2PDevice.getDeviceType(newDid) == 2) {
                                finalDeviceInfo.port = 2;
                                finalDeviceInfo.regionCode = newDid;
                                finalDeviceInfo.password = newInitString;
                                finalDeviceInfo.licenseKey = newLicenseKey;
                                initTnp(false);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Set when a TNP camera refuses the login (-3001).
     */
    public static void setLoginInvalid(boolean invalid) {
        loginInvalid = invalid;
    }

    /**
     * Initializes the P2P library once per process unless force is true. The same session limit of
     * 12 is passed to CameraManagerProxy so both layers agree.
     */
    public static synchronized void initTnp(boolean force) {
        if (!tnpInitialized || force) {
            int maxClient = 12;
            byte[] init_string = "".getBytes();
            int ret = PPPP_APIs.PPPP_Initialize(init_string, maxClient);
            CameraManagerProxy.setMaxSessions(maxClient);
            AntsLog.I("TNP version:" + PPPP_APIs.PPPP_GetAPIVersion() + "; init ret:" + ret);
            tnpInitialized = true;
        }
    }

    /**
     * Clearing the flag lets the next initTnp call initialize again.
     */
    public static synchronized void deinitTnp() {
        if (tnpInitialized) {
            AntsLog.I("TNP deInit ret:" + PPPP_APIs.PPPP_DeInitialize());
            tnpInitialized = false;
        }
    }

    /**
     * Queries the server only when cloud support is enabled and some device isSupported; otherwise
     * it fails with -10002. On success, every device's cloud fields are reset, then refilled from
     * the response's "devices" array and stored.
     */
    public void queryCloudDevices(final CloudCallback callback) {
        //query cloudState information for devices;
        AntsLog.d("DevicesManager", "-------queryCloudDevice------");
        boolean hasOldDevice = false;
        for (DeviceInfo info : deviceList) {
            if (AppConfig.cloudEnabled && info.isSupported()) {
                hasOldDevice = true;
                break;
            }
        }
        if (hasOldDevice) {
            UserInfo user = UserManager.getInstance().getUser();
            ServerApi serverApi = new ServerApi(user.getToken(), user.getTokenSecret());
            serverApi.getCloudStats(user.getUserName(), "", new ApiResponseHandler() {

                @Override
                public void handleJsonResult(int status, JSONObject response) {
                    int code = response.optInt("code");
                    AntsLog.d("DevicesManager", "response : " + response.toString());
                    if (code == 20000) {
                        for (DeviceInfo deviceInfo : deviceList) {
                            deviceInfo.cloudStartTime = 0;
                            deviceInfo.cloudEndTime = 0;
                            deviceInfo.accessLevel = 0;
                            deviceInfo.setAutoRecord(false);
                        }
                        // The reset is persisted before parsing, so devices absent from the
                        // response stay cleared in the database.
                        DeviceDbManager.getInstance().insertAll(deviceList);
                        JSONArray devices = response.optJSONArray("devices");
                        List<DeviceInfo> deviceInfos = new ArrayList<>(devices.length());
                        for (int i = 0; i < devices.length(); i++) {
                            JSONObject obj = devices.optJSONObject(i);
                            String uid = obj.optString("uid");
                            DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(uid);
                            if (deviceInfo != null) {
                                // The server's start and end are multiplied by 1000 into
                                // milliseconds before use.
                                deviceInfo.cloudStartTime = obj.optLong("start") * 1000L;
                                deviceInfo.cloudEndTime = obj.optLong("end") * 1000L;
                                deviceInfo.accessLevel = obj.optInt("subType");

                                // Auto-record is on while the end day plus subType is not below
                                // today. For example, if daysBetween gives -2 and subType is 3,
                                // the sum is 1 and auto-record is enabled.
                                if (TimeUtil.daysBetween(System.currentTimeMillis(), deviceInfo.cloudEndTime) + deviceInfo.accessLevel >= 0) {
                                    deviceInfo.setAutoRecord(true);
                                } else {
                                    deviceInfo.setAutoRecord(false);
                                }

                                deviceInfos.add(deviceInfo);
                            }
                        }
                        DeviceDbManager.getInstance().insertAll(deviceInfos);
                        callback.onSuccess(20000, null);
                    } else {
                        callback.onError(-10002, null);
                    }
                }

                @Override
                public void handleStringResult(int status, String response) {
                    callback.onError(-10002, null);
                }
            });
        } else {
            callback.onError(-10002, null);
        }
    }


    /**
     * Only devices with shareType 0 are included; if there are none, it fails with -10002. Any
     * JSON reply counts as success: every existing free list is cleared, and each parsed entry is
     * attached to the device whose uid equals its serviceId.
     */
    public void queryCloudFreeInfo(final CloudCallback callback) {
        //query cloud free information for devices;
        StringBuffer uidSearchBuffer = new StringBuffer();
        for (DeviceInfo deviceInfo : deviceList) {
            if (deviceInfo.shareType == 0) {
                uidSearchBuffer.append(deviceInfo.uid).append(",");
            }
        }
        if (uidSearchBuffer.length() > 0) {
            // Drops the trailing comma, turning "a,b," into "a,b".
            uidSearchBuffer.deleteCharAt(uidSearchBuffer.length() - 1);
            UserInfo user = UserManager.getInstance().getUser();
            ServerApi serverApi = new ServerApi(user.getToken(), user.getTokenSecret());
            serverApi.getChargeCards(user.getUserName(), uidSearchBuffer.toString(), new ApiResponseHandler() {

                @Override
                public void handleJsonResult(int status, JSONObject response) {
                    AntsLog.d("DevicesManager", "onYiSuccess response:" + response.toString());
                    for (DeviceInfo deviceInfo : deviceList) {
                        if (deviceInfo.cloudFreeList != null) {
                            deviceInfo.cloudFreeList.clear();
                        }
                    }
                    List<CloudFreeInfo> freeInfos = CloudApi2.parseCloudFreeInfoList(response, "");
                    for (CloudFreeInfo freeInfo : freeInfos) {
                        for (DeviceInfo deviceInfo : deviceList) {
                            if (freeInfo.serviceId.equals(deviceInfo.uid)) {
                                if (deviceInfo.cloudFreeList == null) {
                                    deviceInfo.cloudFreeList = new ArrayList<>();
                                }
                                deviceInfo.cloudFreeList.add(freeInfo);
                            }
                        }
                    }
                    callback.onSuccess(20000, null);
                }

                @Override
                public void handleStringResult(int status, String response) {
                    callback.onError(-10002, null);
                }
            });
        } else {
            callback.onError(-10002, null);
        }
    }

    /**
     * True when some device is a lapse-video device with isFunctionAvailable, and it either lacks
     * the LAPSE_VIDEO ability or is a favorite.
     */
    public boolean hasLapseVideoDevice() {
        if (deviceList != null) {
            for (DeviceInfo deviceInfo : deviceList) {
                if (deviceInfo.isLapseVideo()) {
                    if (deviceInfo.isFunctionAvailable()) {
                        if (!deviceInfo.hasAbility(PlatformConst.Abilities.LAPSE_VIDEO)) {
                            return true;
                        } else if (deviceInfo.favorite) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Same rule as hasLapseVideoDevice, applied to panorama devices and the PANORAMA_PHOTO
     * ability.
     */
    public boolean hasPanoramaPhotoDevice() {
        if (deviceList != null) {
            for (DeviceInfo deviceInfo : deviceList) {
                if (deviceInfo.isPanoramaPhoto()) {
                    if (deviceInfo.isFunctionAvailable()) {
                        if (!deviceInfo.hasAbility(PlatformConst.Abilities.PANORAMA_PHOTO)) {
                            return true;
                        } else if (deviceInfo.favorite) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * ORs flags across devices with isFunctionAvailable. A non-empty ipc restricts this to devices
     * whose did equals it. devicesPresent is set whenever the list is non-empty, even if every
     * device was filtered out.
     */
    public DeviceFlags getDeviceFlags(String ipc){
        DeviceFlags flags = new DeviceFlags();
        if ((deviceList == null)||(deviceList.size() == 0))
            return flags;

        for (DeviceInfo deviceInfo : deviceList) {
            if(!deviceInfo.isFunctionAvailable()){
                continue;
            }
            if (!TextUtils.isEmpty(ipc)) {
                if (!deviceInfo.did.equals(ipc)) {
                    continue;
                }
            }
            // && binds tighter than ||, so isHumanDetect alone sets the flag even for a common
            // model. The conditions below group the same way.
            if(!deviceInfo.isModelCommon() && (deviceInfo.isModelHtwo1() || deviceInfo.isH265()) || deviceInfo.isHumanDetect()){
                flags.needsAlarmPrompt = true;
            }
            if(!deviceInfo.isModelCommon() && (deviceInfo.isModelH20() || deviceInfo.isModelHtwo1() || deviceInfo.isModelY19()|| deviceInfo.isModelY20() || deviceInfo.isModelH30()) || deviceInfo.isBabyCry()){
                flags.needsRecordPrompt = true;
            }
            if(!deviceInfo.isModelCommon() && deviceInfo.isModelHtwo1()|| deviceInfo.isGestures()){
                flags.needsNightMode = true;
            }
            if(!deviceInfo.isModelCommon() && deviceInfo.isSpecialModel()|| deviceInfo.isMotionTrack()){
                flags.needsLiveSetting = true;
            }
            if(!deviceInfo.isModelCommon() && (deviceInfo.isModelHtwo1() || deviceInfo.isH265()) || deviceInfo.isAbnormalVoice()){
                flags.needsCloudPrompt = true;
            }
            // This one condition sets two flags. A common model, or model H307, only gets them
            // through isVoiceCmd.
            if((!deviceInfo.isModelCommon() && deviceInfo.isH265() && !deviceInfo.isModelH307())|| deviceInfo.isVoiceCmd()){
                flags.needsTimelapse = true;
                flags.needsSharePrompt = true;
            }

        }

        flags.devicesPresent = true;
        return flags;
    }

    /**
     * True when some available device does not support cloud storage.
     */
    public boolean hasNonTnpDevice() {
        if (deviceList != null) {
            for (DeviceInfo deviceInfo : deviceList) {
                if (!deviceInfo.supportsCloudStorage() && deviceInfo.isFunctionAvailable()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * True when some available device is a lapse-video device; unlike hasLapseVideoDevice,
     * abilities and favorites are not checked.
     */
    public boolean hasPlatformDevice() {
        if (deviceList != null) {
            for (DeviceInfo deviceInfo : deviceList) {
                if (deviceInfo.isLapseVideo() && deviceInfo.isFunctionAvailable()) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }


    /**
     * Models "h19", "h20" and "y19" get the my_camera_H19 string. Any other model, including an
     * empty one, gets the welcome string.
     */
    public String getDeviceDisplayName(Context context, String model) {
        if (TextUtils.isEmpty(model)) {
            return context.getString(R.string.welcome_user_yicamera);
        } else {
            if ("h19".equals(model) || "h20".equals(model) || "y19".equals(model)) {
                return context.getString(R.string.my_camera_H19);
            } else {
                return context.getString(R.string.welcome_user_yicamera);
            }
        }
    }

    /**
     * Requires the camera's UID to be in deviceList, since the device's sn is read at once. The
     * platform model data is then combined with the camera's own device info in applyDeviceInfo.
     */
    public void loadDeviceInfo(final AntsCamera camera, final DeviceInfoCallback callback) {
        DeviceInfo device = findDeviceByUid(camera.getUID());
        ApiClient.getInstance().getModelInfo(device.sn, new PlatformResultCallback() {
            @Override
            public void onData(JSONObject data) {
                // Looked up again because deviceList may have been replaced while the request was
                // in flight.
                DeviceInfo device = findDeviceByUid(camera.getUID());
                applyDeviceInfo(data, device, camera, callback);
            }

            @Override
            public void onCodeError(int code, String message) {
                if (callback != null) {
                    callback.onFailed(1001, code + ": " + message);
                }
            }

            @Override
            public void onException(Exception exception) {
                if (callback != null) {
                    callback.onFailed(1001, exception.getMessage());
                }
            }
        });
    }

    /**
     * Sends the camera's device-info command. On a response it resets the device, fills in
     * firmware fields and abilities from the platform data, and stores the response on the camera.
     * It then puts the device back into deviceList before calling onLoaded.
     */
    private void applyDeviceInfo(final JSONObject data, final DeviceInfo device, final AntsCamera camera, final DeviceInfoCallback callback) {
        camera.getCommandHelper().getDeviceInfo(new CameraCommandHelper.OnCommandResponse() {
            @Override
            public void onResult(Object object) {
                handleDeviceInfoResp((AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp) object);
            }

            @Override
            public void onError(int errorCode) {
                if (callback != null) {
                    callback.onFailed(1004, "get info from device failed : errCode " + errorCode);
                }
            }

            public void handleDeviceInfoResp(AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp resp) {
                // reset runs first, so abilities end up holding only the flags present in this
                // data.
                device.reset();
                device.coverUrl = data.optString("firmwareBranch");
                device.coverTag = data.optString("firmwareName");
                camera.getCameraInfo().deviceInfo = resp;
                JSONObject abilitiesJson = data.optJSONObject("abilities");
                for (PlatformConst.Abilities ability : PlatformConst.Abilities.values()) {
                    String flag = ability.toString();
                    // For each known ability name present in the JSON, "support" and "ex" equal to
                    // "y" become the two booleans, and "ver" is kept as token.
                    JSONObject object = abilitiesJson.optJSONObject(flag);
                    if (object != null) {
                        PushConfig config = new PushConfig();
                        config.flag = flag;
                        config.pushEnabled = "y".equals(object.optString("support"));
                        config.audioEnabled = "y".equals(object.optString("ex"));
                        config.token = object.optString("ver");
                        device.abilities.put(flag, config);
                    }
                }
                // Every entry with the same did is overwritten by this device object.
                for (DeviceInfo info : deviceList) {
                    if (info.did.equals(device.did)) {
                        deviceList.set(deviceList.indexOf(info), device);
                    }
                }

                if (callback != null) {
                    callback.onLoaded(device);
                }
            }
        });
    }

    /**
     * Builds a map from model to abilities from the server's model list. Each device's abilities
     * are cleared and refilled from the entry whose model equals the first five characters of its
     * sn, then the list is stored. Failures and non-JSON replies change nothing.
     */
    public void refreshDeviceAbilities() {
        UserInfo user = UserManager.getInstance().getUser();
        ServerApi serverApi = new ServerApi(user.getToken(), user.getTokenSecret());
        serverApi.getDeviceModels(new ApiResponseHandler() {
            @Override
            public void handleJsonResult(int statusCode, JSONObject response) {
                int code = response.optInt("code");
                if (code == 20000) {
                    JSONArray array = response.optJSONArray("data");
                    Map<String, Map<String, PushConfig>> modelInfo = new HashMap<>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        Map<String, PushConfig> abilities = new HashMap<>(PlatformConst.Abilities.values().length);
                        JSONObject abilitiesJson = object.optJSONObject("abilities");
                        for (PlatformConst.Abilities ability : PlatformConst.Abilities.values()) {
                            String flag = ability.toString();
                            JSONObject ab = abilitiesJson.optJSONObject(flag);
                            if (ab != null) {
                                PushConfig config = new PushConfig();
                                config.flag = flag;
                                config.pushEnabled = "y".equals(ab.optString("support"));
                                config.audioEnabled = "y".equals(ab.optString("ex"));
                                config.token = ab.optString("ver");
                                abilities.put(flag, config);
                            }
                        }
                        modelInfo.put(object.optString("model"), abilities);
                    }
                    if (deviceList != null && !deviceList.isEmpty()) {
                        for (DeviceInfo device : deviceList) {
                            device.abilities.clear();
                            // sn must have at least five characters; for example, "ABCDE12345"
                            // looks up model "ABCDE". A device with no matching model is left with
                            // no abilities.
                            Map<String, PushConfig> abilities = modelInfo.get(device.sn.substring(0, 5));
                            if (abilities != null) {
                                device.abilities.putAll(abilities);
                            }
                        }
                        DeviceDbManager.getInstance().insertAll(deviceList);
                    }
                }
            }

            @Override
            public void handleStringResult(int statusCode, String response) {
            }
        });
    }

    /**
     * Drives the sync queue on syncThread. what=0 means the last device is finished, so the next
     * one starts or syncing turns off. what=1 makes an attempt on msg.obj. Because the first
     * message from queueDeviceSync is also what=1, a device gets at most three attempts before it
     * is skipped.
     */
    private class SyncMessageHandler implements Handler.Callback {
        /**
         * Counts attempts for the current device and is reset only by a what=0 message. Trace:
         * attempts run at counts 0, 1 and 2; a third error finds 3 and posts what=0.
         */
        int retryCount = 0;

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                retryCount = 0;
                if (!pendingSyncQueue.isEmpty()) {
                    triggerDeviceSync(pendingSyncQueue.remove(0));
                } else {

                    syncing = false;
                    AntsLog.D("-------没有新任务了------->" + retryCount);
                }
            } else if (msg.what == 1) {
                if (retryCount <= 2) {
                    AntsLog.D("-------循环发送------->" + retryCount);
                    triggerDeviceSync((DeviceInfo) msg.obj);
                    retryCount++;
                } else {
                    AntsLog.D("-------失败次数超限------->");
                    // Giving up goes through the same what=0 path as a success, so the next queued
                    // device still runs.
                    syncHandler.sendEmptyMessage(0);
                    return false;
                }
            }
            return false;
        }

    }

}

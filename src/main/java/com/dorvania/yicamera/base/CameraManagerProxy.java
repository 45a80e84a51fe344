/*
 * Wraps the camera SDK's AntsCameraManage and remembers, per device uid and per network name, the
 * last reported P2P mode and relay ratio, so type 2 devices get those values when a camera is
 * obtained or the network changes. getCamera attaches a listener that feeds recordP2pInfo, and
 * applyP2pInfo reads the values back through getP2pType and getRelayRatio. The map is persisted
 * with saveP2pInfo and restored with loadP2pInfo. checkConnectionChange compares the current
 * network name with the one kept in preferences.
 */
package com.dorvania.yicamera.base;

import android.content.Context;
import android.text.TextUtils;

import com.dorvania.yicamera.AntsApplication;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.event.RxBus;
import com.dorvania.yicamera.event.model.SyncEvent;
import com.dorvania.yicamera.util.FileUtils;
import com.dorvania.yicamera.util.PreferenceHelper;
import com.dorvania.yicamera.util.WifiAdmin;
import com.syvolin.camera.sdk.AntsCamera;
import com.syvolin.camera.sdk.AntsCameraManage;
import com.syvolin.camera.sdk.P2PDevice;
import com.syvolin.log.AntsLog;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class CameraManagerProxy {
    /**
     * Maps uid to (network name to "mode:ratio"); for example mode "P2P" with ratio 25 is stored
     * as "P2P:25". The inner maps keep insertion order, which the eviction depends on.
     */
    private static HashMap<String, LinkedHashMap<String, String>> p2pInfoByUid = new HashMap<>();

    // 获取摄像机实例
    public static AntsCamera getCamera(final P2PDevice device) {
        final Context appContext = AntsApplication.getInstance().getApplicationContext();
        AntsCamera camera = AntsCameraManage.getAntsCamera(applyP2pInfo(device));
        // The listener is set only when the camera has none, so later getCamera calls do not
        // replace it, and it keeps recording under the uid of the device from the call that set
        // it.
        if (camera.getAntsCameraListener() == null) {
            camera.setAntsCameraListener(new CameraListenerAdapter() {
                @Override
                public void receiveP2pTypeInfo(String p2pMode, int relayRatio) {
                    AntsLog.D("AntsCameraManagerProxy receiveP2pTypeInfo: " + p2pMode + ",relayRatio=" + relayRatio);
                    recordP2pInfo(appContext, device.uid, p2pMode, relayRatio);
                }
            });
        }
        return camera;
    }

    private static void updateCameras(String bssid) {
        AntsLog.d("AntsCameraManagerProxy", " updateAntsCameras: bssid " + bssid);
        for (DeviceInfo dummy : DevicesManager.getInstance().getDevices()) {
            P2PDevice p2PDevice = dummy.toP2PDevice();
            // applyP2pInfo mutates and returns the same object, so the camera is looked up with
            // the already updated device and then handed it again.
            if (p2PDevice.type == 2) {
                P2PDevice device = applyP2pInfo(p2PDevice);
                AntsCameraManage.getAntsCamera(p2PDevice).updateP2PDeviceInfo(device);
            }
        }
    }

    // 为 type 2 的设备更新 p2p 模式、中继比例和当前网络类型
    private static P2PDevice applyP2pInfo(P2PDevice device) {
        Context appContext = AntsApplication.getInstance().getApplicationContext();
        // Other device types pass through untouched; an unknown uid or an empty network name gives
        // the defaults "P2P" and 0.
        if (device.type == 2) {
            device.p2pMode = getP2pType(appContext, device.uid);
            device.relayRatio = getRelayRatio(appContext, device.uid);
            device.netType = WifiAdmin.getNetworkType(appContext);
        }
        return device;
    }

    public static void openAllCamera() {
        AntsCameraManage.openAllCamera();
    }

    public static void closeAllCamera() {
        AntsCameraManage.closeAllCamera();
    }

    public static void closeAllCameraExcept(String uid) {
        AntsCameraManage.closeAllCameraExcludeUid(uid);
    }

    public static void closeEarliestConnectTnpCamera(String uid) {
        AntsCameraManage.closeEarliestConnectTnpCamera(uid);
    }

    public static void setMaxSessions(int maxSession) {
        AntsCameraManage.setMaxSessions(maxSession);
    }

    public static void recordP2pInfo(Context context, String uid, String p2pMode, int relayRatio) {
        String bssid = WifiAdmin.getNetworkName(context);
        // With no network name nothing is recorded; the map is only logged.
        if (!TextUtils.isEmpty(bssid)) {
            if (p2pInfoByUid.containsKey(uid)) {
                LinkedHashMap<String, String> p2pInfo = p2pInfoByUid.get(uid);
                String[] keys = new String[p2pInfo.size()];
                p2pInfo.keySet().toArray(keys);
                // 最多保留8个key
                if (keys.length >= 8 && !p2pInfo.containsKey(bssid)) {
                    p2pInfo.remove(keys[0]);
                }
                p2pInfo.put(bssid, p2pMode + ":" + relayRatio);
                p2pInfoByUid.put(uid, p2pInfo);
            } else {
                LinkedHashMap<String, String> p2pInfo = new LinkedHashMap<>();
                p2pInfo.put(bssid, p2pMode + ":" + relayRatio);
                p2pInfoByUid.put(uid, p2pInfo);
            }
        }
        AntsLog.D("AntsCameraManagerProxy updateP2pInfo: " + p2pInfoByUid.toString());
    }

    private static String getP2pType(Context context, String uid) {
        String bssid = WifiAdmin.getNetworkName(context);
        if (!TextUtils.isEmpty(bssid) && p2pInfoByUid.containsKey(uid)) {
            LinkedHashMap<String, String> p2pInfo = p2pInfoByUid.get(uid);
            // A stored "P2P:25" splits into "P2P" here and into 25 in getRelayRatio.
            if (p2pInfo.containsKey(bssid))
                return p2pInfo.get(bssid).split(":")[0];
        }
        return "P2P";
    }

    private static int getRelayRatio(Context context, String uid) {
        String bssid = WifiAdmin.getNetworkName(context);
        if (!TextUtils.isEmpty(bssid) && p2pInfoByUid.containsKey(uid)) {
            LinkedHashMap<String, String> p2pInfo = p2pInfoByUid.get(uid);
            if (p2pInfo.containsKey(bssid))
                return Integer.parseInt(p2pInfo.get(bssid).split(":")[1]);
        }
        return 0;
    }

    public static void saveP2pInfo(Context context) {
        FileUtils.saveObject(context, "-p2pInfo.bat", p2pInfoByUid);
    }

    public static void loadP2pInfo(Context context) {
        // The current network is recorded as the last one before loading, so a following
        // checkConnectionChange on the same network sees no change.
        saveLastBssid(context);

        p2pInfoByUid = (HashMap<String, LinkedHashMap<String, String>>) FileUtils.loadObject(context, "-p2pInfo.bat");
        if (p2pInfoByUid == null) {
            p2pInfoByUid = new HashMap<>();
        }
        AntsLog.d("AntsCameraManagerProxy", "loadP2pInfo: " + p2pInfoByUid.toString());
    }

    public static void checkConnectionChange(Context context) {
        // 当前已连接网络是否改变
        if (WifiAdmin.getConnectivityType(context) != WifiAdmin.ConnectivityType.NONE) {
            String bssid = WifiAdmin.getNetworkName(context);
            String lastBssid = PreferenceHelper.getInstance().getString("LAST_CONNECT_BSSID", "");
            // The preference defaults to "", so the first connected check with a non-empty name
            // counts as a change: the type 2 cameras are refreshed, the new name is stored and a
            // SyncEvent is posted.
            if (lastBssid != null && !lastBssid.equals(bssid)) {
                updateCameras(bssid);
                PreferenceHelper.getInstance().putString("LAST_CONNECT_BSSID", bssid);
                RxBus.getInstance().post(new SyncEvent());
            }
        } else {
            AntsLog.d("AntsCameraManagerProxy", " not connect");
        }
    }

    private static void saveLastBssid(Context context) {
        String bssid = WifiAdmin.getNetworkName(context);
        PreferenceHelper.getInstance().putString("LAST_CONNECT_BSSID", bssid);
    }

}

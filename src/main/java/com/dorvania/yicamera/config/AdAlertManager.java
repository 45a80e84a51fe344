/*
 * Keeps a list of devices, keyed by uid, each with a flag saying whether an alert may be shown for
 * it. The flag is decided once, when a device is first seen through addDevice or shouldShowAlert.
 * After that, only disableAlert can change it, and only to false. The single shared instance holds
 * this list until releaseInstance drops it; the next getInstance then starts with an empty list.
 */
package com.dorvania.yicamera.config;

import com.dorvania.yicamera.bean.DeviceInfo;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class AdAlertManager {

    /**
     * Created lazily by getInstance. Both static accessors synchronize on the class.
     */
    private static AdAlertManager instance = null;

    /**
     * Holds at most one entry per uid, in the order devices were first seen.
     */
    private List<AlertEntry> entries;

    private AdAlertManager() {
        entries = new ArrayList<>();
    }


    public static synchronized AdAlertManager getInstance() {
        if (instance == null) {
            instance = new AdAlertManager();
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Returns at once if an entry with the same uid exists, so a later call with changed device
     * data does not re-evaluate the flag.
     */
    public void addDevice(DeviceInfo deviceInfo) {
        for (int i = 0; i < entries.size(); i++) {
            AlertEntry entry = entries.get(i);
            if (entry.getDevice().uid.equals(deviceInfo.uid)) {
                return;
            }
        }
        int state = deviceInfo.getNetworkType();
        AntsLog.d("AdAlertVideoConfig", "cloudServicesState=" + state + " mDeviceInfo.sdStatus=" + deviceInfo.shareCount + " mDeviceInfo.shareType" + deviceInfo.shareType);
        // Enabled only when the network type is not 2, shareCount is not 0 and shareType is 0. For
        // example, type 1, shareCount 3 and shareType 0 give true, while shareCount 0 gives false
        // whatever the other values are.
        if(!(state == 2 || deviceInfo.shareCount == 0) && deviceInfo.shareType == 0){
            entries.add(new AlertEntry(deviceInfo, true));
        }else {
            entries.add(new AlertEntry(deviceInfo, false));
        }

    }

    /**
     * Has no effect for a uid that was never added.
     */
    public void disableAlert(DeviceInfo deviceInfo) {
        for (int i = 0; i < entries.size(); i++) {
            AlertEntry entry = entries.get(i);
            if (entry.getDevice().uid.equals(deviceInfo.uid)) {
                entry.setEnabled(false);
            }
        }
    }

    public boolean shouldShowAlert(DeviceInfo deviceInfo) {
        // Registers an unseen device first, so the loop below always finds an entry for this uid.
        addDevice(deviceInfo);
        boolean shouldShow = false;
        for (int i = 0; i < entries.size(); i++) {
            AlertEntry entry = entries.get(i);
            if (entry.getDevice().uid.equals(deviceInfo.uid)) {
                shouldShow = entry.isEnabled();
                break;
            }
        }
        return shouldShow;
    }

    static class AlertEntry {
        private DeviceInfo device;
        private boolean enabled;

        AlertEntry(DeviceInfo device, boolean enabled) {
            this.device = device;
            this.enabled = enabled;
        }

        public DeviceInfo getDevice() {
            return device;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

}

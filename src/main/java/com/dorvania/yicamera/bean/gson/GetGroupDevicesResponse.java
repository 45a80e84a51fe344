/*
 * Lists a group's devices as nested beans that hold the group id, uid, name and state. Both
 * classes are Serializable, so the reply and its entries serialize together.
 */
package com.dorvania.yicamera.bean.gson;

import java.io.Serializable;
import java.util.List;

/**
 * The reply listing a group's devices (field names are its JSON keys).
 */
public class GetGroupDevicesResponse implements Serializable {
    private List<DevicesBean> devices;

    public List<DevicesBean> getDevices() {
        return devices;
    }

    /**
     * One device entry. All fields are private and are read only through the getters, with no
     * setters.
     */
    public static class DevicesBean implements Serializable {
        private int groupId;
        private String devUid;
        private String devName;
        private int devState;

        public int getGroupId() {
            return groupId;
        }

        public String getDevUid() {
            return devUid;
        }

        public String getDevName() {
            return devName;
        }

        public int getDevState() {
            return devState;
        }
    }
}

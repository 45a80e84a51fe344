/*
 * Plain holder of one device's identity, network and ownership fields. extra keeps a raw org.json
 * JSONObject rather than typed fields.
 */
package com.dorvania.yicamera.mihome;

import org.json.JSONObject;

/**
 * A device of the Mi home device list, as DeviceParser reads it. isLocal, sn, altToken, the
 * versions and sdStatus are not in that list's entries and keep their defaults.
 */
public class Device {
    public String did;
    public String model;
    public String name;
    public String pid;
    public String token;
    public String passwd;
    public String p2pId;
    public String localIp;
    public String parentId;
    public String parentModel;
    public String mac;
    public String ssid;
    public int rssi;
    public double latitude;
    public double longitude;
    /**
     * online, isAdmin and isShared default to false when they are not set.
     */
    public boolean online;
    public boolean isAdmin;
    public boolean isShared;
    public JSONObject extra;

    public boolean isLocal;
    public String sn;
    public String altToken;
    public String hardwareVersion;
    public String softwareVersion;
    public String sdStatus;
}

/*
 * Maps one device JSON object from a device list response onto a new Device. It uses opt getters
 * throughout, so absent keys give defaults instead of errors, and parseDevice never returns null.
 */
package com.dorvania.yicamera.mihome;

import org.json.JSONObject;

public class DeviceParser {
    public static Device parseDevice(JSONObject json) {
        Device device = new Device();
        device.did = json.optString("did");
        // optDouble yields NaN, not 0, when latitude or longitude is missing.
        device.latitude = json.optDouble("latitude");
        device.longitude = json.optDouble("longitude");
        device.mac = json.optString("mac");
        device.model = json.optString("model");
        device.name = json.optString("name");
        device.pid = json.optString("pid");
        device.token = json.optString("token");
        device.passwd = json.optString("passwd");
        device.p2pId = json.optString("p2p_id");
        device.localIp = json.optString("localip");
        device.parentId = json.optString("parent_id");
        device.parentModel = json.optString("parent_model");
        // The flags arrive as integers, and any nonzero value counts as true, so 1 and 2 both set
        // the flag.
        device.isAdmin = json.optInt("adminFlag") != 0;
        device.isShared = json.optInt("shareFlag") != 0;
        device.online = json.optBoolean("isOnline");
        device.extra = json.optJSONObject("extra");
        device.ssid = json.optString("ssid");
        device.rssi = json.optInt("rssi");
        return device;
    }
}

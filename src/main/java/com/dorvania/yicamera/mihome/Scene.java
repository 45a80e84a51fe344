/*
 * Holds one scene as returned by the scene list call and converts the alarm part of its setting
 * JSON to and from an AlarmConfig. setAlarmConfig writes values as strings into setting, creating
 * it when needed, and getAlarmConfig reads them back, parsing the times with Integer.parseInt.
 */
package com.dorvania.yicamera.mihome;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Scene {
    public String usId;
    public String homeId;
    public String uid;
    public String sceneId;
    public String name;
    public String identify;
    public JSONObject setting;
    public JSONArray authed;

    public AlarmConfig getAlarmConfig() {
        AlarmConfig c = new AlarmConfig();
        try {
            if (this.setting != null) {
                // optInt also accepts the numeric strings that setAlarmConfig stores, so "1" reads
                // as 1.
                c.enableAlarm = this.setting.optInt("enable_alarm");
                // A missing or non-numeric time makes parseInt throw, and c is then returned with
                // only the fields set before that point. For example, a bad alarm_start_min keeps
                // enableAlarm and startHour but leaves the end times, upload flag and router id
                // unset.
                c.startHour = Integer.parseInt(this.setting.optString("alarm_start_hour"));
                c.startMinute = Integer.parseInt(this.setting.optString("alarm_start_min"));
                c.endHour = Integer.parseInt(this.setting.optString("alarm_end_hour"));
                c.endMinute = Integer.parseInt(this.setting.optString("alarm_end_min"));
                c.uploadAlertVideo = this.setting.optString("isUploadAlertVideo");
                c.routerDeviceId = this.setting.optString("router_deviceid");
            }
        } catch (Exception e) {
            //ignore
        }
        return c;
    }

    public void setAlarmConfig(String enableAlarm, String isUploadAlertVideo, String startHour, String startMinute, String endHour, String endMinute) {
        try {
            if (this.setting == null) {
                this.setting = new JSONObject();
            }
            // enable_alarm is always written, and a null value removes the key. The other keys are
            // only written when non-empty, so earlier values stay in place.
            this.setting.put("enable_alarm", enableAlarm);
            if (!TextUtils.isEmpty(isUploadAlertVideo)) {
                this.setting.put("isUploadAlertVideo", isUploadAlertVideo);
            }
            if (!TextUtils.isEmpty(startHour)) {
                this.setting.put("alarm_start_hour", startHour);
            }
            if (!TextUtils.isEmpty(startMinute)) {
                this.setting.put("alarm_start_min", startMinute);
            }
            if (!TextUtils.isEmpty(endHour)) {
                this.setting.put("alarm_end_hour", endHour);
            }
            if (!TextUtils.isEmpty(endMinute)) {
                this.setting.put("alarm_end_min", endMinute);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

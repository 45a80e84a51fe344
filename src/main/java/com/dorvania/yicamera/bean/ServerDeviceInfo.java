/*
 * Device info returned by the server for one uid. parseFrom reads the basic fields first. It then
 * builds people statistics, router backup and the power-on and power-off schedules, each starting
 * from defaults and overwritten by whatever the appParam object holds.
 */
package com.dorvania.yicamera.bean;

import org.json.JSONObject;

public class ServerDeviceInfo {
    public String uid;
    public String did;
    public String timezone;
    public String language;
    public JSONObject appParam;

    //存放拓展出来的消息属性
    public ServerDeviceInfoPeopleStatistics peopleStatistics;
    //存放定时开关机的数据
    public ServerDeviceInfoPowerSchedule powerOnSchedule;
    public ServerDeviceInfoPowerSchedule powerOffSchedule;
    //路由器备份相关
    public RouterBackup routerBackup;

    /**
     * With a null object only uid is set; every other field keeps its earlier value, which may be
     * null.
     */
    public void parseFrom(String uid, JSONObject object) {
        this.uid = uid;
        if (object != null) {
            did = object.optString("did");
            timezone = object.optString("timezone");
            language = object.optString("language");

            peopleStatistics = new ServerDeviceInfoPeopleStatistics();
            routerBackup = new RouterBackup();

            //定时开关机默认设置
            powerOnSchedule = ServerDeviceInfoPowerSchedule.createDefault("schedule_power_on");
            powerOffSchedule = ServerDeviceInfoPowerSchedule.createDefault("schedule_power_off");

            //从服务器获取云端附加属性
            appParam = object.optJSONObject("appParam");
            // Falling back to an empty object lets the readers below run anyway and keep their
            // defaults.
            if (appParam == null) {
                appParam = new JSONObject();
            }

            peopleStatistics.readFromJson(appParam);

            routerBackup.readFrom(appParam);

            JSONObject powerScheduleObj = appParam.optJSONObject("schedule_power");
            if (powerScheduleObj != null) {
                JSONObject paramScheduleOnObj = powerScheduleObj.optJSONObject("schedule_power_on");
                JSONObject paramScheduleOffObj = powerScheduleObj.optJSONObject("schedule_power_off");

                //获取数据
                powerOnSchedule.parseJson(paramScheduleOnObj, this);
                powerOffSchedule.parseJson(paramScheduleOffObj, this);
            }
        }
    }
}

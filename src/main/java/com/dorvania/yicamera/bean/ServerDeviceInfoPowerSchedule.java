/*
 * Holds one scheduled power entry for a device: an enable flag, a repeater string and a time
 * string in the yyMMddHHmm pattern. parseJson fills it from a server JSON object and turns off a
 * non-repeating entry whose time has passed. normalizeTime moves an enabled past time one day
 * ahead, and writeToJson nests the fields back under schedule_power, keyed by the operation name.
 * Both time parsers use the device's timezone when outside China and a device is given, and the
 * default timezone otherwise.
 */
package com.dorvania.yicamera.bean;

import android.text.TextUtils;

import com.dorvania.yicamera.config.RegionHelper;
import com.dorvania.yicamera.util.TimeUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerDeviceInfoPowerSchedule implements Serializable,Cloneable {

    public int enable;
    public String repeater;
    public String time;


    /**
     * Builds a disabled, non-repeating entry. type must be non-null because buildDefaultTime calls
     * equals on it.
     */
    public static ServerDeviceInfoPowerSchedule createDefault(String type){
        ServerDeviceInfoPowerSchedule schedule = new ServerDeviceInfoPowerSchedule();
        schedule.enable = 0;
        schedule.repeater = "";
        schedule.time=buildDefaultTime(type);
        return schedule;
    }

    public static String buildDefaultTime(String type) {
        // "schedule_power_on" gets the short date of the current moment followed by 0800; every
        // other type gets 2200.
        if (type.equals("schedule_power_on")) {
            return TimeUtil.formatShortDate(System.currentTimeMillis()) + "0800";
        } else {
            return TimeUtil.formatShortDate(System.currentTimeMillis()) + "2200";
        }
    }

    public void parseJson(JSONObject jsonObject, ServerDeviceInfo deviceInfo) {
        if (jsonObject != null) {
            // optInt and optString give 0 and "" for missing keys, so absent fields read as
            // disabled and non-repeating.
            enable = jsonObject.optInt("enable");
            repeater = jsonObject.optString("repeater");
            String timeTmp = jsonObject.optString("time");
            if (!TextUtils.isEmpty(timeTmp)) {
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm", Locale.US);
                    if (!RegionHelper.isChina() && deviceInfo!=null) {
                        dateFormat.setTimeZone(TimeZone.getTimeZone(deviceInfo.timezone));//使用设备所在时区
                    }
                    Date data = dateFormat.parse(timeTmp);
                    // time is only replaced once the string parses, so an empty or unparsable
                    // value leaves the previous time in place.
                    time = timeTmp;
                    // A schedule with an empty repeater whose moment is already past can no longer
                    // fire, so it is reported as off whatever enable the server sent.
                    if (TextUtils.isEmpty(repeater) && data != null && data.before(new Date())) {
                        //无重复策略且时间在当前时间之前，则状态为关
                        enable = 0;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void writeToJson(JSONObject jsonObject, String operation){
        // Existing schedule_power and operation objects are reused, so keys already there for
        // other operations survive; only enable, repeater and time are overwritten.
        JSONObject jsonSchedule = jsonObject.optJSONObject("schedule_power");
        if (jsonSchedule == null) {
            jsonSchedule = new JSONObject();
        }
        JSONObject jsonTemp = jsonSchedule.optJSONObject(operation);
        if (jsonTemp == null) {
            jsonTemp = new JSONObject();
        }
        try {
            jsonTemp.put("enable",this.enable);
            jsonTemp.put("repeater",this.repeater);
            jsonTemp.put("time",this.time);
            jsonSchedule.put(operation, jsonTemp);
            jsonObject.put("schedule_power",jsonSchedule);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //如果时间早于当前时间且已开启，则时间往后推一天
    public void normalizeTime(ServerDeviceInfo deviceInfo) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmm", Locale.US);
            if (!RegionHelper.isChina() && deviceInfo != null) {
                dateFormat.setTimeZone(TimeZone.getTimeZone(deviceInfo.timezone));//表示指定时区
            }
            Date data = dateFormat.parse(time);
            Date now = new Date();
            if (data != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(data);
                // Only an enabled time in the past moves, and by exactly one calendar day. In
                // every parsed case the result is reformatted with the same pattern and timezone,
                // so time stays in yyMMddHHmm form.
                if (data.before(now) && enable == 1) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
                time = dateFormat.format(calendar.getTime());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return "ServerDeviceInfoPowerSchedule{" +
                "enable=" + enable +
                ", repeater='" + repeater + '\'' +
                ", time='" + time + '\'' +
                '}';
    }



}

/*
 * Holds a device's people-traffic counting settings: an on flag, a time period with a flag and
 * start and end values, and a rectangle given by two corners plus a resolution. readFromJson loads
 * them from the HumanTraffic object of a device JSON, and writeToJson puts them back under the
 * same key. Keys already in the nested objects that this class does not set are kept. clone gives
 * an independent copy, since every field is a primitive.
 */
package com.dorvania.yicamera.bean;

import java.io.Serializable;

import org.json.JSONObject;

public class ServerDeviceInfoPeopleStatistics implements Serializable, Cloneable {

    public boolean enabled = false;

    //时间段
    public int timePeriodFlag = 0;
    public long startTime = 0;
    public long endTime = 0;

    /**
     * 人 流量统计区域信息 .
     */
    public int resolution = 0;
    public int leftTopX = 0;
    public int leftTopY = 0;
    public int rightBottomX = 0;
    public int rightBottomY = 0;

    @Override
    public Object clone() {
        ServerDeviceInfoPeopleStatistics serverDeviceInfoPeopleStatistics = null;
        try {
            // The class implements Cloneable, so super.clone does not throw here and the null
            // result is not reached.
            serverDeviceInfoPeopleStatistics = (ServerDeviceInfoPeopleStatistics) super.clone();
        } catch (CloneNotSupportedException e) {

        }
        return serverDeviceInfoPeopleStatistics;
    }

    public void readFromJson(JSONObject jsonObject) {
        // Without a HumanTraffic object every field keeps its current value; a null argument
        // throws.
        JSONObject jsonHumanTraffic = jsonObject.optJSONObject("HumanTraffic");
        if (jsonHumanTraffic != null) {
            // Only 1 means on; a missing key reads as 0 through optInt.
            enabled = (jsonHumanTraffic.optInt("open") == 1);

            JSONObject jsonTimePeriod = jsonHumanTraffic
                    .optJSONObject("timeperiod");
            if (jsonTimePeriod != null) {
                timePeriodFlag = jsonTimePeriod.optInt("flag");
                startTime = jsonTimePeriod.optInt("start");
                endTime = jsonTimePeriod.optInt("end");
            } else {
                // A missing timeperiod resets the period to zeros.
                timePeriodFlag = 0;
                startTime = 0;
                endTime = 0;
            }

            JSONObject jsonArea = jsonHumanTraffic.optJSONObject("area");
            if (jsonArea != null) {
                resolution = jsonArea.optInt("resolution");
                leftTopX = jsonArea.optInt("leftTopX");
                leftTopY = jsonArea.optInt("leftTopY");
                rightBottomX = jsonArea.optInt("rightBottomX");
                rightBottomY = jsonArea.optInt("rightBottomY");
            } else {
                // A missing area falls back to resolution 5 with every corner at zero.
                resolution = 5;
                leftTopX = 0;
                leftTopY = 0;
                rightBottomX = 0;
                rightBottomY = 0;
            }
        }
    }

    public void writeToJson(JSONObject jsonObject) {
        try {
            // Existing nested objects are reused, so keys this class does not set survive the
            // write.
            JSONObject jsonHumanTraffic = jsonObject.optJSONObject("HumanTraffic");
            if (jsonHumanTraffic == null) {
                jsonHumanTraffic = new JSONObject();
            }
            JSONObject jsonTimePeriod = jsonHumanTraffic.optJSONObject("timeperiod");
            if (jsonTimePeriod == null) {
                jsonTimePeriod = new JSONObject();
            }
            JSONObject jsonArea = jsonHumanTraffic.optJSONObject("area");
            if (jsonArea == null) {
                jsonArea = new JSONObject();
            }

            jsonTimePeriod.put("flag", timePeriodFlag);
            jsonTimePeriod.put("start", startTime);
            jsonTimePeriod.put("end", endTime);

            jsonArea.put("resolution", resolution);
            jsonArea.put("leftTopX", leftTopX);
            jsonArea.put("leftTopY", leftTopY);
            jsonArea.put("rightBottomX", rightBottomX);
            jsonArea.put("rightBottomY", rightBottomY);

            jsonHumanTraffic.put("open", enabled ? 1 : 0);
            jsonHumanTraffic.put("area", jsonArea);
            jsonHumanTraffic.put("timeperiod", jsonTimePeriod);

            jsonObject.put("HumanTraffic", jsonHumanTraffic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

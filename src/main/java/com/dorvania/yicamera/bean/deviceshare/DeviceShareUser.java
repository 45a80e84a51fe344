/*
 * Holds a user's id, nickname, image and a time value, which fromJson is the only way to set since
 * there are no setters. TimeComparator orders these users by that time, largest first.
 */
package com.dorvania.yicamera.bean.deviceshare;

import java.util.Comparator;

import org.json.JSONObject;

public class DeviceShareUser {
    private String userId;
    private String nickName;
    private String image;
    private long time;

    public long getTime() {
        return time;
    }

    public String getUserId() {
        return userId;
    }


    public String getNickName() {
        return nickName;
    }

    public String getImage() {
        return image;
    }

    public String getPortraitUrl() {
        return getImage();
    }

    public static DeviceShareUser fromJson(JSONObject json) {
        // A null object gives null; an absent "time" key gives 0, so such users sort after any
        // with a positive time.
        DeviceShareUser deviceShareUser = json == null ? null : new DeviceShareUser();
        if (deviceShareUser != null) {
            deviceShareUser.userId = json.optString("userid");
            deviceShareUser.nickName = json.optString("nickname");
            deviceShareUser.image = json.optString("image");
            deviceShareUser.time = json.optLong("time");
        }
        return deviceShareUser;
    }

    @Override
    public String toString() {
        return "userId=" + userId + " nickName=" + nickName + " time=" + time;
    }


    public static class TimeComparator implements Comparator {

        @Override
        public int compare(Object user1, Object user2) {
            // The raw Comparator casts both arguments, so passing anything other than a
            // DeviceShareUser throws ClassCastException.
            return compareByTimeDesc((DeviceShareUser) user1, (DeviceShareUser) user2);
        }

        public int compareByTimeDesc(DeviceShareUser user1, DeviceShareUser user2) {
            // Returns -1 when user1's time is larger, so times 200, 100 and 300 sort as 300, 200,
            // 100. It compares the values instead of subtracting them, so no long difference is
            // narrowed to an int.
            return user1.getTime() > user2.getTime() ? -1 : user1.getTime() < user2.getTime() ? 1 : 0;
        }

    }
}

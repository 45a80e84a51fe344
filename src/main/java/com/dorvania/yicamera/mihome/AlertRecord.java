/*
 * Plain holder with no logic. Times are longs and event values are strings. The value fields
 * present are value0, value2, value3 and value4.
 */
package com.dorvania.yicamera.mihome;

/**
 * One event of a device's data, as MiHomeRemoteApi.fetchDeviceData reads it and
 * deleteDeviceData sends it back: time is in seconds, type and key name the data kind ("event",
 * "motion"), mediaType is 2 with a video and 1 with only a picture, value0 to value4 the event's
 * values. alias, extra, originalTime and the passwords are not in the device data and stay empty.
 */
public class AlertRecord {
    public String uid;
    public String did;
    public long time;
    public String type;
    public String key;
    public int mediaType;
    public String videoUrl;
    public long videoExpireTime;
    public String imageUrl;
    public long imageExpireTime;
    public String value0;
    public String value2;
    public String value3;
    public String value4;

    public String alias;
    public String extra;
    public String originalTime;
    public String yPoints;
    public String mediaUrl;
}

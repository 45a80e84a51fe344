/*
 * Holds one message or event record for a device: what happened, the time span and number of
 * events it covers, a thumbnail and URL, and its read state. Each of the three constructors fills
 * a different subset of the fields. Any field a constructor leaves unset keeps its default value.
 */
package com.dorvania.yicamera.bean;

public class MessageRecord {
    public int type;
    public String deviceName;
    public String deviceUid;
    public int deviceType;
    public int count; // 包含的事件数
    public int channel = 0;
    public int status;
    public long startTime;
    public long endTime;
    public long timestamp;
    public String thumbnail;
    public String url;
    public String content = "";
    public String title;
    public boolean read;
    public int level;

    /**
     * The type parameter is stored in type; deviceType stays 0 and content stays "".
     */
    public MessageRecord(int type, String deviceName, String deviceUid, int count, long startTime, long endTime, long timestamp) {
        this.type = type;
        this.deviceName = deviceName;
        this.deviceUid = deviceUid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
        this.timestamp = timestamp;
    }

    /**
     * Used for records keyed by device type and channel; type stays 0, and read, status and level
     * keep their defaults.
     */
    public MessageRecord(int deviceType, int channel, String deviceName, String deviceUid, String content, int count, long startTime, long endTime, long timestamp) {
        this.deviceType = deviceType;
        this.channel = channel;
        this.content = content;
        this.deviceName = deviceName;
        this.deviceUid = deviceUid;
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
        this.timestamp = timestamp;
    }

    public MessageRecord() {
    }
}

/*
 * One recording entry for a channel: type, event count, size, time span, lock state and status.
 */
package com.dorvania.yicamera.bean;

public class RecordInfo {
    public int channel;
    public int type;
    public int count;
    public long size;
    public long startTime;
    public long endTime;
    public boolean locked;
    public int status;
}

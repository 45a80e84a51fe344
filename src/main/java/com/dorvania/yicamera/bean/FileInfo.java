/*
 * Plain record for one media file: its size, dimensions, duration and status flags. The same
 * object also carries cloud service state.
 */
package com.dorvania.yicamera.bean;

public class FileInfo {
    public String name;
    public int type;
    public long time;
    public long size;
    public int width;
    public int height;
    public long duration;
    public int status;
    public boolean hidden;
    public boolean selected;
    public boolean uploaded;
    public boolean shared;

    public long startTime;
    public long endTime;

    // cloud service state (CloudApi2.getCloudOrderInfo)
    public boolean cloudEnabled;
    public boolean modeEnabled;
    public long nextPaymentTime;
}

package com.dorvania.yicamera.bean;

/**
 * Channel entry. Only index is set when it is built.
 */
public class ChannelInfo {
    public String channelId;
    public String channelName;
    public int channelType;
    public boolean selected;
    public String channelUid;
    public int index;

    /**
     * Keeps the position given by the caller. The other fields stay null or default.
     */
    public ChannelInfo(int index) {
        this.index = index;
    }
}

package com.dorvania.yicamera.bean;

/**
 * Channel entry. Only channelIndex is set when it is built.
 */
public class ChannelInfo {
    public String channelId;
    public String channelName;
    public int channelType;
    public boolean selected;
    public String channelUid;
    public int channelIndex;

    /**
     * Keeps the position given by the caller. The other fields stay null or default.
     */
    public ChannelInfo(int index) {
        this.channelIndex = index;
    }
}

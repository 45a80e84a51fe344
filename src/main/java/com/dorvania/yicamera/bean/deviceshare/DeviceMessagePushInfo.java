/*
 * Serializable holder for a push message's uid, user id, type and event type.
 */
package com.dorvania.yicamera.bean.deviceshare;

import java.io.Serializable;

public class DeviceMessagePushInfo implements Serializable {

    private String uid;
    private String userId;
    private String type;
    private String eventType;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }
    public void setUserId(String userid) {
        this.userId = userid;
    }

    @Override
    public String toString() {
        return "userid="+userId +" uid="+uid+" eventtype="+eventType+" type="+type;
    }

}

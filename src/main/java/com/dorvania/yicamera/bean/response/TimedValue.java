/*
 * Mutable pair of a long timestamp and a string value; a new instance holds 0 and null.
 */
package com.dorvania.yicamera.bean.response;

public class TimedValue {
    private long timestamp;
    private String value;

    public TimedValue() {
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getValue() {
        return value;
    }
}

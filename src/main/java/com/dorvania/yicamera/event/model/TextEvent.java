/*
 * Event carrying one string, fixed at construction and read-only afterward.
 */
package com.dorvania.yicamera.event.model;

public class TextEvent {
    private String value;

    public TextEvent(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Event carrying one public int, set at construction and freely changeable.
 */
package com.dorvania.yicamera.event.model;

public class IntEvent {
    public int value;

    public IntEvent(int value) {
        this.value = value;
    }
}

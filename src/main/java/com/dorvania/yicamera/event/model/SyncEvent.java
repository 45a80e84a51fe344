/*
 * Marker event with no data; only its class identifies it.
 */
package com.dorvania.yicamera.event.model;

public class SyncEvent {
    public SyncEvent() {
    }
}

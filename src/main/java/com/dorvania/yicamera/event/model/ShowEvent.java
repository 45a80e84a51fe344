/*
 * Marker event with no fields, built by the default constructor.
 */
package com.dorvania.yicamera.event.model;

public class ShowEvent {
}

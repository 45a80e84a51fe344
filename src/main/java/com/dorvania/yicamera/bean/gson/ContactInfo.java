/*
 * Plain data holder for one contact, filled from JSON with no logic.
 */
package com.dorvania.yicamera.bean.gson;

/**
 * An emergency contact (field names are its JSON keys).
 */
public class ContactInfo {
    public String id;
    public String name;
    public String information;
    public int order;
}

/*
 * Holds a single key and its value as a pair of strings.
 */
package com.dorvania.yicamera.bean;

public class HeaderPair {
    public String key;
    public String value;
}

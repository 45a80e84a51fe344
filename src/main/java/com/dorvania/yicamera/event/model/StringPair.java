/*
 * Mutable pair of strings; both start empty rather than null and change only through their
 * setters.
 */
package com.dorvania.yicamera.event.model;

public class StringPair {
    private String first = "";
    private String second = "";

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public void setFirst(String first) {
        this.first = first;
    }
}

package com.dorvania.yicamera.bean;

/**
 * One share target in the share chooser: the platform name and its icon.
 */
public class ShareItem {
    public String name;
    public int icon;

    public ShareItem(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }
}

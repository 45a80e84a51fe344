/*
 * Plain file record for lists: path, name, size, type, time as text and a selection flag.
 */
package com.dorvania.yicamera.bean;

public class FileEntry {
    public String path;
    public String name;
    public String extra;
    public long size;
    public boolean selected;
    public int type;
    public String time;
}

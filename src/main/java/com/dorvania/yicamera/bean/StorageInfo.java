/*
 * One storage volume: status, name, path, type, total size and usage.
 */
package com.dorvania.yicamera.bean;

public class StorageInfo {
    public int status;
    public String name;
    public String path;
    public long totalSize;
    public String type;
    public double usage;
}

/*
 * Plain holder of a firmware check result and of an ongoing update's progress and failure details.
 * force is an int, not a boolean.
 */
package com.dorvania.yicamera.mihome;

/**
 * A device's firmware state, as the Mi home version check reports it.
 */
public class FirmwareInfo {
    public boolean hasUpdate;
    public String currentVersion;
    public String latestVersion;
    public String description;
    public int force;
    public boolean updating;
    public int otaProgress;
    public String otaStatus;
    public int otaFailedCode;
    public String otaFailedReason;
}

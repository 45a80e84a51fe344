/*
 * Plain holder of an alarm window as start and end hours and minutes, plus an int flag and two
 * strings.
 */
package com.dorvania.yicamera.mihome;

/**
 * The alarm settings of a Mi home scene, as Scene.getAlarmConfig reads them from its setting.
 */
public class AlarmConfig {
    public int enableAlarm;
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;
    public String uploadAlertVideo;
    public String routerDeviceId;
}

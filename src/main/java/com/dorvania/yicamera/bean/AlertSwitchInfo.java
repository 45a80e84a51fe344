/*
 * Mutable holder for one alert switch's settings: its scene, the flag strings for video and sound
 * push, and an alert time window that defaults to 8 to 18. Callers read and write the public
 * fields directly.
 */
package com.dorvania.yicamera.bean;

import com.dorvania.yicamera.mihome.Scene;

public class AlertSwitchInfo {
    public Scene device;
    public String flag;
    public String title;
    public String timePeriods;
    public String videoFlag; //视频报警推送flag位
    public String soundFlag; //音频报警推送flag位
    //时间段设置
    public int startTime = 8; //报警开始时间
    public int endTime = 18;  //报警结束时间
    public int frequency = 2;
    /**
     * String forms of the off and on flag values, kept per instance with these defaults.
     */
    public String disabledValue = "-1";
    public String enabledValue = "1";

    @Override
    public String toString() {
        // Omits device, title, timePeriods and frequency.
        return "AlertSwitchInfo{" +
                "mFlag='" + flag + '\'' +
                ", mStart=" + startTime +
                ", mEnd=" + endTime +
                ", pushFlagVideo='" + videoFlag + '\'' +
                ", pushFlagAudio='" + soundFlag + '\'' +
                '}';
    }
}

/*
 * Lists the camera abilities as an enum whose toString gives each ability's string, keeping the
 * mixed casing those strings use.
 */
package com.dorvania.yicamera.constants;

public class PlatformConst {
    /**
     * Blank lines group related abilities; no code shown here depends on the order of the
     * constants.
     */
    public static enum Abilities {
        IPCAM_ONOFF("ipcam_onoff"),
        STATUS_LED("status_led"),
        IMAGE_ROTATION("image_rotation"),
        LDC("LDC"),
        MIC("mic"),
        NIGHT_LED("night_led"),
        COVER_WARNING("cover_warning"),
        BREATH_LED("breath_led"),
        VOICE_BROADCAST("voice_broadcast"),
        MONITOR("monitor"),

        TALK_SINGLE("talk_single"),
        TALK_TWO("talk_two"),

        OTA_UPDATE("OTA_update"),
        SD_UPDATE("SD_update"),
        SILENCE_UPDATE("silence_update"),
        AP_UPDATE("AP_update"),

        MOVE_CONTROL("move_control"),
        PANORAMA_PHOTO("panorama_photo"),
        PRESET("preset"),
        MOTION_TRACK("motion_track"),
        PANORAMA_CRUISE("panorama_cruise"),
        PRESET_CRUISE("preset_cruise"),
        ALLDAY_CRUISE("allday_cruise"),
        DEFINED_CRUISE("defined_cruise"),
        MOVE_CORRECTION("move_correction"),
        MOVE_CHECK("move_check"),
        
        MOTION_DETECT_RECORD("motion_detect_record"),
        ALLDAY_RECORD("allday_record"),
        STORAGE_STATUS("storage_status"),
        STORAGE_FORMAT("storage_format"),

        RESOLUTION_SWITCH("resolution_switch"),
        FPS_SWITCH("fps_switch"),

        NETWORK_INFO("network_info"),
        BACKUP_MI("backup_mi"),
        RESET_IPCAM("reset_ipcam"),
        TIME_POWERON("time_poweron"),
        FAST_VIDEO("fast_video"),
        LAPSE_VIDEO("lapse_video"),
        WIRELESS_SWITCH("wireless_switch"),
        FAST_BIND("fast_bind"),
        QRCODE_BIND("qrcode_bind"),
        ROI("ROI"),
        FAST_VIDEO_PLAYBACK("fast_video_playback"),

        MOTION_DETECT("motion_detect"),
        MOTION_AREA("motion_area"),
        MOTION_SENSITIVITY("motion_sensitivity"),
        BABY_CRY("baby_cry"),
        HUMAN_DETECT("human_detect"),
        GESTURES("gestures"),
        VOICE_CMD("voice_cmd"),
        ABNORMAL_VOICE("abnormal_voice"),
        MOTION_TRACK_WARNING("motion_track_warning"),
        MOTION_VIDEO_UPLOAD("motion_video_upload"),
        VISITORS_FLOWRATE("visitors_flowrate"),
        ALLDAY_VIDEO_UPLOAD("allday_video_upload"),
        IMAGE_INDEX("image_index"),
        H264("H264"),
        H265("H265"),
        LIGHT_SWITCH("light_switch"),
        VOICE_WARNING("voice_warning");

        /**
         * name() and toString() differ, for example MIC against "mic" and OTA_UPDATE against
         * "OTA_update". As a result, valueOf("mic") throws IllegalArgumentException; to look up a
         * string, compare it with each value's toString.
         */
        private String aiName;
        Abilities(String aiName) {
            this.aiName = aiName;
        }

        /**
         * With this override, concatenation and String.valueOf yield the ability string instead of
         * the constant name.
         */
        @Override
        public String toString() {
            return aiName;
        }
    }
}

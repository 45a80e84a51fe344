// Stand-in for the TUTK (Kalay) IOTC/AV SDK's AVIOCTRLDEFs: the IO-control response records the
// camera stand-in (com.syvolin.camera.sdk) answers with. Fields are the ones the app reads.
package com.tutk.IOTC;

import java.util.ArrayList;
import java.util.List;

public class AVIOCTRLDEFs {

    /** The camera's settings and state; the camera stand-in keeps one per camera and updates it. */
    public static class SMsgAVIoctrlDeviceInfoResp {
        public int alarm_ring;
        public int alarm_sensitivity;
        public int baby_crying_mode;
        public int close_camera;
        public int close_light;
        public int day_night_mode;
        public int double_bip_playback;
        public int frame_rate = 20;
        /** SD card sizes in KB; tfstat 5 means no card. */
        public int total = 16 * 1048576;
        public int free = total;
        public int tfstat;
        public int hardware_version;
        public int interface_version;
        public int is_utc_time;
        public int language;
        public int ldc_mode;
        public int mic_mode;
        public int record_mode;
        public int reverse_mode;
        public int speak_mode;
        public int switch_light;
        public int update_progress;
        public int update_stat;
        public int update_without_tf;
        public byte v1_encode_type = 1;
        public int v1_extend_abnormal_sound;
        public int v1_extend_abnormal_sound_sensitivity;
        public int v1_extend_human_detect;
        public int v1_lapse_left_time;
        public int v2_alarm_mode;
        public int v2_beep_mode;
        public int v2_extend_abnormal_sound;
        public int v2_extend_abnormal_sound_sensitivity;
        public int v2_extend_gesture_mode;
        public int v2_extend_motion_roi;
        public int v2_extend_pgc_live;
        public int v2_extend_safe_remove_sd;
        public int v2_extend_upload_log;
        public int v2_extend_version_rollback;
        public int v2_extend_video_talkmode;
        public int v2_hd_resolution;
        public int v2_silent_upgrade;
        public int v2_speaker_volume;
        public int version_type;
        public int video_backup;
        public List<Integer> presets = new ArrayList<>();
        public SMsgAVIoctrlPTZInfoResp pizInfo = new SMsgAVIoctrlPTZInfoResp();
    }

    public static class SMsgAVIoctrlPTZInfoResp {
        public byte cruiseMode;
        public byte curiseState;
        public byte motionTrackState;
        public int startTime;
        public int endTime;
    }

    public static class SMsgAVIoctrlPTZPresetGETResp {
        public int presetIndex;

        public SMsgAVIoctrlPTZPresetGETResp(int presetIndex) {
            this.presetIndex = presetIndex;
        }
    }

    public static class SMsAVIoctrlMotionDetectCfg {
        public int open;
        public int resolution;
        public int top_left_x;
        public int top_left_y;
        public int bottom_right_x;
        public int bottom_right_y;
    }

    public static class SMsAVIoctrlVideoBackupGetResp {
        public int is_mi_router;
        public int is_sd;
        public int enable;
        public int resolution;
        public int backup_period;
        public int user_path;
        public long router_sd_total_size;
        public long router_sd_free_size;
        public long router_sd_cam_used_size;
        public long extra_sd_total_size;
        public long extra_sd_free_size;
        public long extra_sd_cam_used_size;
    }

    public static class SMsgAVIoctrlCloudStorageResp {
        public int result;
    }

    public static class SMsgAVIoctrlGetPlayModeResp {
        private final int speed;

        public SMsgAVIoctrlGetPlayModeResp(int speed) {
            this.speed = speed;
        }

        public int getSpeed() {
            return speed;
        }
    }

    public static class SMsgAVIoctrlSetPlayModeResp extends SMsgAVIoctrlGetPlayModeResp {
        public SMsgAVIoctrlSetPlayModeResp(int speed) {
            super(speed);
        }
    }

    public static class SMsgAVIoctrlOnlineStatusResp {
        public int online;
        /** Seconds since the epoch. */
        public long lastOnlineTime;
    }

    public static class SMsgAVIoctrlPanoramaCaptureScheduleResp {
        public int percent;
        public int state;
    }

    public static class SMsgAVIoctrlTriggerDeviceSyncResp {
        public int result;
    }

    public static class SMsgAVIoctrlVersionRecoverResp {
        private final int result;

        public SMsgAVIoctrlVersionRecoverResp(int result) {
            this.result = result;
        }

        public int getResult() {
            return result;
        }
    }
}

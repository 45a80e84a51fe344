// Stand-in for the camera SDK's CameraCommandHelper: the IO-control commands sent to one camera.
// The stand-in camera answers each at once (on the main thread) from the settings it keeps in
// its SMsgAVIoctrlDeviceInfoResp, so a value set is what later reads give back. Presets, cruise
// settings and SD-card events are what was stored on it; its online state and network are what
// the camera side set and reported (StandInServer.setCamera, reportNetwork), and a finished
// panorama sweep is uploaded to the back end as a panoramic alert.
package com.syvolin.camera.sdk;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp;
import com.tutk.IOTC.EventInfo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import jni.AecAudioEngine;
import standin.backend.StandInServer;

public class CameraCommandHelper {
    /** Error code for a command the camera refused. */
    public static final int ERROR_REFUSED = -1;

    public interface OnCommandResponse<T> {
        void onResult(T result);

        void onError(int errorCode);
    }

    public interface OnGetEventsCommandResponse {
        void onEvents(List<EventInfo> events, int total);

        void onError(int errorCode);
    }

    /** A settings change: applied to the camera's settings, which are then the answer. */
    private interface Change {
        void apply(SMsgAVIoctrlDeviceInfoResp s);
    }

    private final AntsCamera camera;
    private final AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg motionDetect = new AVIOCTRLDEFs.SMsAVIoctrlMotionDetectCfg();
    private final AVIOCTRLDEFs.SMsgAVIoctrlPanoramaCaptureScheduleResp panorama = new AVIOCTRLDEFs.SMsgAVIoctrlPanoramaCaptureScheduleResp();
    private int playSpeed = 1;
    private String preVersion = "";
    /** The version a downloaded upgrade brings once the camera reboots. */
    private volatile String upgradeVersion;
    private long[] routerDiskMb = {};

    CameraCommandHelper(AntsCamera camera) {
        this.camera = camera;
    }

    private <T> void answer(final OnCommandResponse<T> response, final T result) {
        if (response != null) {
            camera.post(new Runnable() {
                @Override
                public void run() {
                    response.onResult(result);
                }
            });
        }
    }

    private void refuse(final OnCommandResponse<?> response) {
        if (response != null) {
            camera.post(new Runnable() {
                @Override
                public void run() {
                    response.onError(ERROR_REFUSED);
                }
            });
        }
    }

    private void set(OnCommandResponse response, Change change) {
        SMsgAVIoctrlDeviceInfoResp s = camera.session();
        synchronized (s) {
            change.apply(s);
        }
        answer(response, s);
    }

    public void getDeviceInfo(OnCommandResponse response) {
        answer(response, camera.session());
    }

    /** Person detection, reported back under v1_extend_human_detect as the app reads it. */
    public void setAlarmMode(final int mode, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.v2_alarm_mode = mode; s.v1_extend_human_detect = mode; } });
    }

    public void setBabyCryingMode(final int mode, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.baby_crying_mode = mode; } });
    }

    public void setMotionRectRoiMode(final int mode, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.v2_extend_motion_roi = mode; } });
    }

    public void setAbnormalSound(final int mode, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.v1_extend_abnormal_sound = mode; } });
    }

    public void adjustSoundSensitivity(final int value, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.v1_extend_abnormal_sound_sensitivity = value; } });
    }

    public void setAlarmRing(final int mode, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.alarm_ring = mode; } });
    }

    public void setAlarmSensitivity(final int value, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.alarm_sensitivity = value; } });
    }

    public void setAudioMode(final int mode) {
        set(null, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.speak_mode = mode; } });
    }

    public void setEncodeType(final byte type, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.v1_encode_type = type; } });
    }

    public void setReverse(final boolean reverse, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.reverse_mode = reverse ? 1 : 0; } });
    }

    public void doOpenOrCloseLight(final boolean open, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.close_light = open ? 0 : 1; } });
    }

    public void doOpenOrCloseVideo(final boolean open, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.close_camera = open ? 0 : 1; } });
    }

    public void setMotionRecord(final boolean on, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.record_mode = on ? 0 : 1; } });
    }

    public void setLdcMode(final int percent, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.ldc_mode = percent; } });
    }

    public void setMicVolume(final int volume, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.mic_mode = volume; } });
    }

    public void setDayNight(final int mode, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.day_night_mode = mode; } });
    }

    public void setDoubleBipPlayback(final int value, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.double_bip_playback = value; } });
    }

    public void setResolutionHigh(final int resolution, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.v2_hd_resolution = resolution; } });
    }

    public void setSwitchLight(final int value, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.switch_light = value; } });
    }

    public void setSmartIaMode(final int mode, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.v2_extend_gesture_mode = mode; } });
    }

    public void setSilentUpgrade(final int mode, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.v2_silent_upgrade = mode; } });
    }

    public void setBeepMode(final int mode, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.v2_beep_mode = mode; } });
    }

    public void setSpeakerVolume(final int volume, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.v2_speaker_volume = volume; } });
    }

    public void setUploadLog(OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.v2_extend_upload_log = 1; } });
    }

    /** State 2 starts a time-lapse, any other value stops it; the left time is 0 when stopped. */
    public void setTimelapsedState(final int state, OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.v1_lapse_left_time = state == 2 ? 1 : 0; } });
    }

    public void setUmountSDcard(OnCommandResponse response) {
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.tfstat = 5; } });
    }

    public void formatTfCard(OnCommandResponse response) {
        AntsCamera.sdCard(camera.getUID()).clear();
        set(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.free = s.total; } });
    }

    public void getMotionDetect(OnCommandResponse response) {
        camera.session();
        answer(response, motionDetect);
    }

    public void setMotionDetect(int open, int resolution, int topLeftX, int topLeftY, int bottomRightX, int bottomRightY, OnCommandResponse response) {
        synchronized (motionDetect) {
            motionDetect.open = open;
            motionDetect.resolution = resolution;
            motionDetect.top_left_x = topLeftX;
            motionDetect.top_left_y = topLeftY;
            motionDetect.bottom_right_x = bottomRightX;
            motionDetect.bottom_right_y = bottomRightY;
        }
        answer(response, motionDetect);
    }

    public void setROIRect(int resolution, int index, int x1, int y1, int x2, int y2) {
        setMotionDetect(1, resolution, x1, y1, x2, y2, null);
    }

    /** Streams at this resolution and answers it. */
    public void setResolution(int resolution, OnCommandResponse response) {
        camera.setResolutionType(resolution);
        answer(response, resolution);
    }

    public void getVideoPlayMode(OnCommandResponse response) {
        answer(response, new AVIOCTRLDEFs.SMsgAVIoctrlGetPlayModeResp(playSpeed));
    }

    public void setVideoPlayMode(int speed, OnCommandResponse response) {
        playSpeed = speed;
        answer(response, new AVIOCTRLDEFs.SMsgAVIoctrlSetPlayModeResp(speed));
    }

    /**
     * What the camera finds of a backup router on its network: none (is_mi_router 0) unless a
     * test has placed one with placeBackupRouter.
     */
    public void getVideoBackup(OnCommandResponse response) {
        AVIOCTRLDEFs.SMsAVIoctrlVideoBackupGetResp resp = new AVIOCTRLDEFs.SMsAVIoctrlVideoBackupGetResp();
        SMsgAVIoctrlDeviceInfoResp s = camera.session();
        resp.enable = s.video_backup;
        resp.is_sd = s.tfstat != 5 ? 1 : 0;
        synchronized (this) {
            resp.is_mi_router = routerDiskMb.length > 0 ? 1 : 0;
            resp.router_sd_total_size = routerDiskMb.length > 0 ? routerDiskMb[0] : 0;
            resp.router_sd_free_size = routerDiskMb.length > 0 ? routerDiskMb[1] : 0;
        }
        answer(response, resp);
    }

    /** The camera's network gets a backup router with a disk of this size and free space in MB (test-side call). */
    public synchronized void placeBackupRouter(long totalMb, long freeMb) {
        routerDiskMb = new long[]{totalMb, freeMb};
    }

    /**
     * "id;address_received_sent": 10 probes to the address the camera reported (reportNetwork), of
     * which its reported signal quality (percent) arrive; with no report, all 10 to this machine.
     */
    public void getNetworkCheck(OnCommandResponse<String> response) {
        JSONObject network = camera.cameraSide().optJSONObject("network");
        network = network == null ? new JSONObject() : network;
        long received = Math.round(network.optDouble("signal_quality", 100) / 10);
        answer(response, camera.getUID() + ";" + network.optString("ip", "127.0.0.1") + "_" + received + "_10");
    }

    /** Online unless the camera side set it offline, then last online when that was set. */
    public void getOnlineStatus(OnCommandResponse response) {
        JSONObject side = camera.cameraSide();
        AVIOCTRLDEFs.SMsgAVIoctrlOnlineStatusResp resp = new AVIOCTRLDEFs.SMsgAVIoctrlOnlineStatusResp();
        resp.online = side.optBoolean("online", true) ? 1 : 0;
        resp.lastOnlineTime = side.optLong("lastOnlineTime", System.currentTimeMillis() / 1000);
        answer(response, resp);
    }

    public void triggerDeviceSyncInfoFromServer(int type, OnCommandResponse response) {
        answer(response, new AVIOCTRLDEFs.SMsgAVIoctrlTriggerDeviceSyncResp());
    }

    /** Switching the camera to another Wi-Fi is acknowledged. */
    public void switchWifi(int mode, OnCommandResponse response) {
        answer(response, new AVIOCTRLDEFs.SMsgAVIoctrlCloudStorageResp());
    }

    public void getEvents(long startTime, long endTime, final OnGetEventsCommandResponse response) {
        final List<EventInfo> found = new ArrayList<>();
        for (EventInfo event : AntsCamera.sdCard(camera.getUID())) {
            long t = event.sTimeDay.getTimeInMillis();
            if (t >= startTime && t <= endTime) {
                found.add(event);
            }
        }
        camera.post(new Runnable() {
            @Override
            public void run() {
                response.onEvents(found, found.size());
            }
        });
    }

    // Pan and tilt: the stand-in has no motor, so moves change nothing it reports.
    public void sendPanDirection(int direction, int speed) {
    }

    public void stopPtzCtrl() {
    }

    public void moveToPoint(int x, int y) {
    }

    public void callUserPtzPreset(int index) {
    }

    /** Stores the current position as the lowest free preset index (1..8) and answers it, or 0. */
    public void addUserPtzPreset(OnCommandResponse response) {
        List<Integer> presets = camera.session().presets;
        int index = 0;
        synchronized (presets) {
            for (int i = 1; i <= 8 && index == 0; i++) {
                if (!presets.contains(i)) {
                    index = i;
                    presets.add(i);
                }
            }
        }
        answer(response, new AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp(index));
    }

    public void delUserPtzPreset(int index, boolean last, OnCommandResponse response) {
        List<Integer> presets = camera.session().presets;
        boolean removed;
        synchronized (presets) {
            removed = presets.remove(Integer.valueOf(index));
        }
        if (removed) {
            answer(response, new AVIOCTRLDEFs.SMsgAVIoctrlPTZPresetGETResp(index));
        } else {
            refuse(response);
        }
    }

    public void setPtzCruiseState(final boolean on, OnCommandResponse response) {
        setPtz(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.pizInfo.curiseState = (byte) (on ? 1 : 0); } });
    }

    public void setMotionTrackState(final boolean on, OnCommandResponse response) {
        setPtz(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.pizInfo.motionTrackState = (byte) (on ? 1 : 0); } });
    }

    public void setPtzPresetModeAndTime(final byte mode, int time, OnCommandResponse response) {
        setPtz(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.pizInfo.cruiseMode = mode; } });
    }

    public void setPTZCruisePeriod(final int startTime, final int endTime, OnCommandResponse response) {
        setPtz(response, new Change() { public void apply(SMsgAVIoctrlDeviceInfoResp s) { s.pizInfo.startTime = startTime; s.pizInfo.endTime = endTime; } });
    }

    /** Pan-tilt settings are acknowledged with an empty IO-control payload. */
    private void setPtz(OnCommandResponse response, Change change) {
        set(null, change);
        answer(response, new byte[0]);
    }

    /**
     * A capture turns the camera around; each poll finds it a quarter further. At the end it
     * uploads its capture, a tile of its picture per quarter, as a panoramic alert (type 3).
     */
    public void startPanoramaCapture(OnCommandResponse response) {
        synchronized (panorama) {
            panorama.percent = 0;
            panorama.state = 1;
        }
        answer(response, 0);
    }

    public void pollingPanoramaCapture(OnCommandResponse response) {
        AVIOCTRLDEFs.SMsgAVIoctrlPanoramaCaptureScheduleResp resp = new AVIOCTRLDEFs.SMsgAVIoctrlPanoramaCaptureScheduleResp();
        boolean ended = false;
        synchronized (panorama) {
            if (panorama.state == 1) {
                ended = panorama.percent == 75;
                panorama.percent = Math.min(100, panorama.percent + 25);
            }
            resp.percent = panorama.percent;
            resp.state = panorama.state;
        }
        if (ended) {
            try {
                long time = System.currentTimeMillis();
                StandInServer.addAlert(camera.getUID(), time, 3, 1, StandInServer.upload("panorama/" + camera.getUID() + "/" + time + ".tar", panoramaTiles(4)), "");
            } catch (Exception e) {
                resp.state = 3;
            }
        }
        answer(response, resp);
    }

    /** A tar of JPEG tiles of the camera's picture (160x90). */
    private byte[] panoramaTiles(int count) throws IOException {
        byte[] tile = camera.picture(160, 90);
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        TarOutputStream out = new TarOutputStream(tar);
        for (int i = 0; i < count; i++) {
            TarEntry entry = new TarEntry("tile" + i + ".jpg");
            entry.setSize(tile.length);
            out.putNextEntry(entry);
            out.write(tile);
            out.closeEntry();
        }
        out.close();
        return tar.toByteArray();
    }

    public void doGetCameraVersion(OnCommandResponse response) {
        answer(response, camera.getCameraInfo().firmwareVersion);
    }

    public void getPreVersion(OnCommandResponse response) {
        answer(response, preVersion);
    }

    /** Goes back to the version before the last upgrade: 0 when done, -1 when there is none. */
    public void setVersionRecover(OnCommandResponse response) {
        AntsCamera.CameraInfo info = camera.getCameraInfo();
        int result = -1;
        synchronized (this) {
            if (!preVersion.isEmpty()) {
                String current = info.firmwareVersion;
                info.firmwareVersion = preVersion;
                preVersion = current;
                result = 0;
            }
        }
        answer(response, new AVIOCTRLDEFs.SMsgAVIoctrlVersionRecoverResp(result));
    }

    /**
     * The camera fetches the firmware from the url itself; update_progress follows the bytes it
     * received and update_stat ends at 2 (done) or 3 (failed).
     */
    public void doSendUpgradeCommand(final String url, OnCommandResponse response) {
        final SMsgAVIoctrlDeviceInfoResp s = camera.session();
        s.update_stat = 1;
        s.update_progress = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URLConnection connection = new URL(url).openConnection();
                    long length = connection.getContentLengthLong();
                    long received = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = connection.getInputStream()) {
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            received += n;
                            s.update_progress = length > 0 ? (int) (received * 100 / length) : 0;
                        }
                    }
                    s.update_progress = 100;
                    upgradeVersion = StandInServer.firmwareAt(url);
                    s.update_stat = 2;
                } catch (Exception e) {
                    s.update_stat = 3;
                }
            }
        }, "camera-upgrade").start();
        answer(response, s);
    }

    /** A reboot after a downloaded upgrade runs its version; the one before is kept to go back to. */
    public void rebootDevice() {
        AntsCamera.CameraInfo info = camera.getCameraInfo();
        synchronized (this) {
            if (upgradeVersion != null) {
                preVersion = info.firmwareVersion;
                info.firmwareVersion = upgradeVersion;
                upgradeVersion = null;
            }
        }
        SMsgAVIoctrlDeviceInfoResp s = camera.session();
        s.update_stat = 0;
        s.update_progress = 0;
    }

    /**
     * The phone's echo canceller must hold a key the camera accepts. This is a key check, and no
     * key is made here: the canceller's own key generation refuses, so the check fails.
     */
    public void doVerityMstarAec(AecAudioEngine engine, OnCommandResponse response) {
        byte[] key = engine.genKey();
        if (key != null && engine.verifyKey(key, 0, key.length) == 0) {
            answer(response, 0);
        } else {
            refuse(response);
        }
    }
}

// Stand-in for the camera SDK's AntsCamera: one camera session. A plain device stand-in: it
// connects at once, sends video of a picture of its own once playing (see startPlay) and no audio,
// and answers every command from the settings it keeps in memory (see CameraCommandHelper), so a
// value set reads back set.
package com.syvolin.camera.sdk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.EventInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AntsCamera {
    private static PasswordInvalidProcesser passwordErrorHandler;

    protected P2PDevice device;
    private final List<AntsCameraListener> listeners = new ArrayList<>();
    private final CameraInfo cameraInfo = new CameraInfo();
    private final CameraCommandHelper commandHelper = new CameraCommandHelper(this);
    /** SD-card recording events each camera has stored, by uid. */
    private static final Map<String, List<EventInfo>> sdCards = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    /** What the camera reports about itself. */
    public static class CameraInfo {
        public AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp deviceInfo;
        public String firmwareVersion = "1.0.0";
    }

    /** How the session reached the camera. */
    public static class SessionInfo {
        public String modeDes;
        public String typeDes;
    }

    public AntsCamera(P2PDevice device) {
        this.device = device;
    }

    public static void registerPasswordErrorHandler(PasswordInvalidProcesser handler) {
        passwordErrorHandler = handler;
    }

    /** The recordings on the SD card of the camera with this uid. */
    static List<EventInfo> sdCard(String uid) {
        synchronized (sdCards) {
            List<EventInfo> events = sdCards.get(uid);
            if (events == null) {
                events = new ArrayList<>();
                sdCards.put(uid, events);
            }
            return events;
        }
    }

    /**
     * The camera's side: it stores a recording of this many seconds from start (ms, the camera's
     * clock) on its SD card.
     */
    public static void addSdCardRecording(String uid, long start, int seconds) {
        EventInfo event = new EventInfo();
        event.sTimeDay = Calendar.getInstance();
        event.sTimeDay.setTimeInMillis(start);
        event.length = seconds;
        sdCard(uid).add(event);
    }

    /** Runs on the main thread, as the SDK delivers its events. */
    void post(Runnable r) {
        handler.post(r);
    }

    /** Settings and state, known once a session is up; at first what the camera side set. */
    synchronized AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp session() {
        if (cameraInfo.deviceInfo == null) {
            cameraInfo.deviceInfo = new AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp();
            describe(cameraSide());
        }
        return cameraInfo.deviceInfo;
    }

    /** What the camera side set for this camera (StandInServer.setCamera), read as it is now. */
    org.json.JSONObject cameraSide() {
        return standin.backend.StandInServer.camera(device.uid);
    }

    /** Takes the device-info fields (ints) and the firmware version the camera side set. */
    private void describe(org.json.JSONObject side) {
        for (java.util.Iterator<String> it = side.keys(); it.hasNext(); ) {
            String field = it.next();
            try {
                AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoResp.class.getField(field).setInt(cameraInfo.deviceInfo, side.getInt(field));
            } catch (Exception notAnIntField) {
                // other state (password, online, network) is read when it is needed
            }
        }
        cameraInfo.firmwareVersion = side.optString("firmware", cameraInfo.firmwareVersion);
    }

    private synchronized List<AntsCameraListener> listeners() {
        return new ArrayList<>(listeners);
    }

    /** A connect was refused for its password: a new password goes on with it. */
    private boolean refused;

    /** Connects at once, unless the camera side set a password (StandInServer.setCamera) and this is another one. */
    public void connect() {
        if (connected) {
            return;
        }
        String password = cameraSide().optString("password");
        refused = !password.isEmpty() && !password.equals(device.password);
        if (refused) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (passwordErrorHandler != null) {
                        passwordErrorHandler.onPasswordInvalid(AntsCamera.this);
                    }
                }
            });
            return;
        }
        connected = true;
        session();
        post(new Runnable() {
            @Override
            public void run() {
                for (AntsCameraListener l : listeners()) {
                    l.receiveConnectingProgress(100);
                    l.receiveConnectSuccess();
                    l.receiveP2pTypeInfo(getSessionInfo().modeDes, device.relayRatio);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean canRetryConnect() {
        return true;
    }

    public int getConnectingProgress() {
        return connected ? 100 : 0;
    }

    public synchronized AntsCameraListener getAntsCameraListener() {
        return listeners.isEmpty() ? null : listeners.get(0);
    }

    public synchronized void setAntsCameraListener(AntsCameraListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized boolean removeAntsCameraListener(AntsCameraListener listener) {
        return listeners.remove(listener);
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public CameraCommandHelper getCommandHelper() {
        return commandHelper;
    }

    public int getCameraType() {
        return device.type;
    }

    public String getCameraTypeDes() {
        return device.getTypeDes();
    }

    public SessionInfo getSessionInfo() {
        SessionInfo info = new SessionInfo();
        info.modeDes = device.p2pMode != null ? device.p2pMode : "P2P";
        info.typeDes = getCameraTypeDes();
        return info;
    }

    /** The last frame sent. */
    public AVFrame getLastAvFrame() {
        return lastFrame;
    }

    public String getUID() {
        return device.uid;
    }

    public void updateP2PDeviceInfo(P2PDevice device) {
        this.device = device;
    }

    public void updateTnpConnectInfo(String tnpServerString, String tnpLicenseKey) {
        device.tnpServerString = tnpServerString;
        device.tnpLicenseKey = tnpLicenseKey;
    }

    public boolean isSamePasswrod(String password) {
        return password != null && password.equals(device.password);
    }

    /** A new password ends the session; the next connect uses it, at once if the last was refused. */
    public void updatePassword(String password) {
        boolean retry = refused;
        device.password = password;
        disconnect();
        if (retry) {
            connect();
        }
    }

    /** Reports a password failure the app found to the camera's listeners. */
    public void receivePasswordError(final int errorCode) {
        post(new Runnable() {
            @Override
            public void run() {
                for (AntsCameraListener l : listeners()) {
                    l.receivePasswordError(0, errorCode);
                }
            }
        });
    }

    // The stream. Once playing, the camera sends the stream-start (receiveVideoInfoChanged), then a
    // frame every 50 ms (its frame_rate, 20) of its own picture, one solid colour as a JPEG (MJPEG),
    // at the resolution asked (2 normal, else HD); live, or from the SD-card recording at the time it
    // was sent to, going on to the next recording and then live. It sends no audio.
    private static final int FRAME_MS = 50;
    private boolean playing;
    private int resolution;
    /** The SD-card time played (ms, the camera's clock), 0 when live. */
    private long playbackTime;
    private int frameNo;
    /** When the stream started (uptime ms) and the frames sent since: frame n is due at start + n * 50 ms. */
    private long streamStart;
    private int framesSent;
    private AVFrame lastFrame;
    private byte[] picture;
    private int pictureHeight;

    private final Runnable sendFrame = new Runnable() {
        @Override
        public void run() {
            if (!connected || !playing) {
                return;
            }
            long time = playbackTime != 0 ? sdCardTime(playbackTime) : 0;
            if (time != playbackTime) {
                playbackTime = time;
                startStream();
                return;
            }
            lastFrame = frame();
            for (AntsCameraListener l : listeners()) {
                l.receiveVideoFrameData(lastFrame);
            }
            if (playbackTime != 0) {
                playbackTime += FRAME_MS;
            }
            framesSent++;
            handler.postAtTime(this, streamStart + framesSent * FRAME_MS);
        }
    };

    /** Sends the stream-start of what is played now, then its frames. */
    private void startStream() {
        handler.removeCallbacks(sendFrame);
        if (!connected || !playing) {
            return;
        }
        final AVFrame info = frame();
        post(new Runnable() {
            @Override
            public void run() {
                for (AntsCameraListener l : listeners()) {
                    l.receiveVideoInfoChanged(info);
                }
            }
        });
        streamStart = SystemClock.uptimeMillis();
        framesSent = 0;
        handler.post(sendFrame);
    }

    /** The next frame: the camera's picture at the resolution asked, with its time and pan-tilt state. */
    private AVFrame frame() {
        int height = resolution == 2 ? 360 : session().v2_hd_resolution >= 2 ? 1080 : 720;
        if (picture == null || pictureHeight != height) {
            picture = picture(height * 16 / 9, height);
            pictureHeight = height;
        }
        long time = playbackTime != 0 ? playbackTime : System.currentTimeMillis();
        AVFrame frame = new AVFrame(picture, AVFrame.MEDIA_CODEC_VIDEO_MJPEG, frameNo++, time / 1000, height * 16 / 9, height, true);
        frame.liveFlag = playbackTime != 0 ? 1 : 0;
        frame.panState = new AVFrame.PanState();
        frame.panState.flags = (session().pizInfo.curiseState != 0 ? 4 : 0) | (session().pizInfo.motionTrackState != 0 ? 8 : 0);
        return frame;
    }

    /** The camera's picture, one solid colour of its own, as a JPEG of this size. */
    byte[] picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff404040 + (device.uid.hashCode() & 0x7f7f7f));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        bitmap.recycle();
        return jpeg.toByteArray();
    }

    /** The SD-card time to play at t: t within a recording, else the next recording's start; 0 (live) after the last. */
    private long sdCardTime(long t) {
        long next = 0;
        for (EventInfo event : sdCard(device.uid)) {
            long start = event.sTimeDay.getTimeInMillis();
            if (t >= start && t < start + event.length * 1000L) {
                return t;
            }
            if (start > t && (next == 0 || start < next)) {
                next = start;
            }
        }
        return next;
    }

    public void startPlay() {
        playing = true;
        startStream();
    }

    public void stopPlay() {
        playing = false;
        handler.removeCallbacks(sendFrame);
    }

    public void pausePlay() {
        stopPlay();
    }

    public void resumePlay() {
        startPlay();
    }

    /** Back to live. */
    public void reset() {
        playbackTime = 0;
    }

    public void goLive() {
        playbackTime = 0;
        startStream();
    }

    /** Playback ends with the goLive that follows. */
    public void stopRecordPlay() {
    }

    public void seekTo(long time) {
        playbackTime = sdCardTime(time);
        startStream();
    }

    public void setStartPlayTime(long time) {
        playbackTime = sdCardTime(time);
    }

    /** A new resolution restarts the stream at that size. */
    public void setResolutionType(int type) {
        resolution = type;
        startStream();
    }

    // Listening and the clock offset change nothing: the camera sends no audio, and its frames carry
    // its own clock.
    public void setDevice2UtcOffsetHour(int hour) {
    }

    public void setEnableListening(boolean enable) {
    }

    public void startListening() {
    }

    public void stopListening() {
    }

    public void startSpeaking() {
        startSpeaking(0);
    }

    public void startSpeaking(int mode) {
        post(new Runnable() {
            @Override
            public void run() {
                for (AntsCameraListener l : listeners()) {
                    l.receiveSpeakEnableInfo(true);
                }
            }
        });
    }

    public void stopSpeaking() {
    }
}

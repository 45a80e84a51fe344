// Stand-in for the camera SDK's AntsCamera: one camera session. A plain device stand-in: it
// connects at once, sends no audio or video frames, and answers every command from the settings
// it keeps in memory (see CameraCommandHelper), so a value set reads back set.
package com.syvolin.camera.sdk;

import android.os.Handler;
import android.os.Looper;

import com.tutk.IOTC.AVFrame;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.EventInfo;

import java.util.ArrayList;
import java.util.List;

public class AntsCamera {
    private static PasswordInvalidProcesser passwordErrorHandler;

    protected P2PDevice device;
    private final List<AntsCameraListener> listeners = new ArrayList<>();
    private final CameraInfo cameraInfo = new CameraInfo();
    private final CameraCommandHelper commandHelper = new CameraCommandHelper(this);
    /** SD-card recording events the camera has stored. */
    final List<EventInfo> events = new ArrayList<>();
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

    /** The last frame received; the stand-in sends none. */
    public AVFrame getLastAvFrame() {
        return null;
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

    // Playback, listening and resolution steer the stream of frames, which the stand-in does not
    // send, so they change nothing.
    public void startPlay() {
    }

    public void stopPlay() {
    }

    public void pausePlay() {
    }

    public void resumePlay() {
    }

    public void reset() {
    }

    public void goLive() {
    }

    public void stopRecordPlay() {
    }

    public void seekTo(long time) {
    }

    public void setStartPlayTime(long time) {
    }

    public void setResolutionType(int type) {
    }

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

// Stand-in for the camera SDK's AntsAudioPlayer: plays a camera's audio and, in phone talk mode,
// sends the phone's echo-cancelled audio. The camera stand-in sends no audio frames.
package com.syvolin.camera.sdk;

import com.tutk.IOTC.AVFrame;

import jni.AecAudioEngine;

public class AntsAudioPlayer {
    private AecAudioEngine audioProcess;

    public interface OnCommandResponse {
        void onResult(Object result);

        void onError(int errorCode);
    }

    public AntsAudioPlayer(String model) {
    }

    public void startPlay() {
    }

    /** Audio frames would be decoded and played here; none come. */
    public void addAvFrame(AVFrame frame) {
    }

    public void clearBuffer() {
    }

    public void release() {
        audioProcess = null;
    }

    public void setTalkMode(int mode) {
    }

    public void setAudioProcess(AecAudioEngine audioProcess) {
        this.audioProcess = audioProcess;
    }

    /** Starts sending the echo canceller's output; it needs one set. */
    public void startMstarAudioWrite(OnCommandResponse response) {
        if (audioProcess == null) {
            response.onError(CameraCommandHelper.ERROR_REFUSED);
        } else {
            response.onResult(0);
        }
    }

    public void stopMstarAudioWrite() {
    }
}

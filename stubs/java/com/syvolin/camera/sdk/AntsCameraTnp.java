// Stand-in for the camera SDK's AntsCameraTnp: a camera reached over TNP (CS2 PPPP), same
// plain device stand-in as AntsCamera.
package com.syvolin.camera.sdk;

import jni.AecAudioEngine;

public class AntsCameraTnp extends AntsCamera {
    private AecAudioEngine audioProcess;

    public AntsCameraTnp(P2PDevice device) {
        super(device);
    }

    /** Listens for the camera's answers without opening a video session. */
    public void registerCameraListener() {
        session();
    }

    /** Talk audio to the camera goes through this echo canceller. */
    public void setAudioProcess(AecAudioEngine audioProcess) {
        this.audioProcess = audioProcess;
    }
}

/*
 * Supplies an AntsCameraListener whose callbacks all do nothing, for listeners that care about
 * only a few camera events.
 */
package com.dorvania.yicamera.base;

import com.tutk.IOTC.AVFrame;
import com.syvolin.camera.sdk.AntsCameraListener;

/**
 * Subclasses override just the receive methods they need; any event whose method is not overridden
 * is dropped silently.
 */
public class CameraListenerAdapter implements AntsCameraListener {
    @Override
    public void receiveVideoFrameData(AVFrame frame) {}

    @Override
    public void receiveVideoInfoChanged(AVFrame frame) {}
    
    @Override
    public void receiveErrorState(String msgPrefix, int msgId, int errorCode) {}

    @Override
    public void receiveAudioFrameData(AVFrame frame) {}

    @Override
    public void receiveSpeakEnableInfo(boolean allowSpeak) {}

    @Override
    public void receiveConnectingProgress(int progress) {}

    @Override
    public void receiveConnectSuccess() {}

    @Override
    public void receivePasswordError(int msgId, int errorCode) {}

    @Override
    public void receiveSendIOError(int msgId, int errorCode) {}
    
    @Override
    public void receiveP2pTypeInfo(String p2pType, int rtt) {}

    @Override
    public void receiveStopSpeakingStatus(int sid) {}

}

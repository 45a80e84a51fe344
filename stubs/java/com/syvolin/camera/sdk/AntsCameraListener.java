// Stand-in for the camera SDK's AntsCameraListener: the events one camera reports.
package com.syvolin.camera.sdk;

import com.tutk.IOTC.AVFrame;

public interface AntsCameraListener {
    void receiveVideoFrameData(AVFrame frame);

    void receiveVideoInfoChanged(AVFrame frame);

    void receiveErrorState(String msgPrefix, int msgId, int errorCode);

    void receiveAudioFrameData(AVFrame frame);

    void receiveSpeakEnableInfo(boolean allowSpeak);

    void receiveConnectingProgress(int progress);

    void receiveConnectSuccess();

    void receivePasswordError(int msgId, int errorCode);

    void receiveSendIOError(int msgId, int errorCode);

    void receiveP2pTypeInfo(String p2pType, int relayRatio);

    void receiveStopSpeakingStatus(int sid);
}

/*
 * Adds remote-file response, remote-file end and IO-control data callbacks to the data channel
 * listener.
 */
package glnk.media;

import glnk.client.GlnkDataChannelListener;

public interface GlnkDataSourceListener extends GlnkDataChannelListener {

    void onRemoteFileResp(int sessionId, int respStatus, int duration);

    void onRemoteFileEOF();



    void onIOCtrl(int ioctrlType, byte[] data);

    void onIOCtrlByManu(byte[] data);
}

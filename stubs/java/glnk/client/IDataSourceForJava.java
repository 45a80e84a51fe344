// Stand-in for the Glnk (Goolink) P2P SDK's IDataSourceForJava: the callbacks a data channel
// delivers to its source (connection state, stream data, IO-control data, remote files). Sources
// override the ones they need.
package glnk.client;

public abstract class IDataSourceForJava {
    protected void onConnecting() {
    }

    protected void onConnected(int connectType, String localIp, int localPort) {
    }

    protected void onModeChanged(int mode, String address, int port) {
    }

    protected void onDisconnected(int errorCode) {
    }

    protected void onReConnecting() {
    }

    protected void onAuthorized(int result) {
    }

    protected void onDataRate(int rate) {
    }

    protected void onAVStreamFormat(byte[] format) {
    }

    protected void onVideoData(byte[] data, int frameType, int frameSize, boolean isKeyFrame) {
    }

    protected void onAudioData(byte[] data, int channel) {
    }

    protected void onIOCtrl(int type, byte[] data) {
    }

    protected void onVideoDataByManu(byte[] header, byte[] data) {
    }

    protected void onAudioDataByManu(byte[] header, byte[] data) {
    }

    protected void onIOCtrlByManu(byte[] data) {
    }

    protected void onRemoteFileSearchResp(int fileFormat, int count) {
    }

    protected void onRemoteFileSearchItem(String name, int windowNum, int fileType, int fileSize,
                                          int begYear, int begMonth, int begDay, int begHour, int begMinute, int begSecond,
                                          int endYear, int endMonth, int endDay, int endHour, int endMinute, int endSecond) {
    }

    protected void incomingData(byte[] data) {
    }
}

// Stand-in for the Glnk (Goolink) P2P SDK's GlnkDataChannelListener: connection events of a
// data channel.
package glnk.client;

public interface GlnkDataChannelListener {
    void onConnecting();

    void onConnected(int connectType, String localIp, int localPort);

    void onDisconnected(int errorCode);

    void onModeChanged(int mode, String address, int port);

    void onAuthorized(int result);

    void onReConnecting();

    void onDataRate(int rate);
}

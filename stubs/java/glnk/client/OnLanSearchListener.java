// Stand-in for the Glnk (Goolink) P2P SDK's OnLanSearchListener: devices found on the LAN.
package glnk.client;

public interface OnLanSearchListener {
    void onSearched(String gid, String version);

    void onSearchFinish();
}

// Stand-in for the Glnk (Goolink) P2P SDK's OnDeviceStatusChangedListener: device online states.
package glnk.io;

public interface OnDeviceStatusChangedListener {
    void onChanged(String gid, int status);
}

// Stand-in for the Glnk (Goolink) P2P SDK's CloudFileListListener: cloud recording lists.
package glnk.cloud;

public interface CloudFileListListener {
    void onListItem(String name, String suffix, int time, String fileidx, int bytes);

    void onResponse(String jsoninfo, int state, int errorcode);
}

// Stand-in for the Glnk (Goolink) P2P SDK's GlnkTest: probes the Glnk servers (DNS, LBS, relay)
// step by step. There are no Glnk servers here, so once started every step is reported failed.
package glnk.io;

import glnk.client.GlnkClient;

public class GlnkTest {
    private volatile String gid;

    public GlnkTest(GlnkClient client) {
    }

    public void start(String gid) {
        this.gid = gid;
    }

    public void stop() {
        gid = null;
    }

    public void release() {
        gid = null;
    }

    /** "result:text" for a finished step, null while none runs. */
    public String arriveAt(int step) {
        return gid == null ? null : "-1:no Glnk server reachable";
    }
}

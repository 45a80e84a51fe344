// Stand-in for the Glnk (Goolink) P2P SDK's runtime check: whether this device can run the SDK's
// native part. Its stand-in (stubs/native/glnkio.c) is built for every machine here.
package glnk.ants;

public class MyRuntime {
    public static boolean supported() {
        return true;
    }
}

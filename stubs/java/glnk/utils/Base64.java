// Stand-in for the Glnk (Goolink) P2P SDK's Base64 helper (standard alphabet, padded).
package glnk.utils;

public class Base64 {
    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}

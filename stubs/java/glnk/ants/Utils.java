// Stand-in for the Glnk (Goolink) P2P SDK's packet helper for maker-specific IO-control data.
package glnk.ants;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Utils {
    /** A little-endian header of type and length, then the data. */
    public static byte[] packetManuData(int type, byte[] data) {
        int length = data == null ? 0 : data.length;
        ByteBuffer buffer = ByteBuffer.allocate(8 + length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(type).putInt(length);
        if (data != null) {
            buffer.put(data);
        }
        return buffer.array();
    }
}

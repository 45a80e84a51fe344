// Stand-in for Tencent XG push SDK: com.tencent.android.tpush.service.channel.packet.ResponseDecoder.
// Reads the frame RequestPacket writes, with a short response code in place of version and
// command: int total length, int request id, short response code, content. A length of zero means
// the frame has not arrived yet.
package com.tencent.android.tpush.service.channel.packet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ResponseDecoder {
    private boolean complete;
    private int requestId;
    private int responseCode;
    private byte[] content;

    public void read(ByteArrayInputStream in) throws IOException {
        in.mark(0);
        DataInputStream data = new DataInputStream(in);
        int length = data.readInt();
        if (length < 10 || in.available() < length - 4) {
            in.reset();
            return;
        }
        requestId = data.readInt();
        responseCode = data.readShort();
        content = new byte[length - 10];
        data.readFully(content);
        complete = true;
    }

    public boolean isComplete() {
        return complete;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public byte[] getContent() {
        return content;
    }

    public String toDetailString() {
        return "Response(id=" + requestId + ",code=" + responseCode + ",contentLength="
                + (content == null ? 0 : content.length) + ")";
    }
}

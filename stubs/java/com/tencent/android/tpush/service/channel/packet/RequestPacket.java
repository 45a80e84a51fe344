// Stand-in for Tencent XG push SDK: com.tencent.android.tpush.service.channel.packet.RequestPacket.
// Frame: int total length, int request id, short version, short command, then the content.
package com.tencent.android.tpush.service.channel.packet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RequestPacket {
    private final int requestId;
    private short version;
    private short command;
    private byte[] content = new byte[0];

    public RequestPacket(int requestId) {
        this.requestId = requestId;
    }

    public void setVersion(short version) {
        this.version = version;
    }

    public void setCommand(short command) {
        this.command = command;
    }

    public void setContent(byte[] content) {
        this.content = content == null ? new byte[0] : content;
    }

    public void writeTo(ByteArrayOutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(12 + content.length);
        data.writeInt(requestId);
        data.writeShort(version);
        data.writeShort(command);
        data.write(content);
        data.flush();
    }

    public String toDetailString() {
        return "RequestPacket(id=" + requestId + ",version=" + version + ",command=" + command
                + ",contentLength=" + content.length + ")";
    }
}

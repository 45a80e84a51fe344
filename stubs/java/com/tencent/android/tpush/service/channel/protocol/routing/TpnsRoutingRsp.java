// Stand-in for Tencent XG push SDK: com.tencent.android.tpush.service.channel.protocol.routing.TpnsRoutingRsp.
package com.tencent.android.tpush.service.channel.protocol.routing;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public class TpnsRoutingRsp extends JceStruct {
    public int type;
    public String content;
    public int version;
    public int status;
    public String statusMsg;
    public String requestTimeSpan;
    public String requestFreq;

    @Override
    public void writeTo(JceOutputStream out) {
        out.write(type, 0);
        out.write(content, 1);
        out.write(version, 2);
        out.write(status, 3);
        out.write(statusMsg, 4);
        out.write(requestTimeSpan, 5);
        out.write(requestFreq, 6);
    }

    @Override
    public void readFrom(JceInputStream in) {
        type = in.read(0, 0, false);
        content = in.readString(1, false);
        version = in.read(0, 2, false);
        status = in.read(0, 3, false);
        statusMsg = in.readString(4, false);
        requestTimeSpan = in.readString(5, false);
        requestFreq = in.readString(6, false);
    }

    @Override
    public String toString() {
        return "TpnsRoutingRsp(type=" + type + ",content=" + content + ",version=" + version
                + ",status=" + status + ",statusMsg=" + statusMsg + ",requestTimeSpan="
                + requestTimeSpan + ",requestFreq=" + requestFreq + ")";
    }
}

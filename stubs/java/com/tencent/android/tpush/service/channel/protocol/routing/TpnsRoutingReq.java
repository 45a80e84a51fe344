// Stand-in for Tencent XG push SDK: com.tencent.android.tpush.service.channel.protocol.routing.TpnsRoutingReq.
package com.tencent.android.tpush.service.channel.protocol.routing;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public class TpnsRoutingReq extends JceStruct {
    public long accessId;
    public String accesskey;
    public int os;
    public String packageName;
    public String sdkVersion;
    public long timestamp;
    public String token;
    public int version;
    public int type;
    public DeviceEnv deviceEnv;
    public AppEnv appEnv;

    @Override
    public void writeTo(JceOutputStream out) {
        out.write(accessId, 0);
        out.write(accesskey, 1);
        out.write(os, 2);
        out.write(packageName, 3);
        out.write(sdkVersion, 4);
        out.write(timestamp, 5);
        out.write(token, 6);
        out.write(version, 7);
        out.write(type, 8);
        out.write(deviceEnv, 9);
        out.write(appEnv, 10);
    }

    @Override
    public void readFrom(JceInputStream in) {
        accessId = in.read(0L, 0, false);
        accesskey = in.readString(1, false);
        os = in.read(0, 2, false);
        packageName = in.readString(3, false);
        sdkVersion = in.readString(4, false);
        timestamp = in.read(0L, 5, false);
        token = in.readString(6, false);
        version = in.read(0, 7, false);
        type = in.read(0, 8, false);
        deviceEnv = in.read(new DeviceEnv(), 9, false);
        appEnv = in.read(new AppEnv(), 10, false);
    }
}

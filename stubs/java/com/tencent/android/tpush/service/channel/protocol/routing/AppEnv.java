// Stand-in for Tencent XG push SDK: com.tencent.android.tpush.service.channel.protocol.routing.AppEnv
// (app description sent with a routing request).
package com.tencent.android.tpush.service.channel.protocol.routing;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public class AppEnv extends JceStruct {
    public String appversion;
    public String appCert;

    @Override
    public void writeTo(JceOutputStream out) {
        out.write(appversion, 0);
        out.write(appCert, 1);
    }

    @Override
    public void readFrom(JceInputStream in) {
        appversion = in.readString(0, false);
        appCert = in.readString(1, false);
    }
}

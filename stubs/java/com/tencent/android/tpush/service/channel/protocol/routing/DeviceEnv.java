// Stand-in for Tencent XG push SDK: com.tencent.android.tpush.service.channel.protocol.routing.DeviceEnv
// (device description sent with a routing request).
package com.tencent.android.tpush.service.channel.protocol.routing;

import com.qq.taf.jce.JceInputStream;
import com.qq.taf.jce.JceOutputStream;
import com.qq.taf.jce.JceStruct;

public class DeviceEnv extends JceStruct {
    public String model;
    public String network;
    public String resolution;
    public String manu;
    public String apiLevel;
    public String sdkVersionName;
    public String imei;
    public String language;
    public String timezone;

    @Override
    public void writeTo(JceOutputStream out) {
        out.write(model, 0);
        out.write(network, 1);
        out.write(resolution, 2);
        out.write(manu, 3);
        out.write(apiLevel, 4);
        out.write(sdkVersionName, 5);
        out.write(imei, 6);
        out.write(language, 7);
        out.write(timezone, 8);
    }

    @Override
    public void readFrom(JceInputStream in) {
        model = in.readString(0, false);
        network = in.readString(1, false);
        resolution = in.readString(2, false);
        manu = in.readString(3, false);
        apiLevel = in.readString(4, false);
        sdkVersionName = in.readString(5, false);
        imei = in.readString(6, false);
        language = in.readString(7, false);
        timezone = in.readString(8, false);
    }
}

// Stand-in for Tencent's JCE (TAF) serialisation: com.qq.taf.jce.JceStruct.
package com.qq.taf.jce;

public abstract class JceStruct {

    public abstract void writeTo(JceOutputStream out);

    public abstract void readFrom(JceInputStream in);
}

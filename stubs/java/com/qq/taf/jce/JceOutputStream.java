// Stand-in for Tencent's JCE (TAF) serialisation: com.qq.taf.jce.JceOutputStream. A plain tagged
// encoding (tag byte, type byte, value) that JceInputStream reads back; not the wire format of
// the real library.
package com.qq.taf.jce;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class JceOutputStream {
    static final int LONG = 0;
    static final int STRING = 1;
    static final int STRUCT = 2;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private String encoding = "UTF-8";

    public void setServerEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void write(long value, int tag) {
        try {
            out.writeByte(tag);
            out.writeByte(LONG);
            out.writeLong(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void write(String value, int tag) {
        if (value == null) {
            return;
        }
        try {
            byte[] data = value.getBytes(Charset.forName(encoding));
            out.writeByte(tag);
            out.writeByte(STRING);
            out.writeInt(data.length);
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void write(JceStruct value, int tag) {
        if (value == null) {
            return;
        }
        JceOutputStream inner = new JceOutputStream();
        inner.setServerEncoding(encoding);
        value.writeTo(inner);
        byte[] data = inner.bytes.toByteArray();
        try {
            out.writeByte(tag);
            out.writeByte(STRUCT);
            out.writeInt(data.length);
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public ByteBuffer getByteBuffer() {
        return ByteBuffer.wrap(bytes.toByteArray());
    }
}

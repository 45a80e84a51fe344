// Stand-in for Tencent's JCE (TAF) serialisation: com.qq.taf.jce.JceInputStream. Reads the
// tagged encoding JceOutputStream writes; a field whose tag is absent gives the default.
package com.qq.taf.jce;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class JceInputStream {
    private final ByteBuffer buffer;
    private String encoding = "UTF-8";

    public JceInputStream(byte[] data) {
        buffer = ByteBuffer.wrap(data == null ? new byte[0] : data);
    }

    public void setServerEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Matches only the field at the current position. The JCE library skips ahead over lower tags
     * to find one, so here fields must be read in the order and types they were written, or later
     * ones come back missing.
     */
    private boolean at(int tag, int type) {
        if (buffer.remaining() < 2) {
            return false;
        }
        int pos = buffer.position();
        if (buffer.get(pos) == (byte) tag && buffer.get(pos + 1) == type) {
            buffer.position(pos + 2);
            return true;
        }
        return false;
    }

    private void missing(int tag, boolean required) {
        if (required) {
            // The JCE library throws its own JceDecodeException here, so code that catches that
            // type will not catch this IllegalStateException.
            throw new IllegalStateException("required field " + tag + " is missing");
        }
    }

    public long read(long defValue, int tag, boolean required) {
        if (at(tag, JceOutputStream.LONG)) {
            return buffer.getLong();
        }
        missing(tag, required);
        return defValue;
    }

    public int read(int defValue, int tag, boolean required) {
        return (int) read((long) defValue, tag, required);
    }

    public String readString(int tag, boolean required) {
        if (at(tag, JceOutputStream.STRING)) {
            byte[] data = new byte[buffer.getInt()];
            buffer.get(data);
            return new String(data, Charset.forName(encoding));
        }
        missing(tag, required);
        return null;
    }

    public <T extends JceStruct> T read(T value, int tag, boolean required) {
        if (at(tag, JceOutputStream.STRUCT)) {
            byte[] data = new byte[buffer.getInt()];
            buffer.get(data);
            JceInputStream inner = new JceInputStream(data);
            inner.setServerEncoding(encoding);
            value.readFrom(inner);
            return value;
        }
        missing(tag, required);
        return null;
    }
}

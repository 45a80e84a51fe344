/*
 * Wraps an OutputStream to count the bytes written and to report failures. Every IOException from
 * the sink is handed to the connection or callback given at construction, then rethrown. Unlike
 * the input side, close does not tell the listener that the stream finished.
 */
package com.xiaomi.mistatistic.sdk.connection;

import java.io.IOException;
import java.io.OutputStream;

final class MonitoredOutputStream extends OutputStream {

  /**
   * Grows only after the sink's write returns, so a write that throws adds nothing.
   */
  private int bytesWritten = 0;
  private OutputStream sink;
  private StatHttpURLConnection connection;
  private StreamCallback callback;

  public MonitoredOutputStream(StatHttpURLConnection conn, OutputStream out) {
     sink = out;
     connection = conn;
  }

  public MonitoredOutputStream(StreamCallback back, OutputStream out) {
     sink = out;
     callback = back;
  }

  private void reportError(Exception e) {
    if(connection != null) connection.reportError(e);
    if(callback != null) callback.reportError(e);
  }

  public int getBytesWritten() {
    return bytesWritten;
  }

  @Override
  public void close() throws IOException {
    try {
      sink.close();
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public void flush() throws IOException {
    try {
      sink.flush();
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public void write(int oneByte) throws IOException {
    try {
      sink.write(oneByte);
      bytesWritten++;
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public void write(byte[] buffer) throws IOException {
    try {
      sink.write(buffer);
      // Counts the whole array, since OutputStream.write(byte[]) writes all of it or throws.
      bytesWritten += buffer.length;
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public void write(byte[] buffer, int offset, int count) throws IOException {
    try {
      sink.write(buffer, offset, count);
      // Adds count, not the array length: writing 10 bytes from offset 5 of a 100-byte array adds
      // 10.
      bytesWritten += count;
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }
}

/*
 * Wraps an InputStream so that reads are counted and failures are passed on. Every IOException
 * from the source is handed to the owning connection or callback, then rethrown. close tells that
 * listener the stream is finished before it closes the source. The constructor used decides which
 * listener is set; the other stays null and is skipped.
 */
package com.xiaomi.mistatistic.sdk.connection;

import java.io.IOException;
import java.io.InputStream;

final class MonitoredInputStream extends InputStream {

  private InputStream source;
  /**
   * Running total of the bytes the read methods returned. End of stream (-1) adds nothing, and
   * skip and reset leave the total unchanged.
   */
  private int bytesRead = 0;
  private StatHttpURLConnection connection;
  private StreamCallback callback;

  public MonitoredInputStream(StatHttpURLConnection conn, InputStream in) {
    connection = conn;
    source = in;
  }

  public MonitoredInputStream(StreamCallback back, InputStream in){
    callback = back;
    source = in;
  }

  /**
   * Each constructor sets only one of connection and callback, so this notifies whichever listener
   * was given and skips the null one.
   */
  private void reportError(Exception e){
    if(connection != null)
      connection.reportError(e);
    if(callback != null)
      callback.reportError(e);
  }

  public int getBytesRead() {
    return bytesRead;
  }

  @Override
  public int available() throws IOException {
    try {
      return source.available();
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public void close() throws IOException {
    // The listener hears of the close before the source is closed, so if source.close then fails,
    // reportError runs after the finish was already signalled.
    if(connection != null)
      connection.onStreamClosed();
    if(callback != null)
      callback.onStreamClosed();

    try {
      source.close();
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public void mark(int readlimit) {
    source.mark(readlimit);
  }

  @Override
  public boolean markSupported() {
    return source.markSupported();
  }

  @Override
  public int read() throws IOException {
    try {
      int b = source.read();
      if(b!=-1) {
        bytesRead++;
      }
      return b;
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    try {
      // This call may return fewer bytes than the buffer holds, so the returned count is added
      // rather than buffer.length. For example, a 4096-byte buffer filled with 1000 bytes adds
      // 1000.
      int length = source.read(buffer);
      if(length != -1)
        bytesRead += length;
      return length;
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    try {
      int lengthRead = source.read(buffer, offset, length);
      if(lengthRead != -1) {
        bytesRead += lengthRead;
      }
      return lengthRead;
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public synchronized void reset() throws IOException {
    try {
      source.reset();
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public long skip(long byteCount) throws IOException {
    try {
      return source.skip(byteCount);
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }
}

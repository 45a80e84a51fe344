/*
 * Wraps an HttpURLConnection, forwards each call to the delegate, and records one HttpEvent per
 * connection with HttpEventRecorder. IOExceptions from connect, the content and stream getters,
 * response calls and setRequestMethod are reported as a failure and then rethrown. The body and
 * request streams are wrapped in monitored streams that count bytes. Closing the body stream
 * reports success with the time elapsed since construction or setStartTime. When getResponseCode
 * was called, the event also carries an estimated size and the code. The reported flag makes
 * whichever outcome comes first the only one recorded.
 */
package com.xiaomi.mistatistic.sdk.connection;

import com.xiaomi.mistatistic.sdk.controller.HttpEventRecorder;
import com.xiaomi.mistatistic.sdk.data.HttpEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.Map;

public class StatHttpURLConnection extends HttpURLConnection {

  /**
   * Stays -1 until getResponseCode is called through this wrapper; reportSuccess checks for -1 to
   * pick the short event form.
   */
  private int responseCode = -1;
  /**
   * Set by the first report of either kind, so later errors or closes add no second event.
   */
  private boolean reported = false;

  private HttpURLConnection delegate;
  private long startTime;
  /**
   * Replaced on each getInputStream call, so estimateSize counts only the bytes of the most recent
   * stream.
   */
  private MonitoredInputStream inStream;
  private MonitoredOutputStream outStream;


  public StatHttpURLConnection(HttpURLConnection conn) {
    // The superclass constructor needs a URL, but getURL is overridden to read from the delegate.
    super(conn.getURL());
    delegate = conn;
    // Timing starts when the connection is wrapped, so the duration includes setup and connect
    // unless setStartTime moves the start.
    startTime = System.currentTimeMillis();
  }

  private int estimateSize() {
    int inStreamBytes=0;
    if(inStream!=null) inStreamBytes = inStream.getBytesRead();
    int outStreamBytes=0;
    if(outStream != null) outStreamBytes = outStream.getBytesWritten();
    // fixed allowance for protocol overhead
    int connectionSize = 1100;

    return connectionSize + inStreamBytes + outStreamBytes+ getURL().toString().getBytes().length;
  }

  /**
   * Called by MonitoredInputStream.close. MonitoredOutputStream never calls it, so closing the
   * request stream records nothing.
   */
  public void onStreamClosed() {
    reportSuccess();
  }

  public void setStartTime(long time) {
    startTime = time;
  }
  void reportError(Exception e) {
    if(!reported) {
      reported = true;
      // A failure event carries only the URL and the exception's simple class name, such as
      // SocketTimeoutException.
      HttpEventRecorder.getInstance().addEvent(new HttpEvent(this.getURL().toString(), e.getClass().getSimpleName()));
    }
  }

  void reportSuccess() {
    if(!reported) {
      reported = true;
      HttpEvent info;
      // With no response code, no size is estimated and the event holds only the URL and the
      // duration.
      if(responseCode == -1) {
        info =
            new HttpEvent(this.getURL().toString(), System.currentTimeMillis() - startTime);
      }else {
        info =
            new HttpEvent(getURL().toString(), System.currentTimeMillis() - startTime,
                this.estimateSize(), responseCode);
      }
      HttpEventRecorder.getInstance().addEvent(info);
    }
  }

  @Override
  public void disconnect() {
    // Disconnecting records no event. If no body stream was closed and no error occurred, nothing
    // is reported for this connection.
    delegate.disconnect();
  }

  @Override
  public boolean usingProxy() {
    return delegate.usingProxy();
  }

  @Override
  public void connect() throws IOException {
    try {
      delegate.connect();
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public boolean getAllowUserInteraction() {
    return delegate.getAllowUserInteraction();
  }

  @Override
  public int getConnectTimeout() {
    return delegate.getConnectTimeout();
  }

  @Override
  public Object getContent() throws IOException {
    try {
      return delegate.getContent();
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public Object getContent(Class[] types) throws IOException {
    try {
      return delegate.getContent(types);
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public String getContentEncoding() {
    return delegate.getContentEncoding();
  }

  @Override
  public int getContentLength() {
    return delegate.getContentLength();
  }

  @Override
  public String getContentType() {
    return delegate.getContentType();
  }

  @Override
  public long getDate() {
    return delegate.getDate();
  }

  @Override
  public boolean getDefaultUseCaches() {
    return delegate.getDefaultUseCaches();
  }

  @Override
  public boolean getDoInput() {
    return delegate.getDoInput();
  }

  @Override
  public boolean getDoOutput() {
    return delegate.getDoOutput();
  }

  @Override
  public InputStream getErrorStream() {
    // Returned unwrapped, so bytes read from the error stream are not counted and closing it
    // reports nothing.
    return delegate.getErrorStream();
  }

  @Override
  public long getExpiration() {
    return delegate.getExpiration();
  }

  @Override
  public String getHeaderField(int pos) {
    return delegate.getHeaderField(pos);
  }

  @Override
  public String getHeaderField(String key) {
    return delegate.getHeaderField(key);
  }

  @Override
  public long getHeaderFieldDate(String field, long defaultValue) {
    return delegate.getHeaderFieldDate(field, defaultValue);
  }

  @Override
  public int getHeaderFieldInt(String field, int defaultValue) {
    return delegate.getHeaderFieldInt(field, defaultValue);
  }

  @Override
  public String getHeaderFieldKey(int posn) {
    return delegate.getHeaderFieldKey(posn);
  }

  @Override
  public Map getHeaderFields() {
    return delegate.getHeaderFields();
  }

  @Override
  public long getIfModifiedSince() {
    return delegate.getIfModifiedSince();
  }

  @Override
  public InputStream getInputStream() throws IOException {
    try {
      // Wrapping the stream here is what links closing the body stream to reportSuccess.
      inStream = new MonitoredInputStream(this,delegate.getInputStream());
      return inStream;
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public boolean getInstanceFollowRedirects() {
    return delegate.getInstanceFollowRedirects();
  }

  @Override
  public long getLastModified() {
    return delegate.getLastModified();
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    try {
      outStream = new MonitoredOutputStream(this,delegate.getOutputStream());
      return outStream;
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public Permission getPermission() throws IOException {
    // Only ProtocolException is caught and reported; any other IOException from the delegate
    // passes through unreported.
    try {
      return delegate.getPermission();
    } catch (ProtocolException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public int getReadTimeout() {
    return delegate.getReadTimeout();
  }

  @Override
  public String getRequestMethod() {
    return delegate.getRequestMethod();
  }

  @Override
  public Map getRequestProperties() {
    return delegate.getRequestProperties();
  }

  @Override
  public String getRequestProperty(String field) {
    return delegate.getRequestProperty(field);
  }

  @Override
  public int getResponseCode() throws IOException {
    try {
      // Cached so that reportSuccess can attach the code and size. If it is called only after the
      // body stream is closed, the event has already been recorded without them.
      responseCode = delegate.getResponseCode();
      return responseCode;
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public String getResponseMessage() throws IOException {
    try {
      return delegate.getResponseMessage();
    } catch (IOException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public URL getURL() {
    return delegate.getURL();
  }

  @Override
  public boolean getUseCaches() {
    return delegate.getUseCaches();
  }

  @Override
  public void setAllowUserInteraction(boolean newValue) {
    delegate.setAllowUserInteraction(newValue);
  }

  @Override
  public void setChunkedStreamingMode(int chunkLength) {
    delegate.setChunkedStreamingMode(chunkLength);
  }

  @Override
  public void setConnectTimeout(int timeoutMillis) {
    delegate.setConnectTimeout(timeoutMillis);
  }

  @Override
  public void setDefaultUseCaches(boolean newValue) {
    delegate.setDefaultUseCaches(newValue);
  }

  @Override
  public void setDoInput(boolean newValue) {
    delegate.setDoInput(newValue);
  }

  @Override
  public void setDoOutput(boolean newValue) {
    delegate.setDoOutput(newValue);
  }

  @Override
  public void setFixedLengthStreamingMode(int contentLength) {
    delegate.setFixedLengthStreamingMode(contentLength);
  }

  @Override
  public void setFixedLengthStreamingMode(long contentLength) {
    delegate.setFixedLengthStreamingMode(contentLength);
  }

  @Override
  public void setIfModifiedSince(long newValue) {
    delegate.setIfModifiedSince(newValue);
  }

  @Override
  public void setInstanceFollowRedirects(boolean followRedirects) {
    delegate.setInstanceFollowRedirects(followRedirects);
  }

  @Override
  public void setReadTimeout(int timeoutMillis) {
    delegate.setReadTimeout(timeoutMillis);
  }

  @Override
  public void setRequestMethod(String method) throws ProtocolException {
    // A rejected method name is recorded as this connection's failure, so any later outcome is not
    // recorded.
    try {
      delegate.setRequestMethod(method);
    } catch (ProtocolException e) {
      reportError(e);
      throw e;
    }
  }

  @Override
  public void setRequestProperty(String field, String newValue) {
    delegate.setRequestProperty(field, newValue);
  }

  @Override
  public void setUseCaches(boolean newValue) {
    delegate.setUseCaches(newValue);
  }

  @Override
  public void addRequestProperty(String field, String newValue) {
    delegate.addRequestProperty(field, newValue);
  }

  @Override
  public String toString() {
    return delegate.toString();
  }
}

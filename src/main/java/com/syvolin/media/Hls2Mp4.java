/*
 * Wraps a native HLS-to-MP4 converter loaded from the yimedia library, loaded when the class is
 * first used. start passes the input path, output path and a type tag to native code. The native
 * side reports back by calling notifyFromNative with a message code and an argument. That method
 * turns each code into a call on the registered InfoListener and keeps mIsRunning in step with the
 * conversion's state. cancel and getTsInfo forward straight to their native counterparts and
 * return the native result unchanged.
 */
package com.syvolin.media;

import com.syvolin.log.AntsLog;

public class Hls2Mp4 {
	static{
		System.loadLibrary("yimedia");
	}
	
	// Error codes from the native converter
	// Negative value is error code
	public static final int ERR_UNKNOWN = -100;
    public static final int ERR_PREVIOUS_TASK_IN_PROGRESS = -101;
    public static final int ERR_OUT_OF_MEMORY = -102;
    public static final int ERR_THREAD = -103;
    public static final int ERR_OPEN_INPUT_SOURCE = -104;
    public static final int ERR_STREAM_FORMAT = -105;
    public static final int ERR_OPEN_OUTPUT_FILE = -106;
    public static final int ERR_THREAD_NOT_RUNNING = -107;
    public static final int ERR_THREAD_BEING_CANCELLED = -108;
    
    public static final String TYPE_DEFAULT = "unknown";
    public static final String TYPE_TIMELAPSED = "timelapsed";

    // Callback codes from the native converter
    private static final int INFO_CONVERT_START = 100;
    private static final int INFO_CONVERT_CANCELLED = 101;
    private static final int INFO_CONVERT_COMPLETE = 102;
    public static final int INFO_CONVERT_ERROR_DATA = 103;
    private static final int INFO_CONVERT_PROGRESS = 201;
    private static final int INFO_CONVERT_SIZE = 202;
    

    private long mNativeContext = 0;
    /**
     * Set by start and by INFO_CONVERT_START; cleared by the cancelled, complete and error-data
     * callbacks and by any negative code.
     */
    private boolean mIsRunning;
    
    private static final String TAG = Hls2Mp4.class.getSimpleName();
    
    private InfoListener mListener;
    
    
    public interface InfoListener {
        public void onStart();
        public void onCancelled();
        public void onComplete();
        public void onProgress(int percent);
        public void onSize(int size);
        public void onErrorData(int error);
        public void onWarning(int error);
    }

    public Hls2Mp4() {
        
    }

    /**
     * Only one listener is held; a second call replaces the first, and callbacks are skipped while
     * it is null.
     */
    public void setInfoListener(InfoListener listener) {
        this.mListener = listener;
    }
    
    public void removeInfoListener() {
        this.mListener = null;
    }

    public void start(String inputFullPath, String outputFullPath) {
    	start(inputFullPath, outputFullPath, TYPE_DEFAULT);
    }
    
    public void start(String inputFullPath, String outputFullPath, String type) {
    	// Set before the native call, so isRunning reports true at once. The int returned by
    	// startConvertNative is not checked here.
    	mIsRunning = true;
        startConvertNative(inputFullPath, outputFullPath, type);
    }

    /**
     * mIsRunning is left as is here; it is cleared only when the INFO_CONVERT_CANCELLED callback
     * arrives.
     */
    public int cancel() {
        return cancelConvertNative();
    }
    
    public MediaInfo getTsInfo(String inputFullPath, String outFullPath, int st_start, int st_end) {
    	return getTsInfoNative(inputFullPath, outFullPath, st_start, st_end);
    }
    
    public boolean isRunning() {
        return mIsRunning;
    }

    private native int startConvertNative(String inputFullPath, String outputFullPath, String type);
    private native int cancelConvertNative();
    private native MediaInfo getTsInfoNative(String inputFullPath, String outputFullPath, int st_start, int st_end);

    /**
     * Example: messageType 201 with args 45 calls onProgress(45), while 201 with args 150 is
     * dropped by the args <= 100 check.
     */
    private void notifyFromNative(int messageType, int args) {
        // Size reports are not logged; every other code is logged with its argument.
        if(messageType != INFO_CONVERT_SIZE) {
            AntsLog.d(TAG, "callback from native:" + messageType + "-" + args);
        }
        switch(messageType) {
            case INFO_CONVERT_CANCELLED:
                mIsRunning = false;
                if(mListener != null) {
                    mListener.onCancelled();
                }
                break;
            case INFO_CONVERT_COMPLETE:
                mIsRunning = false;
                if(mListener != null) {
                    mListener.onComplete();
                }
                break;
            case INFO_CONVERT_PROGRESS:
                if(mListener != null && args <= 100) {
                    mListener.onProgress(args);
                }
                break;
            case INFO_CONVERT_SIZE:
                if(mListener != null) {
                    mListener.onSize(args);
                }
                break;
            case INFO_CONVERT_START:
                mIsRunning = true;
                if(mListener != null) {
                    mListener.onStart();
                }
                break;
            case INFO_CONVERT_ERROR_DATA:
            	mIsRunning = false;
                if(mListener != null && args <= 100) {
                    // Passes messageType, which is always 103 here, not args, to onErrorData.
                    mListener.onErrorData(messageType);
                }
	            break;
            // Example: messageType -104 (ERR_OPEN_INPUT_SOURCE) clears mIsRunning and calls
            // onErrorData(-104) when args <= 100. An unlisted positive code such as 300 calls
            // onWarning(300) and leaves mIsRunning unchanged.
            default:
            	// Negative codes are errors and stop the conversion; other codes are only reported
            	if(messageType < 0)
            	{
	            	mIsRunning = false;
	                if(mListener != null && args <= 100) {
	                    mListener.onErrorData(messageType);
	                }
            	}
            	else
            	{
	                if(mListener != null && args <= 100) {
	                    mListener.onWarning(messageType);
	                }
            	}
	            break;
        }
    }
}

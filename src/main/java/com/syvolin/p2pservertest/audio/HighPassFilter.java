/*
 * Loads the webrtc_filter native library on first use. init asks that library to create a filter
 * instance for the given sample rate and ignores the int it returns.
 */
package com.syvolin.p2pservertest.audio;

public class HighPassFilter {
	static {
		System.loadLibrary("webrtc_filter");
	}	
	
	private static native int nativeCreateFilterInstance(int mSampleRate);
	private static native int nativeProcess(short[] audioFrame, int nSamples);
	
	public void init(int sampleRate) {
		nativeCreateFilterInstance(sampleRate);
	}	
	
	// Filtering is disabled; frames are left unchanged
	public void Process(short[] audioFrame, int nSamples) {
	}
}

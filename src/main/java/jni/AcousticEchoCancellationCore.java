/*
 * Declares the entry points of the native mi_aec library, which is loaded once when the class
 * initializes. The instance methods take a handle returned by Create, and the static methods
 * report the key length and the chunk size.
 */
package jni;

public class AcousticEchoCancellationCore{

	 static
	{
		System.loadLibrary("mi_aec");
	}

	/*
	 * Handle of the native echo canceller instance, 0 when none exists.
	 */
	public long handle = 0;

	public native long Create();

	public native int GenKey(long handle, byte[] w, int off, int len);

	public native int VerifyKey(long handle, byte[] w, int off, int len);

	public native int Set(long handle, int sampleRate, int channel, int level);

	public native int Run(long handle, byte[] r, int ro, byte[] w, int wo,
			int bytes);

	public native int Reset(long handle);

	public native int Release(long handle);

	public static native int GetKeyLen();

	public static native int GetOnceRunMinByteLen();
}

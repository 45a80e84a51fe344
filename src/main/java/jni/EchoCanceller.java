/*
 * Owns one native echo-canceller instance through its handle, and each instance method returns -1
 * once the handle is 0. The parameters from setParams are kept so that reset can rebuild the
 * instance with them if the native reset cannot be linked.
 */
package jni;

public class EchoCanceller {

	final String tag = this.getClass().getSimpleName();

	AcousticEchoCancellationCore core = new AcousticEchoCancellationCore();
	int sampleRate = 8000;
	int channels = 1;
	int grade = 4;

	public EchoCanceller() {
		core.handle = core.Create();
	}

	@Override
	protected void finalize(){
		try
		{
			release();
			super.finalize();
		}catch (Throwable throwable){
			throwable.printStackTrace();
		}
	}

	public int genKey(byte[] w, int off, int len) {
		if (core.handle == 0)
			return -1;
		int ret = 0;
		try{
			// ret stays 0 if the native method cannot be linked.
			ret = core.GenKey(core.handle, w, off, len);
		}catch(UnsatisfiedLinkError ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}

	public int verifyKey(byte[] w, int off, int len) {
		if (core.handle == 0)
			return -1;
		// The discarded String still throws IndexOutOfBoundsException when off and len fall
		// outside w.
		new String(w, off, len);
		int ret = -2;
		try
		{
			ret = core.VerifyKey(core.handle, w, off, len);
		}catch(UnsatisfiedLinkError ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}

	public int setParams(int sampleRate, int channels, int grade) {
		if (core.handle == 0)
			return -1;

		this.sampleRate = sampleRate;
		this.channels = channels;
		this.grade = grade;

		int ret = core.Set(core.handle, this.sampleRate, this.channels, this.grade);
		return ret;
	}

	public int run(byte[] r, int rOff, byte[] w, int wOff, int len) {
		if (core.handle == 0)
			return -1;
		int ret = core.Run(core.handle, r, rOff, w, wOff, len);
		return ret;
	}

	public int reset() {
		if (0 == core.handle)
			return -1;

		try
		{
			return core.Reset(core.handle);
		}catch(UnsatisfiedLinkError ex)
		{
			// Recreate the native instance with the last parameters
			ex.printStackTrace();
			// Releases the old handle, creates a new instance, applies the stored parameters again
			// and reports 0.
			release();
			core.handle = core.Create();
			setParams(this.sampleRate, this.channels, this.grade);
			return 0;
		}
	}

	public int release() {
		if (0 == core.handle)
			return -1;
		long tmp = core.handle;
		// Zeroing the handle before the native release makes a second call, e.g. from finalize
		// after stop, return -1 instead of releasing again.
		core.handle = 0;
		return core.Release(tmp);
	}

	public static int getKeyLen() {
		try
		{
			return AcousticEchoCancellationCore.GetKeyLen();
		}
		catch(UnsatisfiedLinkError ex)
		{
			ex.printStackTrace();
			// Fallback key length used when the native method cannot be linked.
			return 11;
		}

	}

	public static int getOnceRunMinByteLen() {
		return AcousticEchoCancellationCore.GetOnceRunMinByteLen();
	}

}

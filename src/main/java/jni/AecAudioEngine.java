/*
 * Full-duplex audio engine: it plays PCM fed by the caller through an AudioTrack while recording
 * the microphone, and runs the native echo canceller on each recorded chunk against the chunk just
 * played. initialize must succeed before start3, which starts playback, recording and two worker
 * threads; stop ends them all. Three ring buffers link the threads: feedNear fills nearBuffer for
 * WriteLoop, WriteLoop copies everything it plays into outBuffer for ReadLoop, and ReadLoop queues
 * recorded chunks in farBuffer for readFarEnd. All transfers inside the engine use chunks of
 * onceRunLen bytes.
 */
package jni;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

public class AecAudioEngine {

	final String tag = this.getClass().getSimpleName();

	// init
	Activity activity = null;

	/** Playback and capture devices */
	AudioTrack playTrack = null;
	AudioRecord recorder = null;

	/** 声学回音消除模块 */
	EchoCanceller echoCanceller = new EchoCanceller();
	/**
	 * Cleared by stop to end both worker loops and any waiting readFarEnd; volatile so the workers
	 * see the change.
	 */
	volatile boolean running = false;
	/**
	 * Set by start3 and checked there, so the workers are started at most once.
	 */
	boolean started = false;
	Thread readThread = null;
	Thread writeThread = null;

	/** AEC */
	int onceRunLen = 0;
	/**
	 * Checked by ReadLoop after each chunk; when true it is cleared and the canceller is reset.
	 */
	boolean restartAecFlag = false;
	/**
	 * Set by WriteLoop after its first played chunk; from then on ReadLoop expects one outBuffer
	 * chunk per recorded chunk, and WriteLoop plays silence when starved.
	 */
	boolean farEndActive = false;

	/** Buffer */
	int bufferSize = Integer.MAX_VALUE;
	public int sampleRate = 8000;
	int channels = 1;

	/* Filled by feedNear(), played by WriteLoop */
	RingBuffer nearBuffer = new RingBuffer();
	/* Filled by ReadLoop with recorded data, drained by readFarEnd() */
	RingBuffer farBuffer = new RingBuffer();
	/* Played data, used by ReadLoop as the AEC reference */
	RingBuffer outBuffer = new RingBuffer();

	/**
	 * Third argument to the canceller's setParams; initialize overwrites this default.
	 */
	int aecGrade = 4;

	public AecAudioEngine() {
		// Chunk size in bytes reported by the native library; initialize doubles it until it is at
		// least 1024.
		onceRunLen = EchoCanceller.getOnceRunMinByteLen();
	}

	/**
	 * Stops the engine when it is collected; stop returns -1 at once if the engine is not running.
	 */
	@Override
	protected void finalize(){
		try
		{
			stop();
			super.finalize();
		}catch (Throwable throwable){
			throwable.printStackTrace();
		}
	}

	/*
	 * 16K->8K: keeps every other 16-bit sample.
	 */
	public static int downsample16To8(byte[] _16Kdata, int _16KiOffset,
			int _16KiLen, byte[] _8Kdata, int _8KiOffset, int _8KiLen)
			throws Exception {
		if (null == _16Kdata || null == _8Kdata) {
			throw new Exception("_16Kdata==null||_8Kdata==null");
		}
		if (_16KiOffset < 0 || _8KiOffset < 0) {
			throw new Exception("_16KiOffset<0||_8KiOffset<0");
		}
		if (_16KiLen <= 0 || _8KiLen <= 0) {
			throw new Exception("_16KiLen<=0||_8KiLen<=0");
		}
		if (_16KiLen % 2 == 1) {
			throw new Exception("_16KiLen%2==1");
		}
		if (_8KiLen < (_16KiLen / 2)) {
			throw new Exception("_8KiLen<(_16KiLen/2)");
		}
		if ((_16KiOffset + _16KiLen) > _16Kdata.length) {
			throw new Exception("(_16KiOffset+_16KiLen)>_16Kdata.length");
		}
		if ((_8KiOffset + _8KiLen) > _8Kdata.length) {
			throw new Exception("(_8KiOffset+_8KiLen)>_8Kdata.length");
		}

		// Returns half the input length. The index i counts samples but steps by two and stops at
		// half the byte count, so samples 0, 2, 4... are kept; e.g. 8 input bytes (samples 0-3)
		// copy bytes 0-1 and 4-5 into 4 output bytes.
		int iRet = (_16KiLen / 2);
		for (int i = 0, j = 0; i < (_16KiLen / 2); i += 2, j++) {
			_8Kdata[(j * 2) + _8KiOffset] = _16Kdata[(i * 2) + _16KiOffset];
			_8Kdata[(j * 2) + _8KiOffset + 1] = _16Kdata[(i * 2) + _16KiOffset
					+ 1];
		}

		return iRet;
	}

	/*
	 * 8K->16K: writes every 16-bit sample twice.
	 */
	public static int upsample8To16(byte[] _8Kdata, int _8KiOffset, int _8KiLen,
			byte[] _16Kdata, int _16KiOffset, int _16KiLen) throws Exception {
		if (null == _16Kdata || null == _8Kdata) {
			throw new Exception("_16Kdata==null||_8Kdata==null");
		}
		if (_16KiOffset < 0 || _8KiOffset < 0) {
			throw new Exception("_16KiOffset<0||_8KiOffset<0");
		}
		if (_16KiLen <= 0 || _8KiLen <= 0) {
			throw new Exception("_16KiLen<=0||_8KiLen<=0");
		}
		if (_8KiLen % 2 == 1) {
			throw new Exception("_8KiLen%2==1");
		}
		if (_16KiLen < (_8KiLen * 2)) {
			throw new Exception("_16KiLen<(_8KiLen*2)");
		}
		if ((_16KiOffset + _16KiLen) > _16Kdata.length) {
			throw new Exception("(_16KiOffset+_16KiLen)>_16Kdata.length");
		}
		if ((_8KiOffset + _8KiLen) > _8Kdata.length) {
			throw new Exception("(_8KiOffset+_8KiLen)>_8Kdata.length");
		}

		// Each two-byte input sample is written twice; e.g. 4 input bytes give 8 output bytes,
		// which is also the value returned.
		int iRet = (_8KiLen * 2);
		for (int i = 0, j = 0; i < (_8KiLen / 2); i++, j++) {
			_16Kdata[(j * 4) + _16KiOffset] = _8Kdata[(i * 2) + _8KiOffset];
			_16Kdata[(j * 4) + _16KiOffset + 1] = _8Kdata[(i * 2) + _8KiOffset
					+ 1];
			_16Kdata[(j * 4) + _16KiOffset + 2] = _8Kdata[(i * 2) + _8KiOffset];
			_16Kdata[(j * 4) + _16KiOffset + 3] = _8Kdata[(i * 2) + _8KiOffset
					+ 1];
		}
		return iRet;
	}

	/** GenKey & Verify */
	public byte[] genKey() {
		// The key buffer is two bytes longer than the native key length. Any nonzero native
		// result, including -1 when the canceller has no instance, yields null.
		byte[] sKey = new byte[EchoCanceller.getKeyLen() + 2];
		for (int i = 0; i < sKey.length; i++) {
			sKey[i] = 0;
		}

		if (0 != echoCanceller.genKey(sKey, 0, sKey.length))
			return null;

		return sKey;
	}

	/**
	 * Passes through the canceller's result: the native code, -1 without an instance, or -2 when
	 * the native method cannot be linked.
	 */
	public int verifyKey(byte[] sKey, int start, int len) {
		int result = echoCanceller.verifyKey(sKey, start, len);
		return result;
	}

	/** Init */
	public int initialize(final int sampleRate, final int channels,
			int bufferSize, final int waitForGrantPermissionMs, int aecGrade) {
		// Doubles the chunk size until it reaches 1024 bytes, e.g. 320 -> 640 -> 1280. The field
		// keeps the grown value, so later calls leave it as it is.
		while (onceRunLen < 1024) {
			onceRunLen *= 2;
		}

		// Returns -1 if already initialized and not stopped, -2 for a channel count other than 1
		// or 2, -3 or -4 when the recorder or the track fails to initialize, and 0 on success.
		if (running)
			return -1;

		int recordChannels = 0;
		int playChannels = 0;
		if (channels == 1) {
			recordChannels = AudioFormat.CHANNEL_IN_MONO;
			playChannels = AudioFormat.CHANNEL_OUT_MONO;
		} else if (channels == 2) {
			recordChannels = AudioFormat.CHANNEL_IN_STEREO;
			playChannels = AudioFormat.CHANNEL_OUT_STEREO;
		} else {
			return -2;
		}

		Log.w(tag, "OnceRunMinByteLen=" + onceRunLen);

		/** 底层硬件初始化 */
		int iTrackBufSize = AudioTrack.getMinBufferSize(sampleRate,
				playChannels, AudioFormat.ENCODING_PCM_16BIT);
		int iRecordBufSize = AudioRecord.getMinBufferSize(sampleRate,
				recordChannels, AudioFormat.ENCODING_PCM_16BIT);
		Log.w(tag, "iTrackSize=" + iTrackBufSize + ",iRecordSize="
				+ iRecordBufSize);

		// Round up to a multiple of the minimum buffer size
		int iTrackSize = (onceRunLen / iTrackBufSize + (onceRunLen
				% iTrackBufSize > 0 ? 1 : 0))
				* iTrackBufSize;
		// Both device sizes are the chunk size rounded up to a whole multiple of the platform
		// minimum; e.g. a 1280-byte chunk with a minimum of 1000 gives 2000, and with a minimum of
		// 640 gives 1280.
		int iRecordSize = (onceRunLen / iRecordBufSize + (onceRunLen
				% iRecordBufSize > 0 ? 1 : 0))
				* iRecordBufSize;
		Log.w(tag, "iTrackSize=" + iTrackSize + ",iRecordSize=" + iRecordSize);

		// A non-positive bufferSize selects one more whole chunk than fits in the record size,
		// e.g. record size 2000 and chunk 1280 give (1+1)*1280 = 2560.
		if (bufferSize <= 0) {// Choosen inRecord for bufferSize Best.
			this.bufferSize = (iRecordSize / onceRunLen + 1) * onceRunLen;
		} else {
			this.bufferSize = bufferSize;
		}

		/** 获取权限 */
		final String[] permissions = { permission.RECORD_AUDIO };
		// Without an activity, no permission is requested or awaited and no toasts are shown; the
		// recorder state check below then decides alone.
		if (null != activity) {
			if (PackageManager.PERMISSION_GRANTED != ActivityCompat
					.checkSelfPermission(activity, permission.RECORD_AUDIO)) {
				ActivityCompat.requestPermissions(activity, permissions, 1);
			}

			// Polls every 100 ms until the permission is granted or about waitForGrantPermissionMs
			// has passed; a timeout is not an error here, because the recorder check below reports
			// it.
			int i = 0;
			int end = waitForGrantPermissionMs / 100;
			while (PackageManager.PERMISSION_GRANTED != ActivityCompat
					.checkSelfPermission(activity, permission.RECORD_AUDIO)) {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {

				}
				if (i > end)
					break;
				i++;
			}
		}

		recorder = new AudioRecord(AudioSource.MIC, sampleRate,
				recordChannels, AudioFormat.ENCODING_PCM_16BIT, iRecordSize);

		if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
			if (null != activity)
				ToastHelper.showToast(activity, "没有录音权限", Toast.LENGTH_SHORT);
			return -3;
		}

		playTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				playChannels, AudioFormat.ENCODING_PCM_16BIT, iTrackSize,
				AudioTrack.MODE_STREAM);

		if (playTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
			if (null != activity)
				ToastHelper.showToast(activity, "音响初始化错误！", Toast.LENGTH_SHORT);
			return -4;
		}

		this.sampleRate = sampleRate;
		this.channels = channels;
		this.aecGrade = aecGrade;
		// Set only after both devices exist, so start3, feedNear and readFarEnd refuse work until
		// this point.
		running = true;
		Log.i(tag, "m_iAECGrade=" + this.aecGrade);
		return 0;
	}

	/**
	 * Returns -1 before initialize, -2 without devices, -3 for an uninitialized recorder and -4 if
	 * already started. The speakerphone is switched on, and both devices run before the workers
	 * begin.
	 */
	public int start3() {
		if (!running)
			return -1;

		if (null == playTrack || null == recorder)
			return -2;

		if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
			if (null != activity)
				ToastHelper.showToast(activity, "没有录音权限", Toast.LENGTH_SHORT);
			return -3;
		}

		if (started)
			return -4;

		started = true;
		this.setSpeakerphone(true);

		playTrack.play();
		recorder.startRecording();

		ReadLoop readLoop = new ReadLoop();
		readThread = new Thread(readLoop);
		readThread.start();
		WriteLoop writeLoop = new WriteLoop();
		writeThread = new Thread(writeLoop);
		writeThread.start();

		return 0;
	}

	/** Queues data for playback */
	public int feedNear(byte[] buffer, int offset, int len) {
		// Never blocks: the ring buffer overwrites the oldest unread data instead of refusing, so
		// the result is len. The (offset + len) < 0 test catches int overflow of two non-negative
		// values.
		if (!running)
			return -1;

		if (null == buffer || offset < 0 || len < 0 || (offset + len) < 0
				|| (offset + len) > buffer.length)
			return -2;

		return nearBuffer.write2(buffer, offset, len);
	}

	/** Reads recorded data, waiting until enough is available */
	public int readFarEnd(byte[] buffer, int offset, int len) {
		if (!running)
			return -1;

		if (null == buffer || offset < 0 || len < 0 || (offset + len) < 0
				|| (offset + len) > buffer.length)
			return -2;

		// Polls every 5 ms until len bytes can be read in one call, so partial data is never
		// returned; returns -3 if stop clears running during the wait.
		int ret = farBuffer.read2(buffer, offset, len);
		if (ret != len) {
			while (running) {
				if (farBuffer.read2(buffer, offset, len) != len) {
					try {
						Thread.sleep(5);
					} catch (Exception e) {

					}

				} else {
					break;
				}
			}

			if (!running)
				return -3;
		}

		return len;
	}

	/**
	 * Drops recorded data that has not been read yet. ReadLoop reads the farBuffer field on each
	 * push, so later chunks go to the new buffer.
	 */
	public void resetFarBuffer() {
		farBuffer = new RingBuffer();
	}

	/**
	 * Returns -1 without an activity; otherwise sets speakerphone routing through the audio
	 * service.
	 */
	public int setSpeakerphone(boolean isOnOff) {
		if (null == activity)
			return -1;

		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
				.setSpeakerphoneOn(isOnOff);
		return 0;
	}

	public int stop() {
		// Clearing running first lets the workers and a waiting readFarEnd leave their loops; the
		// workers are joined before the devices they use are released.
		if (!running)
			return -1;

		running = false;
		joinWorker(readThread);
		joinWorker(writeThread);
		if (null != playTrack) {
			// Checks the play state at most 100 times, without sleeping, before stopping the
			// track.
			int loopNum = 0;
			while (playTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				loopNum++;
				if (loopNum >= 100) {
					break;
				}
			}
			playTrack.stop();
			playTrack.release();
			playTrack = null;
		}

		if (null != recorder) {
			recorder.stop();
			recorder.release();
			recorder = null;
		}

		// Released only after ReadLoop, the canceller's user, has been joined.
		if (null != echoCanceller) {
			echoCanceller.release();
			echoCanceller = null;
		}
		Log.w(tag, "close();");

		return 0;
	}

	private void joinWorker(Thread worker) {
		// Skips a null thread and the calling thread, since a thread that joins itself never
		// returns; an interrupt during the wait is set again on the caller.
		if (null == worker || worker == Thread.currentThread())
			return;
		try {
			worker.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Plays queued data, or silence when the queue runs dry */
	protected class WriteLoop implements Runnable {
		/**
		 * Runs on its own thread until running is cleared.
		 */
		@Override
		public void run() {

			// Holds one chunk; a failed read leaves it unchanged, because read2 copies nothing
			// when it cannot supply len bytes.
			byte[] byTempNear = new byte[onceRunLen];

			boolean enableSafeCopy = false;
			int iUnderrunCount = 0;

			byte[] byZeroBuffer = new byte[onceRunLen];
			ByteArrayUtils.fill(byZeroBuffer, 0, 0, onceRunLen);

			int iThisTryReadLen = 0;
			while (running) {
				/** Near */
				iThisTryReadLen = pullNear(byTempNear, 0, onceRunLen);
				if (iThisTryReadLen == onceRunLen) {
					// On the first full chunk, reading continues until the queue runs short, so
					// only the newest chunk is played and the backlog is skipped; after that,
					// chunks play in order.
					if (!enableSafeCopy) {
						// Skip the backlog on the first successful read
						while (iThisTryReadLen == onceRunLen) {
							iThisTryReadLen = pullNear(byTempNear, 0,
									onceRunLen);
						}
						enableSafeCopy = true;
					}

					// Every played chunk, silence included, goes to outBuffer first, so ReadLoop's
					// reference stays aligned chunk for chunk with playback.
					this.pushToOutput(byTempNear, 0, onceRunLen);
					playTrack.write(byTempNear, 0, onceRunLen);
					farEndActive = true;
					iUnderrunCount = 0;
					continue;
				}

				// Before anything has been played, an empty queue only waits 10 ms; after that, a
				// chunk of silence is played instead.
				if (!farEndActive) {
					try {
						Thread.sleep(10);
					} catch (Exception ex) {

					}
					continue;
				}

				iUnderrunCount++;
				this.pushToOutput(byZeroBuffer, 0, onceRunLen);
				playTrack.write(byZeroBuffer, 0, onceRunLen);
				try {
					Thread.sleep(1);
				} catch (Exception ex) {

				}
			}

		}

		protected int pushToOutput(byte[] buffer, int offset, int len) {
			return outBuffer.write2(buffer, offset, len);
		}

		protected int pullNear(byte[] buffer, int offset, int len) {
			return nearBuffer.read2(buffer, offset, len);
		}
	}

	/** Records, runs the echo canceller against played data and queues the result */
	protected class ReadLoop implements Runnable {
		/**
		 * Configures the canceller on this thread, then runs it on each recorded chunk together
		 * with the matching played chunk, passing the recording first.
		 */
		@Override
		public void run() {

			byte[] byTempPCM = new byte[onceRunLen];

			byte[] byOutTempPCM = new byte[onceRunLen];

			int[] iAecTimes = new int[1];
			iAecTimes[0] = 0;
			int[] iAecLimit = new int[1];
			iAecLimit[0] = 0;
			int[] iAecLastCheckSize = new int[1];
			iAecLastCheckSize[0] = 0;
			int iAecMode = aecGrade;

			echoCanceller.setParams(sampleRate,
					channels, iAecMode);
			Log.w(tag, "m_iOnceRunMinByteLen=" + onceRunLen);

			while (running) {
				int iRealRead = recorder.read(byTempPCM, 0, onceRunLen);

				// A short or failed read ends this loop for good, even though running stays true.
				if (iRealRead != onceRunLen) {
					Log.w(tag,
							"AudioRecord.read() != m_iOnceRunMinByteLen,iRet="
									+ iRealRead);
					break;
				}
				if (farEndActive) {
					// If no played chunk is waiting, the reference has fallen behind, and the
					// canceller is reset instead of run on unmatched data.
					if (pullOutput(byOutTempPCM, 0, onceRunLen) != onceRunLen) {
						Log.w(tag, "GetFar"
								+ " != m_iOnceRunMinByteLen");
						Log.w(tag, "Restart Aec! bTrackFlag=" + farEndActive);
						echoCanceller.reset();
					} else {
						int iRet = echoCanceller.run(byTempPCM, 0,
								byOutTempPCM, 0, onceRunLen);

						if (iRet < 0) {
							Log.w(tag, "AEC Run Fail!iRet=" + iRet);
						}
					}
				}

				// The recorded chunk, as the canceller call left it, is queued for readFarEnd
				// whether or not cancellation ran.
				this.pushFarEnd(byTempPCM, 0, onceRunLen);

				if (restartAecFlag) {
					restartAecFlag = false;
					Log.w(tag, "Restart Aec! bAecRestartFlag=" + restartAecFlag);
					echoCanceller.reset();
				}

			}

		}

		protected int pullOutput(byte[] buffer, int offset, int len) {
			return outBuffer.read2(buffer, offset, len);
		}

		/**
		 * Always returns 0, because the ring write never refuses data.
		 */
		protected int pushFarEnd(byte[] buffer, int offset, int len) {
			farBuffer.write2(buffer, offset, len);

			return 0;
		}
	}

}

/*
 * Byte ring of 1 MiB for one writer and one reader. Each position is paired with a lap counter, so
 * the reader can tell how far ahead the writer is; the writer never checks the reader and
 * overwrites unread data. A read succeeds only for the full requested length.
 */
package jni;

import android.util.Log;

public class RingBuffer {

	protected byte[] data = new byte[1024 * 1024];
	protected int writePos = 0;
	protected int readPos = 0;
	protected long writeLap = 0;
	protected long readLap = 0;

	/**
	 * Expects len to be at most the buffer size and returns len. E.g. writePos 1048000 with len
	 * 1000 copies 576 bytes up to the end, wraps, copies 424 bytes from the start and leaves
	 * writePos at 424 on the next lap.
	 */
	public int write2(byte[] buf, int off, int len) {
		int iRet = len;

		int iThisTryWritePo = writePos + len;
		if (iThisTryWritePo < data.length) {
			ByteArrayUtils.copy(data, writePos, buf, off, len);
			writePos += len;
		} else if (iThisTryWritePo == data.length)// isFull
		{
			ByteArrayUtils.copy(data, writePos, buf, off, len);
			writePos = 0;
			writeLap++;
		} else if (iThisTryWritePo > data.length) {
			int iExceedNum = iThisTryWritePo - data.length;

			// fill up to the end of the buffer
			ByteArrayUtils.copy(data, writePos, buf, off, len - iExceedNum);

			// wrap around
			writePos = 0;
			writeLap++;

			// write the rest from the start
			ByteArrayUtils.copy(data, writePos, buf, off + len - iExceedNum, iExceedNum);
			writePos += iExceedNum;

		} else//impossible
		{
			Log.w("jni.ByteString","write()" + " function Unknown Error!");
			iRet = -1;
		}

		return iRet;
	}

	public int read2(byte[] buf, int offset, int len) {
		int iThisTryReadPo = readPos + len;
		int iNowWritePo = writePos;
		long lWriteL = writeLap;
		// -1 means the reader is a lap ahead, -2 means the same lap has fewer than len bytes
		// written, and -3 means a wrap is needed but the data is missing. Nothing is copied on
		// failure.
		if (lWriteL < readLap) {
			return -1;
		}
		else if (lWriteL == readLap) {
			if (iThisTryReadPo <= iNowWritePo) {
				ByteArrayUtils.copy(buf, offset, data, readPos, len);
				readPos += len;
			}
			else {
				return -2;
			}

		}
		else if (lWriteL > readLap) {
			if (iThisTryReadPo < data.length)
			{
				ByteArrayUtils.copy(buf, offset, data, readPos, len);
				readPos += len;
			} else if (iThisTryReadPo == data.length) {
				// read up to the end, then wrap around
				ByteArrayUtils.copy(buf, offset, data, readPos,len);
				readPos = 0;
				readLap++;
			} else if (iThisTryReadPo > data.length) {
				// The readable end is writePos plus one full buffer per lap ahead; e.g. a writer
				// one lap ahead at 424 lets readPos 1048000 read 1000 bytes, since 424 + 1048576 =
				// 1049000.
				if (iNowWritePo + data.length * (lWriteL - readLap) >= iThisTryReadPo) {
					int iExceedNum = iThisTryReadPo - data.length;

					// read up to the end of the buffer
					ByteArrayUtils.copy(buf, offset, data, readPos, len - iExceedNum);
					// wrap around
					readPos = 0;
					readLap++;

					// read the rest from the start
					ByteArrayUtils.copy(buf, offset+len -iExceedNum, data, readPos,iExceedNum);
					readPos += iExceedNum;
				} else {
					return -3;
				}

			}
		}
		else {
			Log.w("jni.ByteString", "read()" + " function Unknown Error!");
			return -1;
		}

		return len;
	}

}

package jni;

import android.util.Log;

public class ByteArrayUtils {
	/*
	 * Sets buffer[offset..length) to fillKey.
	 */
	public static void fill(byte[] buffer, int offset, int fillKey, int length)
	{
		for (int i = offset; i < length; i++)
		{
			buffer[i] = (byte)fillKey;
		}
	}
	/*
	 * Copies nLen bytes from bysSrc at nSrcOffset to bysDest at nOffset.
	 */
	public static byte[] copy(byte[] bysDest, int nOffset, byte[] bysSrc,
							  int nSrcOffset, int nLen) {
		if (null != bysDest && null != bysSrc) {
			int nEnd = nLen + nSrcOffset;
			for (; nSrcOffset < nEnd; nSrcOffset++) {
				bysDest[nOffset] = bysSrc[nSrcOffset];
				nOffset++;
			}

			return bysDest;
		}

		Log.e("jni.AudioProcess","memcpy" + " point is null");

		return null;
	}
}

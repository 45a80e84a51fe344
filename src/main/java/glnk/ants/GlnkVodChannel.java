package glnk.ants;

import glnk.client.DataChannel;
import glnk.client.GlnkClient;
import glnk.client.JNIDataAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * glnk 点播通道类, 封装了点播操作.
 * <p>
 * 使用步骤:
 * <p>
 * 创建DataSource
 * <p>
 * GlnkVodDataSource dataSource = new GlnkVodDataSource(){...}
 * <p>
 * 创建Channel，配置DataSource，Channel id值为608714
 * <p>
 * GlnkVodChannel vodChannel = new GlnkVodChannel(dataSource)
 * <p>
 * vodChannel.setMetaData(deviceId, sessionId, userName, channelNo)
 * <p>
 * vodChannel.connect()
 * <p>
 * vodChannel.startChannelVod(channel, filePath, 0)
 * <p>
 * ......
 * <p>
 * vodChannel.stop()
 * <p>
 * vodChannel.release()
 */
public class GlnkVodChannel {
	private static final int TLV_T_PLAY_RECORD_REQ = 336;

	private DataChannel mChannel = null;
	private JNIDataAdapter dataAdapter;

	public GlnkVodChannel(GlnkVodDataSource dataSource) {
		mChannel = new DataChannel(GlnkClient.getInstance(), 608714);
		dataAdapter = new JNIDataAdapter(dataSource, mChannel);
	}

	/**
	 * 设置点播通道元数据
	 */
	public int setMetaData(String device_ID, String session, String username,
			int chann_ID) {
		return mChannel.setMetaData(device_ID, session, username, chann_ID, 2,
				0);
	}

	/**
	 * Must run after setMetaData and before startChannelVod.
	 */
	public int connect() {
		return mChannel.start();
	}

	public int startChannelVod(int channel, String filePath, int flags) {
		// 296 bytes = 4 channel + 260 path + 28 zero + 4 trailing bytes.
		ByteBuffer bb = ByteBuffer.allocate(296);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(channel);
		// Uses the platform default charset for the path bytes.
		byte[] filenameBytes = filePath.getBytes();
		if (filenameBytes.length >= 260) {
			// A path of 260 bytes or more is cut to 260 with no terminating zero.
			bb.put(filenameBytes, 0, 260);
		} else {
			bb.put(filenameBytes);
			bb.put((byte) 0);
			// Pads the path to exactly 260 bytes: 5 name bytes give 5 + 1 + 254.
			bb.put(new byte[259 - filenameBytes.length]);
		}
		bb.put(new byte[28]);
		// Only the low 8 bits of flags are sent.
		bb.put((byte) flags);
		bb.put((byte) 1);
		bb.put((byte) 1);
		bb.put((byte) 0);
		return mChannel.sendData(TLV_T_PLAY_RECORD_REQ, bb.array());
	}

	public void stop() {
		mChannel.stop();
	}

	public void release() {
		mChannel.release();
		dataAdapter.release();
	}
}

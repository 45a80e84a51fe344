/*
 * Base class a caller extends to receive live-channel events. Connection, media and data-rate
 * callbacks are empty hooks to override, while the raw control callbacks are final and decode
 * their byte payloads into typed hooks. Talk responses arrive through onIOCtrl and become
 * onTalkResponse calls, and manufacturer control buffers are split into a type and a payload for
 * onIOCtrlByManu.
 */
package glnk.ants;

import glnk.client.IDataSourceForJava;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class GlnkLiveDataSource extends IDataSourceForJava {
	private static final int TLV_T_TALK_RSP = 332;

	@Override
	public void onConnected(int ret, String localIp, int localPort) {

	}

	@Override
	public void onAuthorized(int ret) {

	}
	
	@Override
	public void onDisconnected(int ret) {
		
	}
	
	@Override
	public void onDataRate(int rate) {		
		
	}
	
	@Override
	public void onReConnecting() {
		
	}
	
	@Override
	public void onModeChanged(int channel, String ip, int port) {
		
	}

	@Override
	final protected void onVideoData(byte[] frameData, int frameSize,
			int frameType, boolean complete) {

	}

	@Override
	final protected void onAudioData(byte[] frameData, int frameSize) {

	}

	@Override
	public void onVideoDataByManu(byte[] header, byte[] data) {

	}

	@Override
	public void onAudioDataByManu(byte[] header, byte[] data) {

	}

	public void onIOCtrlByManu(int ioType, byte[] ioData) {

	}

	@Override
	final protected void onIOCtrl(int type, byte[] ioData) {
		// Control messages of any other type are dropped without a callback.
		if (type == TLV_T_TALK_RSP) {
			parseTalkRsp(ioData);
		}
	}

	/**
	 * Expects at least 22 bytes: a little-endian 16-bit result followed by 20 reserved bytes. A
	 * shorter or null buffer throws, which is caught and logged with the length, so onTalkResponse
	 * is not called.
	 */
	private void parseTalkRsp(byte[] buffer) {
		try {
			ByteBuffer bb = ByteBuffer.wrap(buffer);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			short bResult = bb.getShort();
			byte[] result = new byte[20];
			bb.get(result);
			onTalkResponse(bResult, result);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(buffer == null ? "" : "parseTalkRsp: "
					+ buffer.length);
		}
	}

	public void onTalkResponse(int result, byte[] reserved) {

	}

	@Override
	final protected void onIOCtrlByManu(byte[] buffer) {
		try {
			ByteBuffer bb = ByteBuffer.wrap(buffer);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			// The first 4 bytes are a little-endian type and the rest is payload, so a 10-byte
			// buffer yields a 6-byte payload; a buffer under 4 bytes throws and is only logged.
			int ioType = bb.getInt();
			byte[] ioData = new byte[buffer.length - 4];
			bb.get(ioData);
			onIOCtrlByManu(ioType, ioData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

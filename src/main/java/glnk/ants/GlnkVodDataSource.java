/*
 * Base class a caller extends to receive playback events. Connection, stream-format and media
 * callbacks are empty hooks, while the final control callbacks decode raw bytes. A manufacturer
 * buffer becomes a type and a payload for onIOCtrlByManu, and a record-playback response becomes a
 * single result for onVodResponse; other control types are ignored.
 */
package glnk.ants;

import glnk.client.IDataSourceForJava;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * glnk 点播数据源类, 需开发者继承本类以接收点播数据
 * 
 */
public abstract class GlnkVodDataSource extends IDataSourceForJava {
	private static final int TLV_T_PLAY_RECORD_RSP = 337;
	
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
	public void onAVStreamFormat(byte[] format) {
		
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
	final protected void onIOCtrlByManu(byte[] buffer) {
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// The first 4 bytes, read little-endian, are the type and the rest is the payload; a
		// buffer under 4 bytes throws.
		int type = bb.getInt();
		byte[] data = new byte[buffer.length - 4];
		bb.get(data);
		onIOCtrlByManu(type, data);
	}
	
	@Override
	final protected void onIOCtrl(int type, byte[] ioData) {	
		if (type == TLV_T_PLAY_RECORD_RSP) {
			parseRecordRsp(ioData);
		}
	}
	
	private void parseRecordRsp(byte[] buffer) {
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// Only the first byte is read and it is sign-extended, so 0xFF gives -1; any later bytes
		// are ignored.
		int bResult = bb.get();
		
		onVodResponse(bResult);
	}
	
	public void onVodResponse(int result) {
		
	}
}

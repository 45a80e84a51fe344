/*
 * Base class for receiving setting-channel events: connection callbacks are empty hooks, and
 * manufacturer control buffers are decoded into a type and a payload for the overridable
 * onIOCtrlByManu.
 */
package glnk.ants;

import glnk.client.IDataSourceForJava;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class GlnkSettingDataSource extends IDataSourceForJava {
	@Override
	public void onConnected(int ret, String localIp, int localPort) {
		
	}
	
	@Override
	public void onAuthorized(int ret) {

	}
	
	@Override
	public void onDisconnected(int ret) {

	}
	
	public void onIOCtrlByManu(int ioType, byte[] ioData) {
		
	}
	
	@Override
	final protected void onIOCtrlByManu(byte[] buffer) {
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// Reads a little-endian 4-byte type and then copies the rest; a buffer under 4 bytes
		// throws out of this callback uncaught.
		int ioType = bb.getInt();
		byte[] ioData = new byte[buffer.length - 4];
		bb.get(ioData);
		onIOCtrlByManu(ioType, ioData);
	}
}

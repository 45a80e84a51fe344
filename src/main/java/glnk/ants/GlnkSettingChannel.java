/*
 * Wraps a DataChannel on the shared GlnkClient for device settings and links the caller's
 * GlnkSettingDataSource to it through a JNIDataAdapter. Callers set metadata, start the channel,
 * send manufacturer control data, and later stop and release it.
 */
package glnk.ants;

import glnk.client.DataChannel;
import glnk.client.GlnkClient;
import glnk.client.JNIDataAdapter;

public class GlnkSettingChannel {
	private DataChannel mChannel = null;
	private JNIDataAdapter dataAdapter;
	
	public GlnkSettingChannel(GlnkSettingDataSource dataSource) {
		mChannel = new DataChannel(GlnkClient.getInstance(), 608714);
		dataAdapter = new JNIDataAdapter(dataSource, mChannel);
	}
	
	public int setMetaData(String deviceId, String sessionId, String userName, int channel) {
		// Media type is fixed at 3 and the last value at 0.
		return mChannel.setMetaData(deviceId, sessionId, userName, channel, 3, 0);
	}
	
	public int startChannelSetting() {
		return mChannel.start();
	}
	
	public void stop() {
		mChannel.stop();
	}
	
	public void release() {
		mChannel.release();
		dataAdapter.release();
	}

	public int sendIOCtrlByManu(int ioType, byte[] ioData) {
		return mChannel.sendManuData(Utils.packetManuData(ioType, ioData));
	}
}

/*
 * Wraps one DataChannel on the shared GlnkClient for live media and binds the caller's
 * GlnkLiveDataSource to it through a JNIDataAdapter, so channel events reach that data source.
 * Callers set metadata, start the channel, may then send manufacturer control data, talk commands
 * and audio, and finally stop and release it.
 */
package glnk.ants;

import glnk.client.DataChannel;
import glnk.client.GlnkClient;
import glnk.client.JNIDataAdapter;

public final class GlnkLiveChannel {
	private DataChannel mChannel = null;
	private JNIDataAdapter dataAdapter;

	public GlnkLiveChannel(GlnkLiveDataSource dataSource) {
		mChannel = new DataChannel(GlnkClient.getInstance(), 608714);
		dataAdapter = new JNIDataAdapter(dataSource, mChannel);
	}

	public int setMetaData(String deviceId, String sessionId, String userName,
			int channel, int mediaType, int qn) {
		return mChannel.setMetaData(deviceId, sessionId, userName, channel,
				mediaType, qn);
	}
	
	public void setReconnectable(boolean bReconnectable) {
		mChannel.setReconnectable(bReconnectable);
	}
	
	public void setModeChangeable(boolean bChangeable) {
		mChannel.setModeChangeable(bChangeable);
	}
	
	public int startChannelVideo() {
		return mChannel.start();
	}

	public int sendIOCtrlByManu(int ioType, byte[] ioData) {
		return mChannel.sendManuData(Utils.packetManuData(ioType, ioData));
	}

	/**
	 * Talk commands use 1 to start and 2 to stop, and only the start call returns the channel's
	 * result.
	 */
	public int startTalking() {
		return mChannel.sendTalkCmd(1);
	}

	public void stopTalking() {
		mChannel.sendTalkCmd(2);
	}

	public int sendAudioDataByManu(byte[] header, byte[] data) {
		return mChannel.sendAudioDataByManu(header, data);
	}

	public void stop() {
		mChannel.stop();
	}

	/**
	 * Releases the channel before the adapter that links it to the data source.
	 */
	public void release() {
		mChannel.release();
		dataAdapter.release();
	}
}

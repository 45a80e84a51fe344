/*
 * Wraps a DataChannel on the shared GlnkClient for searching recordings and links the caller's
 * GlnkVodSearchDataSource through a JNIDataAdapter. After metadata is set and the channel is
 * started, searchVod parses two time strings with DateUtil, checks their order, packs an 80-byte
 * little-endian request and sends it as a search-file request. Results come back through the data
 * source's callbacks.
 */
package glnk.ants;

import glnk.client.DataChannel;
import glnk.client.GlnkClient;
import glnk.client.JNIDataAdapter;
import glnk.utils.DateUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;

public class GlnkVodSearchChannel {
	private static final int TLV_T_SEARCH_FILE_REQ = 333;
	private DataChannel mChannel = null;
	private JNIDataAdapter dataAdapter;
	
	public GlnkVodSearchChannel(GlnkVodSearchDataSource dataSource) {
		mChannel = new DataChannel(GlnkClient.getInstance(), 608714);
		dataAdapter = new JNIDataAdapter(dataSource, mChannel);
	}
	
	public int setMetaData(String deviceId, String sessionId, String userName, int channel) {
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
	
	/**
	 * 查询点播信息
	 * @param channel 通道号
	 * @param type 录像类型
	 * @param begTime 开始时间({@link DateUtil})
	 * @param endtime 结束时间({@link DateUtil})
	 * @return 0:成功, -1:开始时间不早于结束时间
	 */
	public int searchVod(int channel, int type, String begTime, String endtime) {
		int nRet = 0;
		Date beg = DateUtil.getDateFromString(begTime);
		Date end = DateUtil.getDateFromString(endtime);
		
		Calendar begCal = Calendar.getInstance();
		begCal.setTime(beg);
		Calendar endCal = Calendar.getInstance();
		endCal.setTime(end);
		// Equal times also fail this check, so a zero-length range returns -1 and nothing is sent.
		if(begCal.before(endCal)) {
			// Out-of-range channels fall back to 0 so that the one-bit mask below stays within 32
			// bits; for example, channel 3 gives mask 0x8.
			if (channel < 0 || channel > 31)
				channel = 0;
			// The 80 bytes hold 20 ints: 3 header ints, 7 for the begin time including
			// milliseconds, 6 for the end time, the record type and 3 trailing ints.
			byte[] search = new byte[80];
			ByteBuffer bb = ByteBuffer.wrap(search);
			bb.order(ByteOrder.LITTLE_ENDIAN);
				
			bb.putInt(0);            	//填写录像通道的bit位
			bb.putInt(1 << channel);    //填写录像通道的bit位
			bb.putInt(0);            	//填写录像字节
				
			bb.putInt(begCal.get(Calendar.YEAR));//填写年
			// Calendar months start at 0, so January is written as 1.
			bb.putInt(begCal.get(Calendar.MONTH) + 1);  //填写月
			bb.putInt(begCal.get(Calendar.DAY_OF_MONTH));    //填写日
			bb.putInt(begCal.get(Calendar.HOUR_OF_DAY));    //填写时
			bb.putInt(begCal.get(Calendar.MINUTE));    //填写分
			bb.putInt(begCal.get(Calendar.SECOND));    //填写秒
			bb.putInt(999);                             //填写毫秒
			bb.putInt(endCal.get(Calendar.YEAR));//填写年
			bb.putInt(endCal.get(Calendar.MONTH) + 1);  //填写月
			bb.putInt(endCal.get(Calendar.DAY_OF_MONTH));    //填写日
			bb.putInt(endCal.get(Calendar.HOUR_OF_DAY));    //填写时
			bb.putInt(endCal.get(Calendar.MINUTE));    //填写分
			bb.putInt(endCal.get(Calendar.SECOND));    //填写秒
			bb.putInt(type);   //录像类型
			bb.putInt(0);    //填写数据
			bb.putInt(0xff);    //填写数据
			bb.putInt(0);    //填写数据
				
			// The result of sendData is not passed back, so a request that was sent always returns
			// 0.
			mChannel.sendData(TLV_T_SEARCH_FILE_REQ, search);
		} else {
			nRet = -1;
			System.out.println("searchVod: " + begTime + " is not before " + endtime);
		}
		return nRet;
	}
}

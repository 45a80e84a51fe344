/*
 * Base class a caller extends to receive recording-search results. onIOCtrl routes a search
 * response to parseSearchCount, which reports a status and a file count through onSearchCount. It
 * routes a file-info message to parseSearchFile, which decodes one recording's name, status and
 * times into onSearchFile; other types are ignored. Connection callbacks are empty hooks to
 * override.
 */
package glnk.ants;

import glnk.client.IDataSourceForJava;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;

public abstract class GlnkVodSearchDataSource extends IDataSourceForJava {
	private static final int TLV_T_SEARCH_FILE_RSP = 334;
	private static final int TLV_T_FILE_INFO = 335;
	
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
	final protected void onIOCtrl(int type, byte[] ioData) {
		if (type == TLV_T_SEARCH_FILE_RSP) {
			parseSearchCount(ioData);
		} else if (type == TLV_T_FILE_INFO) {
			parseSearchFile(ioData);
		}
	}
	
	public void parseSearchCount(byte[] buffer) {
		// Only the first two bytes are read, each as a signed byte; a buffer under 2 bytes throws.
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		//查询返回状态　0：查询成功　1：查询失败 　2：查询超时 3：远程视频机繁忙 　4：没有录像
		int state = bb.get();
		//查询的文件个数
		int count = bb.get();
		
		onSearchCount(state, count);
	}
	
	public void onSearchCount(int result, int count) {
		
	}
	
	private void parseSearchFile(byte[] buffer) {
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// The layout read here totals 332 bytes: a 260-byte name, three ints, two 7-int time
		// blocks with milliseconds first, then encoding, resolution and 2 padding bytes. A shorter
		// buffer throws before onSearchFile is called.
		byte[] b_name = new byte[260];
		bb.get(b_name);
		//录像通道状态 0：空闲　1：录制　2：录制出错 3：删除
		int status = bb.getInt();
		//录像类型     位图各位代表的意义：
		//            0：未定义，
		//			   1：正常录像(包括定时，自动侦测报警，手动)，
		//			   2：移动检测，
		//			   4：进入感应报警,  
		//			   8：预录(正常预录，移动检测预录)
		//			  16：蓝屏报警     
		bb.getInt();
		//保留信息
		bb.getInt();
		//开始时间
		Calendar start_time = Calendar.getInstance();
		// Milliseconds come before the year in each time block, so they are kept and set last.
		// Starting from the current time does not matter because every field down to milliseconds
		// is overwritten.
		int millisecond = bb.getInt();
		start_time.set(Calendar.YEAR, bb.getInt());
		// Months arrive 1-based and Calendar's are 0-based, so 5 becomes Calendar index 4, which
		// is May.
		start_time.set(Calendar.MONTH, bb.getInt() - 1);
		start_time.set(Calendar.DATE, bb.getInt());
		start_time.set(Calendar.HOUR_OF_DAY, bb.getInt());
		start_time.set(Calendar.MINUTE, bb.getInt());
		start_time.set(Calendar.SECOND, bb.getInt());
		start_time.set(Calendar.MILLISECOND, millisecond);
		//结束时间
		Calendar end_time = Calendar.getInstance();
		int millisecond2 = bb.getInt();
		end_time.set(Calendar.YEAR, bb.getInt());
		end_time.set(Calendar.MONTH, bb.getInt() - 1);
		end_time.set(Calendar.DATE, bb.getInt());
		end_time.set(Calendar.HOUR_OF_DAY, bb.getInt());
		end_time.set(Calendar.MINUTE, bb.getInt());
		end_time.set(Calendar.SECOND, bb.getInt());
		end_time.set(Calendar.MILLISECOND, millisecond2);
		//编码类型
		byte encode_type = bb.get();
		//分辨率 
		byte resolution = bb.get();
		//保留(填0)
		byte[] b_removed = new byte[2];
		bb.get(b_removed);
		
		// trim removes the NUL padding along with spaces, because it strips all leading and
		// trailing chars up to U+0020; the bytes are decoded with the platform default charset.
		String fileName = new String(b_name).trim();
		onSearchFile(fileName, status, encode_type, resolution, start_time.getTime(), end_time.getTime());
	}
	
	public void onSearchFile(String filePath, int status, int encodeType, int resolution, Date start, Date end) {
		
	}
}

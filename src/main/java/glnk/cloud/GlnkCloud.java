package glnk.cloud;

import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * 云盘服务
 */
public class GlnkCloud implements Serializable{

	private static final long serialVersionUID = 2453956991376226967L;

	/**
	 * native对象指针
	 */
	private long mNativeContext;
	private CloudFileListListener mFileListListener;
	/**
	 * 提供一个文件列表接口
	 * @param fileListListener 文件列表处理回调
	 */
	public GlnkCloud(CloudFileListListener fileListListener) {
		mFileListListener = fileListListener;
		// Set the listener first, since native callbacks reach it through _onListItem_ and
		// _onResponse_ and are only possible after setup.
		native_setup(new WeakReference<GlnkCloud>(this));
	}
    /**
     * C++对象指针
     * @return C++对象指针
     */
    long getCloudHandler () {
    	return native_getCloudHandler();
    }
	/**
	 * 设置查询开始时间
	 * @param year 年
	 * @param month 月
	 * @param day 日
	 * @param hour 小时
	 * @param minute 分钟
	 * @param second 秒
	 * @return
	 */
	public int setBeginTime(int year, int month, int day, int hour, int minute, int second) {
		return native_setBeginTime(year,month,day,hour,minute,second);
	}
	/**
	 * 设置查询结束时间
	 * @param year 年
	 * @param month 月
	 * @param day 日
	 * @param hour 小时
	 * @param minute 分钟
	 * @param second 秒
	 * @return
	 */
	public int setEndTime(int year, int month, int day, int hour, int minute, int second) {
		return native_setEndTime(year,month,day,hour,minute,second);
	}
	/**
	 * 请求文件列表
	 * @param devid 设备ID
	 * @param type 文件类型
	 * @param start 开始位置
	 * @return 发送是否成功
	 */
	public int requestList(String devid, int type, int start) {
		return native_requestList(devid,type,start);
	}
	/**
	 * 结束查询
	 */
	public void stopRequestList() {
		native_stopRequestList();
	}
	/**
	 * 资源释放
	 * 必须手动释放
	 */
	public void release() {
		// Must be called by hand: this class has no finalize, so native resources are otherwise
		// never freed.
		native_release();
	}
	/**
	 * 接收到列表数据,回调中调用
	 * @param name 文件名
	 * @param suffix 文件类型,如jpg
	 * @param time 录像时间 秒
	 * @param fileidx 文件ID
	 * @param bytes 文件大小
	 */
	private void _onListItem_(String name, String suffix, int time, String fileidx, int bytes) {
		// No null check: a null listener passed to the constructor throws here when the first list
		// item arrives.
		mFileListListener.onListItem(name,suffix,time,fileidx,bytes);
	}
	/**
	 * 返回相关提示信息,回调中调用
	 * @param jsoninfo 返回的JSON提示串
	 * @param state 查询状态
	 * @param errorcode 错误码
	 */
	private void _onResponse_(String jsoninfo,int state,int errorcode) {
		mFileListListener.onResponse(jsoninfo,state,errorcode);
	}

	private final native void native_setup(Object arg);
	private final native void native_release();
	private final native long native_getCloudHandler();
	private final native int native_setBeginTime(int year, int month, int day, int hour, int minute, int second);
    private final native int native_setEndTime(int year, int month, int day, int hour, int minute, int second);
    private final native int native_requestList(String devid, int type, int start);
    private final native void native_stopRequestList();
}

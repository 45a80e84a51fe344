/*
 * Wraps a native connection service as a process-wide singleton. Callers get the instance, call
 * init once with a Context and device details, then call start. start builds a
 * GlnkNetStateReceiver, pushes the current network to native code and registers the receiver for
 * connectivity broadcasts. Native events arrive through postEventFromNative and go to an
 * EventHandler, which delivers device state changes to the registered listener. release
 * unregisters the receiver, frees native state and clears the singleton, so getInstance builds a
 * new one.
 */
package glnk.io;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import glnk.utils.NetState;

import java.lang.ref.WeakReference;

/**
 * 设备端与GLNK服务器连接的统一接口
 *
 */
public class GlnkService {
	private static final String TAG = "GlnkService-Java";
	
	/**
	 * Lock object guarding the singleton field and listener replacement.
	 */
	private static byte[] slock = new byte[0];
	private static GlnkService instance = null;

	private static final int DEV_STATE_CHG = 1;

	private EventHandler mEventHandler = null;
	private GlnkNetStateReceiver netReceiver = null;
	private Context mContext = null;
	/**
	 * Becomes 1 on the first init call and is never reset in this class.
	 */
	private int init = 0;
	
	public static GlnkService getInstance()
	{
		synchronized(slock)
		{
			// The first caller creates the instance inside the lock, so concurrent callers share
			// one object.
			if(instance == null)
				instance = new GlnkService();
		}
		
		return instance;		
	}
	
	private GlnkService() {
		Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
		// Native code receives a WeakReference to this object, which postEventFromNative later
		// unwraps.
		native_setup(new WeakReference<GlnkService>(this));
	}
	public Context getContext()
	{
		return mContext;
	}
	/**
	 * 获取版本号
	 * @return 版本号
	 */
	public static final String getGlnkIOVersion() {
		return native_getGlnkIOVersion();
	}
	/**
	 * 返回native层编译日期
	 * @return 编译日期
	 */
	public static final String getGlnkBuildDate() {
		return native_getGlnkBuildDate();
	}
	/**
	 * 设置自定义DNS
	 * @param hsot
	 * @return
	 */
	public static int setNameserver(String hsot) {
		return native_setNameserver(hsot);
	}
	public static String getNameserver() {
		return native_getNameserver();
	}
	public static String getLBSAddr() {
		return native_getLBSAddr();
	}

	/**
	 * 初始化参数
	 * 仅第一次调用有效
	 * @param cxt 上下文
	 * @param deviceid 设备ID
	 * @param version 软件版本号
	 * @param builddate 系统编译时间
	 * @param _tcpport 本地开放端口
	 * @param _httpport 本地http端口
	 * @return 已初始化返回1,否则返回native结果
	 */
	public int init(Context cxt, String deviceid, String version,
			String builddate, int _tcpport, int _httpport) {
		int ret = 1;
		
		// init is set before native_init runs. Any later call therefore returns 1 without calling
		// native code, whatever the first native result was.
		if (init <= 0) {
			mContext = cxt;
			init = 1;
			ret = native_init(cxt, deviceid, version, builddate, _tcpport,
					_httpport);
		}

		return ret;

	}
	/**
	 * 开启服务
	 * 在init后执行
	 * @return 未初始化返回-1,否则返回native结果
	 */
	public int start() {

		if(init <= 0)
			return -1;
		
		// Must come before setNetworkType, which reads netReceiver; each start call builds and
		// registers a new receiver.
		netReceiver = new GlnkNetStateReceiver(this);
		this.setNetworkType(netReceiver.getNetType(),
				netReceiver.getNetworkClass());

		int ret = native_start();
		if (mContext != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
			// Registration is skipped when init was given a null Context, so network changes go
			// unobserved.
			mContext.registerReceiver(netReceiver, filter);
		}
		
		return ret;
	}
	/**
	 * 添加组ID
	 * @param groupid GroupID
	 * @param dynamic 动态密码
	 * @param expired 过期时间 秒
	 * @param heartseconds 心跳额外时间 秒
	 * @return 成功返回1 失败小于0
	 */
	public int addGID(String groupid, String dynamic, short expired,short heartseconds) {
		return native_addGID(groupid, dynamic, expired, heartseconds);
	}
	/**
	 * 释放服务
	 * 调用后需重新getInstance获取实例
	 */
	public void release() {
		// Clears the singleton after the native release, so the next getInstance constructs a
		// fresh object and runs native_setup again.
		_release();
		synchronized(slock)
		{
			instance = null;
		}
	}
	private void _release() {
		mOnDeviceStatusChangedListener = null;
		// The receiver is unregistered only when a Context exists; finalize also reaches this
		// path.
		if (netReceiver != null) {
			if (mContext != null) {
				mContext.unregisterReceiver(netReceiver);
				netReceiver = null;
			}
		}
		native_release();
	}

	/**
	 * Adopts the calling receiver, then sends its local IP (null becomes an empty string), the
	 * current DNS and the type to native code. Example: type 0 with class 1 sends not2G false;
	 * type 1 with class 0 sends true.
	 */
	public void networkChangeTo(GlnkNetStateReceiver receiver, int type,
			int netWorkClass) {
		// false only for mobile network of class 1
		boolean not2G = true;

		if ((type == 0) && (netWorkClass == 1))
			not2G = false;

		netReceiver = receiver;
		String ip = netReceiver.getLocalIP();
		if (ip == null)
			ip = "";
		native_setLocalIP(ip);
		GlnkService.native_setNameserver(NetState.getDNS());
		native_networkChangeTo(type, not2G);
	}
	/**
	 * 定时更新连接状态
	 * @param needstate 是否需要连接状态
	 * @param seconds 更新间隔 秒
	 * @return 成功返回1 失败小于0
	 */
	public int setStatusAutoUpdate(boolean needstate, int seconds) {
		return native_setStatusAutoUpdate(needstate, seconds);
	}
	
    /**
     * 设置需要NAT打洞
     * @param needHole true-需要 false-不需要
     */
	public int setNeedKeepHole(boolean needHole){
		return native_setNeedKeepHole(needHole);
	}
	/**
	 * 获取本地IP地址
	 * @return 本地IP地址
	 */
	public String getLocalIP() {
		// Returns an empty string before start has created a receiver.
		if(netReceiver == null)
			return "";
		
		return netReceiver.getLocalIP();
	}
    /**
     * java层glnk_service_t对象私有指针
     */
	private long mNativeContext;

	final long getGlnkServiceL() {
		return mNativeContext;
	}

	/**
	 * Same steps as networkChangeTo but ends in native_setNetworkType. start uses it to set the
	 * initial state, and it needs netReceiver to be non-null.
	 */
	private void setNetworkType(int type, int netWorkClass) {
		// false only for mobile network of class 1
		boolean not2G = true;

		if ((type == 0) && (netWorkClass == 1))
			not2G = false;

		String ip = netReceiver.getLocalIP();
		if (ip == null)
			ip = "";
		native_setLocalIP(ip);
		GlnkService.native_setNameserver(NetState.getDNS());
		native_setNetworkType(type, not2G);
	}

	public GlnkNetStateReceiver getGlnkNetState() {
		return netReceiver;
	}

	@Override
	protected void finalize() throws Throwable {
		_release();
		super.finalize();
	}

	/**
	 * Before start this reports -1, the same code the receiver uses for no network.
	 */
	public int getNetType() {
		if(netReceiver  == null)
			return -1;
		
		return netReceiver.getNetType();
	}

	public int getNetworkClass() {
		if(netReceiver  == null)
			return 0;
		
		return netReceiver.getNetworkClass();
	}

	private OnDeviceStatusChangedListener mOnDeviceStatusChangedListener = null;
	/**
	 * 设置设备连接状态回调接口
	 * @param listener 回调接口
	 */
	public void setOnDeviceStatusChangedListener(
			OnDeviceStatusChangedListener listener) {
		synchronized(slock)
		{
			boolean findS = false;

			// native_lookUpState runs only when a non-null listener replaces a null one; swapping
			// one listener for another does not start a new lookup.
			if (mOnDeviceStatusChangedListener == null)
				findS = true;
			else
				Log.d(TAG, "Listener not null");

			mOnDeviceStatusChangedListener = listener;
			if (findS && listener != null)
				native_lookUpState(); //重新启动一次查找状态
		}
	}

	private static class EventHandler extends Handler {
		private GlnkService service;

		public EventHandler(GlnkService service, Looper looper) {
			super(looper);
			this.service = service;
		}

		@Override
		public void handleMessage(Message msg) {

			// Once mNativeContext is 0, queued events are dropped with a warning instead of being
			// delivered.
			if (service.mNativeContext == 0) {
				Log.w(TAG,
						"GlnkService went away with unhandled events");
			} else {
				switch (msg.what) {
				case DEV_STATE_CHG:
					if (service.mOnDeviceStatusChangedListener != null) {
						// A state change is delivered as the message object turned into a String,
						// plus arg1; a null object or a null listener drops it.
						if (msg.obj != null) {
							service.mOnDeviceStatusChangedListener.onChanged(
									"" + msg.obj, msg.arg1);
						}
					}
					break;
				}
			}
		}
	}

	private static void postEventFromNative(Object weakthiz, int what,
			int arg1, int arg2, Object obj) {

		// Unwraps the weak reference and returns quietly if the service was collected or has no
		// handler. Otherwise it posts the event, so the listener runs on the handler's looper
		// thread.
		GlnkService service = (GlnkService) ((WeakReference) weakthiz).get();

		if (service == null || service.mEventHandler == null)
			return;

		Message msg = service.mEventHandler.obtainMessage(what, arg1, arg2, obj);
		service.mEventHandler.sendMessage(msg);
	}

	private static final native String native_getGlnkIOVersion();

	private static final native String native_getGlnkBuildDate();

	private static final native int native_setNameserver(String hsot);
	
	private static final native String native_getNameserver();
	
	private static final native String native_getLBSAddr();
	
	private final native int native_init(Context cxt, String deviceid,
			String version, String builddate, int _tcpport, int _httpport);

	private final native int native_start();

	private final native int native_addGID(String groupid, String dynamic,
			short expired, short heartseconds);

	private final native int native_setStatusAutoUpdate(boolean needstate,
			int seconds);
	
	private final native int native_setNeedKeepHole(boolean needHole);

	private final native int native_setLocalIP(String iplocal);

	private final native void native_setNetworkType(int type, boolean not2G);

	private final native void native_networkChangeTo(int type, boolean not2G);

	private final native int native_lookUpState();

	private final native void native_setup(Object service_this);

	private final native void native_release();
}

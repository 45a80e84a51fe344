package glnk.client;

import android.app.Application;

import glnk.io.GlnkService;
import glnk.io.OnDeviceStatusChangedListener;

/**
 * 该类为云平台接入的入口，可以在该类中获取设备状态信息以及该 <br>
 * 类中的所有方法执行时应该在<code>GlnkClient.getInstance()</code>对象初始化成功后进行 <br>
 * 通过调用{@link #init(Application, String, String, String, int, int)} 方法进行初始化 <br> 
 */
public class GlnkClient {
	// Client版本号
	private static final String cVersion = "b052014";
	/**
	 * A zero-length array used only as the monitor for creating and clearing the singleton.
	 */
	private static byte[] slock = new byte[0]; // lock of single pattern
	private static GlnkClient instance = null;
	
	/**
	 * single pattern
	 * @return 该GlnkClient对象的唯一实例
	 */
	public static GlnkClient getInstance() {
		// Creation is locked, but the field is read again outside the lock, so a concurrent
		// release() can make this return null.
		synchronized (slock) {
			if( instance==null ) {
				instance = new GlnkClient();
			}
		}
		return instance;
	}
	
	// 构参
	private GlnkClient(){
		// Makes sure the service singleton exists before any client method relies on it.
		GlnkService.getInstance();
	}
	
	public GlnkService getGlnkService(){
		return GlnkService.getInstance();
	}
	
	/**
	 * 初始化云平台接入
	 * @param context 该应用的Application
	 * @param registerID	Client用来接入云平台的ID
	 * @param appid	Client接入云平台的应用标识
	 * @param mgrSvr	云平台的域名
	 * @param mgrPort	云平台的使用的端口
	 * @param loginType	登录类型
	 * @return 0表示成功
	 */
	public int init(Application context, String registerID, String appid, String mgrSvr, int mgrPort, int loginType) {
    	// The application context is passed on rather than the Application object itself; the
    	// return value of the service init is ignored and 0 is always returned.
    	GlnkService.getInstance().init(context.getApplicationContext(), registerID, appid, mgrSvr, mgrPort, loginType);
		System.out.println("GlnkCVersion: " + getGlnkCVersion());
		System.out.println("GlnkBuild: " + getGlnkBuildDate());
		return 0;
    }
	
	public int start() {
		return GlnkService.getInstance().start();
	}
	
	/**
	 * 添加监控设备
	 * @param gid 设备的GLnkId
	 * @return 0 添加成功
	 * 		   -1 添加的设备GLnkId为空
	 * 		   -2 GLnkId格式错误
	 * 		   -3 已经添加该gid
	 * 		   -4 添加的设备超过了最大限制
	 */
	public int addGID(String gid){
		// Defaults: empty device name, status 0, priority 0.
		return addGID(gid, "", (short) 0, (short) 0);
	}
	
	/** 
	 * 添加监控设备
	 * @param gid 设备的GLnkId
	 * @param device 设备名
	 * @param status 设备的状态
	 * @param priority GLnkId的优先级
	 * @return 0 添加成功
	 * 		   -1 添加的设备GLnkId为空
	 * 		   -2 GLnkId格式错误
	 * 		   -3 已经添加该gid
	 * 		   -4 添加的设备超过了最大限制
	 */
	public int addGID(String gid, String device, short status, short priority){
		// A null device name becomes an empty string; a null gid is passed through to the service
		// unchanged.
		if (device == null) device = "";
		return GlnkService.getInstance().addGID(gid, device, status, priority);
	}
	
	/**
	 * 设置设备的状态监听回调
	 * @param listener	设备的状态监听回调
	 */
	public void setOnDeviceStatusChangedListener(OnDeviceStatusChangedListener listener){
    	GlnkService.getInstance().setOnDeviceStatusChangedListener(listener);
    }
	
	/**
	 * 设备是否需要keeplive保持
	 * @param bKeepAlive true为需要
	 * @return 错误代码
	 */
	public int setNeedKeepHole(boolean bKeepAlive){
		return GlnkService.getInstance().setNeedKeepHole(bKeepAlive);
	}
	
	/**
	 * 释放资源
	 */
	public void release(){
		// The service is released first; the next getInstance() builds a new client but gets back
		// the same GlnkService singleton.
		GlnkService.getInstance().release();
        synchronized (slock) {
            if(instance != null){
                instance = null;
            }
        }
	}
	
	/**
	 * 设置设备状态信息自动的更改
	 * @param bUpdate true为进行自动更改
	 * @return 错误代码
	 */
	public int setStatusAutoUpdate(boolean bUpdate) {
		//60秒轮循一次
		return GlnkService.getInstance().setStatusAutoUpdate(bUpdate, 60 * 1000);
	}
	
	/**
	 * 获取GlnkService版本号
	 * @return
	 */
	public static final String getGlnkCVersion() {
		// Example: IO version "x" gives "x-b052014".
		return String.format("%s-%s", GlnkService.getGlnkIOVersion(), cVersion);
	}
	
	/**
	 * 获取GlnkService编译日期
	 * @return
	 */
	public static final String getGlnkBuildDate() {
		return GlnkService.getGlnkBuildDate();
	}
}

package glnk.client;

import glnk.io.GlnkServiceProvider;

import java.lang.ref.WeakReference;

/**
 * 数据直传连接，向设备服务端发起数据直传连接请求。
 * 数据直传为获取视频画面和音频以及点对点的短信透传提供支持。
 */
public final class DataChannel extends GlnkServiceProvider {
	// 数据直传控制
	public static final int CHANNEL_NOP 					= 0x00;
	
	/**
	 * Listener event codes; JNIDataAdapter switches on these as Message.what values, so each must
	 * stay equal to the code the native layer posts.
	 */
	public static final int CHANNEL_ONCONNECTING			= 0x01;
	public static final int CHANNEL_ONCONNECTED				= 0x02;
	public static final int CHANNEL_ONDISCONNECTED			= 0x03;
	public static final int CHANNEL_ONMODECHANGED			= 0x04;
	public static final int CHANNEL_ONAUTH					= 0x05;
	public static final int CHANNEL_ONDATARATE				= 0x06;
	public static final int CHANNEL_ONRECONNECTING			= 0x07;
	
	//浏览回放
	public static final int VOD_ONSEARCH_RESP				= 0x29;
	/**
	 * Only VOD_ONSEARCH_RESP is handled by JNIDataAdapter's Handler; these other playback codes
	 * have no case there and are dropped.
	 */
	public static final int VOD_ONREMOTEFILE_RESP			= 0x33;
	public static final int VOD_ONSEEK_COMPLETE				= 0x37;
	public static final int VOD_ONEOF						= 0x3B;
	
	/**
	 * Connect-mode flags are single bits, so the native side can treat them as a mask;
	 * setConnectMode only ever passes one of them.
	 */
	static final int MODE_UNKNOW				= 0x00000000;
	static final int MODE_LAN_UDP				= 0x00000002;
	static final int MODE_LAN_TCP				= 0x00000004;
	static final int MODE_SAME_EXTIP			= 0x00000008;
	
	static final int MODE_WLAN_TCP				= 0x00000010;
	static final int MODE_WLAN_RVS				= 0x00000020;
	
	static final int MODE_PUNCH_FWD				= 0x00000040;
	static final int MODE_PUNCH_RVS				= 0x00000080;
	
	static final int MODE_FWD_TCP				= 0x00000100;
	static final int MODE_FWD_UDP				= 0x00000200;
	static final int MODE_DS_TCP				= 0x00000400;
	
	/** TAG常量 **/
	private static final String TAG = "DataChannel-Java";
	
	/** 保存在JNI中的变量请注意，如使用，请更新初始化与{@link #release()}中 **/
	private long mNativeContext = 0;
	/**
	 * Kept so start() can check the same value that was handed to provide() during construction.
	 */
	private int mUser = 0;
	
	/**
	 * 构参
	 * @param client
	 * @param user 
	 */
	public DataChannel(GlnkClient client, int user) {
		this.mUser = user;
		// The native side holds only a weak reference, so it cannot keep this object alive; the
		// caller must keep a strong reference while the channel runs.
		native_setup(new WeakReference<DataChannel>(this), provide(user, client.getGlnkService()));
	}
	
	/**
	 * Handed to JNIDataAdapter.native_setup so the adapter binds to this channel's native state;
	 * it must be called after the constructor has run native_setup.
	 */
	long getChannelContext() {
		return mNativeContext;
	}
	
	/**
	 * 填写了Device名称, 类型, 版本, 补充信息会以数据方式发送给设备，供业务处理使用
	 * @param name
	 * @param model
	 * @param versionCode
	 * @param flags
	 * @param securityKeyInt
	 * @param cameraSecret
	 * @return	0 为 成功
	 */
	public int setMetaData(String name, String model, String versionCode, int flags, int securityKeyInt, int cameraSecret) {
		return native_setMetaData(name, model, versionCode, flags, securityKeyInt, cameraSecret);
	}
	
	/**
	 * 指定可连接模式，数据直传过程将在此范围内进行。
	 * @param mode 
	 * GLNK_MODE_LAN_UDP 			=局域网UDP直连,
	 * GLNK_MODE_LAN_TCP			=局域网tcp直连,
	 * GLNK_MODE_SAME_EXTIP			=公网ip直连,
	 * GLNK_MODE_FWD_TCP			=转发tcp模式
	 * GLNK_MODE_DS_TCP				=缓冲tcp模式
	 */
	public void setConnectMode(int mode) {
		// Any mode outside 1..9 falls through and sends MODE_UNKNOW (0).
		int lSetMode = MODE_UNKNOW;
		switch ( mode ) {
		case 1:
			lSetMode = MODE_LAN_UDP;
			break;
		case 2:
			lSetMode = MODE_LAN_TCP;
			break;
		// Cases 3 and 4 both map to MODE_WLAN_TCP, so MODE_SAME_EXTIP and MODE_WLAN_RVS are never
		// passed to the native layer from here.
		case 3:
			lSetMode = MODE_WLAN_TCP;
			break;
		case 4:
			lSetMode = MODE_WLAN_TCP;
			break;
		case 5:
			lSetMode =MODE_PUNCH_FWD;
			break;
		case 6:
			lSetMode =MODE_PUNCH_RVS;
			break;
		case 7:
			lSetMode = MODE_FWD_TCP;
			break;
		case 8:
			lSetMode = MODE_FWD_UDP;
			break;
		case 9:
			lSetMode = MODE_DS_TCP;
			break;
		}
		
		native_setConnectMode(lSetMode);
	}
	
	/**
	 * 是否有流量的情况下尝试连接设备
	 * @param enable
	 */
	public void setReconnectable(boolean enable) {
		native_setReconnectable(enable);
	}
	
	/**
	 * 设置是否允许连接过程尝试进行模式切换
	 * @param enable
	 */
	public void setModeChangeable(boolean enable) {
		native_setModeChangeable(enable);
	}
	
	/**
	 * 0 = 直接授权
	 * 非0= 需要设备服务端用户授权
	 * @param mode
	 */
	public void setAuthMode(int mode) {
		native_setAuthMode(mode);
	}
	
	/**
	 * 启动数据直传对象，绑定设备与一个可用的接入转发服务器, 分配转发通道。
	 * @return 0 为 成功, -2为参数错误
	 */
	public int start() {
		// Returns -2 without touching the native layer unless the user value given to the
		// constructor matches this constant; GlnkChannel and LanSearcher both pass it.
		if( 608714 !=  mUser) {
			return -2;
		}
		
        return native_start();
	}

    /**
     * 停止数据直传对象
     */
    public void stop(){
        native_stop();
    }
	
	/**
	 * 发送PTZ控制指令
	 * @param ctrl 控制类型
	 * @param param
	 * @return	0 为 成功
	 */
	public int sendPTZCmd(int ctrl, int param) {
		return native_sendPTZCmd(ctrl, param);
	}
	
    /**
     * 发送AV直播呼叫指令
     * @param ctrl 控制类型，1为开始、2为停止
     * @return	0 为 成功
     */
    public int sendTalkCmd(int ctrl) {
        return native_sendTalkCmd(ctrl);
    }
	
	/**
	 * 向设备服务端发送透传的二进制消息
	 * @param iodata
	 * @return	0 为 成功
	 */
	public int sendData(byte[] iodata) {
		return native_sendData(iodata);
	}
	
    /**
     * 带标示符 向设备服务端发送透传的二进制消息
     * @param channel 标示符
     * @param iodata
     * @return	0 为 成功
     */
    public int sendData(int channel, byte[] iodata) {
        return native_sendData2(channel, iodata);
    }
    
    /**
     * 向设备服务端发送透传的二进制消息（Glnk兼容协议）
     * @param iodata
     * @return	0 为 成功
     */
    public int sendManuData(byte[] iodata) {
        return native_sendManuData(iodata);
    }
	
    /**
     * 向设备服务端发送音频数据
     * @param channel 音频频道
     * @param iodata 音频数据
     * @return	0 为 成功
     */
    public int sendAudioData(int channel, byte[] iodata) {
        return native_sendAudioData(channel, iodata);
    }
    
    /**
     * 向设备服务端发送音频数据（Glnk兼容协议）
     * @param header 包头
     * @param iodata 音频数据
     * @return	0 为 成功
     */
    public int sendAudioDataByManu(byte[] header, byte[] iodata) {
        return native_sendAudioDataByManu(header, iodata);
    }
    
    /**
     * 设备视频回放，搜索远程文件
     * 
     * @param type 文件类型
     * @param startYear 开始时间
     * @param startMonth
     * @param startDay
     * @param endYear 结束时间
     * @param endMonth
     * @param endDay
     * @return
     */
    public int searchRemoteFile(int type, int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
        return native_searchRemoteFile(type, startYear, startMonth, startDay, endYear, endMonth, endDay);
    }
	
	/**
	 * 释放资源。
	 */
	public void release() {
		native_release();
	}
	
	/**
	 * Runs release() when collected, so an explicit release() followed by finalization calls
	 * native_release twice; the native side has to tolerate that.
	 */
	@Override
    protected void finalize() throws Throwable {
	    release();
	    super.finalize();
	}

	/** 私有JNI接口模块，请不要对外开放如下接口*/
	private final native void native_setup(Object weak_this, long commandContext);
	private final native void native_release();
	private final native int native_setMetaData(String name, String model, String versionCode, int flags, int securityKeyInt, int cameraSecret);
	private final native void native_setConnectMode(int mode);
	private final native void native_setReconnectable(boolean enable);
	private final native void native_setModeChangeable(boolean enable);
	private final native int  native_start();
	private final native void native_setAuthMode(int mode);
    private final native void native_stop();
	private final native int native_sendPTZCmd(int command, int param);
	private final native int native_sendManuData(byte[] iodata);
	private final native int native_sendData(byte[] iodata);
	private final native int native_sendData2(int channel, byte[] iodata);
    private final native int native_sendAudioData(int channel, byte[] iodata);
    private final native int native_sendAudioDataByManu(byte[] header, byte[] iodata);
    private final native int native_sendTalkCmd(int command);
	private final native int native_searchRemoteFile(int type, int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay);
}

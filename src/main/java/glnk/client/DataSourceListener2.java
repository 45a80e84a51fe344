package glnk.client;

/**
 * 数据源监听接口，获取视频画面和音频以及接收短信
 * 浏览回放接口在Java层定义
 */
public abstract class DataSourceListener2 extends IDataSourceForJava {
	
	/**
	 * 设备数据直传服务处于连接中状态
	 */
	@Override
	public void onConnecting() {
	}
	
	/**
	 * 设备数据直传服务已经连接成功。
	 * @param connectType 设备直传服务的连接模式
	 * @param localIp 设备数据直传服务的地址
	 * @param localPort 设备数据直传服务的端口
	 */
	@Override
	public void onConnected(int connectType, String localIp, int localPort) {
		
	}
	
	/**
	 * 设备中继直传服务模式发生改变
	 * @param mode 设备直传服务的连接模式
	 * @param address 设备数据直传服务的地址
	 * @param port 设备数据直传服务的端口
	 */
	@Override
	public void onModeChanged(int mode, String address, int port) {
		
	}
	
	/**
	 * 设备数据直传服务连接断开失败，无有效通信路径，分别有离线、认证失败、数据直传退出、来电等原因
	 * @param errorCode 错误代码
	 */
	@Override
	public void onDisconnected(int errorCode) {
		
	}
	
	/**
	 * Fired for CHANNEL_ONRECONNECTING; the default implementation does nothing.
	 */
	@Override
	public void onReConnecting() {
		
	}
	
	/**
	 * 设备数据直传服务已经认证成功，用户被视为合法用户。
	 * @param type 用户认证模式
	 */
	@Override
	public void onAuthorized(int type) {
		
	}
	
	/**
	 *  设备直传通道实时速率
	 * @param rate 实时速率
	 */
	@Override
	public void onDataRate(int rate) {
		
	}
	
	/**
	 * The payload can be parsed with GlnkStreamFormat.getGlnkStreamFormat, which only accepts
	 * 40-byte arrays.
	 */
	@Override
	public void onAVStreamFormat(byte[] format) {
		
	}
	
	/**
	 * 获取设备端发送过来的视频数据
	 */
	@Override
	public void onVideoData(byte[] data, int frameType, int frameSize, boolean isKeyFrame) {
		
	}
	
	/**
	 * 获取设备端发送过来的音频数据
	 */
	@Override
	public void onAudioData(byte[] data, int channel) {
	}
	
	/**
	 * 获取设备端发送过来的IO数据指令
     * @param cmd 指令
     * @param data 数据
	 */
	@Override
	public void onIOCtrl(int cmd, byte[] data) {
	}
	
	/**
	 * 已经废弃，暂时不再使用
	 * @param format
	 * @param videoData
	 */
	@Override
	public void onVideoDataByManu(byte[] format, byte[] videoData) {
	}
	
	/**
	 * 已经废弃，暂时不再使用
	 * @param format
	 * @param audioData
	 */
	@Override
	public void onAudioDataByManu(byte[] format, byte[] audioData) {
	}
    
    /**
     * 已经废弃，暂时不再使用
     * @param data
     */
	@Override
    public void onIOCtrlByManu(byte[] data) {
    }
    
    /**
     * 远程搜索回放文件结果
     * @param fileFormat 文件类型 
     * @param index 当前是第几个
     */
	@Override
    public void onRemoteFileSearchResp(int fileFormat, int index){
    }
    
    /**
     * 远程搜索回放文件结果item
     * 
     * @param name 文件名称
     * @param windowNum 视频位置
     * @param fileType 文件类型
     * @param fileSize 文件尺寸
     * @param begYear 开始时间（年
     * @param begMonth 开始时间（月
     * @param begDay 开始时间（日
     * @param begHour 开始时间（时
     * @param begMinute 开始时间（分
     * @param begSecond 开始时间（秒
     * @param endYear 结束时间（年
     * @param endMonth 结束时间（月
     * @param endDay 结束时间（日
     * @param endHour 结束时间（时
     * @param endMinute 结束时间（分
     * @param endSecond 结束时间（秒
     */
	@Override
	public void onRemoteFileSearchItem(String name, int windowNum, int fileType, int fileSize,
                                       int begYear, int begMonth, int begDay, int begHour, int begMinute, int begSecond,
                                       int endYear, int endMonth, int endDay, int endHour, int endMinute, int endSecond){
    }
	
	/**
	 * Final no-op: this listener receives data through the typed callbacks such as onIOCtrl, not
	 * incomingData.
	 */
	@Override
	public final void incomingData(byte[] data) {
		
	}
}

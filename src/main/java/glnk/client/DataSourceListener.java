package glnk.client;

/**
 * 数据源监听接口，获取视频画面和音频以及接收短信
 * Glnk设备端发送数据到App端监听
 * 接口方法比较复杂，于是做了“适配器”的默认实现
 * 特此申明：由于jni实现关系，所有监听接口的方法名和参数不能进行任何改动！
 */
public abstract class DataSourceListener extends IDataSourceForJava {
	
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
	 * 设备数据直传服务连接断开失败，无有效通信路径，分别有离线 认证失败 数据直传退出等原因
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
	public final void onAuthorized(int type) {
		
	}
	
	/**
	 *  设备直传通道实时速率
	 * @param rate 实时速率
	 */
	@Override
	public final void onDataRate(int rate) {
		
	}
	
	/**
	 * Final here, so subclasses cannot receive the stream format, audio/video or manu IO
	 * callbacks; only the connection-state methods and incomingData can be overridden.
	 */
	@Override
	public final void onAVStreamFormat(byte[] format) {
		
	}
	
	/**
	 * 获取设备端发送过来的AV数据
	 */
	@Override
	public final void onVideoData(byte[] data, int videoCodecId, int frameType, boolean isKeyFrame) {
		
	}
	
	/**
	 * 获取设备端发送过来的AV数据
	 */
	@Override
	public final void onAudioData(byte[] data, int audioCodecId) {
	}
	
	/**
	 * 已经废弃，暂时不再使用
	 * @param format
	 * @param videoData
	 */
	@Override
	public final void onVideoDataByManu(byte[] format, byte[] videoData) {
	}
	
	/**
	 * 已经废弃，暂时不再使用
	 * @param format
	 * @param audioData
	 */
	@Override
	public final void onAudioDataByManu(byte[] format, byte[] audioData) {
	}

	/**
	 * Final no-op, so manu IO control data is dropped for this listener type.
	 */
	@Override
	public final void onIOCtrlByManu(byte[] data) {
	}
	
	/**
	 * The one data path left open to subclasses of this listener.
	 */
	@Override
	public void incomingData(byte[] data) {
		
	}
}

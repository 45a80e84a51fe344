package glnk.client;

/**
 * GlnkChannel数据直传通道（包含语音通话）
 */
public final class GlnkChannel {
	/**
	 * GlnkChannel构参
	 * @param listener
	 */
	public GlnkChannel(IDataSourceForJava listener) {
		// Uses the user value that DataChannel.start() checks; any other value makes start()
		// return -2.
		mChannel = new DataChannel(GlnkClient.getInstance(), 608714);
		// The adapter must be created after the channel, because it reads the channel's native
		// context.
		dataAdapter = new JNIDataAdapter(listener, mChannel );
	}
	
	/**
	 * 填写了Device名称, 类型, 版本, 补充信息会以数据方式发送给设备，供业务处理使用
	 * @param name
	 * @param description
	 * @param tag
	 * @param type
	 * @param flags
	 * @param value
	 * @return	0 为 成功
	 */
	public int setMetaData(String name, String description, String tag, int type, int flags, int value) {
		return mChannel.setMetaData(name, description, tag, type, flags, value);
	}
	
	/**
	 * 是否需要维持直传通道
	 * @param enable
	 */
	public void setReconnectable(boolean enable) {
		mChannel.setReconnectable(enable);
	}
	
	/**
	 *  设置切换模式
	 * @param enable
	 */
	public void setModeChangeable(boolean enable) {
		mChannel.setModeChangeable(enable);
	}
	
	/**
	 * 设置认证模式
	 * @param type
	 */
	public void setAuthMode(int type) {
		mChannel.setAuthMode(type);
	}
	
	/**
	 * 启动数据传输通道
	 * @return 0 为 成功
	 */
	public int start() {
        return mChannel.start();
	}

    /**
     * 停止数据传输通道
     */
    public void stop(){
        mChannel.stop();
    }
	
	/**
	 * 释放通道
	 */
	public void release(){
        // The channel is released before the adapter; after this any other call throws
        // NullPointerException because both fields are cleared.
        mChannel.release();
        dataAdapter.release();

        // Clearing the references lets both objects be collected; their finalizers then call
        // release again.
        mChannel = null;
        dataAdapter = null;
	}

    /**
     * 直接发送指令给设备
     * @param data 数据
     * @return 错误码
     */
    public int sendData(byte[] data) {
        return mChannel.sendData(data);
    }

    /**
     * 直接发送指令给设备
     * @param channel 标示符
     * @param data 数据
     * @return 错误码
     */
    public int sendData(int channel, byte[] data) {
        return mChannel.sendData(channel, data);
    }
    
    /**
     * 直接发送指令给设备
     * @param payload 数据
     * @return 错误码
     */
    public int sendManuData(byte[] payload){
        return mChannel.sendManuData(payload);
    }

    /**
     * 开始语音通话
     * @return 错误码
     */
    public int startTalking(){
        // 1 and 2 are the start and stop values documented on DataChannel.sendTalkCmd.
        return mChannel.sendTalkCmd(1);
    }

    /**
     * 停止语音通话
     * @return 错误码
     */
    public int stopTalking(){
        return mChannel.sendTalkCmd(2);
    }

    /**
     * 发送语音通话数据
     * @param channel 音频频道
     * @param audioData 音频数据
     * @return 错误码
     */
    public int sendAudioData(int channel, byte[] audioData) {
        return mChannel.sendAudioData(channel, audioData);
    }

    /**
     * 发送语音通话数据
     * @param header -- 根据不同音频类型会有不同包头
     * @param audioData -- 集合了所有需要发送的音频数据
     * @return 错误码
     */
    public int sendAudioDataByManu(byte[] header, byte[] audioData){
        return mChannel.sendAudioDataByManu(header, audioData);
    }
    
    /**
     * 控制Ptz
     * @param ctrl
     * @param param
     * @return 错误码
     */
    public int sendPTZCmd(int ctrl, int param) {
        return mChannel.sendPTZCmd(ctrl, param);
    }

    /**
     * 设备视频回放，搜索远程文件
     *
     * @param type        文件类型
     * @param startYear   开始时间
     * @param startMonth
     * @param startDay
     * @param endYear     结束时间
     * @param endMonth
     * @param endDay
     * @return
     */
    public int searchRemoteFile(int type, int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
        return mChannel.searchRemoteFile(type, startYear, startMonth, startDay, endYear, endMonth, endDay);
    }
	
	/**
	 * 数据直传通道
	 */
	private DataChannel mChannel = null;
	
	/**
	 * Held here so the adapter, whose native side keeps only a weak reference, stays reachable for
	 * as long as the channel.
	 */
	private JNIDataAdapter dataAdapter = null;
}

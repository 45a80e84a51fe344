/*
 * Turns native data-channel events into calls on an IDataSourceForJava listener. The constructor
 * picks a Looper, then registers a weak reference to itself with the native side, tied to the
 * DataChannel's native context. State events arrive through postEventFromNative and are queued as
 * Messages, so they reach the listener on the looper's thread, one event code per case. The
 * private forwarding methods for stream, IO and search-item data pass their arguments straight to
 * the listener on whatever thread invokes them. release() frees the native side, and finalize
 * calls it again.
 */
package glnk.client;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * JNI数据适配器
 * 负责线程切换
 */
public class JNIDataAdapter {
    private int tellu = 0;
    private long mNativeContext;
    private EventHandler mEventHandler = null;
    /**
     * Every dispatch path calls this listener without a null check.
     */
    private IDataSourceForJava datasource;

    private static class EventHandler extends Handler {
        private JNIDataAdapter mDataAdapter;

        public EventHandler(JNIDataAdapter dataAdapter, Looper looper) {
            super(looper);
            this.mDataAdapter = dataAdapter;
        }

        @Override
        public void handleMessage(Message msg) {
			// Each code unpacks its own fields: for CHANNEL_ONCONNECTED, arg1 is the connect type,
			// obj the address string and arg2 the port. Codes with no case, such as VOD_ONEOF, are
			// dropped without effect.
			switch (msg.what) {
			case DataChannel.CHANNEL_ONCONNECTING:
				mDataAdapter.datasource.onConnecting();
				break;
			case DataChannel.CHANNEL_ONCONNECTED:
				mDataAdapter.onConnected(msg.arg1, (String) msg.obj, msg.arg2);
				break;
			case DataChannel.CHANNEL_ONDISCONNECTED:
				mDataAdapter.onDisconnected(msg.arg1);
				break;
			case DataChannel.CHANNEL_ONMODECHANGED:
				mDataAdapter.onModeChanged(msg.arg1, (String) msg.obj, msg.arg2);
				break;
			case DataChannel.CHANNEL_ONAUTH:
				mDataAdapter.onAuthorized(msg.arg1);
				break;
			case DataChannel.CHANNEL_ONDATARATE:
				mDataAdapter.datasource.onDataRate(msg.arg1);
				break;
			case DataChannel.CHANNEL_ONRECONNECTING:
				mDataAdapter.datasource.onReConnecting();
				break;
			case DataChannel.VOD_ONSEARCH_RESP:
				mDataAdapter.datasource.onRemoteFileSearchResp(msg.arg1, msg.arg2);
				break;
			}
        }
	}
    
    public JNIDataAdapter(IDataSourceForJava dataSource, DataChannel dataChannel){
        Looper looper;
        // Prefers the creating thread's looper, so callbacks return to the thread that built the
        // adapter; otherwise they run on the main thread.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
        
        // Set before native_setup, so an event posted as soon as the native side holds the
        // reference already finds a listener.
        this.datasource = dataSource;
        // The weak reference lets the adapter be collected while native code still holds it. The
        // channel must be constructed first, because its native context is read here.
        native_setup(new WeakReference<JNIDataAdapter>(this), dataChannel.getChannelContext());
    }
    
    public final void release(){
    	native_release();
    }

    private void onConnected(int connectType, String localIp, int localPort){
        datasource.onConnected(connectType, localIp, localPort);
    }

    private void onModeChanged(int connectType, String localIp, int localPort){
        datasource.onModeChanged(connectType, localIp, localPort);
    }

    private void onDisconnected(int code){
        datasource.onDisconnected(code);
    }

    private void onAuthorized(int type){
        datasource.onAuthorized(type);
    }

    private void onAVStreamFormat(byte[] format){
        datasource.onAVStreamFormat(format);
    }

    private void onVideoData(byte[] data, int videoCodecId, int frameType, boolean isKeyFrame){
        datasource.onVideoData(data, videoCodecId, frameType, isKeyFrame);
    }

    private void onAudioData(byte[] data, int audioCodecId){
        datasource.onAudioData(data, audioCodecId);
    }

    private void onIOCtrl(int cmd, byte[] payload){
        datasource.onIOCtrl(cmd, payload);
    }

    private void onVideoDataByManu(byte[] format, byte[] videoData){
        datasource.onVideoDataByManu(format, videoData);
    }

    private void onAudioDataByManu(byte[] format, byte[] audioData){
        datasource.onAudioDataByManu(format, audioData);
    }

    private void onIOCtrlByManu(byte[] payload){
        datasource.onIOCtrlByManu(payload);
    }
    
    private void onRemoteFileSearchItem(String name, int windowNum, int fileType, int fileSize,
            int begYear, int begMonth, int begDay, int begHour, int begMinute, int begSecond,
            int endYear, int endMonth, int endDay, int endHour, int endMinute, int endSecond){
        datasource.onRemoteFileSearchItem(name, windowNum, fileType, fileSize,
                begYear, begMonth, begDay, begHour, begMinute, begSecond,
                endYear, endMonth, endDay, endHour, endMinute, endSecond);
    }
    
    private void incomingData(byte[] inivitation){
        datasource.incomingData(inivitation);
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Also runs at collection time, so after an explicit release() the native release is
        // invoked a second time.
        release();
        super.finalize();
    }
    
    // 由native层调用，将事件切换到Handler所在线程
    private static void postEventFromNative(Object weakThiz, int event, int arg1, int arg2, Object obj) {
        if (weakThiz == null)
            return;

        // After this object is collected get() returns null and the event is dropped;
        // a null weakThiz returns early.
        JNIDataAdapter jniCommand = (JNIDataAdapter) ((WeakReference) weakThiz).get();
        if (jniCommand == null)
            return;
        // The event code becomes msg.what, and sendMessage queues it for handleMessage on the
        // looper thread.
        Message m = jniCommand.mEventHandler.obtainMessage(event, arg1, arg2, obj);
        jniCommand.mEventHandler.sendMessage(m);
    }
    
    private native void native_setup(Object weak_this, long dataChannel);
    private native void native_release();
}

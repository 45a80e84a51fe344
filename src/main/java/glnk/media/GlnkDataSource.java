/*
 * Connects a GlnkClient data channel to the native player as a data source, and turns native
 * connection events into listener callbacks. The constructor creates a DataChannel and passes its
 * native context to native_setup, and setPlayerDataSource links the native source to a player.
 * Native events arrive at postEventFromNative, are queued on an EventHandler bound to a looper
 * thread, and are dispatched by event code to GlnkDataSourceListener methods. IO-control data goes
 * to the listener directly. Recording, talking and audio-tracking calls forward to native code
 * with fixed session numbers.
 */
package glnk.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import glnk.client.DataChannel;
import glnk.client.DataChannelProvider;
import glnk.client.GlnkClient;

public final class GlnkDataSource extends BaseDataSource{

    private static final String TAG = "GlnkDataSource-Java";

    /**
     * Event codes carried in Message.what; EventHandler maps each one to a single listener
     * callback.
     */
    private static final int GLNK_DATASOURCE_CONNECTING = 1;
    private static final int GLNK_DATASOURCE_CONNECTED = 2;
    private static final int GLNK_DATASOURCE_DISCONNECTED = 3;
    private static final int GLNK_DATASOURCE_MODECHANGED = 4;
    private static final int GLNK_DATASOURCE_AUTHORIZED = 5;
    private static final int GLNK_DATASOURCE_DATARATE = 6;
    private static final int GLNK_DATASOURCE_RECONNECTING = 7;
    private static final int GLNK_DATASOURCE_RECFILERESP = 51;
    private static final int GLNK_DATASOURCE_RECFILEEOF = 59;

    /**
     * Codec values matching the H264 and MP4 options named on startRecordVideo.
     */
    public static final int REC_H264 = 1;
    public static final int REC_MP4 = 2;

    /**
     * Session numbers for the talk calls: the tracking methods use AUDIO_TRACK, and the talking
     * methods pass 2, the same value as AUDIO_TALK.
     */
    public static final int AUDIO_TRACK = 1;
    public static final int AUDIO_TALK = 2;

    private long mNativeContext = 0;
    private EventHandler mEventHandler = null;
    private GlnkDataSourceListener channelListener;
    private DataChannel channel;

    public GlnkDataSource(GlnkClient client){
        Looper looper;
        // Events are delivered on the constructing thread's looper if it has one, otherwise on the
        // main looper; with neither, events are dropped.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        // The channel must exist before native_setup, which receives the context handle the
        // provider derives from it.
        channel = new DataChannel(client, 608714);
        native_setup(new MyDataChannelProvider().provideCtx(channel));
    }

    public int setMetaData(String codec, String alias, String resource, int queueSize, int slotSize, int timeoutMillis) {
        return channel.setMetaData(codec, alias, resource, queueSize, slotSize, timeoutMillis);
    }

    @Override
    int setPlayerDataSource(long playerDataSource){
        return native_setPlayerDataSource(playerDataSource);
    }

    @Override
    public int start(){
        return 0;
    }

    @Override
    public void stop(){

    }

    /**
     * Start recording Video for Codec H264, MP4
     */
    public int startRecordVideo(int codec, String fileName) {
        // The argument order is swapped for native code: file name first, then codec.
        return native_startRecording(fileName, codec);
    }
    /**
     * Check if now the video is recording
     */
    public boolean isRecordingVideo() {
        // Both checking and stopping a recording use record id 1.
        return native_isRecording(1);
    }
    /**
     * Stop video recording.
     */
    public void stopRecordVideo() {
        native_stopRecording(1);
    }
    /**
     * Start talking
     */
    public int startTalking() {
        return native_startTalking(2);
    }
    /**
     * Check if talking session is established.
     */
    public boolean isTalking() {
        return native_isTalking(2);
    }
    /**
     * Stop talking
     */
    public void stopTalking() {
        native_stopTalking(2);
    }


    /**
     * Start audio tracking
     */
    public int startTracking() {
        return native_startTalking(AUDIO_TRACK);
    }
    /**
     * Check if audio tracking session is established.
     */
    public boolean isTracking() {
        return native_isTalking(AUDIO_TRACK);
    }
    /**
     * Stop audio tracking
     */
    public void stopTracking() {
        native_stopTalking(AUDIO_TRACK);
    }

    public int remoteFileRequest(String recPath) {
        return native_remoteFileRequest(recPath);
    }

    public DataChannel getDataChannel(){
        return channel;
    }

    /**
     * releases the resources bound to the data source.
     */
    @Override
    public void release(){
        // channel doubles as a released flag: nulling it turns later release calls, including the
        // one from finalize, into no-ops.
        if(channel != null){
            // The channel is released before the native source.
            channel.release();
            native_release();
            channel = null;
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        release();
        super.finalize();
    }

    /**
     * Calls the listener directly on the calling thread, unlike events, which go through the
     * handler. The channel argument is passed on as the IO-control type.
     */
    private void onDataSIOCtrl(int channel, byte[] data) {
        if (channelListener != null)
            channelListener.onIOCtrl(channel, data);
    }

    private void onDataSIOCtrlByManu(byte[] data) {
        if (channelListener != null)
            channelListener.onIOCtrlByManu(data);
    }

    /**
     * Register a callback to be invoked on data source events
     */
    public void setGlnkDataSourceListener(GlnkDataSourceListener listener){
        channelListener = listener;
    }

    /**
     * Static handler holding a strong reference to the data source; it switches on msg.what.
     */
    private static class EventHandler extends Handler {
        private GlnkDataSource mDataSource;

        public EventHandler(GlnkDataSource channel, Looper looper) {
            super(looper);
            mDataSource = channel;
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case GLNK_DATASOURCE_CONNECTING:
                if (mDataSource.channelListener != null)
                    mDataSource.channelListener.onConnecting();
                break;
            case GLNK_DATASOURCE_CONNECTED:
                if (mDataSource.channelListener != null)
                    mDataSource.channelListener.onConnected(msg.arg1,(String)msg.obj,msg.arg2);
                break;
            case GLNK_DATASOURCE_DISCONNECTED:
                if (mDataSource.channelListener != null)
                    mDataSource.channelListener.onDisconnected(msg.arg1);
                break;
            case GLNK_DATASOURCE_MODECHANGED:
                if (mDataSource.channelListener != null)
                    mDataSource.channelListener.onModeChanged(msg.arg1,(String)msg.obj,msg.arg2);
                break;
            case GLNK_DATASOURCE_AUTHORIZED:
                if (mDataSource.channelListener != null)
                    mDataSource.channelListener.onAuthorized(msg.arg1);
                break;
            case GLNK_DATASOURCE_RECONNECTING:
                if (mDataSource.channelListener != null)
                    mDataSource.channelListener.onReConnecting();
                break;
            case GLNK_DATASOURCE_DATARATE:
                if (mDataSource.channelListener != null)
                    mDataSource.channelListener.onDataRate(msg.arg1);
                break;
            case GLNK_DATASOURCE_RECFILERESP:
                if (mDataSource.channelListener != null) {
                    int arg1 = msg.arg1;
                    // arg1 packs two 16-bit values. For 0x00030002, sessionId is 3 and respStatus
                    // is 2. The shift is arithmetic, so a set top bit gives a negative sessionId.
                    mDataSource.channelListener.onRemoteFileResp(arg1 >> 16, arg1 & 0xffff, msg.arg2);
                }
                break;
            case GLNK_DATASOURCE_RECFILEEOF:
                if (mDataSource.channelListener != null) {
                    mDataSource.channelListener.onRemoteFileEOF();
                }
                break;
            // Unknown codes are ignored without logging.
            default:
                break;
            }

        }
    }

    /*
     * Called from native code when an event happens. The event is posted to
     * the EventHandler's thread. The first argument is this data source.
     */
    private static void postEventFromNative(Object weak_this, int what,
                                            int arg1, int arg2, Object obj) {
        // The argument is cast directly rather than unwrapped from a WeakReference; a null
        // argument drops the event.
        GlnkDataSource fp  = (GlnkDataSource) weak_this;
        if (fp == null) {
            return;
        }

        if (fp.mEventHandler != null) {
            Message m  = fp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            fp.mEventHandler.sendMessage(m);
        }
    }

    /**
     * Exposes DataChannelProvider.provide so the constructor can obtain the channel's native
     * context.
     */
    private class MyDataChannelProvider extends DataChannelProvider {
        public long provideCtx(DataChannel channel) {
            return super.provide(channel);
        }
    }

    private final native void native_setup(long dataChannelContext);
    private final native int native_setPlayerDataSource(long playerDataSource);
    private final native int native_start();
    private final native void native_stop();
    private final native void native_release();
    private native int native_startRecording(String fileName, int codeId);
    private native boolean native_isRecording(int recordId);
    private native void native_stopRecording(int recordId);
    private native int native_startTalking(int sessionId);
    private native boolean native_isTalking(int sessionId);
    private native int native_stopTalking(int sessionId);
    private native int native_remoteFileRequest(String recPath);
}

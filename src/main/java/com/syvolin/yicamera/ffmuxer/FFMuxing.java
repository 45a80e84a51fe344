/*
 * Records camera audio and video frames into an mp4 file through native muxer methods, using one
 * shared instance. startRecord picks the output path and clears the stream parameters. The frame
 * methods pass data to native code only while recording is on, and video stream details are sent
 * before frames are written. Native code reports back through notifyFromNative, which gets the
 * weak reference handed to init; an error message ends recording. stopRecord clears the flag,
 * stops the native muxer and returns the path.
 */
package com.syvolin.yicamera.ffmuxer;

import android.os.Environment;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.DeviceInfo;
import com.tutk.IOTC.AVFrame;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Record Audio and Video data to mp4 file
 */
public class FFMuxing {

    private final static String TAG = FFMuxing.class.getSimpleName();
    private final static int INFO_INFO = 1001;
    private final static int ERROR_UNKNOWN = 1002;
    private final static int AUDIO_SAMPLE_RATE_8K = 8000;//8K
    private final static int AUDIO_SAMPLE_RATE_16K = 16000;//16K
    private int mNativeContext = 0;
    //yuv dimension
    private int width = 0;
    private int height = 0;
    private int frameRate = 0;
    private int sampleRate = 0;
    //need recombine
    private int needRecombine = 0;

    private String filePath;
    private boolean isRecording = false;
    private RecordListener recordListener;

    /**
     * Native init receives a weak reference to this instance, and the same object comes back as
     * the context argument of notifyFromNative.
     */
    private FFMuxing() {
        init(new WeakReference(this));
    }

    /**
     * The holder class is loaded on the first getInstance call, so the instance and its native
     * init are created then, once.
     */
    private static class InstanceHolder {
        private static final FFMuxing INSTANCE = new FFMuxing();
    }

    public final static FFMuxing getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public boolean isRecording() {
        return isRecording;
    }
    /**
     * @param fileAbsPath save the medial file absolute path,
     *                    if null, save the medial file to default path
     */
    public void startRecord(String fileAbsPath) {
        AntsLog.d(TAG, "startRecord");
        // An empty or null path falls back to external storage, with a name made from the current
        // time in milliseconds plus ".mp4". Without mounted storage filePath stays null, but
        // recording is still switched on.
        if (TextUtils.isEmpty(fileAbsPath)) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
                    && Environment.getExternalStorageDirectory().exists()) {
                Date date = new Date();
                filePath = Environment.getExternalStorageDirectory() + File.separator + date.getTime() + ".mp4";
            } else {
                filePath = null;//no sdcard, give up to save media file
            }
        } else {
            filePath = fileAbsPath;
        }
        AntsLog.d(TAG, "filePath: " + filePath);
        //reset params
        width = 0;
        height = 0;
        frameRate = 0;
        sampleRate = 0;
        isRecording = true;
    }

    public String stopRecord() {
        AntsLog.d(TAG, "stopRecord");
        isRecording = false;
        stop();
        // An empty path is turned into null, so callers get null when no file location was set.
        return TextUtils.isEmpty(filePath) ? null : filePath;
    }

    public void recordVideoFrame(AVFrame videoFrame, DeviceInfo deviceInfo) {
        if (!isRecording) {
            AntsLog.d(TAG, "recordVideoFrame-> not recording currently");
            return;
        }
        // For example, the first frame at 1920x1080 meets width 0 and only sends info. A later
        // 1280x720 frame calls resetRecord first, then sends the new values.
        if (width != videoFrame.getVideoWidth() || height != videoFrame.getVideoHeight()) {
            AntsLog.d(TAG, "update params for record");
            if (width != 0 && height != 0) {// not first init
                resetRecord();
            }
            width = videoFrame.getVideoWidth();
            height = videoFrame.getVideoHeight();
            // The frame rate is 20 by default and 15 for the four listed models. It is 0 for
            // htwo1. A nonzero orderIndex overrides all of these.
            frameRate = 20;
            if ("yunyi.camera.mj1".equals(deviceInfo.model)
                    || "h20".equals(deviceInfo.model)
                    || "yunyi.camera.y20".equals(deviceInfo.model)
                    || "y31".equals(deviceInfo.model)) {
                frameRate = 15;
            }
            if ("yunyi.camera.htwo1".equals(deviceInfo.model)) {
                AntsLog.d(TAG, "update params for record YUNYI_MODEL2");
                frameRate = 0;
            }
            if (0 != deviceInfo.orderIndex) {
                frameRate = deviceInfo.orderIndex;
            }
            setVideoInfo(width, height, frameRate, filePath);
        }
        //update needRecombine
        needRecombine = 0;
        if ("y30".equals(deviceInfo.model) && 0 != videoFrame.liveFlag) {
            needRecombine = 1;
        }
        // The width and height passed to the native writer here are always 0, not the frame
        // dimensions.
        writeVideoToFile(videoFrame.frmData, videoFrame.frmData.length, needRecombine, 0, 0);
    }

    public void recordAudioFrame(AVFrame audioFrame, DeviceInfo deviceInfo) {
        if (!isRecording) {
            return;
        }
        if (audioFrame == null) {
            return;
        }
        // The rate is chosen once per recording: 16000, or 8000 when the device reports a V1
        // model. setAudioInfo is still called before every audio frame.
        if (sampleRate == 0) {
            sampleRate = AUDIO_SAMPLE_RATE_16K;// default 16K
            if (deviceInfo != null) {
                if (deviceInfo.isModelV1()) {
                    sampleRate = AUDIO_SAMPLE_RATE_8K;//default 8K
                }
            }
        }
        //update audio sample rate
        setAudioInfo(sampleRate);
        writeAudioToFile(audioFrame.frmData, audioFrame.frmData.length, 0, 0);
    }

    private void resetRecord() {
    }


    public void setRecordListener(RecordListener recordListener) {
        this.recordListener = recordListener;
    }

    /**
     * message callback from native
     */
    public static void notifyFromNative(Object context, int msg, int arg, String filePath) {
        if (context == null) {
            return;
        }
        AntsLog.d(TAG, "msg: " + msg + " arg: " + arg + " filePath: " + filePath);
        FFMuxing muxing = (FFMuxing) ((WeakReference) context).get();
        // INFO_INFO is only forwarded to the listener. ERROR_UNKNOWN first clears isRecording so
        // later frames are dropped. Any other message code is logged and ignored.
        switch (msg) {
            case INFO_INFO: {
                if (muxing.recordListener != null) {
                    muxing.recordListener.onInfo(arg, filePath);
                }
                break;
            }
            case ERROR_UNKNOWN: {
                muxing.isRecording = false;
                if (muxing.recordListener != null) {
                    muxing.recordListener.onError(arg, filePath);
                }
                break;
            }
        }
    }

    /**
     * delete useless files
     *
     * @return result
     */
    public boolean deleteTrashFile(String filePath) {

        // Returns true when the path is empty or does not name an existing file. Otherwise it
        // returns the result of File.delete.
        boolean result = true;
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file != null && file.isFile() && file.exists()) {
                AntsLog.d(TAG, "delete file @: " + filePath);
                return file.delete();
            }
        }
        return result;
    }

    public interface RecordListener {
        void onInfo(int arg, String filePath);

        void onError(int arg, String filePath);
    }

    /**
     * set video info for muxer record
     */
    private native void setVideoInfo(int width, int height, int frameRate, String filePath);

    /**
     * write video data to file
     */
    private native int writeVideoToFile(byte[] data, int len, int needRecombine, int width, int height);

    /**
     * set audio info for muxer record
     *
     * @param sampleRate audio sample rate
     */
    private native void setAudioInfo(int sampleRate);

    /**
     * write audio data to file
     */
    private native int writeAudioToFile(byte[] data, int len, int width, int height);

    /**
     * stop media record
     */
    private native void stop();

    /**
     * init media muxer
     */
    private static native int init(Object weak_reference);

}

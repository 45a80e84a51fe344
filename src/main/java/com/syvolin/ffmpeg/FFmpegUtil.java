/*
 * Bridges to the native FFmpegUtil library, which is loaded once when the class initializes:
 * execute runs one ffmpeg argument array and returns its integer result, and getMediaInfo
 * delegates straight to a native probe. Status messages come back through notifyFromNative, which
 * turns each code into a call on mListener when one is set; mNativeContext is state that the
 * native side manages.
 */
package com.syvolin.ffmpeg;

import com.syvolin.log.AntsLog;
import com.syvolin.media.MediaInfo;

public class FFmpegUtil
{
    private long mNativeContext = 0L;//由native层操作
    private static final String TAG = FFmpegUtil.class.getSimpleName();
    public interface Listener
    {
        void onStart(); // 开始
        void onProgress(int progress); // 时间进度
        void onSize(int size); // 大小进度
        void onCancel(); // 取消
        void onError(int error);
        void onComplete(); // 完成
        void onErrorData(int error);
    }
    private Listener mListener;

    static
    {
        System.loadLibrary("FFmpegUtil");
    }
    /**
     * Blocks the calling thread for the whole run; FFmpegAsyncTask calls it from its background
     * thread one command at a time and treats a zero result as success.
     */
    public native int execute(String[] argv);
    public MediaInfo getMediaInfo(String inputUrl,  // 输入文件的路径
                                                String removeKeyInfo, // 要卸载MediaInfo中的信息的key, 如-“tracks”
                                                int sleepTime,
                                                int getMediaType // 想要获取MediaInfo的类型，如video还是audio
                                                )
    {
        return getMediaInfoNative(inputUrl, removeKeyInfo, sleepTime, getMediaType);
    }

    private native MediaInfo getMediaInfoNative(String inputUrl, String removeKeyInfo, int sleepTime, int getMediaType); // native调用

    // error code
    public static final int ERR_UNKNOWN = -100;
    public static final int ERR_PREVIOUS_TASK_IN_PROGRESS = -101;
    public static final int ERR_OUT_OF_MEMORY = -102;
    public static final int ERR_THREAD = -103;
    public static final int ERR_OPEN_INPUT_SOURCE = -104;   // 打开指定的文件失败
    public static final int ERR_STREAM_FORMAT = -105;   // 输入源格式流问题
    public static final int ERR_OPEN_OUTPUT_FILE = -106;
    public static final int ERR_THREAD_NOT_RUNNING = -107;
    public static final int ERR_THREAD_BEING_CANCELLED = -108;
    public static final int ERR_STREAM_FORMAT_GET_TS_INFO = -109;    // ts转mp4时，源文件格式识别失败
    public static final int ERR_OPEN_INPUT_SOURCE_GET_TS_INFO = -110;   // ts转mp4时，源文件打开失败
    public static final int ERR_NOT_FIND_STREAM_VIDEO = -111;    // 获取媒体信息时,没有找到视频流

    public static final int INFO_CONVERT_ERROR_DATA = 103;   // data的数据有异常

    /**
     * Message codes 100 to 102 and 201 to 202 each have their own Listener call; any other code,
     * including 103, is handled as an error.
     */
    private static final int INFO_CONVERT_START = 100;
    private static final int INFO_CONVERT_CANCELLED = 101;
    private static final int INFO_CONVERT_COMPLETE = 102;
    private static final int INFO_CONVERT_PROGRESS = 201;
    private static final int INFO_CONVERT_SIZE = 202;

    /**
     * Progress and error events whose second value exceeds 100 are dropped, while start, size,
     * cancel and complete ignore that value. Size messages are left out of the log.
     */
    private void notifyFromNative(int msg, int percent)
    {
        if (msg != INFO_CONVERT_SIZE)
        {
            AntsLog.d(TAG, "callback from native:" + msg + "-" + percent);
        }

        switch (msg)
        {
            case INFO_CONVERT_START:
                // 开始
                if (mListener != null)
                {
                    mListener.onStart();
                }
                break;
            case INFO_CONVERT_PROGRESS:
                // 进度
                if (mListener != null && percent <= 100)
                {
                    mListener.onProgress(percent);
                }
                break;
            case INFO_CONVERT_SIZE:
                // 进度
                if (mListener != null)
                {
                    mListener.onSize(percent);
                }
                break;
            case INFO_CONVERT_CANCELLED:
                // 中断
                if (mListener != null)
                {
                    mListener.onCancel();
                }
                break;
            case INFO_CONVERT_COMPLETE:
                // 完成
                if (mListener != null)
                {
                    mListener.onComplete();
                }
                break;
            // Codes outside the five known ones land here: a non-negative code other than 103 goes
            // to onErrorData, while negative codes and 103 go to onError. For example, -104 calls
            // onError(-104), 103 calls onError(103), and 150 calls onErrorData(150).
            default:
                // 错误
                if (msg >= 0 && msg != 103)
                {
                    if (mListener != null && percent <= 100)
                    {
                        mListener.onErrorData(msg);
                    }
                }
                else
                {
                    if (mListener != null && percent <= 100)
                    {
                        mListener.onError(msg);
                    }
                }
                break;
        }
    }

}

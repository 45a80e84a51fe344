/*
 * Keeps the most recently started FFmpegAsyncTask in a static field: start replaces it without
 * cancelling the previous one, and cancel reaches only that latest task, returning false if none
 * was ever started.
 */
package com.syvolin.ffmpeg;

/**
 * ffmpeg 操作入口
 */
public class FFmpegManager
{
    private static FFmpegAsyncTask task;
    public static void start(Callback2 callback, FFmpegCmd... cmds)
    {
        task = new FFmpegAsyncTask(callback);
        task.execute(cmds);
    }

    public static boolean cancel()
    {
        if(task != null)
        {
           return task.cancelTask(true);
        }
        else
        {
            return false;
        }
    }

    /**
     * 回调接口
     */
    public interface Callback2
    {
        void onSuccess();
        void onFailure(int error);
    }
}

/*
 * Runs one or more FFmpegCmd objects in order on an AsyncTask background thread through a single
 * FFmpegUtil, then reports the combined return code to a FFmpegManager.Callback2 on the main
 * thread: zero calls onSuccess, anything else calls onFailure with that code. Because cancelTask
 * clears the callback before cancelling, a cancelled run reports nothing.
 */
package com.syvolin.ffmpeg;

import android.os.AsyncTask;

import com.syvolin.log.AntsLog;

public class FFmpegAsyncTask extends AsyncTask<FFmpegCmd, Integer, Integer>
{
    private FFmpegManager.Callback2 callback;

    public FFmpegAsyncTask(FFmpegManager.Callback2 callback)
    {
        this.callback = callback;
    }

    public boolean cancelTask(boolean mayInterruptIfRunning)
    {
        callback = null;
        return cancel(true);
    }

    @Override
    protected Integer doInBackground(FFmpegCmd... cmds)
    {
        int ret = 0;
        FFmpegUtil ffmpeg = new FFmpegUtil();
        try
        {
            for (FFmpegCmd cmd : cmds)
            {
                AntsLog.d("FFmpegAsyncTask", " cmd: " + cmd);

                long startTime = System.currentTimeMillis();
                // OR-ing keeps ret at zero only while every command returns zero; two failures
                // merge bitwise, for example -104 | -106 gives -98.
                ret |= ffmpeg.execute(cmd.toArgs());
                long consumedTime = System.currentTimeMillis() - startTime;
                AntsLog.d("FFmpegAsyncTask", " consumed Time: " + consumedTime / 1000 + " s");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret; // 任何一个任务失败的都返回失败
    }

    @Override
    protected void onPostExecute(Integer aVoid)
    {
        super.onPostExecute(aVoid);
        AntsLog.d("FFmpegAsyncTask", "return code: " + aVoid);
        if(callback != null)
        {
            if(aVoid == 0) callback.onSuccess();
            else callback.onFailure(aVoid);
        }

    }
}

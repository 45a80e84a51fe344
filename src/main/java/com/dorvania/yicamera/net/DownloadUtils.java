/*
 * Runs one download on AsyncTask's worker thread and reduces its outcome to a single integer,
 * which onPostExecute turns into exactly one listener call on the main thread. That integer is the
 * only thing passed between the two halves, and the listener is fixed at construction. Streams and
 * the connection are released in finally on every path, including early returns.
 */
package com.dorvania.yicamera.net;

import android.os.AsyncTask;

import com.syvolin.log.AntsLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL to a file off the main thread: execute(url, filePath). The listener hears
 * back on the main thread: onSuccess once the file is written, or onFailure with the HTTP status
 * of an answer other than 200, or -1 when the transfer failed.
 */
public class DownloadUtils extends AsyncTask<String, Void, Integer> {
    private final DownloadListener listener;

    public interface DownloadListener {
        void onSuccess();

        void onFailure(int errorCode);
    }

    public DownloadUtils(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... params) {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Returning before getInputStream means nothing is created at params[1] for a
                // non-200 answer, e.g. a 404 reaches onFailure(404).
                return code;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(params[1]);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            AntsLog.e("DownloadUtils", "download " + params[0] + ": " + e);
            // -1 cannot be a real HTTP status, so onFailure(-1) always means the connection or
            // file write threw.
            return -1;
        } finally {
            // A close failure is ignored, so the result already chosen (200, a status or -1) is
            // not changed; disconnect still runs.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Integer code) {
        // doInBackground always returns a non-null value, so unboxing code here cannot throw.
        if (code == HttpURLConnection.HTTP_OK) {
            listener.onSuccess();
        } else {
            listener.onFailure(code);
        }
    }
}

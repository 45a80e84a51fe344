package com.dorvania.yicamera.task;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads params[0] into the file at params[1] and reports the HTTP code, or 0 if the connection
 * failed first or the body could not be saved after a 200.
 */
public class DownloadTask extends AsyncTask<String, Float, Integer> {
    private final String tag = DownloadTask.class.getSimpleName();
    private DownloadListener listener;

    public DownloadTask(DownloadListener l) {
        listener = l;
    }

    @Override
    protected Integer doInBackground(String... params) {
        InputStream in = null;
        OutputStream out = null;
        File file = null;
        int code = 0;
        try {
            URL url = new URL(params[0]);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The code is read before the body, so a later stream failure still returns the real
            // code, except that 200 becomes 0 because the file was deleted.
            code = conn.getResponseCode();

            in = conn.getInputStream();
            file = new File(params[1]);
            if (!file.exists()) {
                file.createNewFile();
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[2048];
            int nRead;
            while ((nRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, nRead);
            }
            out.flush();
            return code;
        } catch (Exception e) {
            e.printStackTrace();
            // A partly written file is removed so a truncated download never stays on disk.
            if (file != null && file.exists()) {
                file.delete();
            }
            return code == 200 ? 0 : code;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (listener != null) {
            // Only 200 counts as success; every other code, including 0, goes to onFailure.
            if (result == 200) {
                listener.onSuccess();
            } else {
                listener.onFailure(result);
            }
        }
    }

    public interface DownloadListener {
        void onSuccess();

        void onFailure(int errorCode);
    }
}

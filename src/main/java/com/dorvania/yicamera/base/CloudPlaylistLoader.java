/*
 * Downloads a cloud-storage HLS playlist to a fixed folder on external storage and parses it off
 * the main thread with a shared CloudVideoParser. loadPlaylist clears the folder, downloads the
 * full or partial playlist through DownloadUtils, and on success passes the saved file to
 * parsePlaylist. The parsed parser, or error code 0 on a parse failure, reaches the caller through
 * ParseCallback on the main thread.
 */
package com.dorvania.yicamera.base;

import android.os.AsyncTask;
import android.os.Environment;

import com.dorvania.yicamera.net.DownloadUtils;
import com.dorvania.yicamera.util.FileUtils;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.io.IOException;

/**
 * 云盘播放地址管理类
 *
 */

public class CloudPlaylistLoader {
    private static CloudPlaylistLoader instance;

    /**
     * Synchronized lazy creation; the one instance keeps the parser between loads.
     */
    public static synchronized CloudPlaylistLoader getInstance() {
        if (instance == null) {
            instance = new CloudPlaylistLoader();
        }
        return instance;
    }

    /**
     * Reused across loads and replaced after a failed parse.
     */
    private CloudVideoParser parser;
    private String tag = CloudPlaylistLoader.class.getSimpleName();

    public void loadPlaylist(String cloudUrl, final boolean isPartial, final int index,
                             final ParseCallback<CloudVideoParser> callback) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.yunyi/cloud_storage/");
        // When the folder can neither be found nor created, onError(0) is sent to the callback.
        if (!file.exists() && !file.mkdirs()) {
            AntsLog.d(tag, "Create directory fail");
            callback.onError(0);
        }
        // Each load empties the folder first, so a playlist left by an earlier load is not parsed
        // in place of the new one.
        FileUtils.deleteChildren(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.yunyi/cloud_storage/");
        final String playlistPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.yunyi/cloud_storage/playlist.m3u8";
        final String partialPlaylistPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.yunyi/cloud_storage/partialplaylist.m3u8";
        // Download failure passes the downloader's error code straight to the callback; success
        // parses the same file the download targeted.
        DownloadUtils downloadUtils = new DownloadUtils(new DownloadUtils.DownloadListener() {
            @Override
            public void onSuccess() {
                if (!isPartial) {
                    parsePlaylist(playlistPath, false, index, callback);
                } else {
                    parsePlaylist(partialPlaylistPath, true, index, callback);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                callback.onError(errorCode);
            }
        });
        if (!isPartial) {
            downloadUtils.execute(cloudUrl, playlistPath);
        } else {
            downloadUtils.execute(cloudUrl, partialPlaylistPath);
        }
    }

    private void parsePlaylist(final String filePath, final boolean isPartial, final int index, final
    ParseCallback<CloudVideoParser> callback) {
        // doInBackground parses off the main thread; onPostExecute runs on the main thread and
        // hands the result to the callback.
        new AsyncTask<Void, Void, CloudVideoParser>() {
            @Override
            protected CloudVideoParser doInBackground(Void... params) {
                if (parser == null) {
                    parser = new CloudVideoParser();
                }
                try {
                    AntsLog.d("timing","time1:"+System.currentTimeMillis());
                    parser.parse(filePath, isPartial, index);
                    AntsLog.d("timing","time4:"+System.currentTimeMillis());

                } catch (IOException | CloudVideoParser.ParserException e) {
                    e.printStackTrace();
                    // Nulling the field both signals failure to onPostExecute and forces a new
                    // parser on the next load.
                    parser = null;
                }
                return parser;
            }

            @Override
            protected void onPostExecute(CloudVideoParser parser) {
                deliverResult(parser);
            }

            protected void deliverResult(CloudVideoParser result) {
                if (result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(0);
                }
            }
        }.execute();
    }

    /**
     * errorCode is 0 for directory or parse failures, otherwise the download's own code.
     */
    public interface ParseCallback<T> {
        void onSuccess(T t);

        void onError(int errorCode);
    }
}

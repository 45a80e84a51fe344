/*
 * Downloads one cloud recording at a time to a local MP4, tracking progress in a notification, in
 * the message record's database row and through registered listeners. startDownload asks CloudApi2
 * for the video URL, then startRecording hands it to Hls2Mp4, whose callbacks report progress,
 * size and the final outcome. Completion, error and cancel each call updateRecordStatus before
 * releaseResources, clearing the downloading flag and dropping the downloader and notification
 * objects. setContext must be called before the first download because notifications, broadcasts
 * and strings all use that context.
 */
package com.dorvania.yicamera.base;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.activity.cloud.CloudVideoDownloadActivity;
import com.dorvania.yicamera.ads.CloudRecordDbManager;
import com.dorvania.yicamera.ads.DevicesManager;
import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.MessageRecord;
import com.dorvania.yicamera.util.AlbumUtil;
import com.dorvania.yicamera.util.FileUtils;
import com.syvolin.log.AntsLog;
import com.syvolin.media.Hls2Mp4;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 云录像，录像管理单例
 *
 */
public class CloudRecordManager {
    /**
     * Context from the first setContext call; later calls are ignored.
     */
    private Context context;
    /**
     * Record of the current or last download; its row is rewritten with the outcome.
     */
    private MessageRecord record;
    /**
     * Last percentage and size reported by Hls2Mp4, saved into the record when the download ends.
     */
    private int progress;
    private int totalSize;
    private String savePath;
    /**
     * Guards startDownload so only one download runs; cleared by updateRecordStatus.
     */
    private boolean downloading;
    private static CloudRecordManager instance;
    private Hls2Mp4 downloader;
    private List<RecordListener> listeners = new ArrayList<>();
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    public void setContext(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

    public static CloudRecordManager getInstance() {
        if (instance == null) {
            instance = new CloudRecordManager();
        }
        return instance;
    }

    /**
     * Called on each end path. On success it posts the final notification, has the media scanner
     * index the file and fetches a thumbnail; on failure it shows the fail text and deletes the
     * partial file. Either way totalSize goes to record.status and progress to record.level before
     * the row is saved.
     */
    private void updateRecordStatus(boolean isRecordSuccess) {
        AntsLog.d("CloudRecordManager", "updateRecordStatus isComplete : " + isRecordSuccess);
        downloading = false;
        if (notificationBuilder != null) {
            if (!isRecordSuccess) {
                notificationBuilder.setContentText(context.getString(R.string.cloud_video_download_fail));
            }
            notificationManager.notify(1001, notificationBuilder.build());
        }
        if (record != null) {
            if (isRecordSuccess) {
                record.count = 0;
                //通知相册扫描图片，以便相册可以找到云录像
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri uri = Uri.fromFile(new File(savePath));
                intent.setData(uri);
                context.sendBroadcast(intent);
                //生成缩略图
                AlbumUtil.getInstance().fetchThumbnail(savePath, true, new AlbumUtil.ThumbnailCallback() {
                    @Override
                    public void onResult(String videoPath) {

                    }
                });
            } else {
                record.count = 2;
                // record.url holds the local save path set in startDownload, so this removes the
                // incomplete MP4.
                if (!TextUtils.isEmpty(record.url)) {
                    File file = new File(record.url);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
            record.status = totalSize;
            record.level = progress;
            CloudRecordDbManager.getInstance().updateRecord(record);
        }
    }

    /**
     * Returns false and changes nothing while a download is running; otherwise it claims the slot
     * and returns true at once, before the URL request finishes.
     */
    public boolean startDownload(MessageRecord record) {
        if (downloading) {
            return false;
        } else {
            // Requires setContext first: showNotification builds its builder from context on the
            // first call after a release.
            showNotification();
            this.record = record;
            progress = 0;
            totalSize = 0;
            downloading = true;
            // A device not found locally sends an empty API version.
            DeviceInfo deviceInfo = DevicesManager.getInstance().findDeviceByUid(this.record.deviceUid);
            String apiVersion = "";
            if (deviceInfo != null) {
                apiVersion = deviceInfo.apiVersion;
            }
            // Record times are in milliseconds and sent in seconds, e.g. 1500000 ms becomes 1500.
            CloudApi2.getVideoUrl(this.record.deviceType, this.record.channel, this.record.content, this.record.deviceUid,
                    this.record.startTime / 1000L, this.record.endTime / 1000L, true, apiVersion,
                    new CloudApi2.ResultCallback<String>() {
                        @Override
                        public void onResult(boolean success, int code, String cloudUrl) {
                            if (success) {
                                if (!TextUtils.isEmpty(cloudUrl)) {
                                    // The record stores the stream URL in title and the save path
                                    // in url, and is saved before recording starts, so the failure
                                    // path can find the file to delete.
                                    savePath = FileUtils.createFilePath(".mp4");
                                    if (CloudRecordManager.this.record != null) {
                                        CloudRecordManager.this.record.title = cloudUrl;
                                        CloudRecordManager.this.record.url = savePath;
                                        CloudRecordDbManager.getInstance().updateRecord(CloudRecordManager.this.record);
                                    }
                                    startRecording(cloudUrl, savePath);
                                } else {
                                    // A blank URL or failed request ends like a cancel: the record
                                    // is marked failed and listeners get onCancelled.
                                    onCancelled();
                                }
                            } else {
                                onCancelled();
                            }
                        }
                    });
            return true;
        }
    }

    /**
     * Reuses one Hls2Mp4 until releaseResources drops it; the info listener is replaced on each
     * call.
     */
    private void startRecording(final String url, final String filePath) {
        AntsLog.d("CloudRecordManager", "doStartRecord url : " + url + ", filePath : " + filePath);
        if (downloader == null) {
            downloader = new Hls2Mp4();
        }
        downloader.setInfoListener(new Hls2Mp4.InfoListener() {
            @Override
            public void onStart() {
                for (RecordListener listener : listeners) {
                    listener.onRecordStarted(url, filePath);
                }
            }

            @Override
            public void onComplete() {
                // updateRecordStatus runs before releaseResources because it still needs
                // notificationBuilder to post the final notification; the reverse order would skip
                // it.
                updateRecordStatus(true);
                releaseResources();
                for (RecordListener listener : listeners) {
                    listener.onRecordCompleted();
                }
            }

            @Override
            public void onCancelled() {
                CloudRecordManager.this.onCancelled();
            }

            @Override
            public void onWarning(int totalSegment) {
                for (RecordListener listener : listeners) {
                    listener.onSegmentProgress(totalSegment);
                }
            }

            @Override
            public void onErrorData(int errorCode) {
                updateRecordStatus(false);
                releaseResources();
                for (RecordListener listener : listeners) {
                    listener.onRecordFailed(errorCode);
                }
            }

            @Override
            public void onProgress(int progress) {
                // Progress is treated as 0 to 100; at 100 the notification text switches to the
                // success string.
                CloudRecordManager.this.progress = progress;
                for (RecordListener listener : listeners) {
                    listener.onProgress(progress);
                }
                if (notificationBuilder != null) {
                    notificationBuilder.setProgress(100, progress, false);
                    notificationBuilder.setContentInfo(progress + "%");
                    if (progress == 100) {
                        notificationBuilder.setContentText(context.getString(R.string.cloud_video_download_success));
                    }
                    notificationManager.notify(1001, notificationBuilder.build());
                }
            }

            @Override
            public void onSize(int totalSize) {
                // Kept so updateRecordStatus can store it in record.status.
                CloudRecordManager.this.totalSize = totalSize;
                for (RecordListener listener : listeners) {
                    listener.onTotalChanged(totalSize);
                }
            }
        });
        downloader.start(url, filePath);
    }

    /**
     * Also reached from a failed URL request and from Hls2Mp4's own cancel callback.
     */
    public void onCancelled() {
        AntsLog.d("CloudRecordManager", "onCancelledListener");
        updateRecordStatus(false);
        releaseResources();
        for (RecordListener listener : listeners) {
            listener.onCancelled();
        }
    }

    /**
     * Cancels the downloader and drops both notification objects; the next showNotification sees a
     * null manager and builds fresh ones.
     */
    private void releaseResources() {
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
        }
        if (notificationManager != null) {
            notificationBuilder = null;
            notificationManager = null;
        }
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Callbacks are invoked while the listener ArrayList is iterated directly, so a listener must
     * not add or remove listeners from inside them.
     */
    public interface RecordListener {
        void onRecordStarted(String url, String path);

        void onRecordCompleted();

        void onCancelled();

        void onRecordFailed(int errorCode);

        void onProgress(int progress);

        void onSegmentProgress(int percent);

        void onTotalChanged(int total);
    }

    /**
     * Duplicates are allowed and are then called twice; removeListener drops one occurrence.
     */
    public void addListener(RecordListener listener) {
        listeners.add(listener);
        AntsLog.d("CloudRecordManager", "addListener");
    }

    public void removeListener(RecordListener listener) {
        listeners.remove(listener);
        AntsLog.d("CloudRecordManager", "removeListener");
    }

    /**
     * Builds the builder only when notificationManager is null, i.e. on first use or after
     * releaseResources; every post uses id 1001, so each update replaces the same notification,
     * and tapping it opens CloudVideoDownloadActivity.
     */
    private void showNotification() {
        int notifyId = R.string.app_name;
        if (notificationManager == null) {
            Intent intent = new Intent(context, CloudVideoDownloadActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            String contentTitle = context.getString(R.string.cloud_video_download_notification_title);
            String contentText = context.getString(R.string.cloud_video_download_notification_safe);

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(context);
            notificationBuilder.setSmallIcon(R.drawable.ic_launcher).setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent).setContentTitle(contentTitle).setContentText(contentText)
                    .setProgress(100, 0, false).setAutoCancel(true);
        }
        notificationManager.notify(1001, notificationBuilder.build());
    }
}

/*
 * Reads the app's photo and video album from the Android media store (or, for videos, from the
 * gallery database through its video DAO), caches the lists and their counts in one shared
 * instance, and finds thumbnails on background threads. getInstance rebuilds the album directory
 * from the current user id on every call. setContext must run before any query or permission
 * check, because the content resolver and the toast context come only from it. The photo and video
 * loaders first filter media rows by path and parse a timestamp from each filename, then attach
 * thumbnail paths from a second query keyed by id.
 */
package com.dorvania.yicamera.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorvania.yicamera.R;
import com.dorvania.yicamera.ads.GalleryDbManager;
import com.dorvania.yicamera.base.UserManager;
import com.dorvania.yicamera.bean.FileEntry;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.permission.PermissionHelper;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class AlbumUtil {
    /**
     * Shared instance, created on the first getInstance call.
     */
    private static AlbumUtil instance = null;
    /**
     * Relative path "DCIM/YIIoT/" plus the user id, used as a substring inside LIKE patterns;
     * reassigned on every getInstance call.
     */
    private static String albumDir;
    private ContentResolver contentResolver;
    private Context context;
    /**
     * -1 means the photos have not been loaded yet, so getPhotoSize loads them on demand;
     * videoSize follows the same rule.
     */
    public int photoSize = -1;
    private List<FileEntry> photos = new ArrayList<>();
    public int videoSize = -1;
    /**
     * Both permissions must be granted before any query or delete runs.
     */
    private String[] storagePermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private List<VideoInfo> videos = new ArrayList<>();

    /**
     * Receives the thumbnail file path, or an empty string when none was found.
     */
    public interface ThumbnailCallback {
        void onResult(String str);
    }

    /**
     * Polls for a newly written file that the media store may not have indexed yet, then reports
     * its thumbnail path through the callback.
     */
    private class ThumbnailLookupTask extends AsyncTask<String, Void, Void> {
        private ThumbnailCallback callback;
        private String filePath;
        private boolean isVideo;

        public ThumbnailLookupTask(String filePath, boolean isVideo, ThumbnailCallback callback) {
            this.isVideo = isVideo;
            this.filePath = filePath;
            this.callback = callback;
        }

        /**
         * Each attempt matches filePath as a substring of the _data column. The first matching row
         * stops the polling, so with ten 100 ms sleeps the task waits about one second before
         * giving up. The callback runs on the background thread.
         */
        protected Void doInBackground(String... params) {
            boolean ing = true;
            int attempts = 0;
            Cursor cur;
            if (this.isVideo) {
                ing = true;
                // Poll the media store up to 10 times, 100 ms apart
                while (ing && attempts < 10) {
                    attempts++;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    cur = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data like ?", new String[]{"%" + this.filePath + "%"}, null);
                    if (cur != null && cur.moveToFirst()) {
                        ing = false;
                        long videoId = cur.getLong(cur.getColumnIndex("_id"));
                        // Called for its side effect of generating the thumbnail so that the
                        // thumbnails query below can find a row; the returned bitmap is discarded.
                        MediaStore.Video.Thumbnails.getThumbnail(contentResolver, videoId, 1, null);
                        String videoThumbnailPath = "";
                        Cursor thumbCur = contentResolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null, "video_id = " + videoId, null, null);
                        // If no thumbnail row exists, the callback still gets an empty path, and
                        // because ing is already false the fallback below does not fire a second
                        // time.
                        if (thumbCur.moveToFirst()) {
                            videoThumbnailPath = thumbCur.getString(thumbCur.getColumnIndex("_data"));
                        }
                        if (this.callback != null) {
                            this.callback.onResult(videoThumbnailPath);
                        }
                        cur.close();
                        AntsLog.d("AlbumUtil", "videoThumbnailPath : " + videoThumbnailPath);
                    }
                }
            } else {
                ing = true;
                while (ing && attempts < 10) {
                    attempts++;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                    cur = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data like ?", new String[]{"%" + this.filePath + "%"}, null);
                    if (cur != null && cur.moveToFirst()) {
                        ing = false;
                        long imaegId = cur.getLong(cur.getColumnIndex("_id"));
                        MediaStore.Images.Thumbnails.getThumbnail(contentResolver, imaegId, 1, null);
                        String imageThumbnailPath = "";
                        Cursor thumbCur = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, "image_id = " + imaegId, null, null);
                        if (thumbCur.moveToFirst()) {
                            imageThumbnailPath = thumbCur.getString(thumbCur.getColumnIndex("_data"));
                        }
                        if (this.callback != null) {
                            this.callback.onResult(imageThumbnailPath);
                        }
                        cur.close();
                        AntsLog.d("AlbumUtil", "imageThumbnailPath : " + imageThumbnailPath);
                    }
                }
            }
            // ing is still true only when every attempt found no media row, so each path through
            // this method calls the callback once.
            if (ing && this.callback != null) {
                this.callback.onResult("");
            }
            return null;
        }
    }

    /**
     * Polls in the same way, but reads the thumbnail path stored on the gallery database record
     * whose video_file_path equals the given path exactly. When isVideo is false nothing is looked
     * up, so the callback gets an empty string after about one second.
     */
    private class VideoThumbnailTask extends AsyncTask<String, Void, Void> {
        private ThumbnailCallback callback;
        private String filePath;
        private boolean isVideo;

        public VideoThumbnailTask(String filePath, boolean isVideo, ThumbnailCallback callback) {
            this.isVideo = isVideo;
            this.filePath = filePath;
            this.callback = callback;
        }

        protected Void doInBackground(String... params) {
            boolean ing = true;
            VideoInfo cur;
            // Checks the gallery database 10 times, 100 ms apart
            for (int attempt = 0; ing && attempt < 10; attempt++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (this.isVideo) {
                    GalleryDbManager.getInstance().getVideoDao();
                    cur = GalleryDbManager.getInstance().getVideoDao().findVideo("video_file_path", this.filePath);
                    if (cur != null) {
                        String videoThumbnailPath = cur.thumbnailPath;
                        if (this.callback != null) {
                            this.callback.onResult(videoThumbnailPath);
                        }
                        ing = false;
                    }
                }
            }
            if (ing && this.callback != null) {
                this.callback.onResult("");
            }
            return null;
        }
    }

    private AlbumUtil() {
    }

    /**
     * Recomputes albumDir from the current user each time, so later queries follow a user switch;
     * getUser must not return null here.
     */
    public static AlbumUtil getInstance() {
        if (instance == null) {
            instance = new AlbumUtil();
        }
        albumDir = "DCIM/YIIoT/" + UserManager.getInstance().getUser().getUserId();
        return instance;
    }

    /**
     * Loads only on the first call or after resetSizes; otherwise returns the cached count, which
     * the increment and delete methods may have changed since the load.
     */
    public int getPhotoSize() {
        if (this.photoSize == -1) {
            loadPhotos();
        }
        AntsLog.d("AlbumUtil", "getPhotoSize photoSize : " + this.photoSize);
        return this.photoSize;
    }

    public int getVideoSize() {
        if (this.videoSize == -1) {
            loadVideos();
        }
        AntsLog.d("AlbumUtil", "getVideoSize videoSize : " + this.videoSize);
        return this.videoSize;
    }

    /**
     * Changes the cached count without reloading. Called while the count is still -1, it makes the
     * count 0, and getPhotoSize then skips its lazy load.
     */
    public void incrementPhotoSize() {
        this.photoSize++;
    }

    public void incrementVideoSize() {
        this.videoSize++;
    }

    /**
     * Makes the next getPhotoSize or getVideoSize reload from the media store.
     */
    public void resetSizes() {
        this.videoSize = -1;
        this.photoSize = -1;
    }

    /**
     * Returns the cached list itself, which the next load clears and refills in place.
     */
    public List<FileEntry> getPhotos() {
        return this.photos;
    }

    public List<VideoInfo> getVideos() {
        return this.videos;
    }

    /**
     * Keeps only .jpg files that sit directly in albumDir. For example, with user 42 the regex
     * rejects ".../DCIM/YIIoT/42/sub/a.jpg" and keeps ".../DCIM/YIIoT/42/a.jpg". Rows are sorted
     * by path in descending order.
     */
    public List<FileEntry> loadPhotos() {
        this.photos.clear();
        // Without permission the cleared list is returned and photoSize is left unchanged.
        if (!hasStoragePermission()) {
            return this.photos;
        }
        Cursor cursor = this.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data like ?", new String[]{"%" + albumDir + "%"}, "_data desc");
        StringBuilder imageIds = new StringBuilder();
        if (cursor != null) {
            // Builds a SQL literal "(id1,id2,...)" for the thumbnail query below.
            imageIds.append("(");
            while (cursor.moveToNext()) {
                String tempFileName = cursor.getString(cursor.getColumnIndex("_data"));
                if (!TextUtils.isEmpty(tempFileName) && tempFileName.endsWith(".jpg") && !Pattern.compile(albumDir + "/[^/]+/").matcher(tempFileName).find()) {
                    int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                    // The id goes into the list even when the filename later fails to parse as a
                    // time.
                    imageIds.append(_id + ",");
                    // Filename without its extension, expected to follow the pattern
                    // yyyyMMddHHmmssSSS that formatFileTime parses.
                    String fileName = tempFileName.substring(tempFileName.lastIndexOf("/") + 1, tempFileName.lastIndexOf("."));
                    String formatTime = formatFileTime(fileName);
                    if (!TextUtils.isEmpty(formatTime)) {
                        FileEntry fi = new FileEntry();
                        // type holds the media store id, path the display time, size the first
                        // eight characters (the yyyyMMdd part) as a number, and name the full
                        // path; time later receives the thumbnail path.
                        fi.type = _id;
                        fi.path = formatTime;
                        fi.size = Long.valueOf(fileName.substring(0, 8));
                        fi.name = tempFileName;
                        fi.selected = false;
                        this.photos.add(fi);
                    }
                }
            }
            cursor.close();
            // Removes the trailing comma. With no matching rows this removes the "(" instead, but
            // the query that uses the list only runs when photos is non-empty.
            imageIds.deleteCharAt(imageIds.length() - 1);
            imageIds.append(")");
        }
        if (this.photos.size() > 0) {
            // A thumbnail is attached only when its file exists on disk; each thumbnail row scans
            // photos for the entry with the same id.
            Cursor cur = this.contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, "image_id in " + imageIds, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    String imgPath = cur.getString(cur.getColumnIndex("_data"));
                    int image_id = cur.getInt(cur.getColumnIndex("image_id"));
                    File imgFile = new File(imgPath);
                    if (imgFile.exists()) {
                        for (FileEntry fi2 : this.photos) {
                            if (fi2.type == image_id) {
                                fi2.time = imgPath;
                                break;
                            }
                        }
                    }
                }
                cur.close();
            }
        }
        // Counts only the entries whose filename parsed, not every matched row.
        this.photoSize = this.photos.size();
        AntsLog.d("AlbumUtil", "getAllPhotosInfo photoList.SIZE : " + this.photoSize);
        return this.photos;
    }

    public List<VideoInfo> loadVideos() {
        // A null directory makes queryVideos fall back to albumDir.
        return queryVideos((String) null);
    }

    /**
     * With db true, copies each gallery database record returned by queryAll(false) into a new
     * VideoInfo with isChecked cleared, and sets videoSize to the record count. Otherwise it scans
     * the media store. Either way the cached list is replaced.
     */
    public List<VideoInfo> fetchVideos(boolean db) {
        List<VideoInfo> tempList;
        if (db) {
            this.videos.clear();
            tempList = GalleryDbManager.getInstance().getVideoDao().queryAll(Boolean.valueOf(false));
            for (int index = 0; index < tempList.size(); index++) {
                VideoInfo temp = tempList.get(index);
                VideoInfo vi = new VideoInfo();
                vi.id = temp.id;
                vi.filePath = temp.filePath;
                vi.createDate = temp.createDate;
                vi.createTime = temp.createTime;
                vi.fileSize = temp.fileSize;
                vi.duration = temp.duration;
                vi.thumbnailPath = temp.thumbnailPath;
                vi.isChecked = false;
                vi.extra = temp.extra;
                this.videos.add(vi);
            }
            this.videoSize = tempList.size();
            return this.videos;
        }
        tempList = loadVideos();
        return tempList;
    }

    /**
     * Unlike loadPhotos, files in subfolders are not excluded: any .mp4 whose path contains dir
     * matches. Without permission it also shows a toast.
     */
    public List<VideoInfo> queryVideos(String dir) {
        if (TextUtils.isEmpty(dir)) {
            dir = albumDir;
        }
        this.videos.clear();
        if (!hasStoragePermission()) {
            showPermissionToast();
            return this.videos;
        }
        Cursor cursor = this.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data like ?", new String[]{"%" + dir + "%"}, "_data desc");
        StringBuilder videoIds = new StringBuilder();
        if (cursor != null) {
            videoIds.append("(");
            while (cursor.moveToNext()) {
                String filePath = cursor.getString(cursor.getColumnIndex("_data"));
                if (!TextUtils.isEmpty(filePath) && filePath.endsWith(".mp4")) {
                    int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                    int video_id = cursor.getInt(cursor.getColumnIndex("_id"));
                    videoIds.append(video_id + ",");
                    String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
                    String formatTime = formatFileTime(fileName);
                    if (!TextUtils.isEmpty(formatTime)) {
                        VideoInfo vi = new VideoInfo();
                        vi.id = video_id;
                        vi.filePath = filePath;
                        vi.createDate = formatTime;
                        // fileSize receives the yyyyMMdd prefix of the filename as a number, in
                        // the same way photos use size.
                        vi.fileSize = Long.valueOf(fileName.substring(0, 8));
                        // A zero or missing media store duration is read from the file instead,
                        // and anything under 1000 is raised to 1000. So a row reporting 400
                        // becomes 1000, and so does a failed file read returning 0.
                        if (duration <= 0) {
                            duration = getVideoDuration(filePath);
                        }
                        if (duration < 1000) {
                            duration = 1000;
                        }
                        vi.duration = duration;
                        vi.isChecked = false;
                        this.videos.add(vi);
                    }
                }
            }
            cursor.close();
            videoIds.deleteCharAt(videoIds.length() - 1);
            videoIds.append(")");
        }
        if (this.videos.size() > 0) {
            Cursor cur = this.contentResolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, null, "video_id in " + videoIds, null, null);
            if (cur != null) {
                while (cur.moveToNext()) {
                    String path = cur.getString(cur.getColumnIndex("_data"));
                    int mVideoId = cur.getInt(cur.getColumnIndex("video_id"));
                    File videoFile = new File(path);
                    if (videoFile.exists()) {
                        for (VideoInfo vi2 : this.videos) {
                            if (vi2.id == mVideoId) {
                                vi2.thumbnailPath = path;
                                break;
                            }
                        }
                    }
                }
                cur.close();
            }
        }
        this.videoSize = this.videos.size();
        AntsLog.d("AlbumUtil", "getVideosInfo videoList.SIZE : " + this.videoSize);
        return this.videos;
    }

    /**
     * Takes a comma-separated list of media store ids and deletes each one with its own call.
     * photoSize drops by the number of ids given, whether or not each delete removed a row, so
     * "12,15" lowers it by 2.
     */
    public void deletePhotos(String deletePhotoIds) {
        String[] strs = deletePhotoIds.split(",");
        int length = strs.length;
        int i = 0;
        if (hasStoragePermission()) {
            while (i < length) {
                AntsLog.d("AlbumUtil", "deletePhoto deleteId : " + contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id = ?", new String[]{strs[i]}));
                i++;
            }
            this.photoSize -= strs.length;
            return;
        }
        showPermissionToast();
    }

    /**
     * With db true, each id is removed from the gallery database by its video_file_id key and the
     * logged deleteId stays 0; otherwise the matching media store row is deleted. videoSize drops
     * by the number of ids given.
     */
    public void deleteVideos(String deleteVideoIds, boolean db) {
        String[] strs = deleteVideoIds.split(",");
        int length = strs.length;
        int i = 0;
        if (hasStoragePermission()) {
            while (i < length) {
                String _uId = strs[i];
                int deleteId = 0;
                if (db) {
                    AntsLog.d("AlbumUtil", "deleteVideo id=" + _uId);
                    GalleryDbManager.getInstance().getVideoDao();
                    GalleryDbManager.getInstance().getVideoDao().deleteByKey("video_file_id", _uId);
                } else {
                    deleteId = contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id = ?", new String[]{_uId});
                }
                AntsLog.d("AlbumUtil", "deleteVideo deleteId : " + deleteId);
                i++;
            }
            this.videoSize -= strs.length;
            return;
        }
        showPermissionToast();
    }

    /**
     * Database mode requires an exact path match; media store mode accepts any row whose path
     * contains filePath.
     */
    public boolean isVideoSaved(String filePath, boolean db) {
        if (hasStoragePermission()) {
            Cursor cur;
            if (db) {
                GalleryDbManager.getInstance().getVideoDao();
                if (GalleryDbManager.getInstance().getVideoDao().findVideo("video_file_path", filePath) != null) {
                    return true;
                }
            } else {
                cur = this.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "_data like ?", new String[]{"%" + filePath + "%"}, null);
                AntsLog.d("AlbumUtil", "isSaved  filePath : " + filePath);
                if (cur != null && cur.moveToFirst()) {
                    cur.close();
                    return true;
                }
            }
            return false;
        }
        showPermissionToast();
        return false;
    }

    public boolean isPhotoSaved(String filePath) {
        if (hasStoragePermission()) {
            // True when any image row's path contains filePath.
            return this.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data like ?", new String[]{"%" + filePath + "%"}, null).moveToFirst();
        }
        showPermissionToast();
        return false;
    }

    /**
     * Without permission only the toast is shown, and the callback is never called.
     */
    public void fetchThumbnail(String filePath, boolean isVideo, ThumbnailCallback callback) {
        if (hasStoragePermission()) {
            new ThumbnailLookupTask(filePath, isVideo, callback).execute(new String[0]);
        } else {
            showPermissionToast();
        }
    }

    /**
     * db selects the gallery database lookup, which finds only videos; otherwise the media store
     * polling task runs.
     */
    public void fetchThumbnailWithMode(String filePath, boolean isVideo, boolean db, ThumbnailCallback callback) {
        if (hasStoragePermission()) {
            AsyncTask<String, Void, Void> task;
            if (db) {
                task = new VideoThumbnailTask(filePath, isVideo, callback);
            } else {
                task = new ThumbnailLookupTask(filePath, isVideo, callback);
            }
            task.execute(new String[0]);
        } else {
            showPermissionToast();
        }
    }

    /**
     * Asks the system media scanner to index the file, so later media store queries and the
     * thumbnail polling can find it.
     */
    public void scanMediaFile(Context context, String fileName) {
        Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        scanIntent.setData(Uri.fromFile(new File(fileName)));
        context.sendBroadcast(scanIntent);
    }

    /**
     * Sent only within the app, under the action "ants.gallery.operation", with the file path and
     * an operation code that differs from the one removeFromGallery sends.
     */
    public void addToGallery(Context context, String filePath) {
        Intent intent = new Intent();
        intent.setAction("ants.gallery.operation");
        intent.putExtra("msg_gallery_db_opt", 1003);
        intent.putExtra("MSG_FILE_PATH", filePath);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void removeFromGallery(Context context, String filePath) {
        Intent intent = new Intent();
        intent.setAction("ants.gallery.operation");
        intent.putExtra("msg_gallery_db_opt", 1002);
        intent.putExtra("MSG_FILE_PATH", filePath);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Parses a name like yyyyMMddHHmmssSSS and reformats it to minute precision, year-first or
     * day-first depending on AppConfig.dayFirst. On a parse failure it returns "", which the
     * loaders use to skip the file.
     */
    private String formatFileTime(String tempTime) {
        SimpleDateFormat ff = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Date date = null;
        try {
            date = ff.parse(tempTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ff = !AppConfig.dayFirst ? new SimpleDateFormat("yyyy/MM/dd HH:mm") : new SimpleDateFormat("dd/MM/yyyy HH:mm");
        return date != null ? ff.format(date) : "";
    }

    private void showPermissionToast() {
        // Duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this.context, this.context.getResources().getString(R.string.permission_set_storage), 0).show();
    }

    private boolean hasStoragePermission() {
        return PermissionHelper.checkPermissions(this.context, this.storagePermissions);
    }

    /**
     * Must be called before any query, permission check or toast, since all of them use this
     * context and its resolver.
     */
    public void setContext(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
    }

    /**
     * Returns the parsed metadata value, or 0 when the path is empty, the value is missing or
     * "null", or the read throws; the retriever is released in every case.
     */
    private int getVideoDuration(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (TextUtils.isEmpty(filePath)) {
                return 0;
            }
            retriever.setDataSource(filePath);
            String temp = retriever.extractMetadata(9);
            if (TextUtils.isEmpty(temp) || "null".equals(temp)) {
                return 0;
            }
            return Integer.parseInt(temp);
        } catch (Exception e2) {
            AntsLog.E("MediaMetadataRetriever exception " + e2);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return 0;
    }
}

/*
 * Scans the DCIM media directory for .mp4 files each time the service is started. It merges them
 * with the video records already in the gallery database, writes the merged list back, and deletes
 * thumbnail files that no scanned video points to. The scan runs as a Runnable queued on
 * GalleryMessageController. Database writes are posted as numbered Messages to a Handler bound to
 * the looper of the thread that builds the service, so scanning and saving happen in separate
 * steps that share videoList. Local broadcasts with action "ants.gallery.operation" carry update
 * (1002) and add (1003) requests, which become handler messages 2 and 3.
 */
package com.dorvania.yicamera.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dorvania.yicamera.ads.GalleryDbManager;
import com.dorvania.yicamera.bean.VideoInfo;
import com.dorvania.yicamera.config.AppConfig;
import com.dorvania.yicamera.gallery.GalleryMessageController;
import com.dorvania.yicamera.util.FileUtils;
import com.syvolin.log.AntsLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 扫描媒体目录中的视频并同步到相册数据库
 */

public class AntsGalleryManagerService extends Service {
    /**
     * Re-read from FileUtils.getDcimDir on every start command; when it is empty, no scan or
     * cleanup is queued.
     */
    private String mediaDirectory;
    /**
     * The ".thumbnails" folder under the media directory; after each scan, files in it are kept
     * only if a scanned video's thumbnailPath equals their absolute path.
     */
    private String thumbnailDirectory;

    /**
     * Rebuilt by each scan and read by handler message 1; a copy-on-write list lets the handler
     * iterate it while the scan thread clears or appends without a
     * ConcurrentModificationException.
     */
    CopyOnWriteArrayList<VideoInfo> videoList = new CopyOnWriteArrayList<>();

    private OperationReceiver galleryReceiver;
    /**
     * Packs the four values into a pooled Message; what picks the branch: 1 saves videoList, 2
     * updates a record by path (arg1 1) or by id (arg1 2), 3 adds the VideoInfo in obj.
     */
    public void sendHandlerMessage(int msgId, int arg1, int arg2, Object obj) {

        Message mes = Message.obtain();
        mes.what=msgId;
        mes.arg1=arg1;
        mes.arg2=arg2;
        mes.obj=obj;
        handler.sendMessage(mes);
    }
    /**
     * Created without an explicit looper, so handleMessage runs on the looper of the thread that
     * constructs the service, not on the scan thread.
     */
    private Handler handler=new Handler(){
        //重写消息处理方法
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://扫描的数据写入数据库
                    // Skipped when the scan found no mp4 files, so an empty directory leaves
                    // existing database rows untouched.
                    if(videoList.size()>0) {
                        GalleryDbManager.getInstance().getVideoDao().saveVideos(videoList);
                    }
                    break;
                case 2://更新文件
                    if(msg.arg1==1){
                        // For arg1 1, obj must be a String path; for arg1 2, obj must be an
                        // Integer, or the cast throws.
                        String videoFilePath = (String)msg.obj;
                        GalleryDbManager.getInstance().getVideoDao();
                        GalleryDbManager.getInstance().getVideoDao().updateByField("video_file_path", videoFilePath);
                    }else if(msg.arg1==2){
                        int videoFileId = (Integer)msg.obj;
                        AntsLog.d("AntsGalleryManagerService","videoFileId="+videoFileId);
                        GalleryDbManager.getInstance().getVideoDao();
                        // The id is sent as its decimal text because updateByField takes a String
                        // value, e.g. 42 becomes "42".
                        GalleryDbManager.getInstance().getVideoDao().updateByField("video_file_id", ""+videoFileId);
                    }
                    break;
                case 3:
                    //添加
                    GalleryDbManager.getInstance().getVideoDao().addVideo((VideoInfo)msg.obj);
                default:
                    break;
            }
        }
    };
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        AntsLog.d("AntsGalleryManagerService","onBind - Thread ID = " + Thread.currentThread().getId());
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AntsLog.d("AntsGalleryManagerService","onUnbind - Thread ID = " + Thread.currentThread().getId());
        return super.onUnbind(intent);
    }
    @Override
    public void onCreate() {
        // Registered with the local broadcast manager only, so only broadcasts sent inside this
        // app reach it; onDestroy unregisters it.
        galleryReceiver = new OperationReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ants.gallery.operation");
        LocalBroadcastManager.getInstance(this).registerReceiver(galleryReceiver, filter);

        AntsLog.d("AntsGalleryManagerService","onCreate - Thread ID = " + Thread.currentThread().getId());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AntsLog.d("AntsGalleryManagerService","onStartCommand - startId = " + startId + ", Thread ID = " + Thread.currentThread().getId()+" flags="+flags);
        //获取媒体目录
         AntsLog.d("AntsGalleryManagerService","onStartCommand - MediaDirectory = " + FileUtils.getDcimDir());
        // Each start command rescans from scratch; no check prevents a second scan from being
        // queued while one is pending.
        mediaDirectory = FileUtils.getDcimDir();
        if(!TextUtils.isEmpty(mediaDirectory)) {
            thumbnailDirectory = mediaDirectory + File.separator + ".thumbnails";
            File file = new File(thumbnailDirectory);
            if(!file.exists()){
                AntsLog.d("AntsGalleryManagerService","onStartCommand - !file.exists()");
                file.mkdirs();
            }
            // The existing records are read on the calling thread before the scan is queued and
            // captured as a final list; a video added to the database after this point is not in
            // it.
            final List<VideoInfo> videoInfosDb = GalleryDbManager.getInstance().getVideoDao().queryVideos(Boolean.valueOf(false));
            // onStartCommand returns right after queueing, so the walk, the merge and the
            // thumbnail cleanup all run later on the controller's thread.
            GalleryMessageController.getInstance(getApplication()).enqueue("AntsGalleryManagerService", null, new Runnable() {
                @Override
                public void run() {
                    AntsLog.d("AntsGalleryManagerService", "onStartCommand - !file.exists() mediaDirectory=" + mediaDirectory);
                    File dir = new File(mediaDirectory);
                    //查找所有的文件路径 包括子目录
                    List<String> mFiles = listFilePaths(dir);
                    //更新数据库
                    videoList.clear();
                    for (int i = 0; i < mFiles.size(); i++) {
                        String filePath = mFiles.get(i);
                        //过滤mp4后缀的视频
                        AntsLog.d("AntsGalleryManagerService", "mFiles[" + i + "]=" + filePath);
                        // Matches paths ending in mp4 in any letter case, with any one character
                        // before it, e.g. "/DCIM/a.MP4".
                        Pattern patternMp4 = Pattern.compile(".(mp|MP|mP|Mp)4$");
                        Matcher matcherMp4 = patternMp4.matcher(filePath);
                        if (matcherMp4.find()) {
                            boolean beUpdated = false;
                            //判断是否存在相同记录
                            if (videoInfosDb.size() != 0) {
                                // A linear search of all stored records for each file. A match is
                                // copied field by field, which keeps its id, thumbnail path and
                                // metadata without reopening the file.
                                for (int j = 0; j < videoInfosDb.size(); j++) {
                                    VideoInfo srcVideoInfo = videoInfosDb.get(j);
                                    if (srcVideoInfo.filePath.equals(filePath)) {
                                        //复制数据库中已有的记录
                                        VideoInfo info = new VideoInfo();
                                        info.id = srcVideoInfo.id;
                                        info.fileSize = srcVideoInfo.fileSize;
                                        info.filePath = srcVideoInfo.filePath;
                                        info.createDate = srcVideoInfo.createDate;
                                        info.createTime = srcVideoInfo.createTime;
                                        info.thumbnailPath = srcVideoInfo.thumbnailPath;
                                        info.duration = srcVideoInfo.duration;
                                        info.extra = srcVideoInfo.extra;
                                        videoList.add(info);
                                        beUpdated = true;
                                        break;
                                    }
                                }
                                // A file with no stored record gets fresh metadata from
                                // buildVideoInfo.
                                if (!beUpdated) {
                                    VideoInfo info = buildVideoInfo(filePath);
                                    videoList.add(info);
                                }
                            } else {
                                VideoInfo info = buildVideoInfo(filePath);
                                videoList.add(info);
                            }
                        }
                    }
                    // Posted only after the whole list is built, so the handler saves the complete
                    // scan result.
                    sendHandlerMessage(1,0,0,null);

                    //清理没有对应视频的缩略图文件
                    if (!TextUtils.isEmpty(thumbnailDirectory)) {
                        File thumbDir = new File(thumbnailDirectory);
                        if (thumbDir.exists()) {
                            List<String> thumbFiles = listFilePaths(thumbDir);
                            for (int i = 0; i < thumbFiles.size(); i++) {
                                boolean isFind = false;
                                String thumbFile = thumbFiles.get(i);
                                for (int j = 0; j < videoList.size(); j++) {
                                    if (!TextUtils.isEmpty(thumbFile) && thumbFile.equals(videoList.get(j).thumbnailPath)) {
                                        isFind = true;
                                        break;
                                    }
                                }
                                if (!isFind) {
                                    File thumb = new File(thumbFile);
                                    if (thumb.isFile()) {
                                        thumb.delete();
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
        return super.onStartCommand(intent, flags, startId);

    }
    /**
     * Depth-first walk that returns absolute paths of files only, never of directories. An
     * unreadable or empty directory contributes an empty list, since listFiles then gives null or
     * an empty array.
     */
    private List<String> listFilePaths(File dir) {
        File[] files = dir.listFiles();//遍历传进来的文件夹下面的所有子文件夹
        List<String> filePaths = new LinkedList<>();
        if (files == null || files.length == 0) return filePaths;

        for (File file : files) {//开始遍历
            if (file.isDirectory()) {
                filePaths.addAll(listFilePaths(file));
            } else {
                AntsLog.d("AntsGalleryManagerService","file==>"+file.getAbsolutePath());
                filePaths.add(file.getAbsolutePath());
            }
        }
        return filePaths;
    }
    @Override
    public void onDestroy() {
        AntsLog.d("AntsGalleryManagerService","onDestroy - Thread ID = " + Thread.currentThread().getId());
        if (galleryReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(galleryReceiver);
        }
        // Below Android O the service starts itself again as it is destroyed; on O and later it
        // stays stopped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            startService(new Intent(getApplicationContext(), AntsGalleryManagerService.class));
        super.onDestroy();
    }
    /**
     * Turns local broadcasts into handler messages, reading the operation code from the
     * "msg_gallery_db_opt" extra.
     */
    private class OperationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ants.gallery.operation".equals(action)) {
                // A missing extra yields -1, which the default branch ignores.
                int msgId = intent.getIntExtra("msg_gallery_db_opt", -1);
                switch (msgId) {
                    case 1002:
                        handleUpdateFile(intent);
                        break;
                    case 1003:
                        handleAddFile(intent);
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * 通过指定路径更新数据库
         * @param intent
         */
        private void handleAddFile(Intent intent) {
            // The file must exist when the broadcast arrives. Its metadata is read on the
            // controller's thread, and only the database insert goes through the handler as
            // message 3.
            final String filePath = intent.getStringExtra("MSG_FILE_PATH");
            if(!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if(file.exists()) {
                    GalleryMessageController.getInstance(getApplication()).enqueue("AntsGalleryManagerReceiver", null, new Runnable() {
                        @Override
                        public void run() {
                            Message mes = Message.obtain();
                            mes.what=3;
                            mes.obj= buildVideoInfo(filePath);
                            handler.sendMessage(mes);
                            AntsLog.d("AntsGalleryManagerReceiver", " filePath=" + filePath);
                        }
                    });
                }else{
                    AntsLog.d("AntsGalleryManagerReceiver", "receive path is not exist");
                }
            }
        }

        /**
         * A non-empty path takes precedence over the id. When neither is given (no path and id
         * -1), nothing is sent.
         */
        private void handleUpdateFile(Intent intent) {
            final String videoFilePath = intent.getStringExtra("MSG_FILE_PATH");
            final int videoFileId = intent.getIntExtra("MSG_FILE_ID", -1);
            if(!TextUtils.isEmpty(videoFilePath)) {
                sendHandlerMessage(2,1,0,videoFilePath);
            }else if(videoFileId!=-1){
                sendHandlerMessage(2,2,0,Integer.valueOf(videoFileId));
            }

        }
    }
    /**
     * Reads duration and genre with MediaMetadataRetriever. If that fails, the error is logged and
     * duration and extra keep their defaults, but path, times and date are still filled from the
     * file.
     */
    private VideoInfo buildVideoInfo(String path){
        VideoInfo info = new VideoInfo();
        File file = new File(path);
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        try {
            retr.setDataSource(path);
            String duration = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String s = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            int second_before;
            if (!TextUtils.isEmpty(duration)) {
                // Integer.valueOf throws on non-numeric metadata; the catch below then leaves
                // duration unset.
                second_before = Integer.valueOf(duration);
            } else {
                second_before = 0;
            }

            // Durations under one second are raised to 1000 ms, e.g. missing metadata gives 0,
            // which becomes 1000, while 4500 stays 4500.
            int totalSecond = second_before < 1000 ? 1000 : second_before;
            info.duration = totalSecond;
            info.extra = s;
        } catch (Exception e) {
            AntsLog.d("AntsGalleryManagerService", "updateVideoInfo Exception:" + e);
        }finally {
            try {
                // Released in finally so the native retriever is freed on both paths; a failure
                // while releasing is ignored.
                retr.release();
            } catch (Exception ignored) {
            }
        }
        // File.lastModified returns 0 for a missing file, so createTime then holds the epoch.
        info.createTime = file.lastModified();
        info.filePath = path;
        Date data = new Date(info.createTime);
        SimpleDateFormat sdf;
        // AppConfig.isDayFirstDateFormat switches between year-first and day-first display order;
        // both include seconds.
        if (!AppConfig.isDayFirstDateFormat)
            sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        else
            sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        info.createDate = sdf.format(data);
        SimpleDateFormat sdfS = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // The first eight characters of the yyyyMMddHHmmssSSS form are the yyyyMMdd part, so
        // fileSize holds that eight-digit day number as a long.
        info.fileSize=Long.valueOf(sdfS.format(data).substring(0,8));
        return info;
    }
}

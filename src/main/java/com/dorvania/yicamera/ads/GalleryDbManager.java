/*
 * Stores gallery video records in a local SQLite table and reads them back. The process-wide
 * instance from getInstance must get initialize with a Context before getVideoDao returns anything
 * but null. initialize builds the open helper and the DAO once and ignores later calls. Each DAO
 * data method opens the database, does its work and closes it again, and these methods are
 * synchronized on the DAO, so calls through it run one at a time. A schema version change in
 * either direction drops and recreates the table, losing every row.
 */
package com.dorvania.yicamera.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.VideoInfo;
import com.syvolin.log.AntsLog;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GalleryDbManager {
    private static GalleryDbManager instance;
    /**
     * Static, yet assigned through initialize, so it stays null until that runs.
     */
    private static VideoInfoDao videoDao;
    private Context context;
    private GalleryDbHelper dbHelper;

    /**
     * 仅用于初始化一次。
     *
     * @param context
     */
    public void initialize(Context context) {
        // A non-null context marks the manager as initialized; a second call keeps the first
        // context, helper and DAO.
        if (this.context != null) {
            return;
        }
        this.context = context;
        this.dbHelper = new GalleryDbHelper(this.context);
        this.videoDao = new VideoInfoDao();
    }

    private GalleryDbManager() {
    }

    /**
     * The method is synchronized and also locks the class, so at most one instance is created.
     */
    public synchronized static GalleryDbManager getInstance() {
        if (instance == null) {
            synchronized (GalleryDbManager.class) {
                if (instance == null) {
                    instance = new GalleryDbManager();
                }
            }
        }

        return instance;
    }

    private class GalleryDbHelper extends SQLiteOpenHelper {
        public GalleryDbHelper(Context context) {
            // Opening a database stored with any other version runs onUpgrade or onDowngrade
            // below.
            super(context, "ants_gallery.db", null, 9);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // video_file_path is UNIQUE, which the REPLACE inserts rely on to overwrite an
            // existing file's row; video_file_id is assigned by SQLite.
            db.execSQL("CREATE TABLE " + "video_information" + "(video_file_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                    + "video_file_path VARCHAR(255) NOT NULL UNIQUE, video_file_create_date VARCHAR(128),"
                    + "video_file_duration INTEGER, video_file_create_time INTEGER, video_file_header_id INTEGER, video_file_genre VARCHAR(128), video_file_thumb_path VARCHAR(128)); ");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // There is no migration: the table is dropped and rebuilt empty, so all stored rows
            // are lost. Drop-if-exists lets this run even when the table is missing.
            if (oldVersion != newVersion) {
                AntsLog.d("DeviceShareDbHelper", "onUpgrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists " + "video_information" + ";");
                onCreate(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Overridden so that opening with a lower version resets the table; SQLiteOpenHelper's
            // default onDowngrade throws instead.
            if (oldVersion != newVersion) {
                AntsLog.d("DeviceShareDbHelper", "onDowngrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists " + "video_information" + ";");
                onCreate(db);
            }
        }
    }

    public synchronized VideoInfoDao getVideoDao() {
        return videoDao;
    }

    public class VideoInfoDao {
        /**
         * fileSize is written to video_file_header_id and extra to video_file_genre, and both
         * query methods read them back the same way. id is left out so SQLite assigns it.
         */
        private ContentValues toContentValues(VideoInfo videoInfo) {
            ContentValues values = new ContentValues();
            values.put("video_file_path", videoInfo.filePath);
            values.put("video_file_create_date", videoInfo.createDate);
            values.put("video_file_header_id", videoInfo.fileSize);
            values.put("video_file_create_time", videoInfo.createTime);
            values.put("video_file_duration", videoInfo.duration);
            values.put("video_file_thumb_path", videoInfo.thumbnailPath);
            values.put("video_file_genre", videoInfo.extra);
            return values;
        }

        /**
         * Inserts the batch in one transaction. With CONFLICT_REPLACE, a row with an existing path
         * is deleted and inserted again, so it gets a new video_file_id. A full disk during the
         * loop skips setTransactionSuccessful, so endTransaction rolls back the whole batch.
         * Exceptions other than the two caught still propagate after the finally block.
         */
        public synchronized void insertAll(CopyOnWriteArrayList<VideoInfo> videoInfos) {
            if (videoInfos == null || videoInfos.isEmpty())
                return;
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                for (VideoInfo videoInfo: videoInfos) {
                    db.insertWithOnConflict("video_information", null, toContentValues(videoInfo), SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } catch (SQLiteFullException e) {
                e.printStackTrace();
            } catch (SQLiteCantOpenDatabaseException e) {
                e.printStackTrace();
            } finally {
                // endTransaction has to run before close; without setTransactionSuccessful it
                // discards the batch.
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }

        /**
         * Single-row form of insertAll, with no transaction; every exception is printed and
         * swallowed.
         */
        public synchronized void insertOrUpdate(VideoInfo videoInfo) {
            AntsLog.d("AntsGalleryDbManager", "insertOrUpdateVideoInfo");

            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.insertWithOnConflict("video_information", null, toContentValues(videoInfo), SQLiteDatabase.CONFLICT_REPLACE);
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Deletes every row whose given column equals value. The column name goes into the SQL
         * text, while the value is bound as an argument. A null or empty value deletes nothing,
         * yet the database is still opened and closed.
         */
        public synchronized void deleteByColumn(String column, String value) {
            try {
                String where = column + "=?";
                String[] whereValue = new String[]{value};
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                if (!TextUtils.isEmpty(value))
                    db.delete("video_information", where, whereValue);
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the first match in path order, or null when nothing matches, when value is null
         * or empty, or when the database cannot be opened. With LIMIT 1 the loop below runs at
         * most once.
         */
        public synchronized VideoInfo queryOneByColumn(String column, String value) {
            String where = " where " + column + "=?";
            String[] whereValue = new String[]{value};
            SQLiteDatabase db = null;
            Cursor cursor = null;
            VideoInfo videoInfo = null;
            try {
                db = dbHelper.getReadableDatabase();
                if (!TextUtils.isEmpty(value)) {
                    String sql = "select * from " + "video_information" + where + " ORDER BY video_file_path" +" ASC LIMIT 1 ";
                    AntsLog.d("AntsGalleryDbManager", "getVideoInfo sql=" + sql);
                    cursor = db.rawQuery(sql, whereValue);
                    if (cursor == null || cursor.isClosed()) {
                        return videoInfo;
                    }
                    while (cursor.moveToNext()) {
                        videoInfo = new VideoInfo();
                        String filePath = cursor.getString(cursor.getColumnIndex("video_file_path"));
                        long time = cursor.getLong(cursor.getColumnIndex("video_file_create_time"));
                        long headerId = cursor.getLong(cursor.getColumnIndex("video_file_header_id"));
                        int duration = cursor.getInt(cursor.getColumnIndex("video_file_duration"));
                        String thumbPath = cursor.getString(cursor.getColumnIndex("video_file_thumb_path"));
                        String date = cursor.getString(cursor.getColumnIndex("video_file_create_date"));
                        long id = cursor.getLong(cursor.getColumnIndex("video_file_id"));
                        String genre = cursor.getString(cursor.getColumnIndex("video_file_genre"));
                        videoInfo.id = id;
                        videoInfo.filePath = filePath;
                        videoInfo.createDate = date;
                        videoInfo.fileSize = headerId;
                        videoInfo.createTime = time;
                        videoInfo.thumbnailPath = thumbPath;
                        videoInfo.duration = duration;
                        videoInfo.extra = genre;

                    }
                }
            } catch (SQLiteCantOpenDatabaseException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }

            return videoInfo;
        }

        /**
         * Reads every row into a new list ordered by video_file_create_time. The list is empty
         * when the table has no rows or the database cannot be opened.
         */
        public synchronized List<VideoInfo> queryAllSorted(Boolean composeDateAsc) {
            List<VideoInfo> videoInfos = new LinkedList<>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = dbHelper.getReadableDatabase();

                // composeDateAsc is unboxed here, so it must not be null; true lists the oldest
                // create time first.
                String sql = "select * from " + "video_information" + " ORDER BY " + "video_file_create_time" + (composeDateAsc ? " ASC" : " DESC");
                cursor = db.rawQuery(sql, null);
                if (cursor == null || cursor.isClosed()) {
                    return videoInfos;
                }
                while (cursor.moveToNext()) {
                    VideoInfo videoInfo = new VideoInfo();
                    String filePath = cursor.getString(cursor.getColumnIndex("video_file_path"));
                    long time = cursor.getLong(cursor.getColumnIndex("video_file_create_time"));
                    int duration = cursor.getInt(cursor.getColumnIndex("video_file_duration"));
                    String thumbPath = cursor.getString(cursor.getColumnIndex("video_file_thumb_path"));
                    String date = cursor.getString(cursor.getColumnIndex("video_file_create_date"));
                    long fileSize = cursor.getLong(cursor.getColumnIndex("video_file_header_id"));
                    long id = cursor.getLong(cursor.getColumnIndex("video_file_id"));
                    String genre = cursor.getString(cursor.getColumnIndex("video_file_genre"));
                    videoInfo.id = id;
                    videoInfo.filePath = filePath;
                    videoInfo.createDate = date;
                    videoInfo.fileSize = fileSize;
                    videoInfo.createTime = time;
                    videoInfo.thumbnailPath = thumbPath;
                    videoInfo.duration = duration;
                    videoInfo.extra = genre;

                    videoInfos.add(videoInfo);
                }
            } catch (SQLiteCantOpenDatabaseException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
            return videoInfos;
        }

        // The calls above under the names the gallery screens and service use. Removing a file
        // from the gallery deletes its row by path or id (put, updateByField, deleteBy*).
        public void addVideo(VideoInfo videoInfo) {
            // Neither this wrapper nor those below is synchronized itself; each relies on the lock
            // taken by the method it calls.
            insertOrUpdate(videoInfo);
        }

        public void saveVideos(CopyOnWriteArrayList<VideoInfo> videoInfos) {
            insertAll(videoInfos);
        }

        public VideoInfo findVideo(String column, String value) {
            return queryOneByColumn(column, value);
        }

        /**
         * queryAll and queryVideos return the same result as queryAllSorted.
         */
        public List<VideoInfo> queryAll(Boolean composeDateAsc) {
            return queryAllSorted(composeDateAsc);
        }

        public List<VideoInfo> queryVideos(Boolean composeDateAsc) {
            return queryAllSorted(composeDateAsc);
        }

        public void deleteBy(String column, String value) {
            deleteByColumn(column, value);
        }

        public void deleteByKey(String column, String value) {
            deleteByColumn(column, value);
        }

        public void put(String column, String value) {
            deleteByColumn(column, value);
        }

        public void updateByField(String column, String value) {
            deleteByColumn(column, value);
        }
    }

}

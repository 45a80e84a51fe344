/*
 * Stores share and upload links for time-lapse videos saved on the device, one row per local file
 * path, in its own SQLite database behind one process-wide instance. init must run first to create
 * the helper, and each read or write then opens the database and closes it in finally.
 * ShareInfo.videoId carries the local path in both directions: toContentValues writes it to
 * local_path and getByLocalPath reads it back from there. Any schema version change drops the
 * table.
 */
package com.dorvania.yicamera.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvania.yicamera.bean.ShareInfo;
import com.syvolin.log.AntsLog;

public class TimelapsedVideoDbManager {

    /**
     * Null until init runs; getByLocalPath and insert use it without a check.
     */
    private TimelapsedVideoDbHelper dbHelper;
    private static TimelapsedVideoDbManager instance;
    /**
     * Once-only flag for init: later contexts are ignored and the first helper is kept.
     */
    private Context context;

    private TimelapsedVideoDbManager() {

    }

    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
            dbHelper = new TimelapsedVideoDbHelper(this.context);
        }
    }

    /**
     * Double-checked creation, so racing threads still end up sharing one instance.
     */
    public static TimelapsedVideoDbManager getInstance() {
        if (instance == null) {
            synchronized (TimelapsedVideoDbManager.class) {
                if (instance == null) {
                    instance = new TimelapsedVideoDbManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the record stored for exactly this path, or null when no row matches. There is at
     * most one such row, because local_path is the primary key.
     */
    public synchronized ShareInfo getByLocalPath(String localPath) {
        ShareInfo shareInfo = null;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery("select * from " + "local_timelapsed_video" + " where " + "local_path"
                    + " = ?", new String[]{localPath});
            if (cursor != null && cursor.moveToFirst()) {
                shareInfo = new ShareInfo();
                // videoId is filled from local_path, the same column that insert writes it into.
                shareInfo.videoId = cursor.getString(cursor.getColumnIndex("local_path"));
                shareInfo.uploadUrl = cursor.getString(cursor.getColumnIndex("upload_url"));
                shareInfo.videoShareUrl = cursor.getString(cursor.getColumnIndex("video_share_url"));
                shareInfo.downloadUrl = cursor.getString(cursor.getColumnIndex("video_download_url"));
                shareInfo.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
                return shareInfo;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // may be a partly filled record if reading a column failed
            return shareInfo;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns the new row id, or -1 for null input or a caught failure.
     */
    public synchronized long insert(ShareInfo shareInfo) {
        long rowId = -1;
        if (shareInfo == null) {
            return rowId;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // CONFLICT_REPLACE overwrites the row for a path that is already stored, so the latest
            // links for a file win.
            rowId = db.insertWithOnConflict("local_timelapsed_video", null, toContentValues(shareInfo),
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return rowId;
    }

    private ContentValues toContentValues(ShareInfo shareInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("local_path", shareInfo.videoId);
        contentValues.put("video_download_url", shareInfo.downloadUrl);
        contentValues.put("video_share_url", shareInfo.videoShareUrl);
        contentValues.put("upload_url", shareInfo.uploadUrl);
        contentValues.put("create_time", shareInfo.createTime);
        return contentValues;
    }

    private class TimelapsedVideoDbHelper extends SQLiteOpenHelper {

        public TimelapsedVideoDbHelper(Context context) {
            // Version 1. Opening a database stored under another version triggers the
            // drop-and-recreate handlers below.
            super(context, "local_timelapsed_video.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // local_path as primary key is what lets insert replace rows and getByLocalPath find
            // at most one.
            db.execSQL("CREATE TABLE " + "local_timelapsed_video" + "(" +
                    "local_path" + " VARCHAR(100) NOT NULL PRIMARY KEY" +
                    ", " + "upload_url" + " VARCHAR(100)" +
                    ", " + "video_share_url" + " VARCHAR(100)" +
                    ", " + "create_time" + " INTEGER" +
                    ", " + "video_download_url" + " VARCHAR(100)" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("TimelapsedVideoDbManager", "onUpgrade from "
                        + oldVersion + " to " + newVersion);
                // A version change drops the table and recreates it empty, so every stored link is
                // lost.
                db.execSQL("drop table if exists local_timelapsed_video;");
                onCreate(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("TimelapsedVideoDbManager", "onDowngrade from "
                        + oldVersion + " to " + newVersion);
                // A downgrade is treated the same way as an upgrade and also empties the table.
                db.execSQL("drop table if exists local_timelapsed_video;");
                onCreate(db);
            }
        }
    }
}

/*
 * Caches time-lapse records in a local SQLite table named timelapsed, keyed by record id, behind
 * one process-wide instance. init must run before any other call, because it creates the helper
 * that every data method opens a database from. Writers turn each TimelapsedPhotography into
 * columns with toContentValues and replace any row that has the same id, while queryPhotographs
 * maps the columns back using the same pairing. Every data method is synchronized on the instance,
 * opens the database itself and closes it in finally. Caught failures are only logged, never
 * rethrown.
 */
package com.dorvania.yicamera.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvania.yicamera.bean.TimelapsedPhotography;
import com.dorvania.yicamera.util.TimeUtil;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TimelapsedDbManager {

    /**
     * Null until init runs, and every data method dereferences it without a check, so none of them
     * works before init.
     */
    private TimelapsedDbHelper dbHelper;
    private static TimelapsedDbManager instance;
    /**
     * Also serves as the once-only flag for init: after the first call, later contexts are ignored
     * and the first helper is kept.
     */
    private Context context;

    /**
     * Private, so the only instance is the one handed out by getInstance.
     */
    private TimelapsedDbManager() {

    }

    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
            dbHelper = new TimelapsedDbHelper(this.context);
        }
    }

    /**
     * Double-checked creation: the unlocked test skips the lock once the instance exists, and the
     * second test inside the lock stops two racing threads from each building one.
     */
    public static TimelapsedDbManager getInstance() {
        if (instance == null) {
            synchronized (TimelapsedDbManager.class) {
                if (instance == null) {
                    instance = new TimelapsedDbManager();
                }
            }
        }
        return instance;
    }

    /**
     * Some column names differ from field names: devUid goes to uid, filePath to video_local_path
     * and downloadedSize to video_size. queryPhotographs must read them back with the same
     * pairing.
     */
    private ContentValues toContentValues(TimelapsedPhotography video) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", video.id);
        contentValues.put("start_time", video.startTime);
        contentValues.put("create_time", video.createTime);
        contentValues.put("update_time", video.updateTime);
        contentValues.put("end_time", video.endTime);
        contentValues.put("enable", video.enable);
        contentValues.put("duration", video.duration);
        contentValues.put("video_play_url", video.videoPlayUrl);
        contentValues.put("user_id", video.userId);
        contentValues.put("state", video.state);
        contentValues.put("uid", video.devUid);
        contentValues.put("type", video.type);
        // Stored as 1 or 0 because the column is INTEGER; the read side treats only 1 as true.
        contentValues.put("is_clicked", video.isClicked ? 1 : 0);
        contentValues.put("download_state", video.downloadState);
        contentValues.put("download_progress", video.downloadProgress);
        contentValues.put("video_local_path", video.filePath);
        contentValues.put("video_size", video.downloadedSize);
        return contentValues;
    }

    public synchronized void insertAll(List<TimelapsedPhotography> videoList) {
        // Returns before opening the database, so an empty list costs nothing.
        if (videoList == null || videoList.isEmpty()) {
            return;
        }

        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            // One transaction covers the whole list: either every row is written, or, when an
            // exception skips setTransactionSuccessful, endTransaction rolls all of them back.
            db.beginTransaction();

            for (TimelapsedPhotography timelapsedVideo : videoList) {
                // CONFLICT_REPLACE makes a record whose id is already stored overwrite the old row
                // instead of failing on the primary key, so the same item can be written again.
                db.insertWithOnConflict("timelapsed", null, toContentValues(timelapsedVideo), SQLiteDatabase.CONFLICT_REPLACE);
            }

            db.setTransactionSuccessful();
        } catch (SQLiteFullException e) {
            e.printStackTrace();
        } catch (SQLiteCantOpenDatabaseException e2) {
            e2.printStackTrace();
        } finally {
            // db stays null when getWritableDatabase itself threw; in that case there is no
            // transaction to end.
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    public synchronized void insert(TimelapsedPhotography video) {
        if (video == null) {
            return;
        }

        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();
            // Single-row write with no transaction, replacing any row that has the same id.
            db.insertWithOnConflict("timelapsed", null, toContentValues(video), SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteFullException e) {
            e.printStackTrace();
        } catch (SQLiteCantOpenDatabaseException e2) {
            e2.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * 获取警报日期列表
     */
    public synchronized List<String> getAlertDays(List<String> uidList) {
        // Returns the distinct calendar days, as formatted by TimeUtil.formatDate, on which any of
        // the given devices has a stored record. Empty input or any exception yields an empty
        // list.
        Cursor cursor = null;
        SQLiteDatabase db = null;
        List<String> historyEventsAlertDay = new ArrayList<>();
        if (uidList == null || uidList.isEmpty()) {
            return historyEventsAlertDay;
        }

        StringBuilder whereCondition = new StringBuilder();
        whereCondition.append("(");
        // Adds one placeholder per uid and then strips the trailing comma. For three uids the loop
        // yields "(?,?,?," and the result is "(?,?,?)".
        for (int i = 0; i < uidList.size(); i++) {
            whereCondition.append("?,");
        }
        whereCondition.deleteCharAt(whereCondition.length() - 1);
        whereCondition.append(")");
        String sql = "select create_time from timelapsed" + " where uid in " + whereCondition.toString();
        logSql(sql);
        try {
            db = dbHelper.getReadableDatabase();

            Set<String> eventDays = new HashSet<>();
            cursor = db.rawQuery(sql, uidList.toArray(new String[0]));
            while (cursor.moveToNext()) {
                // create_time is read as seconds and multiplied by 1000 to get the milliseconds
                // that formatDate takes. The set keeps one entry per day, so ten records from the
                // same day give a single date.
                eventDays.add(TimeUtil.formatDate(Long.parseLong(cursor.getString(0)) * 1000L));
            }
            // The list is built from a HashSet, so the days come in no set order. It is assigned
            // only after the loop, so an exception midway still returns the empty list.
            historyEventsAlertDay = new ArrayList<>(eventDays);
        } catch (Exception e) {
            AntsLog.d("TimelapsedDbManager", "getAlertDays throw exception:" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return historyEventsAlertDay;
    }

    public synchronized void deleteAll(List<TimelapsedPhotography> videoList) {
        if (videoList == null || videoList.isEmpty()) {
            return;
        }

        SQLiteDatabase db = null;

        try {
            db = dbHelper.getWritableDatabase();

            StringBuilder whereCondition = new StringBuilder();
            List<String> ids = new ArrayList<>();
            whereCondition.append("(");
            for (TimelapsedPhotography event : videoList) {
                whereCondition.append("?,");
                // Ids bind to the placeholders in list order. Rows are matched on id alone,
                // whatever their uid, and an id that is not stored simply matches nothing.
                ids.add(event.id);
            }
            whereCondition.deleteCharAt(whereCondition.length() - 1);
            whereCondition.append(")");
            String sql = "delete from timelapsed" + " where id in " + whereCondition.toString();

            logSql(sql);
            db.execSQL(sql, ids.toArray());
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * True only when one row matches both the device uid and the record id; an id stored under
     * another uid gives false.
     */
    public synchronized boolean isExist(String uid, String videoId) {
        boolean isExist = false;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            String sql = "select * from timelapsed where uid = ? and id = ?";
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, new String[]{uid, videoId});
            if (cursor != null && cursor.moveToFirst()) {
                isExist = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return isExist;
    }

    public synchronized List<TimelapsedPhotography> queryPhotographs(long startTime, long endTime, int startIndex, int endIndex, List<String> uidList) {
        // Returns records newest first by create_time, with the same column-to-field pairing as
        // toContentValues.
        List<TimelapsedPhotography> videos = new ArrayList<>();
        if (uidList == null || uidList.isEmpty()) {
            return videos;
        }

        StringBuilder whereCondition = new StringBuilder();
        whereCondition.append("(");
        for (int i = 0; i < uidList.size(); i++) {
            whereCondition.append("?,");
        }
        whereCondition.deleteCharAt(whereCondition.length() - 1);
        whereCondition.append(")");

        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            if (uidList != null && !uidList.isEmpty()) {
                db = dbHelper.getReadableDatabase();

                String sql;
                String[] selectionArgs = null;
                // When endTime is above zero, only rows of the listed uids with create_time in
                // startTime..endTime inclusive are kept. When endTime is zero or below, neither
                // filter applies and rows of every device are returned.
                if (endTime > 0) {
                    sql = " select * from timelapsed" + " where uid in " + whereCondition.toString()
                            + " and create_time >= " + startTime + " and create_time <= " + endTime;
                    selectionArgs = uidList.toArray(new String[0]);
                } else {
                    sql = " select * from timelapsed";
                }
                sql += " order by create_time desc ";

                // Paging applies only when both indexes differ from -1. For example, startIndex 20
                // and endIndex 40 give "limit 20 offset 20", which is the 21st to 40th newest
                // rows, so endIndex is exclusive.
                if (startIndex != -1 && endIndex != -1) {
                    sql += " limit " + (endIndex - startIndex) + " offset " + startIndex;
                }
                logSql(sql);

                // selectionArgs stays null in the unfiltered branch, which has no placeholders.
                cursor = db.rawQuery(sql, selectionArgs);
                if (cursor != null && !cursor.isClosed()) {
                    while (cursor.moveToNext()) {
                        TimelapsedPhotography timelapsedPhotography = new TimelapsedPhotography();
                        // Columns are looked up by name, so their order in onCreate does not
                        // matter here.
                        timelapsedPhotography.id = cursor.getString(cursor.getColumnIndex("id"));
                        timelapsedPhotography.createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
                        timelapsedPhotography.startTime = cursor.getLong(cursor.getColumnIndex("start_time"));
                        timelapsedPhotography.updateTime = cursor.getLong(cursor.getColumnIndex("update_time"));
                        timelapsedPhotography.endTime = cursor.getLong(cursor.getColumnIndex("end_time"));
                        timelapsedPhotography.duration = cursor.getLong(cursor.getColumnIndex("duration"));
                        timelapsedPhotography.enable = cursor.getInt(cursor.getColumnIndex("enable"));
                        timelapsedPhotography.state = cursor.getInt(cursor.getColumnIndex("state"));
                        timelapsedPhotography.type = cursor.getInt(cursor.getColumnIndex("type"));
                        timelapsedPhotography.userId = cursor.getString(cursor.getColumnIndex("user_id"));
                        timelapsedPhotography.devUid = cursor.getString(cursor.getColumnIndex("uid"));
                        timelapsedPhotography.isClicked = cursor.getInt(cursor.getColumnIndex("is_clicked")) == 1;
                        timelapsedPhotography.downloadState = cursor.getInt(cursor.getColumnIndex("download_state"));
                        timelapsedPhotography.downloadProgress = cursor.getInt(cursor.getColumnIndex("download_progress"));
                        timelapsedPhotography.videoPlayUrl = cursor.getString(cursor.getColumnIndex("video_play_url"));
                        timelapsedPhotography.filePath = cursor.getString(cursor.getColumnIndex("video_local_path"));
                        timelapsedPhotography.downloadedSize = cursor.getLong(cursor.getColumnIndex("video_size"));
                        videos.add(timelapsedPhotography);
                    }
                }
            }
        } catch (Exception e) {
            // Records read before the exception stay in the returned list.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return videos;
    }

    public synchronized void retireOutOfDate() {
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Deletes every row at or before getDefaultStartTime divided by 1000, which puts it in
            // the same seconds unit as create_time. TimelapsedSyncFromServer derives its initial
            // latestSyncTime from the same cut-off.
            String sql = "delete from timelapsed" + " where create_time <= " + TimelapsedPhotography.getDefaultStartTime() / 1000;

            logSql(sql);
            db.execSQL(sql);
        } catch (Exception e) {
            AntsLog.d("TimelapsedDbManager", "retireOutOfDate throw exception:" + e.getMessage());
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    private void logSql(String sql) {
        AntsLog.d("TimelapsedDbManager", "sql: " + sql);
    }

    private class TimelapsedDbHelper extends SQLiteOpenHelper {

        public TimelapsedDbHelper(Context context) {
            // Version 4. Opening a database stored under any other version runs onUpgrade or
            // onDowngrade below.
            super(context, "timelapsed.db", null, 4);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is the primary key, which is what makes the CONFLICT_REPLACE writes overwrite
            // rows instead of adding duplicates.
            db.execSQL("CREATE TABLE timelapsed(id VARCHAR(50) NOT NULL PRIMARY KEY, start_time INTEGER " +
                    ",create_time INTEGER " +
                    ",update_time INTEGER " +
                    ",end_time INTEGER " +
                    ",enable INTEGER " +
                    ",duration INTEGER " +
                    ", video_play_url VARCHAR(100) " +
                    ", user_id VARCHAR(20) " +
                    ", state INTEGER " +
                    ", uid VARCHAR(20)" +
                    ", video_local_path VARCHAR(100)" +
                    ", type INTEGER " +
                    ", video_size INTEGER " +
                    ", is_clicked INTEGER " +
                    ", download_state INTEGER " +
                    ", download_progress INTEGER);"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("TimelapsedDbManager", "onUpgrade from " + oldVersion + " to " + newVersion);
                // Any version change drops the table and recreates it empty, so every cached
                // record is lost.
                db.execSQL("drop table if exists timelapsed;");
                onCreate(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("TimelapsedDbManager", "onDowngrade from " + oldVersion + " to " + newVersion);
                // Same as an upgrade: an older schema number also empties the table.
                db.execSQL("drop table if exists timelapsed;");
                onCreate(db);
            }
        }
    }
}

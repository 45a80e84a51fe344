/*
 * Stores camera cloud recording entries as rows of a local SQLite table. Callers call init once
 * with a Context, then use the shared instance from getInstance. Each data method opens the
 * database through the helper, runs one statement or query, and closes it again. Exceptions raised
 * while touching the database are logged and swallowed, so callers see an unchanged table, an
 * empty list or a false result instead.
 */
package com.dorvania.yicamera.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvania.yicamera.bean.MessageRecord;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class CloudRecordDbManager {
    private static final String tag = CloudRecordDbManager.class.getSimpleName();
    private static CloudRecordDbManager instance;
    /**
     * Null until init runs; each data method uses it inside its try block, so a call before init
     * is only logged.
     */
    private CloudRecordOpenHelper dbHelper;

    /**
     * Only the first call creates the helper; later calls, even with another Context, keep the
     * first one.
     */
    public void init(Context context) {
        if (dbHelper == null) {
            dbHelper = new CloudRecordOpenHelper(context);
        }
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances; it does not call init.
     */
    public synchronized static CloudRecordDbManager getInstance() {
        if (instance == null) {
            instance = new CloudRecordDbManager();
        }
        return instance;
    }

    /**
     * Null records are ignored. Bean fields go to columns with other names, for example deviceName
     * to user_id_with_area and timestamp to create_time; queryAllRecords reads them back through
     * the same mapping. _id is left out, so SQLite assigns it.
     */
    public void insertRecord(MessageRecord record) {
        if (record != null) {
            AntsLog.d(tag, "insertRecord");
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("dev_uid", record.deviceUid);
                cv.put("user_id_with_area", record.deviceName);
                cv.put("video_url", record.title);
                cv.put("file_path", record.url);
                cv.put("start_time", record.startTime);
                cv.put("end_time", record.endTime);
                cv.put("create_time", record.timestamp);
                cv.put("timezone_id", record.thumbnail);
                cv.put("size", record.status);
                cv.put("progress", record.level);
                cv.put("status", record.count);
                cv.put("cloud_type", record.channel);
                cv.put("group_id", record.content);
                // SQLiteDatabase.insert reports a failed row by returning -1 rather than throwing,
                // so such a failure never reaches the catch block.
                db.insert("cloud_record", null, cv);
                db.close();
            } catch (Exception e) {
                AntsLog.d(tag, "insertRecord throw exception:" + e.getMessage());
            }
        }
    }

    /**
     * Rewrites every column except dev_uid, user_id_with_area and create_time. The row is found by
     * dev_uid and create_time, so deviceUid and timestamp must equal the inserted values; if no
     * row matches, nothing changes.
     */
    public void updateRecord(MessageRecord record) {
        if (record != null) {
            AntsLog.d(tag, "updateRecord");
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues cv = new ContentValues();
                cv.put("video_url", record.title);
                cv.put("file_path", record.url);
                cv.put("start_time", record.startTime);
                cv.put("end_time", record.endTime);
                cv.put("timezone_id", record.thumbnail);
                cv.put("size", record.status);
                cv.put("progress", record.level);
                cv.put("status", record.count);
                cv.put("cloud_type", record.channel);
                cv.put("group_id", record.content);
                // The UID is bound as an argument while the long timestamp is written into the
                // clause, so timestamp 1700 gives "dev_uid = ? and create_time = 1700".
                db.update("cloud_record", cv, "dev_uid = ? and create_time = " + record.timestamp, new String[]{record.deviceUid});
                db.close();
            } catch (Exception e) {
                AntsLog.d(tag, "updateRecord throw exception:" + e.getMessage());
            }
        }
    }

    /**
     * 根据 user_id_with_area 查询云录制记录，按创建时间倒序
     */
    public List<MessageRecord> queryAllRecords(String userIdWithArea) {
        // If the query fails part-way, rows added before the failure are still returned.
        List<MessageRecord> records = new ArrayList<>();
        String sql = "select * from cloud_record where user_id_with_area = ? order by create_time desc";
        AntsLog.d(tag, "queryAllRecords sql:" + sql);
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.rawQuery(sql, new String[]{userIdWithArea});
            while (c.moveToNext()) {
                MessageRecord record = new MessageRecord();
                // The row id travels back in the type field; deleteRecords reads it from there.
                record.type = c.getInt(c.getColumnIndex("_id"));
                record.deviceName = c.getString(c.getColumnIndex("user_id_with_area"));
                record.deviceUid = c.getString(c.getColumnIndex("dev_uid"));
                record.count = c.getInt(c.getColumnIndex("status"));
                record.channel = c.getInt(c.getColumnIndex("cloud_type"));
                record.content = c.getString(c.getColumnIndex("group_id"));
                record.title = c.getString(c.getColumnIndex("video_url"));
                record.url = c.getString(c.getColumnIndex("file_path"));
                record.thumbnail = c.getString(c.getColumnIndex("timezone_id"));
                record.startTime = c.getLong(c.getColumnIndex("start_time"));
                record.endTime = c.getLong(c.getColumnIndex("end_time"));
                record.timestamp = c.getLong(c.getColumnIndex("create_time"));
                record.status = c.getInt(c.getColumnIndex("size"));
                record.level = c.getInt(c.getColumnIndex("progress"));
                records.add(record);
            }
            c.close();
            db.close();
        } catch (Exception e) {
            AntsLog.d(tag, "queryAllRecords throw exception:" + e.getMessage());
        }
        return records;
    }

    /**
     * Deletes the rows whose _id equals each record's type, as filled in by queryAllRecords. A
     * null or empty list deletes nothing and returns true; false comes only when executing the
     * statement throws.
     */
    public boolean deleteRecords(List<MessageRecord> list) {
        AntsLog.d(tag, "deleteRecord: " + list);
        boolean isSuccess = true;
        if (list != null && list.size() != 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("(");
            for (MessageRecord record : list) {
                // Each id is quoted and followed by a comma, and the last comma is removed next,
                // so ids 4 and 9 give "_id in ('4','9')"; SQLite converts the quoted text to match
                // the integer column.
                sb.append("'" + record.type + "',");
            }
            sb.deleteCharAt(sb.length() - 1);
            String sql = "delete from cloud_record where _id in " + sb.append(")");
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.execSQL(sql);
                db.close();
            } catch (Exception e) {
                AntsLog.d(tag, "deleteRecord throw exception:" + e.getMessage());
                isSuccess = false;
            }
            AntsLog.d(tag, "deleteRecord sql:" + sql);
        }
        return isSuccess;
    }

    /**
     * Any version change, up or down, drops cloud_record and recreates it empty, so stored records
     * are discarded rather than migrated.
     */
    private class CloudRecordOpenHelper extends SQLiteOpenHelper {

        private final static int DBVersion = 3;
        private final static String DB_NAME = "cloud_record.db";

        public CloudRecordOpenHelper(Context context) {
            super(context, DB_NAME, null, DBVersion);

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE cloud_record(_id INTEGER NOT NULL PRIMARY KEY , user_id_with_area VARCHAR(32), " +
                    "dev_uid VARCHAR(32), file_path VARCHAR(128), video_url VARCHAR(128), start_time INTEGER(8), create_time INTEGER(8), " +
                    "end_time INTEGER(8), timezone_id VARCHAR(64) , size INTEGER(4), progress INTEGER, cloud_type INTEGER, group_id VARCHAR(128), status INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d(tag, "onUpgrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists cloud_record");
                onCreate(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d(tag, "onDowngrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists cloud_record");
                onCreate(db);
            }
        }
    }

}

/*
 * Keeps per-record traffic figures in a local SQLite table behind a lazily created singleton, and
 * init must run first to build the private TrafficDbHelper that owns the schema. Each public
 * method gets the database from the helper, runs one insert, query or delete, and closes it again,
 * so no connection is held between calls. Failures inside the try blocks are logged and become a
 * default result: nothing saved, 0.0, false or an empty list.
 */
package com.dorvania.yicamera.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvania.yicamera.bean.StorageInfo;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据缓存管理类
 */
public class LocalCacheManager {

    private static LocalCacheManager instance;
    /**
     * Stays null until init is called, and every data method dereferences it, so calling one
     * before init throws a NullPointerException. Only saveTraffic catches and logs it.
     */
    private TrafficDbHelper dbHelper;

    private LocalCacheManager() {

    }

    public void init(Context context) {
        // Later calls keep the first helper, so the context passed first is the one the database
        // stays bound to.
        if (dbHelper == null) {
            dbHelper = new TrafficDbHelper(context);
        }
    }

    public static LocalCacheManager getInstance() {
        if (instance == null) {
            instance = new LocalCacheManager();
        }
        return instance;
    }

    public void saveTraffic(StorageInfo trafficInfo) {
        AntsLog.d("TrafficDbManager", "updateOrInsertTrafficInfo: " + trafficInfo);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            // StorageInfo fields map onto columns by position, not by name: name is the primary
            // key, path and type fill mUid and mDid, totalSize is the time, usage the megabytes
            // and status the wifi flag.
            cv.put(TrafficDbHelper.TABLE_ID, trafficInfo.name);
            cv.put(TrafficDbHelper.TABLE_UID, trafficInfo.path);
            cv.put(TrafficDbHelper.TABLE_DID, trafficInfo.type);
            cv.put(TrafficDbHelper.TABLE_TIME, trafficInfo.totalSize);
            cv.put(TrafficDbHelper.TABLE_MB, trafficInfo.usage);
            cv.put(TrafficDbHelper.TABLE_WIFI, trafficInfo.status);

            // CONFLICT_REPLACE makes this an upsert, so a row with the same name key is replaced
            // and each name keeps only its latest values.
            db.insertWithOnConflict(TrafficDbHelper.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            db.close();
        } catch (Exception e) {
            AntsLog.d("TrafficDbManager", "updateOrInsertTrafficInfo throw exception:" + e.getMessage());
        }
    }

    /**
     * 获取指定记录的流量
     */
    public double getCurrentTraffic(StorageInfo trafficInfo) {
        // Opened outside the try, so a failure to open reaches the caller instead of being logged.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The name is bound as a parameter while status is written into the SQL text, and a row
        // must match both.
        String sql = "select " + TrafficDbHelper.TABLE_MB + " from " + TrafficDbHelper.TABLE_NAME + " where " + TrafficDbHelper.TABLE_ID + " = ? and " + TrafficDbHelper.TABLE_WIFI + " = " + trafficInfo.status;
        AntsLog.d("TrafficDbManager", "getCurrentTraffic sql :" + sql);

        // Stays 0.0 when no row matches or the query throws, so an absent record reads the same as
        // a zero one.
        double mb = 0.0;
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(trafficInfo.name)});
            if (cursor.moveToFirst()) {
                mb = cursor.getDouble(cursor.getColumnIndex(TrafficDbHelper.TABLE_MB));
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            AntsLog.d("TrafficDbManager", "getCurrentTraffic throw exception:" + e.getMessage());
        }
        return mb;
    }

    /**
     * 清理从startTime---endtTime的流量
     */
    public boolean deleteTraffic(long startTime, long endTime) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Both bounds are inclusive against mTime, and rows of every name and connection type in
        // the range are removed.
        String sql = "delete from " + TrafficDbHelper.TABLE_NAME + " where " + TrafficDbHelper.TABLE_TIME + " >= " + startTime + " and " + TrafficDbHelper.TABLE_TIME + " <= " + endTime;
        AntsLog.d("TrafficDbManager", "deleteTraffic sql :" + sql);
        // Only an exception from execSQL or close makes this false, so deleting zero rows still
        // returns true.
        boolean isSuccess = true;
        try {
            db.execSQL(sql);
            db.close();
        } catch (Exception e) {
            isSuccess = false;
            AntsLog.d("TrafficDbManager", "deleteTraffic throw exception:" + e.getMessage());
        }
        return isSuccess;
    }

    /**
     * 获取uid从startTime---endTime,并且连接方式为wifi或者mobile的流量
     */
    public List<StorageInfo> getDaysTraffic(long startTime, long endTime, int isWifi, String uid) {
        List<StorageInfo> trafficInfoList = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Besides the inclusive time window and the connection type, the key only has to contain
        // uid somewhere, because it is matched with LIKE and % on both sides.
        String sql = "select * from " + TrafficDbHelper.TABLE_NAME + " where " + TrafficDbHelper.TABLE_TIME + " >= " + startTime + " and " + TrafficDbHelper.TABLE_TIME + " <= " + endTime + " and " + TrafficDbHelper.TABLE_WIFI + " = " + isWifi + " and " + TrafficDbHelper.TABLE_ID + " like ?";
        AntsLog.d("TrafficDbManager", "getDaysTraffic sql :" + sql);
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{"%" + uid + "%"});
            // The key column is not read back, so name stays unset in each returned StorageInfo.
            while (cursor.moveToNext()) {
                StorageInfo trafficInfo = new StorageInfo();
                trafficInfo.path = cursor.getString(cursor.getColumnIndex(TrafficDbHelper.TABLE_UID));
                trafficInfo.type = cursor.getString(cursor.getColumnIndex(TrafficDbHelper.TABLE_DID));
                trafficInfo.totalSize = cursor.getLong(cursor.getColumnIndex(TrafficDbHelper.TABLE_TIME));
                trafficInfo.usage = cursor.getDouble(cursor.getColumnIndex(TrafficDbHelper.TABLE_MB));
                trafficInfo.status = cursor.getInt(cursor.getColumnIndex(TrafficDbHelper.TABLE_WIFI));
                trafficInfoList.add(trafficInfo);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            AntsLog.d("TrafficDbManager", "getDaysTraffic throw exception:" + e.getMessage());
        }
        return trafficInfoList;
    }

    private class TrafficDbHelper extends SQLiteOpenHelper {
        static final String TABLE_NAME = "traffic";

        static final String TABLE_ID = "_id"; // String 不能为空
        static final String TABLE_UID = "mUid"; // String
        static final String TABLE_DID = "mDid"; // String
        static final String TABLE_TIME = "mTime"; // long
        static final String TABLE_MB = "mMB"; // double
        static final String TABLE_WIFI = "isWifi"; // int

        private static final String DATABASE_NAME = "traffic.db";
        private static final int DATABASE_VERSION = 2;

        TrafficDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "CREATE TABLE " + TABLE_NAME + "(" + TABLE_ID + " VARCHAR(50) NOT NULL PRIMARY KEY, "
                    + TABLE_UID + " VARCHAR(20) NULL, "
                    + TABLE_DID + " VARCHAR(30) NULL, "
                    + TABLE_TIME + " INTEGER(8) NULL, "
                    + TABLE_MB + " DOUBLE, "
                    + TABLE_WIFI + " INTEGER)";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and rebuilds it empty, so stored traffic is lost
            // rather than migrated. onDowngrade does the same when the version goes down.
            if (oldVersion != newVersion) {
                AntsLog.d("TrafficDbManager", "onUpgrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists " + TABLE_NAME);
                onCreate(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("TrafficDbManager", "onDowngrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists " + TABLE_NAME);
                onCreate(db);
            }
        }
    }
}

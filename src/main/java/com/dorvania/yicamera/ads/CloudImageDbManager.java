/*
 * Stores cloud image records in a local SQLite table so they can be listed by device, day and time
 * without a server call, with one row per CachedImage keyed by its name. A process-wide singleton
 * holds a helper that only init creates. Until init runs with a Context, each method hits a null
 * dbHelper inside its try block and returns its failure value. Every operation opens the database,
 * does its work and closes it in finally, so no connection stays open between calls. The two batch
 * writes each run in one transaction, and reads map columns back onto the same CachedImage fields
 * the writes took them from.
 */
package com.dorvania.yicamera.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.CachedImage;
import com.dorvania.yicamera.util.TimeUtil;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class CloudImageDbManager {
    private static final String CLOUD_IMAGE_DB_FILE_NAME = "cloud_image.db";
    /**
     * Raising this number makes the helper's onUpgrade run on the next open, which drops the table
     * and rebuilds it empty.
     */
    private static final int CLOUD_IMAGE_DB_VERSION = 2;
    private static final String CLOUD_IMAGE_TABLE_NAME = "cloud_image";
    /**
     * The primary key is a text column holding CachedImage.name, not an autoincrement integer, so
     * adding an image with a name already stored replaces that row.
     */
    private static final String CLOUD_IMAGE_COLUMN_ID = "_id";
    private static final String CLOUD_IMAGE_COLUMN_UID = "uid";
    private static final String CLOUD_IMAGE_COLUMN_URL = "image_url";
    private static final String CLOUD_IMAGE_COLUMN_PASSWORD = "image_password";
    private static final String CLOUD_IMAGE_COLUMN_CREATE_TIME = "create_time";
    private static final String CLOUD_IMAGE_COLUMN_HEADER_ID = "header_id";
    private static final String CLOUD_IMAGE_COLUMN_EXPIRE_TIME = "expire_time";
    /**
     * Derived text, never set directly: each write fills it from TimeUtil.formatDate(create_time)
     * so that getImageDays can group rows by day in SQL.
     */
    private static final String CLOUD_IMAGE_COLUMN_DATE = "image_date";
    private static final String CLOUD_IMAGE_COLUMN_CLOUD_TYPE = "cloud_type";

    private static CloudImageDbManager instance;
    /**
     * Null until init runs; once set it is never replaced.
     */
    private CloudImageDbHelper dbHelper;

    /**
     * Only the first call takes effect; later calls keep the existing helper, even when they pass
     * another Context.
     */
    public void init(Context context) {
        if (dbHelper == null) {
            dbHelper = new CloudImageDbHelper(context);
        }
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each building an instance.
     */
    public static CloudImageDbManager getInstance() {
        if (instance == null) {
            synchronized (CloudImageDbManager.class) {
                if (instance == null) {
                    instance = new CloudImageDbManager();
                }
            }
        }
        return instance;
    }

    /**
     * Inserts the whole list in one transaction, and a row whose _id already exists is replaced as
     * a whole. A null or empty list returns true without opening the database. If any step throws,
     * the transaction ends without being marked successful, so the batch is rolled back and false
     * is returned.
     */
    public boolean addCloudImages(List<CachedImage> cloudImageInfoList) {
        boolean result = true;
        if (cloudImageInfoList != null && !cloudImageInfoList.isEmpty()) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                for (CachedImage cachedImage : cloudImageInfoList) {
                    ContentValues values = new ContentValues();
                    // The field-to-column mapping here (name to _id, prefix to uid, deviceId to
                    // image_url, extra to image_password, height to cloud_type, size to header_id)
                    // must match queryCloudImageList and updateCloudImages, or stored rows come
                    // back in the wrong fields.
                    values.put(CLOUD_IMAGE_COLUMN_ID, cachedImage.name);
                    values.put(CLOUD_IMAGE_COLUMN_UID, cachedImage.prefix);
                    values.put(CLOUD_IMAGE_COLUMN_URL, cachedImage.deviceId);
                    values.put(CLOUD_IMAGE_COLUMN_PASSWORD, cachedImage.extra);
                    values.put(CLOUD_IMAGE_COLUMN_CLOUD_TYPE, cachedImage.height);
                    values.put(CLOUD_IMAGE_COLUMN_CREATE_TIME, cachedImage.time);
                    values.put(CLOUD_IMAGE_COLUMN_EXPIRE_TIME, cachedImage.expireTime);
                    values.put(CLOUD_IMAGE_COLUMN_HEADER_ID, cachedImage.size);
                    // Derived from the same time as create_time, so a row's day and its timestamp
                    // cannot disagree.
                    values.put(CLOUD_IMAGE_COLUMN_DATE, TimeUtil.formatDate(cachedImage.time));
                    db.insertWithOnConflict(CLOUD_IMAGE_TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                // Must come after the last insert: endTransaction in finally commits only when
                // this has run and otherwise rolls every insert back.
                db.setTransactionSuccessful();
                AntsLog.d("CloudImageDbManager", "addCloudImageList add size " + cloudImageInfoList.size() + " when time is " + System.currentTimeMillis());
            } catch (Exception e) {
                if (e != null) {
                    AntsLog.d("CloudImageDbManager", "addCloudImageList Exception : " + e.toString());
                }
                result = false;
            } finally {
                // db stays null only when getWritableDatabase itself threw, in which case no
                // transaction was begun and there is nothing to end or close.
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
        return result;
    }

    /**
     * Returns the distinct image_date values stored for one uid, ordered by their text ascending,
     * with one entry per group. The result is never null: an error yields the days read so far,
     * possibly none.
     */
    public List<String> getImageDays(String uid) {
        List<String> days = new ArrayList<>();
        String sql = "select " + CLOUD_IMAGE_COLUMN_DATE + ", " + "count(*) from " + CLOUD_IMAGE_TABLE_NAME + " where " + CLOUD_IMAGE_COLUMN_UID + " = ? group by " + CLOUD_IMAGE_COLUMN_DATE + " order by " + CLOUD_IMAGE_COLUMN_DATE + " asc";
        AntsLog.d("CloudImageDbManager", "getImageDays sql:" + sql);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, new String[]{String.valueOf(uid)});
            while (cursor.moveToNext()) {
                days.add(cursor.getString(0));
            }
        } catch (Exception e) {
            if (e != null) {
                AntsLog.d("CloudImageDbManager", "getImageDays Exception :" + e.toString());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return days;
    }

    /**
     * Builds the query from optional parts. The time filter is added only when both bounds are
     * positive, and they are compared directly with create_time, so callers pass milliseconds.
     * Paging is added only when neither index is -1 and endIndex is at least startIndex. For
     * example, indexes 20 and 40 give "limit 20 offset 20". Bounds 0, 0 with indexes 0, 1 and
     * descending order give no time filter and "limit 1 offset 0", which is the newest row for the
     * device.
     */
    public List<CachedImage> queryCloudImageList(String device, long startTime, long endTime, int startIndex, int endIndex, boolean isStartTimeBigger) {
        List<CachedImage> cloudImageInfos = new ArrayList<>();
        String sql = "select * from " + CLOUD_IMAGE_TABLE_NAME + " where " + CLOUD_IMAGE_COLUMN_UID + " = ?";
        if (startTime > 0 && endTime > 0) {
            sql += " and " + CLOUD_IMAGE_COLUMN_CREATE_TIME + " >= " + startTime + " and " + CLOUD_IMAGE_COLUMN_CREATE_TIME + " <= " + endTime;
        }
        sql += " order by " + CLOUD_IMAGE_COLUMN_CREATE_TIME;
        // True gives the oldest rows first and false the newest first. Paging is applied after
        // this order, so the same indexes select different rows in each direction.
        if (isStartTimeBigger) {
            sql += " asc";
        } else {
            sql += " desc";
        }
        if (startIndex != -1 && endIndex != -1 && endIndex >= startIndex) {
            sql += " limit " + (endIndex - startIndex) + " offset " + startIndex;
        }
        AntsLog.d("CloudImageDbManager", "queryCloudImageList sql :" + sql);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, new String[]{String.valueOf(device)});
            while (cursor.moveToNext()) {
                CachedImage cloudImageInfo = new CachedImage();
                // Columns are looked up by name, so the column order of "select *" does not
                // matter.
                cloudImageInfo.name = cursor.getString(cursor.getColumnIndex(CLOUD_IMAGE_COLUMN_ID));
                cloudImageInfo.prefix = cursor.getString(cursor.getColumnIndex(CLOUD_IMAGE_COLUMN_UID));
                cloudImageInfo.deviceId = cursor.getString(cursor.getColumnIndex(CLOUD_IMAGE_COLUMN_URL));
                cloudImageInfo.extra = cursor.getString(cursor.getColumnIndex(CLOUD_IMAGE_COLUMN_PASSWORD));
                cloudImageInfo.time = cursor.getLong(cursor.getColumnIndex(CLOUD_IMAGE_COLUMN_CREATE_TIME));
                cloudImageInfo.height = cursor.getInt(cursor.getColumnIndex(CLOUD_IMAGE_COLUMN_CLOUD_TYPE));
                cloudImageInfo.expireTime = cursor.getLong(cursor.getColumnIndex(CLOUD_IMAGE_COLUMN_EXPIRE_TIME));
                cloudImageInfo.size = cursor.getLong(cursor.getColumnIndex(CLOUD_IMAGE_COLUMN_HEADER_ID));
                cloudImageInfos.add(cloudImageInfo);
            }
            AntsLog.d("CloudImageDbManager", "queryCloudImageList uid:" + device + ", startMillionSeconds:" + startTime + ",endMillionSeconds:" + endTime
                    + ",start:" + startIndex + ",size:" + (endIndex - startIndex) + ",cloudImageInfos size:" + cloudImageInfos.size());
        } catch (Exception e) {
            if (e != null) {
                AntsLog.d("CloudImageDbManager", "queryCloudImageList Exception:" + e.toString());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }

        return cloudImageInfos;
    }

    /**
     * Matches stored rows by _id equal to name and rewrites every other column, including the
     * recomputed image_date. An image with no stored row updates zero rows and is not inserted.
     * Null or empty input, commit and rollback behave as in addCloudImages.
     */
    public boolean updateCloudImages(List<CachedImage> cloudImageInfoList) {
        boolean result = true;
        if (cloudImageInfoList != null && !cloudImageInfoList.isEmpty()) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                String whereClause = CLOUD_IMAGE_COLUMN_ID + " = ?";
                for (CachedImage cachedImage : cloudImageInfoList) {
                    ContentValues values = new ContentValues();
                    values.put(CLOUD_IMAGE_COLUMN_UID, cachedImage.prefix);
                    values.put(CLOUD_IMAGE_COLUMN_URL, cachedImage.deviceId);
                    values.put(CLOUD_IMAGE_COLUMN_PASSWORD, cachedImage.extra);
                    values.put(CLOUD_IMAGE_COLUMN_CREATE_TIME, cachedImage.time);
                    values.put(CLOUD_IMAGE_COLUMN_CLOUD_TYPE, cachedImage.height);
                    values.put(CLOUD_IMAGE_COLUMN_EXPIRE_TIME, cachedImage.expireTime);
                    values.put(CLOUD_IMAGE_COLUMN_HEADER_ID, cachedImage.size);
                    values.put(CLOUD_IMAGE_COLUMN_DATE, TimeUtil.formatDate(cachedImage.time));
                    int rows = db.update(CLOUD_IMAGE_TABLE_NAME, values, whereClause, new String[]{String.valueOf(cachedImage.name)});
                    AntsLog.d("CloudImageDbManager", "count:" + rows);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                if (e != null)
                    AntsLog.d("CloudImageDbManager", "updateCloudImageList Exception:" + e.toString());
                result = false;
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
        return result;
    }

    /**
     * Deletes rows whose create_time in milliseconds is before the cutoff; for day 7 the cutoff is
     * the current time minus 604,800,000 ms. An empty uid returns false before the database is
     * opened, and a failed delete also returns false.
     */
    public boolean retireOutOfDate(String uid, int day) {
        if (TextUtils.isEmpty(uid)) {
            return false;
        }
        boolean result = false;
        SQLiteDatabase db = null;
        try {
            // The cutoff is the current time minus day days, computed as a long in milliseconds.
            String sql = "delete from " + CLOUD_IMAGE_TABLE_NAME + " where " + CLOUD_IMAGE_COLUMN_CREATE_TIME + " < " + (System.currentTimeMillis() - day * 60L * 60 * 24 * 1000);
            db = dbHelper.getWritableDatabase();
            db.execSQL(sql);
            result = true;
        } catch (Exception e) {
            if (e != null) {
                AntsLog.d("CloudImageDbManager", "retireOutOfDate Exception:" + e.toString());
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * A null where clause deletes every row, while the table and its schema stay in place.
     */
    public boolean removeAllCloudImages() {
        boolean result = false;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.delete(CLOUD_IMAGE_TABLE_NAME, null, null);
            result = true;
        } catch (Exception e) {
            if (e != null) {
                AntsLog.d("CloudImageDbManager", "removeAllCloudImage Exception:" + e.toString());
            }
        }finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * Opens cloud_image.db at CLOUD_IMAGE_DB_VERSION and creates or rebuilds the single table
     * whenever the stored version differs.
     */
    private class CloudImageDbHelper extends SQLiteOpenHelper {

        public CloudImageDbHelper(Context context) {
            super(context, CLOUD_IMAGE_DB_FILE_NAME, null, CLOUD_IMAGE_DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder builder = new StringBuilder();
            builder.append("CREATE TABLE ").append(CLOUD_IMAGE_TABLE_NAME).append("(")
                    .append(CLOUD_IMAGE_COLUMN_ID).append(" VARCHAR(50) NOT NULL PRIMARY KEY, ")
                    .append(CLOUD_IMAGE_COLUMN_UID).append(" VARCHAR(32), ")
                    .append(CLOUD_IMAGE_COLUMN_URL).append(" VARCHAR(128), ")
                    .append(CLOUD_IMAGE_COLUMN_PASSWORD).append(" VARCHAR(64), ")
                    .append(CLOUD_IMAGE_COLUMN_CREATE_TIME).append(" INTEGER(8), ")
                    .append(CLOUD_IMAGE_COLUMN_HEADER_ID).append(" INTEGER(8), ")
                    .append(CLOUD_IMAGE_COLUMN_EXPIRE_TIME).append(" INTEGER(8), ")
                    .append(CLOUD_IMAGE_COLUMN_DATE).append(" VARCHAR(20) NULL, ")
                    .append(CLOUD_IMAGE_COLUMN_CLOUD_TYPE).append(" INTEGER )");
            db.execSQL(builder.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("CloudImageDbManager", "onUpgrade" + " from " + oldVersion + " to " + newVersion);
                String sqlCreateTable = "drop table if exists " + CLOUD_IMAGE_TABLE_NAME;
                db.execSQL(sqlCreateTable);
                onCreate(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("CloudImageDbManager", "onUpgrade" + " from " + oldVersion + " to " + newVersion);
                String sqlCreateTable = "drop table if exists " + CLOUD_IMAGE_TABLE_NAME;
                db.execSQL(sqlCreateTable);
                onCreate(db);
            }
        }
    }
}

/*
 * Keeps ad records in a local SQLite table and returns them filtered by position and by whether
 * they are live at the current time. init must be given a Context before any data method runs,
 * because it is the only place the helper is created. Every public data method is synchronized on
 * the single instance and opens its own database handle. toContentValues turns an AdsInfo into a
 * row, and queryAdsByPosition rebuilds AdsInfo objects from the cursor column by column. The
 * nested helper owns the schema and recreates an empty table whenever the stored version differs
 * from 3.
 */
package com.dorvania.yicamera.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.gson.AdsInfo;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AdsDbManager {
    /**
     * Set once by the first init call; the helper created then stays in use for the life of the
     * instance.
     */
    private Context context;
    private AdsDbHelper dbHelper;

    private static AdsDbManager instance;

    /**
     * Only the first call has any effect; a later call, even with a different Context, keeps the
     * original helper. The data methods use dbHelper directly, so this must run before any of
     * them.
     */
    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
            dbHelper = new AdsDbHelper(this.context);
        }
    }

    private AdsDbManager() {
    }

    /**
     * Creates the instance lazily; the second null check inside the lock stops two threads that
     * both passed the first check from each building one.
     */
    public static AdsDbManager getInstance() {
        if (instance == null) {
            synchronized (AdsDbManager.class) {
                if (instance == null) {
                    instance = new AdsDbManager();
                }
            }
        }
        return instance;
    }

    /**
     * Maps each AdsInfo field to the column of the same meaning. The id goes into the primary-key
     * column, which is what saveAd's conflict handling matches on.
     */
    private ContentValues toContentValues(AdsInfo adsInfo) {
        ContentValues values = new ContentValues();
        values.put(AdsDbHelper.COLUMN_ID, adsInfo.id);
        values.put(AdsDbHelper.COLUMN_POSITION, adsInfo.position);
        values.put(AdsDbHelper.COLUMN_TYPE, adsInfo.type);
        values.put(AdsDbHelper.COLUMN_ADS_URL, adsInfo.adsUrl);
        values.put(AdsDbHelper.COLUMN_IMG_URL, adsInfo.imgUrl);
        values.put(AdsDbHelper.COLUMN_START_DATE, adsInfo.startDate);
        values.put(AdsDbHelper.COLUMN_EXPIRE_DATE, adsInfo.expireDate);
        values.put(AdsDbHelper.COLUMN_START_TIMESTAMP, adsInfo.startDateTimestamp);
        values.put(AdsDbHelper.COLUMN_EXPIRE_TIMESTAMP, adsInfo.expireDateTimestamp);
        values.put(AdsDbHelper.COLUMN_UPDATE_DATE, adsInfo.updateDate);
        values.put(AdsDbHelper.COLUMN_LOCAL_PATH, adsInfo.localPath);
        values.put(AdsDbHelper.COLUMN_SLIDE_SHOW_INDEX, adsInfo.slideshowIndex);
        return values;
    }

    /**
     * Inserts one ad or overwrites it. With CONFLICT_REPLACE, a row with the same id is removed
     * and this one takes its place, so saving an ad twice leaves a single row with the newer
     * values. A null argument does nothing. Only a failure to open the database is caught and
     * printed; other SQLite errors reach the caller.
     */
    public synchronized void saveAd(AdsInfo adsInfo) {
        if (adsInfo != null) {
            SQLiteDatabase database = null;
            try {
                database = dbHelper.getWritableDatabase();

                database.insertWithOnConflict(AdsDbHelper.TABLE_NAME, null, toContentValues(adsInfo),
                        SQLiteDatabase.CONFLICT_REPLACE);
            } catch (SQLiteCantOpenDatabaseException e) {
                e.printStackTrace();
            } finally {
                if (database != null) {
                    database.close();
                }
            }
        }

    }

    /**
     * Deletes every row whose id is not among the given ads, so the table matches the latest list.
     * For ids 3, 7 and 9 the statement ends in "where id not in ( 3,7,9 )". A null or empty list
     * leaves out the WHERE clause, so the whole table is emptied.
     */
    public synchronized void deleteAdsNotIn(List<AdsInfo> adsInfoList) {
        SQLiteDatabase database = null;
        try {
            String sqlDelete = "delete from " + AdsDbHelper.TABLE_NAME;
            if (adsInfoList != null && !adsInfoList.isEmpty()) {
                sqlDelete += " where id not in ";
                StringBuilder builder = new StringBuilder(" ( ");
                Iterator<AdsInfo> iterator = adsInfoList.iterator();
                while (iterator.hasNext()) {
                    AdsInfo adsInfo = iterator.next();
                    builder.append(adsInfo.id).append(",");
                }
                // The list is non-empty here, so exactly one trailing comma follows the last id
                // and is removed.
                builder.deleteCharAt(builder.length() - 1);
                builder.append(" ) ");
                sqlDelete += builder.toString();
            }
            AntsLog.d("AdsDbManager", " sqlDelete: " + sqlDelete);

            database = dbHelper.getWritableDatabase();
            database.execSQL(sqlDelete);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }

    }

    /**
     * Reads the local image paths of rows whose expiry timestamp is earlier than now, then deletes
     * those same rows, so the caller can remove the files afterwards. Both statements use the same
     * captured time, so a row cannot match one statement and not the other. Returns an empty list
     * when nothing has expired and null if a SQLException is thrown.
     */
    public synchronized List<String> removeExpiredAds() {
        List<String> expiredLocalImgPaths = null;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            long current = System.currentTimeMillis();
            String sqlSelect = "select " + AdsDbHelper.COLUMN_LOCAL_PATH + " from " + AdsDbHelper.TABLE_NAME +
                    " where " +
                    AdsDbHelper.COLUMN_EXPIRE_TIMESTAMP + " < " + current;

            String sqlDelete = "delete from " + AdsDbHelper.TABLE_NAME +
                    " where " +
                    AdsDbHelper.COLUMN_EXPIRE_TIMESTAMP + " < " + current;

            database = dbHelper.getWritableDatabase();
            cursor = database.rawQuery(sqlSelect, null);
            expiredLocalImgPaths = new ArrayList<>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String path =
                            cursor.getString(cursor.getColumnIndex(AdsDbHelper.COLUMN_LOCAL_PATH));
                    // Rows with no saved file add nothing, so the list holds only non-empty paths.
                    if (!TextUtils.isEmpty(path)) {
                        expiredLocalImgPaths.add(path);
                    }
                }
            }
            // The delete runs only after every path has been read from the cursor.
            database.execSQL(sqlDelete);
        } catch (SQLException e) {
            e.printStackTrace();
            expiredLocalImgPaths = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        return expiredLocalImgPaths;
    }

    /**
     * Returns the ads for one position that are live now: expiry strictly after the current time
     * and start at or before it. An ad starting at 1000 and expiring at 2000 is returned at time
     * 1000 but not at time 2000. Position 6 is sorted by slideshow index in ascending order; every
     * other position lists the most recently updated ad first.
     */
    public synchronized List<AdsInfo> queryAdsByPosition(int position) {
        long current = System.currentTimeMillis();
        String querySql = " select * from " + AdsDbHelper.TABLE_NAME
                + " where " + AdsDbHelper.COLUMN_POSITION + " = " + position
                + " and " + AdsDbHelper.COLUMN_EXPIRE_TIMESTAMP + " > " + current
                + " and " + AdsDbHelper.COLUMN_START_TIMESTAMP + " <= " + current;

        if (position == 6) {
            querySql += " order by " + AdsDbHelper.COLUMN_SLIDE_SHOW_INDEX;
        } else {
            querySql += " order by " + AdsDbHelper.COLUMN_UPDATE_DATE + " desc";
        }

        AntsLog.d("AdsDbManager", " querySql: " + querySql);

        // This method catches no exceptions, so a SQLite error here goes to the caller.
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(querySql, null);
        List<AdsInfo> adsInfoList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                AdsInfo adsInfo = new AdsInfo();
                // Columns are looked up by name, so the column order of "select *" does not
                // matter.
                adsInfo.id = cursor.getInt(cursor.getColumnIndex(AdsDbHelper.COLUMN_ID));
                adsInfo.position =
                        cursor.getInt(cursor.getColumnIndex(AdsDbHelper.COLUMN_POSITION));
                adsInfo.type = cursor.getInt(cursor.getColumnIndex(AdsDbHelper.COLUMN_TYPE));
                adsInfo.imgUrl =
                        cursor.getString(cursor.getColumnIndex(AdsDbHelper.COLUMN_IMG_URL));
                adsInfo.adsUrl =
                        cursor.getString(cursor.getColumnIndex(AdsDbHelper.COLUMN_ADS_URL));

                adsInfo.startDate =
                        cursor.getString(cursor.getColumnIndex(AdsDbHelper.COLUMN_START_DATE));
                adsInfo.expireDate =
                        cursor.getString(cursor.getColumnIndex(AdsDbHelper.COLUMN_EXPIRE_DATE));

                adsInfo.startDateTimestamp =
                        cursor.getLong(cursor.getColumnIndex(AdsDbHelper.COLUMN_START_TIMESTAMP));
                adsInfo.expireDateTimestamp =
                        cursor.getLong(cursor.getColumnIndex(AdsDbHelper.COLUMN_EXPIRE_TIMESTAMP));

                adsInfo.updateDate =
                        cursor.getLong(cursor.getColumnIndex(AdsDbHelper.COLUMN_UPDATE_DATE));

                adsInfo.localPath =
                        cursor.getString(cursor.getColumnIndex(AdsDbHelper.COLUMN_LOCAL_PATH));

                adsInfo.slideshowIndex =
                        cursor.getInt(cursor.getColumnIndex(AdsDbHelper.COLUMN_SLIDE_SHOW_INDEX));

                adsInfoList.add(adsInfo);
            }
            cursor.close();
            database.close();
        }
        return adsInfoList;
    }

    /**
     * Owns the ads.db file at schema version 3. The text id column is the primary key, which lets
     * saveAd's replace-on-conflict find an existing ad.
     */
    private class AdsDbHelper extends SQLiteOpenHelper {
        public static final String TABLE_NAME = "ads";
        public static final String COLUMN_ID = "id"; //广告Id
        public static final String COLUMN_POSITION = "position";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_ADS_URL = "ads_url"; //广告点击跳转的URL
        public static final String COLUMN_IMG_URL = "img_url"; //广告图片的URL
        public static final String COLUMN_START_DATE = "start_date"; //起始日期, 字符串形式
        public static final String COLUMN_EXPIRE_DATE = "expire_date"; //到期日期, 字符串形式
        public static final String COLUMN_START_TIMESTAMP = "start_date_timestamp"; //起始日期, 时间戳
        public static final String COLUMN_EXPIRE_TIMESTAMP =
                "expire_date_timestamp"; //到期日期, 时间戳
        public static final String COLUMN_UPDATE_DATE = "update_date"; //广告更新日期, 时间戳
        public static final String COLUMN_LOCAL_PATH = "local_path";
        public static final String COLUMN_SLIDE_SHOW_INDEX = "slide_show_index";
        /**
         * Used by both upgrade and downgrade; neither keeps any rows, and each rebuilds an empty
         * table.
         */
        private final String dropSql = "drop table if exists " + TABLE_NAME + ";";

        public AdsDbHelper(Context context) {
            // Changing this version number causes the next open to call onUpgrade or onDowngrade,
            // and both of those wipe every stored ad.
            super(context, "ads.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder sqlCrate = new StringBuilder();
            // The timestamp and update columns are INTEGER, so the queries compare them
            // numerically with System.currentTimeMillis.
            sqlCrate.append("CREATE TABLE ").append(TABLE_NAME)
                    .append("(")
                    .append(COLUMN_ID).append(" VARCHAR(50) NOT NULL PRIMARY KEY, ")
                    .append(COLUMN_POSITION).append(" INTEGER ,")
                    .append(COLUMN_TYPE).append(" INTEGER ,")
                    .append(COLUMN_ADS_URL).append(" VARCHAR(100) ,")
                    .append(COLUMN_IMG_URL).append(" VARCHAR(100) ,")
                    .append(COLUMN_START_DATE).append(" VARCHAR(20)  ,")
                    .append(COLUMN_EXPIRE_DATE).append(" VARCHAR(20)  ,")
                    .append(COLUMN_START_TIMESTAMP).append(" INTEGER  ,")
                    .append(COLUMN_EXPIRE_TIMESTAMP).append(" INTEGER  ,")
                    .append(COLUMN_UPDATE_DATE).append(" INTEGER  ,")
                    .append(COLUMN_LOCAL_PATH).append(" VARCHAR(100)  ,")
                    .append(COLUMN_SLIDE_SHOW_INDEX).append(" INTEGER")
                    .append(");");
            db.execSQL(sqlCrate.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // SQLiteOpenHelper calls this only when the versions differ; the check also stops a
            // direct call with equal versions from wiping data.
            if (oldVersion != newVersion) {
                AntsLog.d("AdsDbManager",
                        "onUpgrade from " + oldVersion + " to " + newVersion);
                db.execSQL(dropSql);
                onCreate(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Moving to an older version is handled the same way as an upgrade, so it also clears
            // every stored ad.
            if (oldVersion != newVersion) {
                AntsLog.d("AdsDbManager",
                        "onDowngrade from " + oldVersion + " to " + newVersion);
                db.execSQL(dropSql);
                onCreate(db);

            }
        }
    }
}

/*
 * Keeps a local SQLite cache of camera devices in a table named device, turning DeviceInfo objects
 * into rows and rows back into DeviceInfo objects. The single shared instance must get
 * init(Context) before any other call, because every read and write reaches the database through
 * the helper that init creates. Writes build their row in toContentValues, which stores the
 * abilities map as Gson JSON. getAllDevices reverses the mapping column by column and also works
 * out the auto-record flag from the stored cloud values. Bulk writes run inside one transaction
 * that commits only when the loop ends without an escaping exception, while single-row updates and
 * deletes run directly.
 */
package com.dorvania.yicamera.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvania.yicamera.bean.DeviceInfo;
import com.dorvania.yicamera.bean.PushConfig;
import com.dorvania.yicamera.util.TimeUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The instance is created on the first getInstance call, with no locking around the null check.
 */
public class DeviceDbManager {

    /**
     * Set only by init; it stays null until then, so any database method called before init throws
     * NullPointerException.
     */
    private DeviceDbHelper dbHelper;
    private static DeviceDbManager instance;
    /**
     * Also acts as the initialised flag: init does its work only while this is null, so later
     * calls with another Context are ignored.
     */
    private Context context;

    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
            dbHelper = new DeviceDbHelper(this.context);
        }
    }

    private DeviceDbManager() {
    }

    public static DeviceDbManager getInstance() {
        if (instance == null) {
            instance = new DeviceDbManager();
        }
        return instance;
    }

    /**
     * Opens ants.db at schema version 27. Whenever the stored version differs, in either
     * direction, the device table is dropped and rebuilt, so cached rows are thrown away rather
     * than migrated.
     */
    private class DeviceDbHelper extends SQLiteOpenHelper {
        public DeviceDbHelper(Context context) {
            super(context, "ants.db", null, 27);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE columns dev_uid, dev_did, dev_p2pid and show_did are what let
            // insertWithOnConflict with CONFLICT_REPLACE overwrite a device: a new row that
            // clashes on any of them removes the old row. Flags are stored as 0 or 1 in columns
            // declared byte, which SQLite gives numeric affinity.
            db.execSQL("CREATE TABLE device(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    "dev_nickname NVARCHAR(30) NULL, " +
                    "dev_uid VARCHAR(20) UNIQUE, " +
                    "dev_did VARCHAR(20) UNIQUE, " +
                    "dev_p2pid VARCHAR(30) UNIQUE, " +
                    "show_did VARCHAR(20) UNIQUE, " +
                    "view_acc VARCHAR(30) NULL, " +
                    "view_pwd VARCHAR(30) NULL, " +
                    "location VARCHAR(200), " +
                    "private byte," +
                    "public byte," +
                    "share byte," +
                    "my byte," +
                    "type INTEGER," +
                    "tnpServerString VARCHAR(300), " +
                    "tnpLicenseKey VARCHAR(300), " +
                    "latitude DOUBLE, " +
                    "longitude DOUBLE, " +
                    "model VARCHAR(30) NULL, " +
                    "ssid VARCHAR(30) NULL, " +
                    "local_ip VARCHAR(30) NULL, " +
                    "product_id VARCHAR(30) NULL, " +
                    "mac VARCHAR(30) NULL, " +
                    "parent_did VARCHAR(30) NULL, " +
                    "parent_model VARCHAR(30) NULL, " +
                    "time_zone VARCHAR(20) NULL, " +
                    "language VARCHAR(20) NULL, " +
                    "share_type byte, " +
                    "share_count byte, " +
                    "from_user VARCHAR(30) NULL, " +
                    "is_media_encrypted byte, " +
                    "is_verify_code byte, " +
                    "is_set_pin_code byte, " +
                    "online INTEGER, " +
                    "last_online_time INTEGER(8), " +
                    "resolution INTEGER, " +
                    "rssi INTEGER, " +
                    "signal_quality VARCHAR(20) NULL, " +
                    "is_utc INTEGER, " +
                    "talk_mode INTEGER, " +
                    "access_right INTEGER, " +
                    "access_count INTEGER, " +
                    "shared_by INTEGER, " +
                    "shared_time INTEGER, " +
                    "last_access_time INTEGER, " +
                    "group_bind_enable INTEGER, " +
                    "stick_position INTEGER, " +
                    "cloud_start_time INTEGER(8), " +
                    "cloud_end_time INTEGER(8), " +
                    "cloud_service_time INTEGER," +
                    "abilities VARCHAR(1024));");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The rebuild calls onCreate on the same db handle, so the new table exists before the
            // helper finishes opening the database.
            if (oldVersion != newVersion) {
                AntsLog.d("DevicesDbManager", "onUpgrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists device;");
                onCreate(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The default SQLiteOpenHelper.onDowngrade throws; overriding it lets a file written
            // at a higher version open here by rebuilding the table.
            if (oldVersion != newVersion) {
                AntsLog.d("DevicesDbManager", "onDowngrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists device;");
                onCreate(db);
            }
        }
    }

    /**
     * Reads every row and builds one DeviceInfo per row; an empty table gives an empty list. Each
     * value is fetched by column name, so the mapping depends on names, not column order, and a
     * column absent from the table makes getColumnIndex return -1.
     */
    public List<DeviceInfo> getAllDevices() {
        List<DeviceInfo> list = new ArrayList<>();
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select * from device", null);
        if (cursor != null && !cursor.isClosed()) {
            while (cursor.moveToNext()) {
                // _id is the AUTOINCREMENT key and becomes the DeviceInfo key.
                long key = cursor.getLong(cursor.getColumnIndex("_id"));
                String nickName = cursor.getString(cursor.getColumnIndex("dev_nickname"));
                String uid = cursor.getString(cursor.getColumnIndex("dev_uid"));
                String thirdUid = cursor.getString(cursor.getColumnIndex("dev_did"));
                String regionCode = cursor.getString(cursor.getColumnIndex("dev_p2pid"));
                String sn = cursor.getString(cursor.getColumnIndex("show_did"));
                String coverImage = cursor.getString(cursor.getColumnIndex("view_acc"));
                String ipAddress = cursor.getString(cursor.getColumnIndex("view_pwd"));
                // Only a stored 1 reads as true; a NULL column reads as 0 through getInt and so as
                // false.
                boolean isLocal = cursor.getInt(cursor.getColumnIndex("private")) == 1;
                boolean isPublic = cursor.getInt(cursor.getColumnIndex("public")) == 1;
                boolean hasCloud = cursor.getInt(cursor.getColumnIndex("share")) == 1;
                String description = cursor.getString(cursor.getColumnIndex("location"));
                boolean favorite = cursor.getInt(cursor.getColumnIndex("my")) == 1;
                int port = cursor.getInt(cursor.getColumnIndex("type"));
                String password = cursor.getString(cursor.getColumnIndex("tnpServerString"));
                String licenseKey = cursor.getString(cursor.getColumnIndex("tnpLicenseKey"));
                // getDouble gives 0.0 for a NULL value, so a device with no stored position reads
                // as latitude 0, longitude 0.
                double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                String model = cursor.getString(cursor.getColumnIndex("model"));
                String ssid = cursor.getString(cursor.getColumnIndex("local_ip"));
                String productId = cursor.getString(cursor.getColumnIndex("product_id"));
                String mac = cursor.getString(cursor.getColumnIndex("mac"));
                String parentDid = cursor.getString(cursor.getColumnIndex("parent_did"));
                String parentModel = cursor.getString(cursor.getColumnIndex("parent_model"));
                String timeZone = cursor.getString(cursor.getColumnIndex("time_zone"));
                String language = cursor.getString(cursor.getColumnIndex("language"));
                boolean shared = cursor.getInt(cursor.getColumnIndex("is_media_encrypted")) == 1;
                boolean upgradeAvailable = cursor.getInt(cursor.getColumnIndex("is_verify_code")) == 1;
                int visible = cursor.getInt(cursor.getColumnIndex("is_set_pin_code"));
                int nonStandard = cursor.getInt(cursor.getColumnIndex("shared_by"));
                int cloudStatus = cursor.getInt(cursor.getColumnIndex("shared_time"));
                int bindStatus = cursor.getInt(cursor.getColumnIndex("last_access_time"));
                boolean shareWithOthers = cursor.getInt(cursor.getColumnIndex("is_utc")) == 1;
                boolean shared2 = cursor.getInt(cursor.getColumnIndex("group_bind_enable")) == 1;
                int modelCode = cursor.getInt(cursor.getColumnIndex("access_right"));
                int shareType = cursor.getInt(cursor.getColumnIndex("share_type"));
                int deviceType = cursor.getInt(cursor.getColumnIndex("share_count"));
                String region = cursor.getString(cursor.getColumnIndex("from_user"));
                int sensorType = cursor.getInt(cursor.getColumnIndex("access_count"));
                int usageCount = cursor.getInt(cursor.getColumnIndex("stick_position"));
                // The arguments are positional, with null in second place; many of them are
                // Strings or ints of the same type, so a swap in this list still compiles and
                // quietly moves values between fields.
                DeviceInfo deviceInfo = new DeviceInfo(key, null, nickName, uid, thirdUid, regionCode, sn, description, coverImage, ipAddress, isLocal, isPublic, hasCloud, favorite, port,
                        password, licenseKey, latitude, longitude, model, ssid, productId, mac, parentDid, parentModel, shared, upgradeAvailable, visible,
                        timeZone, language, shareType, deviceType, region, shareWithOthers, modelCode, sensorType, nonStandard, cloudStatus, bindStatus, shared2, usageCount);
                // Fields the constructor does not take are assigned after it returns.
                deviceInfo.online = cursor.getInt(cursor.getColumnIndex("online")) == 1;
                // getLong keeps values that do not fit in an int; the cloud start and end times
                // are read the same way.
                deviceInfo.lastOnlineTime = cursor.getLong(cursor.getColumnIndex("last_online_time"));
                deviceInfo.signalLevel = cursor.getInt(cursor.getColumnIndex("rssi"));
                deviceInfo.firmwareVersion = cursor.getString(cursor.getColumnIndex("signal_quality"));
                deviceInfo.typeCode = cursor.getInt(cursor.getColumnIndex("resolution"));
                deviceInfo.sdStatus = cursor.getString(cursor.getColumnIndex("ssid"));
                deviceInfo.cloudStartTime = cursor.getLong(cursor.getColumnIndex("cloud_start_time"));
                deviceInfo.cloudEndTime = cursor.getLong(cursor.getColumnIndex("cloud_end_time"));
                deviceInfo.accessLevel = cursor.getInt(cursor.getColumnIndex("cloud_service_time"));
                // autoRecord is set to whether accessLevel plus TimeUtil.daysBetween(now,
                // cloudEndTime) is at least zero. It is computed at read time, so it reflects the
                // clock when the list is built, not when the row was stored.
                deviceInfo.setAutoRecord(deviceInfo.accessLevel + TimeUtil.daysBetween(System.currentTimeMillis(), deviceInfo.cloudEndTime) >= 0);
                deviceInfo.talkMode = cursor.getInt(cursor.getColumnIndex("talk_mode")) == 1;
                // abilities holds the JSON written by toContentValues.
                String strJson = cursor.getString(cursor.getColumnIndex("abilities"));
                // The anonymous TypeToken subclass keeps the Map<String, PushConfig> type at run
                // time, so values come back as PushConfig objects. Gson returns null for a NULL
                // column and for the text null, which the check below handles; text that is not
                // valid JSON throws out of this method.
                Map<String, PushConfig> maps = new Gson().fromJson(strJson, new TypeToken<Map<String, PushConfig>>() {
                }.getType());
                if (maps != null) {
                    // putAll adds to whatever the map already holds, and a stored key overwrites
                    // the same key.
                    deviceInfo.abilities.putAll(maps);
                }
                list.add(deviceInfo);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Makes the table equal to the given list by deleting every row and inserting each item, all
     * in one transaction. A null or empty list goes to the else branch and clears the table with
     * no transaction. Example: the table holds A and B and the list holds B and C; after commit
     * only B and C remain, and both get new _id values, because AUTOINCREMENT never reuses ids.
     */
    public void replaceAll(List<DeviceInfo> cameraInfoList) {
        if (cameraInfoList != null && !cameraInfoList.isEmpty()) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                // The delete runs inside the transaction, so a failure before
                // setTransactionSuccessful rolls it back and the old rows stay.
                db.delete("device", null, null);
                for (int i = 0; i < cameraInfoList.size(); i++) {
                    // This is a plain insert: a second item with the same UID breaks a UNIQUE
                    // column, insert returns -1, that item is skipped and the loop goes on.
                    db.insert("device", null, toContentValues(cameraInfoList.get(i)));
                }
                db.setTransactionSuccessful();
            } catch (SQLiteFullException e) {
                e.printStackTrace();
            } catch (SQLiteCantOpenDatabaseException e) {
                e.printStackTrace();
            } finally {
                // db stays null when getWritableDatabase threw, and then there is no transaction
                // to end.
                if (db != null)
                    db.endTransaction();
            }
        } else {
            deleteAll();
        }
    }

    /**
     * Upserts each device and leaves rows that are not in the list in place. CONFLICT_REPLACE
     * deletes any row that clashes on a UNIQUE column and inserts the new one, so a device that
     * was already stored gets a new _id. A null or empty list does nothing.
     */
    public void insertAll(List<DeviceInfo> deviceInfoList) {
        if (deviceInfoList == null || deviceInfoList.isEmpty())
            return;
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            // The loop holds the list's own lock, which keeps out only writers that also
            // synchronize on this list.
            synchronized (deviceInfoList) {
                for (DeviceInfo deviceInfo : deviceInfoList) {
                    db.insertWithOnConflict("device", null, toContentValues(deviceInfo), SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLiteFullException e) {
            e.printStackTrace();
        } catch (SQLiteCantOpenDatabaseException e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.endTransaction();
        }
    }

    /**
     * Single-row upsert with the same replace rule as insertAll, but outside a transaction and
     * with no catch, so errors reach the caller.
     */
    public void insertOrUpdate(DeviceInfo deviceInfo) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.insertWithOnConflict("device", null, toContentValues(deviceInfo), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Builds one row from a DeviceInfo. _id is left out so that SQLite assigns it. Several columns
     * hold fields whose names differ from the column name (dev_p2pid takes regionCode, local_ip
     * takes ssid), and getAllDevices reads them back by these same column names.
     */
    private ContentValues toContentValues(DeviceInfo cameraInfo) {
        ContentValues values = new ContentValues();
        values.put("dev_nickname", cameraInfo.nickName);
        values.put("dev_uid", cameraInfo.uid);
        values.put("dev_did", cameraInfo.did);
        values.put("dev_p2pid", cameraInfo.regionCode);
        values.put("show_did", cameraInfo.sn);
        values.put("view_acc", cameraInfo.coverImage);
        values.put("view_pwd", cameraInfo.ipAddress);
        values.put("location", cameraInfo.description);
        values.put("time_zone", cameraInfo.timezone);
        values.put("language", cameraInfo.language);
        values.put("share_type", cameraInfo.shareType);
        values.put("share_count", cameraInfo.deviceType);
        values.put("from_user", cameraInfo.region);
        values.put("private", cameraInfo.hasCloud ? 1 : 0);
        values.put("public", cameraInfo.isPublic ? 1 : 0);
        values.put("share", cameraInfo.isLocal ? 1 : 0);
        values.put("my", cameraInfo.favorite ? 1 : 0);
        values.put("type", cameraInfo.port);
        values.put("tnpServerString", cameraInfo.password);
        values.put("tnpLicenseKey", cameraInfo.licenseKey);
        values.put("latitude", cameraInfo.latitude);
        values.put("longitude", cameraInfo.longitude);
        values.put("model", cameraInfo.model);
        values.put("local_ip", cameraInfo.ssid);
        values.put("product_id", cameraInfo.productId);
        values.put("mac", cameraInfo.mac);
        values.put("parent_did", cameraInfo.hardwareVersion);
        values.put("parent_model", cameraInfo.softwareVersion);
        values.put("is_media_encrypted", cameraInfo.visible ? 1 : 0);
        values.put("is_verify_code", cameraInfo.upgradeAvailable ? 1 : 0);
        values.put("is_set_pin_code", cameraInfo.resolution);
        values.put("online", cameraInfo.online ? 1 : 0);
        values.put("last_online_time", cameraInfo.lastOnlineTime);
        values.put("resolution", cameraInfo.typeCode);
        values.put("rssi", cameraInfo.signalLevel);
        values.put("signal_quality", cameraInfo.firmwareVersion);
        values.put("ssid", cameraInfo.sdStatus);
        values.put("is_utc", cameraInfo.shareWithOthers ? 1 : 0);
        values.put("cloud_start_time", cameraInfo.cloudStartTime);
        values.put("cloud_end_time", cameraInfo.cloudEndTime);
        values.put("cloud_service_time", cameraInfo.accessLevel);
        values.put("talk_mode", cameraInfo.talkMode ? 1 : 0);
        values.put("access_right", cameraInfo.modelCode);
        values.put("access_count", cameraInfo.sensorType);
        values.put("shared_by", cameraInfo.cameraType);
        values.put("shared_time", cameraInfo.cloudStatus);
        values.put("last_access_time", cameraInfo.bindStatus);
        values.put("group_bind_enable", cameraInfo.shared ? 1 : 0);
        values.put("stick_position", cameraInfo.usageCount);
        // Gson writes the map as a JSON object, or as the text null when abilities is null;
        // getAllDevices parses both forms.
        values.put("abilities", new Gson().toJson(cameraInfo.abilities));
        return values;
    }

    void updateNickname(String UID, String nickname) {
        updateColumn(UID, "dev_nickname", nickname);
    }

    void updateViewPwd(String UID, String viewPwd) {
        updateColumn(UID, "view_pwd", viewPwd);
    }

    /**
     * Sets one text column on the row whose dev_uid matches; when no row matches, nothing changes
     * and no error is raised. String.valueOf turns a null UID into the text null. Every exception
     * is printed and swallowed, so callers get no sign of failure.
     */
    private void updateColumn(String UID, String column, String value) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(column, value);
            db.update("device", values, "dev_uid=?", new String[]{String.valueOf(UID)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void deleteByUid(String uid) {
        // String.valueOf turns a null uid into the text null, so such a call deletes only a row
        // whose uid is literally that text.
        deleteWhere("dev_uid=?", new String[]{String.valueOf(uid)});
    }

    void deleteAll() {
        // A null where clause deletes every row; replaceAll calls this for a null or empty list.
        deleteWhere(null, null);
    }

    /**
     * Unlike updateColumn, this catches nothing, so database errors reach the caller.
     */
    private void deleteWhere(String whereClause, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("device", whereClause, whereArgs);
    }
}

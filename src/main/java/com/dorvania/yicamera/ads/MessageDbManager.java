/*
 * Stores each user's login records (LoginDevice) in a SQLite table named message_login and returns
 * them newest first. init(Context) must run once on the singleton before anything else: it creates
 * both the helper and the MessageDao, and getMessageDao returns null until then. insertOrUpdate
 * upserts on the unique id column, markAllRead sets the read column, and queryPage reads one
 * user's records ordered by loginTime, with the latest-record methods built on top of it. Write
 * and delete methods close the database handle once they are done.
 */
package com.dorvania.yicamera.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.LoginDevice;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class MessageDbManager {

    private MessageDbHelper dbHelper;
    /**
     * Static even though the instance's init sets it; it is an inner-class object tied to the one
     * manager.
     */
    private static MessageDao messageDao;
    private static MessageDbManager instance;
    private Context context;

    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
            dbHelper = new MessageDbHelper(this.context);
            messageDao = new MessageDao();
        }
    }

    private MessageDbManager() {
    }

    public static MessageDbManager getInstance() {
        if (instance == null) {
            instance = new MessageDbManager();
        }
        return instance;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    /**
     * A non-static inner class, so it reaches the manager's dbHelper directly.
     */
    public class MessageDao {

        /**
         * id is the record's own key and carries the UNIQUE constraint; it is not the
         * AUTOINCREMENT _id. isMobile is stored as the text true or false, and flags goes into the
         * read column.
         */
        private ContentValues toContentValues(LoginDevice message) {
            ContentValues values = new ContentValues();
            values.put("id", message.key);
            values.put("userId", message.userId);
            values.put("devId", message.devId);
            values.put("devName", message.devName);
            values.put("devType", message.devType);
            values.put("devOSVersion", message.devOSVersion);
            values.put("loginTime", message.loginTime);
            values.put("loginIp", message.loginIp);
            values.put("read", message.flags);
            values.put("enabled", message.enabled);
            values.put("isMobile", message.mobile + "");
            return values;
        }

        /**
         * Upserts every record in one transaction. CONFLICT_REPLACE on id replaces a stored record
         * that has the same id, so its read value becomes the one in the incoming object. A null
         * or empty list returns before the database is opened.
         */
        public void insertOrUpdate(List<LoginDevice> loginDevices) {
            AntsLog.d("MessageDbManager", "insertOrUpdateDevice size:" + loginDevices);
            if (loginDevices == null || loginDevices.isEmpty()) {
                return;
            }
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                for (LoginDevice loginDevice : loginDevices)
                    db.insertWithOnConflict("message_login", null, toContentValues(loginDevice), SQLiteDatabase.CONFLICT_REPLACE);
                AntsLog.d("MessageDbManager", "insertOrUpdateDevice size:" + loginDevices.size());
                db.setTransactionSuccessful();
            } catch (SQLiteCantOpenDatabaseException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    // The handle is closed after each batch; the next call opens it again through
                    // the helper.
                    db.close();
                }
            }
        }

        /**
         * Sets read to 1, matching rows by id, for each listed record whose in-memory flags is 0.
         * Example: flags 0, 1, 0 issue two UPDATE statements. Records already marked in memory
         * never touch the database, and the LoginDevice objects are left unchanged.
         */
        public void markAllRead(List<LoginDevice> list) {
            AntsLog.d("MessageDbManager", "allMessageListReaded: " + list);
            if (list == null || list.isEmpty())
                return;
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                for (LoginDevice message : list) {
                    if (message.flags == 0) {
                        ContentValues values = new ContentValues();
                        values.put("read", 1);
                        db.update("message_login", values, "id=?", new String[]{String.valueOf(message.key)});
                    }
                }
                db.setTransactionSuccessful();
            } catch (SQLiteCantOpenDatabaseException e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }

        public void deleteAll() {
            deleteWhere(null);
        }

        /**
         * A null or empty key deletes every row; any other key deletes only the row with that id.
         */
        private void deleteWhere(String key) {
            AntsLog.d("MessageDbManager", "deleteMessage: " + key);
            String whereArgs[] = {key};
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (TextUtils.isEmpty(key)) {
                db.delete("message_login", null, null);
            } else {
                db.delete("message_login", "id=?", whereArgs);
            }
            db.close();
        }

        /**
         * Returns one user's records, newest loginTime first. A -1 for either argument returns
         * them all; otherwise the query gets limit pageSize - pageIndex offset pageIndex, so (0,
         * 1) gives limit 1 offset 0, the single newest row. Any exception is logged and the rows
         * read so far are returned, which may be an empty list.
         */
        public List<LoginDevice> queryPage(String userId, int pageIndex, int pageSize) {
            List<LoginDevice> list = new ArrayList<>();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            try {
                String sql = "select * from message_login where userId = ? order by loginTime DESC";
                if (pageIndex != -1 && pageSize != -1) {
                    // The ints are joined into the SQL text; only userId is bound as an argument.
                    sql += " limit " + (pageSize - pageIndex) + " offset " + pageIndex;
                }
                AntsLog.d("MessageDbManager", "getAllLoginMsg sql:" + sql);
                // String.valueOf turns a null userId into the text null.
                Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(userId)});
                if (cursor != null && !cursor.isClosed()) {
                    while (cursor.moveToNext()) {
                        LoginDevice message = new LoginDevice();
                        // userId comes from the argument, since the where clause already fixed it
                        // for every row.
                        message.userId = userId;
                        message.key = cursor.getString(cursor.getColumnIndex("id"));
                        message.devId = cursor.getString(cursor.getColumnIndex("devId"));
                        message.devName = cursor.getString(cursor.getColumnIndex("devName"));
                        message.devType = cursor.getString(cursor.getColumnIndex("devType"));
                        message.devOSVersion = cursor.getString(cursor.getColumnIndex("devOSVersion"));
                        message.loginTime = cursor.getLong(cursor.getColumnIndex("loginTime"));
                        message.loginIp = cursor.getString(cursor.getColumnIndex("loginIp"));
                        message.flags = cursor.getInt(cursor.getColumnIndex("read"));
                        message.enabled = cursor.getInt(cursor.getColumnIndex("enabled"));
                        // parseBoolean gives true only for the text true, in any case; null or any
                        // other text gives false.
                        message.mobile = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("isMobile")));

                        list.add(message);
                    }
                    cursor.close();
                    db.close();
                    AntsLog.d("MessageDbManager", "getAllLoginMsg message size:" + list.size());
                }
            } catch (Exception e) {
                AntsLog.d("MessageDbManager", "getAllLoginMsg throw exception:" + e.getMessage());
            }
            return list;
        }

        /**
         * Returns the newest stored loginTime plus one, for example 1000 gives 1001, or -1 when
         * the user has no records.
         */
        public long getNextLoginTime(String userId) {
            LoginDevice latestLoginTime = getLatestMessage(userId);
            return latestLoginTime != null ? latestLoginTime.loginTime + 1 : -1;
        }

        public LoginDevice getLatestMessage(String userId) {
            // Page (0, 1) fetches only the newest row.
            List<LoginDevice> messageList = queryPage(userId, 0, 1);
            return !messageList.isEmpty() ? messageList.get(0) : null;
        }

        // The calls above under the names the login message screens use.
        public void insertLoginInfos(List<LoginDevice> loginDevices) {
            insertOrUpdate(loginDevices);
        }

        public void insertLoginRecords(List<LoginDevice> loginDevices) {
            insertOrUpdate(loginDevices);
        }

        public List<LoginDevice> queryLoginInfos(String userId, int pageIndex, int pageSize) {
            return queryPage(userId, pageIndex, pageSize);
        }

        public void updateLoginInfos(List<LoginDevice> list) {
            markAllRead(list);
        }

        public LoginDevice getLatestLoginRecord(String userId) {
            return getLatestMessage(userId);
        }

        public long getLatestLoginTime(String userId) {
            return getNextLoginTime(userId);
        }

        public long queryLatestLoginTime(String userId) {
            return getNextLoginTime(userId);
        }
    }

    private class MessageDbHelper extends SQLiteOpenHelper {

        public MessageDbHelper(Context context) {
            // Opens ants_message.db at schema version 3; a different stored version drops
            // message_login and recreates it, discarding every stored record.
            super(context, "ants_message.db", null, 3);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE id is the conflict key for insertOrUpdate's replace; read and enabled are
            // integers, and isMobile is text.
            db.execSQL("CREATE TABLE message_login(" +
                    "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                    "id VARCHAR(32) UNIQUE, " +
                    "userId VARCHAR(16) , " +
                    "devId VARCHAR(64) , " +
                    "devName VARCHAR(64), " +
                    "devType VARCHAR(64), " +
                    "devOSVersion VARCHAR(32), " +
                    "loginTime INTEGER, " +
                    "loginIp VARCHAR(32), " +
                    "isMobile VARCHAR(16), " +
                    "enabled INTEGER, " +
                    "read INTEGER );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("DeviceShareDbHelper", "onUpgrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists message_login;");
                onCreate(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("DeviceShareDbHelper", "onDowngrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists message_login;");
                onCreate(db);
            }
        }
    }
}

/*
 * Caches device-share invitations in a local SQLite table whose id column is unique, so saving an
 * invitation with an existing id replaces that row. After init supplies a Context, callers use the
 * shared instance to read all invitations, save a batch in one transaction, change the read or
 * state value of one invitation, or clear the table. Each method opens the database through the
 * helper and closes it before returning. Apart from the batch save, database errors are not caught
 * and reach the caller.
 */
package com.dorvania.yicamera.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.deviceshare.InvitationInfoInvitee;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.List;

public class DeviceShareDbManager {
    private static DeviceShareDbManager instance;
    private DeviceShareOpenHelper dbHelper;
    /**
     * Doubles as the initialised flag: init builds the helper only while this is null, so the
     * first Context passed is kept.
     */
    private Context context;

    private DeviceShareDbManager() {
    }

    public void init(Context context) {
        if (this.context == null) {
            this.context = context;
            dbHelper = new DeviceShareOpenHelper(this.context);
        }
    }

    /**
     * init must still be called; until then dbHelper is null and a data method that reaches the
     * database throws NullPointerException.
     */
    public static DeviceShareDbManager getInstance() {
        if (instance == null) {
            instance = new DeviceShareDbManager();
        }
        return instance;
    }

    public List<InvitationInfoInvitee> getAllInvitations() {
        AntsLog.d("DeviceShareDbManager", "getAllInvitationMsg");
        List<InvitationInfoInvitee> invitationMsgList = new ArrayList<>();
        SQLiteDatabase sdb = dbHelper.getReadableDatabase();
        // The id column holds text, so rows are ordered by string comparison: "10" comes before
        // "9".
        Cursor cursor = sdb.rawQuery("select * from invitation_message ORDER BY id ASC", null);
        if (cursor == null || cursor.isClosed()) return invitationMsgList;
        while (cursor.moveToNext()) {
            long _id = cursor.getLong(cursor.getColumnIndex("_id"));
            String id = cursor.getString(cursor.getColumnIndex("id"));
            String uid = cursor.getString(cursor.getColumnIndex("uid"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            int state = cursor.getInt(cursor.getColumnIndex("state"));
            String sharetoken = cursor.getString(cursor.getColumnIndex("share_token"));
            String shareby = cursor.getString(cursor.getColumnIndex("share_by"));
            String shareto = cursor.getString(cursor.getColumnIndex("share_to"));
            int expirein = cursor.getInt(cursor.getColumnIndex("expire_in"));
            long createtime = cursor.getLong(cursor.getColumnIndex("created_time"));
            long updatetime = cursor.getLong(cursor.getColumnIndex("updated_time"));
            String userid = cursor.getString(cursor.getColumnIndex("userid"));
            String nickname = cursor.getString(cursor.getColumnIndex("nickname"));
            String img = cursor.getString(cursor.getColumnIndex("img"));
            int read = cursor.getInt(cursor.getColumnIndex("read"));
            InvitationInfoInvitee m = new InvitationInfoInvitee();
            m.id = id;
            m.uid = uid;
            m.type = type;
            m.status = state;
            m.shareToken = sharetoken;
            m.shareBy = shareby;
            m.shareTo = shareto;
            m.expireIn = expirein;
            // Column names and bean fields differ: state fills status and created_time fills
            // timestamp, matching toContentValues.
            m.timestamp = createtime;
            m.updatedTime = updatetime;
            m.userId = userid;
            m.nickname = nickname;
            m.img = img;
            m.read = read;
            invitationMsgList.add(m);
        }
        cursor.close();
        sdb.close();
        return invitationMsgList;
    }

    /**
     * Maps one invitation onto every column except _id, which AUTOINCREMENT assigns; expireIn is
     * widened to long for ContentValues.
     */
    private ContentValues toContentValues(InvitationInfoInvitee m) {
        ContentValues values = new ContentValues();
        values.put("id", m.id);
        values.put("uid", m.uid);
        values.put("type", m.type);
        values.put("state", m.status);
        values.put("share_token", m.shareToken);
        values.put("share_by", m.shareBy);
        values.put("share_to", m.shareTo);
        values.put("expire_in", (long) m.expireIn);
        values.put("created_time", m.timestamp);
        values.put("updated_time", m.updatedTime);
        values.put("userid", m.userId);
        values.put("nickname", m.nickname);
        values.put("img", m.img);
        values.put("read", m.read);
        return values;
    }

    /**
     * 批量插入并更新数据库
     */
    public void insertOrUpdateInvitations(List<InvitationInfoInvitee> msgList) {
        AntsLog.d("DeviceShareDbManager", "insertOrUpdateDevice: " + msgList);
        // A null or empty batch returns before the database is opened.
        if (msgList == null || msgList.isEmpty()) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            for (InvitationInfoInvitee m : msgList) {
                // CONFLICT_REPLACE deletes the existing row with the same unique id and inserts
                // the new one, so the replaced invitation receives a fresh _id.
                db.insertWithOnConflict("invitation_message", null, toContentValues(m), SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Without this mark, endTransaction in finally rolls back the whole batch. Only
            // SQLiteCantOpenDatabaseException is caught; any other exception still passes through
            // finally, which rolls back and closes, and then reaches the caller.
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

    /**
     * Sets read on the invitation with this id; an unknown id updates nothing, and a null Integer
     * writes NULL.
     */
    public void updateMessageRead(String id, Integer read) {
        AntsLog.d("DeviceShareDbManager", "updateMessageRead");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("read", read);
        db.update("invitation_message", cv, "id=?", new String[]{id});
        db.close();
    }

    /**
     * Works like updateMessageRead but on the state column, which getAllInvitations exposes as
     * status.
     */
    public void updateMessageAccepted(String id, Integer state) {
        AntsLog.d("DeviceShareDbManager", "updateMessageAccept");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("state", state);
        db.update("invitation_message", cv, "id=?", new String[]{id});
        db.close();
    }


    /**
     * Passes null so deleteMessage takes its empty-id branch and clears the whole table.
     */
    public void deleteAllMessages() {
        deleteMessage(null);
    }

    private void deleteMessage(String id) {
        AntsLog.d("DeviceShareDbManager", "deleteMessage: " + id);
        String[] args = {id};
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // TextUtils.isEmpty treats null and "" alike, so an empty id also clears every row instead
        // of matching none.
        if (TextUtils.isEmpty(id)) {
            db.delete("invitation_message", null, null);
        } else {
            db.delete("invitation_message", "id=?", args);
        }
        db.close();
    }

    /**
     * Any version change, up or down, drops invitation_message and recreates it empty, losing
     * cached invitations.
     */
    private class DeviceShareOpenHelper extends SQLiteOpenHelper {

        private final static int DBVersion = 3;
        private final static String DB_NAME = "device_share.db";

        public DeviceShareOpenHelper(Context context) {
            super(context, DB_NAME, null, DBVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT stops _id values from being reused after deletes; the UNIQUE id column
            // is the one CONFLICT_REPLACE matches on.
            db.execSQL("CREATE TABLE invitation_message(_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, id VARCHAR(30) UNIQUE, uid VARCHAR(20) , " +
                    "type INTEGER, state INTEGER, share_token VARCHAR(300), share_by VARCHAR(30), share_to VARCHAR(30), expire_in INTEGER, created_time INTEGER, " +
                    "updated_time INTEGER, userid VARCHAR(30) NULL, nickname NVARCHAR(30) NULL, img VARCHAR(300) NULL, read INTEGER );");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("DeviceShareDbHelper", "onUpgrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists invitation_message;");
                onCreate(db);
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion != newVersion) {
                AntsLog.d("DeviceShareDbHelper", "onDowngrade from " + oldVersion + " to " + newVersion);
                db.execSQL("drop table if exists invitation_message;");
                onCreate(db);
            }
        }
    }

}

/*
 * Keeps a local SQLite cache of alert records in one table, alert, and offers filtered reads and
 * bulk writes over it. The single instance from getInstance must get a Context through init before
 * any other call, because init creates the helper that opens alert.db. Writers store each
 * AlertInfo as a row keyed by m_id, replacing any row with the same key, and derive alert_date
 * from the timestamp. getAlertInfo reads rows back into AlertInfo objects, and getAlertDays lists
 * the distinct dates. Each data method opens the database, runs its statement, closes it, and logs
 * any exception instead of throwing.
 */
package com.dorvania.yicamera.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.dorvania.yicamera.bean.AlertInfo;
import com.dorvania.yicamera.util.TimeUtil;
import com.syvolin.log.AntsLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlertDbManager
{
	private static final String TAG = "AlertDbManager";

	/**
	 * Set only by the first init call; being non-null marks the manager as initialized, so later
	 * contexts are ignored.
	 */
	private Context context;

	/**
	 * Null until init runs; the data methods call it inside their try blocks, so before init they
	 * only log the failure.
	 */
	private AlertDbHelper dbHelper;

	private static AlertDbManager instance;

	public void init(Context context)
	{
		if(this.context == null)
		{
			this.context = context;

			dbHelper = new AlertDbHelper(context);
		}
	}

	/**
	 * Creates the instance lazily on first call; it has no database until init is called on it.
	 */
	public static AlertDbManager getInstance()
	{
		if(instance == null)
		{
			instance = new AlertDbManager();
		}

		return instance;
	}

	private AlertDbManager()
	{

	}

	/**
	 * Builds the query as a string in stages (filter, content-type filter, order, paging), then
	 * maps every result row to an AlertInfo. Returns an empty list when allMyDeviceList is null or
	 * empty, but null when the query or mapping throws, so callers must handle both.
	 */
	public List<AlertInfo> getAlertInfo(int alertContentType, String did, List<Integer> categoryMenuList, long fromTime, long endTime, int alertSize, int position, boolean asc, List<String> allMyDeviceList)
	{
		List<AlertInfo> list = new ArrayList<>();

		if(allMyDeviceList == null || allMyDeviceList.size() <= 0) return list;

		boolean hasWhere = false;

		String sql = "select * from alert";

		// The time, device and category filters apply only when endTime is positive; otherwise
		// only the content-type filter below can narrow the query.
		if(endTime > 0)
		{
			hasWhere = true;

			StringBuffer myDeviceStr = new StringBuffer();

			myDeviceStr.append("(");

			for(String s : allMyDeviceList)
			{
				// Each id is quoted with sqlEscapeString and followed by a comma, so ["a","b"]
				// builds ('a','b' before the last comma is removed below.
				myDeviceStr.append(DatabaseUtils.sqlEscapeString(String.valueOf(s)) + ",");
			}

			myDeviceStr.deleteCharAt(myDeviceStr.length() - 1);

			myDeviceStr.append(")");

			// An empty did means all of the caller's devices; a given did replaces the device list
			// rather than being combined with it.
			if(TextUtils.isEmpty(did))
			{
				sql = "select * from alert where m_time >= " + fromTime + " and m_time <= " + endTime + " and did in " + myDeviceStr.toString();
			}
			else
			{
				sql = "select * from alert where m_time >= " + fromTime + " and m_time <= " + endTime + " and did = " + DatabaseUtils.sqlEscapeString(did);
			}

			if(categoryMenuList != null && categoryMenuList.size() > 0)
			{
				String categoryStr = "";

				// Joins all but the last id with commas and then appends the last one, so [3,5,7]
				// gives "3,5,7" and the clause " and category in (3,5,7)".
				for(int i = 0; i < categoryMenuList.size() - 1; i++)
				{
					categoryStr += String.valueOf(categoryMenuList.get(i)) + ",";
				}

				categoryStr += String.valueOf(categoryMenuList.get(categoryMenuList.size() - 1));

				sql += " and category in (" + categoryStr + ")";
			}
		}

		// only 0 and 1 filter on is_h18_or_m20_mi, any other value leaves it out
		if(alertContentType == 0 || alertContentType == 1)
		{
			if(hasWhere)
			{
				sql += " and is_h18_or_m20_mi = " + alertContentType;
			}
			else
			{
				sql += " where is_h18_or_m20_mi = " + alertContentType;
			}
		}

		sql += " order by m_time";

		if(asc)
		{
			sql += " asc";
		}
		else
		{
			sql += " desc";
		}

		// Paging applies only when neither value is -1; the row count is position minus alertSize
		// and the skip is alertSize. For example, alertSize 20 and position 40 give "limit 20
		// offset 20", which returns rows 21 to 40 of the chosen order.
		if(alertSize != -1 && position != -1)
		{
			sql += " limit " + (position - alertSize) + " offset " + alertSize;
		}

		AntsLog.d(TAG, "getAlertInfo sql:" + sql);

		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			Cursor cursor = db.rawQuery(sql, null);

			while(cursor.moveToNext())
			{
				AlertInfo info = new AlertInfo();

				// Columns are read into AlertInfo fields whose names differ from the column names;
				// addAlertInfoList and updateAlertInfo write the same pairs back, so any change
				// must be made in all three methods.
				info.remark = cursor.getString(cursor.getColumnIndex("m_id"));

				info.alias = cursor.getString(cursor.getColumnIndex("uid"));

				info.uid = cursor.getString(cursor.getColumnIndex("did"));

				info.channel = cursor.getInt(cursor.getColumnIndex("yi_type"));

				info.subType = cursor.getInt(cursor.getColumnIndex("yi_sub_type"));

				info.subtitle = cursor.getString(cursor.getColumnIndex("mi_type"));

				info.detail = cursor.getString(cursor.getColumnIndex("mi_key"));

				info.extra = cursor.getString(cursor.getColumnIndex("value_name"));

				info.picture = cursor.getString(cursor.getColumnIndex("video_url"));

				info.xPoints = cursor.getString(cursor.getColumnIndex("image_url"));

				// The time columns are stored as text and parsed with Long.valueOf; a null or
				// non-numeric value throws, which makes the whole call return null.
				info.timestamp = Long.valueOf(cursor.getString(cursor.getColumnIndex("m_time")));

				info.endTime = Long.valueOf(cursor.getString(cursor.getColumnIndex("video_out_time")));

				info.receivedTime = Long.valueOf(cursor.getString(cursor.getColumnIndex("image_out_time")));

				info.type = cursor.getInt(cursor.getColumnIndex("category"));

				info.count = cursor.getInt(cursor.getColumnIndex("is_clicked"));

				info.yPoints = cursor.getString(cursor.getColumnIndex("photo_password"));

				info.mediaUrl = cursor.getString(cursor.getColumnIndex("video_password"));

				info.level = cursor.getInt(cursor.getColumnIndex("is_h18_or_m20_mi"));

				info.originalTime = cursor.getString(cursor.getColumnIndex("original_alert_time"));

				info.status = cursor.getInt(cursor.getColumnIndex("download_task_progress"));

				// is_my is 1 for an alert of one's own device (isNew, category 0 in the server's
				// list).
				info.isNew = cursor.getInt(cursor.getColumnIndex("is_my")) != 0;

				list.add(info);
			}

			cursor.close();

			db.close();
		}
		catch(Exception e)
		{
			AntsLog.d(TAG, "getAlertInfo throw exception:" + e.getMessage());

			list = null;
		}

		return list;
	}

	/**
	 * Returns one alert_date string per distinct date among the given devices, optionally limited
	 * to the given categories, in ascending order. Only column 0 (the date) is read; on an
	 * exception the dates collected so far are returned.
	 */
	public List<String> getAlertDays(List<String> didListParam, List<Integer> categoryMenuList)
	{
		List<String> list = new ArrayList<>();

		StringBuffer myDeviceStr = new StringBuffer();

		myDeviceStr.append("(");

		for(String s : didListParam)
		{
			myDeviceStr.append(DatabaseUtils.sqlEscapeString(String.valueOf(s)) + ",");
		}

		myDeviceStr.deleteCharAt(myDeviceStr.length() - 1);

		myDeviceStr.append(")");

		String sql = "select alert_date, count(*) from alert where did in " + myDeviceStr.toString();

		if(categoryMenuList != null && categoryMenuList.size() > 0)
		{
			String categoryStr = "";

			for(int i = 0; i < categoryMenuList.size() - 1; i++)
			{
				categoryStr += String.valueOf(categoryMenuList.get(i)) + ",";
			}

			categoryStr += String.valueOf(categoryMenuList.get(categoryMenuList.size() - 1));

			sql += " and category in (" + categoryStr + ")";
		}

		sql += " group by alert_date order by alert_date asc";

		AntsLog.d(TAG, "getAlertDays sql:" + sql);

		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			Cursor cursor = db.rawQuery(sql, null);

			while(cursor.moveToNext())
			{
				list.add(cursor.getString(0));
			}

			cursor.close();

			db.close();
		}
		catch(Exception e)
		{
			AntsLog.d(TAG, "getAlertDays throw exception:" + e.getMessage());
		}

		return list;
	}

	/**
	 * Writes all rows in one transaction, so a failure partway through rolls back every insert
	 * from this call.
	 */
	public void addAlertInfoList(List<AlertInfo> list)
	{
		SQLiteDatabase db = null;

		AntsLog.d(TAG, "addAlertInfoList: " + list);

		try
		{
			long start = System.currentTimeMillis();

			db = dbHelper.getWritableDatabase();

			db.beginTransaction();

			for(AlertInfo alertInfo : list)
			{
				ContentValues values = new ContentValues();

				values.put("m_id", alertInfo.remark);

				values.put("uid", alertInfo.alias);

				values.put("did", alertInfo.uid);

				values.put("yi_type", alertInfo.channel);

				values.put("yi_sub_type", alertInfo.subType);

				values.put("mi_type", alertInfo.subtitle);

				values.put("mi_key", alertInfo.detail);

				values.put("value_name", alertInfo.extra);

				values.put("video_url", alertInfo.picture);

				values.put("image_url", alertInfo.xPoints);

				values.put("m_time", alertInfo.timestamp);

				values.put("video_out_time", alertInfo.endTime);

				values.put("image_out_time", alertInfo.receivedTime);

				values.put("category", alertInfo.type);

				values.put("is_clicked", alertInfo.count);

				// alert_date is derived here from the timestamp, and getAlertDays groups on it, so
				// it stays consistent only while rows are written through these methods.
				values.put("alert_date", TimeUtil.formatDate(alertInfo.timestamp));

				values.put("photo_password", alertInfo.yPoints);

				values.put("video_password", alertInfo.mediaUrl);

				values.put("is_h18_or_m20_mi", alertInfo.level);

				values.put("original_alert_time", alertInfo.originalTime);

				values.put("download_task_progress", alertInfo.status);

				values.put("is_my", alertInfo.isNew ? 1 : 0);

				// m_id is the primary key, so an alert already stored with the same m_id is
				// replaced in full rather than duplicated.
				db.insertWithOnConflict("alert", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			}

			db.setTransactionSuccessful();

			long spends = System.currentTimeMillis() - start;

			AntsLog.d(TAG, "addAlertInfoList spends:" + spends + " millisecond, and insert:" + list.size() + " items");
		}
		catch(Exception e)
		{
			AntsLog.d(TAG, "addAlertInfoList throw exception:" + e.getMessage());
		}
		finally
		{
			// endTransaction commits only if setTransactionSuccessful was reached; otherwise it
			// rolls back. The null check covers a failure in getWritableDatabase.
			if(db != null)
			{
				db.endTransaction();

				db.close();
			}
		}

	}

	/**
	 * Despite the name, this writes the whole row with replace-on-conflict. Every column is
	 * overwritten from alertInfo, and a row that does not exist yet is inserted.
	 */
	public void updateAlertInfo(AlertInfo alertInfo)
	{
		AntsLog.d(TAG, "updateAlertInfo: " + alertInfo);

		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();

			values.put("m_id", alertInfo.remark);

			values.put("uid", alertInfo.alias);

			values.put("did", alertInfo.uid);

			values.put("yi_type", alertInfo.channel);

			values.put("yi_sub_type", alertInfo.subType);

			values.put("mi_type", alertInfo.subtitle);

			values.put("mi_key", alertInfo.detail);

			values.put("value_name", alertInfo.extra);

			values.put("video_url", alertInfo.picture);

			values.put("image_url", alertInfo.xPoints);

			values.put("m_time", alertInfo.timestamp);

			values.put("video_out_time", alertInfo.endTime);

			values.put("image_out_time", alertInfo.receivedTime);

			values.put("category", alertInfo.type);

			values.put("is_clicked", alertInfo.count);

			values.put("alert_date", TimeUtil.formatDate(alertInfo.timestamp));

			values.put("photo_password", alertInfo.yPoints);

			values.put("video_password", alertInfo.mediaUrl);

			values.put("is_h18_or_m20_mi", alertInfo.level);

			values.put("original_alert_time", alertInfo.originalTime);

			values.put("download_task_progress", alertInfo.status);

			values.put("is_my", alertInfo.isNew ? 1 : 0);

			db.insertWithOnConflict("alert", null, values, SQLiteDatabase.CONFLICT_REPLACE);

			db.close();
		}
		catch(Exception e)
		{
			AntsLog.d(TAG, "updateAlertInfo throw exception:" + e.getMessage());
		}
	}

	public void retireOutOfDate()
	{
		AntsLog.d(TAG, "retireOutOfDate");

		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			String date = TimeUtil.formatDate(System.currentTimeMillis());

			// Converts the parsed date to seconds and subtracts 6 × 24 × 3600 = 518400 seconds. If
			// the parsed date is T seconds, rows whose m_time is below T − 518400, six days
			// earlier, are deleted.
			long start = TimeUtil.parseDate(date).getTime() / 1000 - 6 * 24 * 3600;

			db.execSQL("delete from alert where m_time < " + start);

			db.close();
		}
		catch(Exception e)
		{
			AntsLog.d(TAG, "retireOutOfDate throw exception:" + e.getMessage());
		}

	}

	public void removeAllAlertInfo()
	{
		AntsLog.d(TAG, "removeAllAlertInfo");

		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			db.delete("alert", null, null);

			db.close();
		}
		catch(Exception e)
		{
			AntsLog.d(TAG, "removeAllAlertInfo throw exception:" + e.getMessage());
		}
	}

	/**
	 * Deletes rows by m_id. Each entry is quoted with sqlEscapeString and joined into an in (...)
	 * list in the same way as the device lists above.
	 */
	public void deleteAlertInfo(List<String> deleteList)
	{
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			StringBuffer devicesBuffer = new StringBuffer();

			devicesBuffer.append("(");

			Iterator kv = deleteList.iterator();

			while(kv.hasNext())
			{
				devicesBuffer.append(DatabaseUtils.sqlEscapeString(String.valueOf(kv.next())) + ",");
			}

			// Removes the trailing comma left by the loop.
			devicesBuffer.deleteCharAt(devicesBuffer.length() - 1);

			devicesBuffer.append(")");

			String sql = "delete from alert where m_id in " + devicesBuffer;

			AntsLog.d(TAG, "deleteAlertInfo:" + sql);

			db.execSQL(sql);

			db.close();
		}
		catch(Exception e)
		{
			AntsLog.d(TAG, "deleteAlertInfo throw exception:" + e.getMessage());
		}
	}

	/**
	 * Owns the schema of alert.db at version 14. Creation and any version change both go through
	 * onCreate.
	 */
	private class AlertDbHelper extends SQLiteOpenHelper
	{

		public AlertDbHelper(Context context)
		{
			super(context, "alert.db", null, 14);
		}

	@Override
		public void onCreate(SQLiteDatabase db)
		{
			// m_id is the only key and is NOT NULL, which lets replace-on-conflict act per alert.
			// The time columns are declared as VARCHAR although they receive long values.
			db.execSQL("CREATE TABLE alert(m_id VARCHAR(50) NOT NULL PRIMARY KEY, uid VARCHAR(20) NULL, did VARCHAR(30) NULL, yi_type INTEGER, yi_sub_type INTEGER, mi_type VARCHAR(20) NULL, mi_key VARCHAR(20) NULL, value_name VARCHAR(30) NULL, video_url VARCHAR(100) NULL, image_url VARCHAR(100) NULL, m_time VARCHAR(20) NULL, video_out_time VARCHAR(20) NULL, image_out_time VARCHAR(20) NULL, category INTEGER, is_clicked INTEGER, alert_date VARCHAR(20) NULL, photo_password VARCHAR(20), video_password VARCHAR(20), is_h18_or_m20_mi INTEGER, original_alert_time VARCHAR(20) NULL, is_my INTEGER " +
					",download_task_progress INTEGER " +
					" )");
		}

@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
{
	// Any version change drops the table and recreates it empty, so all cached alerts are
	// discarded rather than migrated.
	if (oldVersion != newVersion) {
		AntsLog.d(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
		db.execSQL("drop table if exists alert");
		onCreate(db);
	}
}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A downgrade handles the table the same way as an upgrade: drop, then recreate empty.
			if (oldVersion != newVersion) {
				AntsLog.d(TAG, "onUpgrade from " + oldVersion + " to " + newVersion);
				db.execSQL("drop table if exists alert");
				onCreate(db);
			}
		}

	}
}

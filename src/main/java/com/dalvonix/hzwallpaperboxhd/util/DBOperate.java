/*
 * Keeps two SQLite tables through DatabaseHelper: DALVONIX_PHOTO, holding cover strings grouped by
 * a type, and DALVONIX_OPERATION_LOG, holding action and URL rows queued with SEND_STATUS "0". The
 * constructor creates both tables, savePhoto consults showPhoto to avoid duplicate rows, and
 * showOperateLog returns the oldest queued log rows in batches of at most 30. The query, insert
 * and delete methods turn an SQLException raised inside their try blocks into a false or null
 * result.
 */
package com.dalvonix.hzwallpaperboxhd.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dalvonix.hzwallpaperboxhd.data.DalvonixOperateLog;
import com.dalvonix.lib.AWLog;
import com.dalvonix.lib.DalvonixUtils;

import java.util.ArrayList;

public class DBOperate {
	private static final String DATABASE_NAME = "DALVONIX_DB.db";
	private static final int DATABASE_VERSION = 1;
	
	public DatabaseHelper dbHelper;

	public DBOperate(Context context) {
		dbHelper = new DatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		
		// Runs on every construction; IF NOT EXISTS makes repeated runs harmless.
		this.createTable();
	}

	public void createTable() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "CREATE TABLE IF NOT EXISTS DALVONIX_PHOTO (_ID INTEGER PRIMARY KEY,COVER  VARCHAR, Type VARCHAR);";
		// Each statement has its own try, so a failure on the first table still lets the second be
		// created.
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
		sql = "CREATE TABLE IF NOT EXISTS DALVONIX_OPERATION_LOG" +
				"(_ID INTEGER PRIMARY KEY,ACTION VARCHAR,TIMESTAMP VARCHAR,URL VARCHAR,SEND_STATUS VARCHAR);";
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			AWLog.i("create table or open db err" + ex.getMessage());
		}
	}
	
	
	
	public boolean saveOperationLog(String action,String url){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sql = new StringBuffer("insert into DALVONIX_OPERATION_LOG");
		sql.append("(ACTION,TIMESTAMP,URL,SEND_STATUS)").append(" values (?,?,?,?)");
		try {
			// TIMESTAMP is epoch milliseconds as text, and each new row starts with SEND_STATUS
			// "0", the value showOperateLog selects; a null action or url is stored as the text
			// "null".
			db.execSQL(sql.toString(), new Object[] { String.valueOf(action),
					String.valueOf(System.currentTimeMillis()), String.valueOf(url), "0" });
			return true;
		} catch (SQLException e) {
			return false;
		}
		
	}
	
	
	/**
	 * Deletes the log row whose _ID equals id; true only means no SQLException, even when no row
	 * matched.
	 */
	public boolean deleteOperateLog(String  id) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_OPERATION_LOG", " _id = ?", new String[]{id});
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean savePhoto(String photo, int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			// An existing row for this type and cover counts as saved, so true is returned without
			// inserting; if photo fails DalvonixUtils.isNotNull, showPhoto matches on type alone,
			// so any row of that type skips the insert.
			ArrayList<String> lists = this.showPhoto(type, photo);
			if (lists != null && lists.size() >= 1) {
				return true;
			} else {
				StringBuffer sql = new StringBuffer("insert into DALVONIX_PHOTO");
				sql.append("(COVER,Type)").append(" values (?,?)");
				AWLog.i("insert sql :" + sql.toString());
				// Type is stored as text, e.g. type 2 becomes "2", the form the delete methods
				// must be given.
				db.execSQL(sql.toString(), new Object[] { String.valueOf(photo), String.valueOf(type) });
				return true;
			}
		} catch (SQLException e) {
			return false;
		}
	}

	public ArrayList<DalvonixOperateLog> showOperateLog() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_OPERATION_LOG where ");
		sb.append("SEND_STATUS = '").append(0).append("' ");
		// No matching rows gives an empty list; an SQLException gives null.
		sb.append("order by _id limit 30");
		AWLog.i("query sql:"+sb.toString());
		ArrayList<DalvonixOperateLog> data = new ArrayList<DalvonixOperateLog>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), null);
			if (c != null && c.moveToFirst()) {
				do {
					DalvonixOperateLog log = new DalvonixOperateLog();
					log.setAction(c.getString(c.getColumnIndex("ACTION")));
					log.setTimestamp(c.getString(c.getColumnIndex("TIMESTAMP")));
					log.setUrl(c.getString(c.getColumnIndex("URL")));
					log.setId(c.getString(c.getColumnIndex("_ID")));
					data.add(log);
				} while (c.moveToNext());
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			data = null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}

	/**
	 * Returns COVER values newest first, narrowed to one cover when it passes
	 * DalvonixUtils.isNotNull and otherwise covering the whole type; no rows gives an empty list,
	 * an SQLException null.
	 */
	public ArrayList<String> showPhoto(int type, String cover) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		StringBuffer sb = new StringBuffer();
		sb.append("select * from DALVONIX_PHOTO where ");
		sb.append("Type = ? ");
		String[] args;
		if (DalvonixUtils.isNotNull(cover)) {
			sb.append("and COVER = ? ");
			args = new String[] { String.valueOf(type), cover };
		} else {
			args = new String[] { String.valueOf(type) };
		}
		sb.append("order by _id desc");
		AWLog.i("query sql:"+sb.toString());
		ArrayList<String> data = new ArrayList<String>();
		Cursor c = null;
		try {
			c = db.rawQuery(sb.toString(), args);
			if (c != null && c.moveToFirst()) {
				do {
					data.add(c.getString(c.getColumnIndex("COVER")));
				} while (c.moveToNext());
			}
		} catch (SQLException e) {
			data = null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return data;
	}

	/**
	 * Removes every DALVONIX_PHOTO row whose Type text equals type, the same statement
	 * deletePhotoByType runs.
	 */
	public boolean deleteAll(String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean deletePhotoByType(String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " Type = ? ", new String[] { type });
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Removes only rows matching both cover and type.
	 */
	public boolean deletePhoto(String cover, String type) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			db.delete("DALVONIX_PHOTO", " COVER = ? and Type = ? ",
					new String[] { cover, type });
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}
}

// Stand-in for the Aliyun log service (SLS) Android SDK: the local SQLite queue of logs not yet sent.
package com.aliyun.sls.android.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton over one SQLite table of unsent logs; setupDB must run first, because
 * helper stays null until then. Insert writes the new row id back into the entity, query returns
 * every row ordered by id, and delete matches that id. onUpgrade does nothing.
 */
public class SLSDatabaseManager {

	private static final String DB_NAME = "sls_log.db";
	private static final String TABLE = "slslog";
	private static final SLSDatabaseManager instance = new SLSDatabaseManager();

	private SQLiteOpenHelper helper;

	public static SLSDatabaseManager getInstance() {
		return instance;
	}

	public synchronized void setupDB(Context context) {
		helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, endpoint TEXT,"
						+ " project TEXT, store TEXT, logitem TEXT, timestamp INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public synchronized void insertRecordIntoDB(LogEntity entity) {
		ContentValues values = new ContentValues();
		values.put("endpoint", entity.getEndPoint());
		values.put("project", entity.getProject());
		values.put("store", entity.getStore());
		values.put("logitem", entity.getJsonString());
		values.put("timestamp", entity.getTimestamp());
		entity.setId(helper.getWritableDatabase().insert(TABLE, null, values));
	}

	/** All queued rows, oldest first. */
	public synchronized List<LogEntity> queryRecordFromDB() {
		List<LogEntity> list = new ArrayList<LogEntity>();
		Cursor cursor = helper.getReadableDatabase().query(TABLE,
				new String[] {"id", "endpoint", "project", "store", "logitem", "timestamp"},
				null, null, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				LogEntity entity = new LogEntity();
				entity.setId(cursor.getLong(0));
				entity.setEndPoint(cursor.getString(1));
				entity.setProject(cursor.getString(2));
				entity.setStore(cursor.getString(3));
				entity.setJsonString(cursor.getString(4));
				entity.setTimestamp(cursor.getLong(5));
				list.add(entity);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public synchronized void deleteRecordFromDB(LogEntity entity) {
		helper.getWritableDatabase().delete(TABLE, "id = ?", new String[] {String.valueOf(entity.getId())});
	}
}

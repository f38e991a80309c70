/*
 * Keeps statistics text that waits to be uploaded in a one-table SQLite queue, behind a singleton
 * built on first use. addData appends a row and reports the queue length, and getCountUpData reads
 * every row oldest first. deleteData drops all rows up to a given id, so a caller reads a batch,
 * uploads it, then deletes through the batch's last id. onClearDB closes the database and forgets
 * the singleton, and the next getInstance opens it again.
 */
package cn.norrovia.account;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * 待上报统计数据的SQLite队列
 */
public class ULAccountDBManager {

    private static final String DB_NAME = "ul_account.db";
    private static final String TABLE = "account_data";

    private static ULAccountDBManager instance = null;
    private final SQLiteOpenHelper helper;

    private ULAccountDBManager(Context context) {
        // The application context is kept, so the helper never holds on to an Activity that was
        // passed in.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, updata TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized ULAccountDBManager getInstance(Context context) {
        if (instance == null) {
            instance = new ULAccountDBManager(context);
        }
        return instance;
    }

    // 加入一行，返回队列中的总行数
    public synchronized long addData(String upData) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("INSERT INTO " + TABLE + " (updata) VALUES (?)", new Object[]{upData});
        // The count is taken after the insert, so the first row added to an empty queue returns 1.
        return DatabaseUtils.queryNumEntries(db, TABLE);
    }

    // 队列中的所有行，按加入顺序
    public synchronized ArrayList<ULAccountBean> getCountUpData() {
        ArrayList<ULAccountBean> list = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT id, updata FROM " + TABLE + " ORDER BY id", null);
        try {
            while (cursor.moveToNext()) {
                list.add(new ULAccountBean(cursor.getLong(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    // 删除id及之前的行
    public synchronized void deleteData(long id) {
        // AUTOINCREMENT ids only grow, so rows added after a batch was read survive: with rows 1
        // to 5 read and row 6 added since, deleteData(5) leaves row 6.
        helper.getWritableDatabase().execSQL("DELETE FROM " + TABLE + " WHERE id <= ?", new Object[]{id});
    }

    public static synchronized void onClearDB() {
        if (instance != null) {
            instance.helper.close();
            instance = null;
        }
    }
}

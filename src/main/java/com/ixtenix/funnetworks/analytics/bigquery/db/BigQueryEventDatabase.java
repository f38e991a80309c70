/*
 * SQLiteOpenHelper for the database of pending events. It creates the single events table on first
 * open and offers executeInTransaction, which runs table operations inside one transaction.
 * Version 1 has no upgrade steps.
 */
package com.ixtenix.funnetworks.analytics.bigquery.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtenix.talkingfriends.db.DatabaseExecuteCallback;

/**
 * The SQLite database of analytics events waiting to be sent.
 */
public class BigQueryEventDatabase extends SQLiteOpenHelper {
    private static final String NAME = "bigquery_events.db";
    private static final int VERSION = 1;

    private final BigQueryEventTable table = new BigQueryEventTable();

    public BigQueryEventDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        table.create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public BigQueryEventTable getBigQueryEventTable() {
        return table;
    }

    /** Runs the callback in one transaction, committed when it returns without throwing. */
    public <T> T executeInTransaction(DatabaseExecuteCallback<T> callback) {
        // Opens the database, or creates it and runs onCreate the first time.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // If the callback throws, setTransactionSuccessful is skipped and endTransaction in
            // finally rolls back every change it made.
            T result = callback.doInDatabase(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }
}

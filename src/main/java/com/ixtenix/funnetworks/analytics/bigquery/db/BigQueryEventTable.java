/*
 * Stateless helper for the events table; every method takes the SQLiteDatabase from its caller, so
 * the caller decides the transaction. add stamps the new row id on the event, load returns the
 * oldest events with their ids, and delete removes those rows by id.
 */
package com.ixtenix.funnetworks.analytics.bigquery.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored events: the row id is the event's sequence number, "data" its JSON text.
 */
public class BigQueryEventTable {
    private static final String TABLE = "events";
    private static final String ID = "_id";
    private static final String DATA = "data";
    /** At most this many events go out in one batch. */
    private static final int LOAD_LIMIT = 500;

    void create(SQLiteDatabase db) {
        // AUTOINCREMENT keeps row ids from being reused after deletes, so sequence numbers only
        // grow.
        db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + DATA + " TEXT NOT NULL)");
    }

    public long countAll(SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, TABLE);
    }

    public void add(SQLiteDatabase db, BigQueryEvent event) {
        ContentValues v = new ContentValues();
        v.put(DATA, event.data);
        // insertOrThrow throws on failure instead of returning -1, so a stored event always gets a
        // real row id.
        event.sequenceNumber = db.insertOrThrow(TABLE, null, v);
    }

    public List<BigQueryEvent> load(SQLiteDatabase db) {
        List<BigQueryEvent> events = new ArrayList<>();
        // Ordered by id ascending and limited to 500 rows, so with 1,200 stored events a load
        // returns only the 500 oldest.
        Cursor c = db.query(TABLE, new String[]{ID, DATA}, null, null, null, null, ID, String.valueOf(LOAD_LIMIT));
        try {
            while (c.moveToNext()) {
                BigQueryEvent e = new BigQueryEvent(c.getString(1));
                e.sequenceNumber = c.getLong(0);
                events.add(e);
            }
        } finally {
            c.close();
        }
        return events;
    }

    public void delete(List<BigQueryEvent> events, SQLiteDatabase db) {
        for (BigQueryEvent e : events) {
            // One DELETE per event, matched on its sequence number; an event never inserted keeps
            // 0, which matches no row because AUTOINCREMENT ids start at 1.
            db.delete(TABLE, ID + " = ?", new String[]{String.valueOf(e.sequenceNumber)});
        }
    }
}

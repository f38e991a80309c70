/*
 * Generic single-method callback, where T is the type of the result the work returns.
 */
package com.ixtenix.talkingfriends.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Work done inside one database transaction.
 */
public interface DatabaseExecuteCallback<T> {
    T doInDatabase(SQLiteDatabase database);
}

/*
 * SQLiteOpenHelper whose onCreate runs the event table's CREATE statement; an upgrade reruns the
 * same statement.
 */
package com.zaltavik.analysis.db.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zaltavik.analysis.db.DbConstants;

/**
 * Opens the channel's database and makes EventTable2.
 */
public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DbConstants.CREATE_EVENT_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is dropped first, so an upgrade leaves the existing rows alone and depends on
        // DbConstants' statement.
        onCreate(db);
    }
}

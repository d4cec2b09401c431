package com.zaltavik.analysis.db.order;

import android.database.sqlite.SQLiteDatabase;

import com.zaltavik.analysis.storage.CursorResult;

/**
 * Called on the database thread with a query's rows, the database itself, or a statement's outcome.
 */
public interface DbOrderCallback {
    void onQueryResult(DbOrder order, CursorResult result);

    /**
     * Gets the open database for ALYDBOrderTypeExeVoidCall orders, on the database thread.
     */
    void onExec(DbOrder order, SQLiteDatabase db);

    void onResult(DbOrder order, boolean success);
}

/*
 * Wraps one Android cursor given through setCursor; callers call moveToFirst, read columns and
 * call moveToNext while hasNext holds, then close.
 */
package com.zaltavik.analysis.storage;

import android.database.Cursor;

/**
 * Walks a query's cursor; hasNext() is true while it stands on, or before, a row.
 */
public class CursorResult {
    private Cursor cursor;

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean hasNext() {
        // A null, closed or empty cursor gives false; with three rows, the third moveToNext puts
        // the cursor after the last row and this turns false.
        return cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && !cursor.isAfterLast();
    }

    public void moveToFirst() {
        cursor.moveToFirst();
    }

    public void moveToNext() {
        cursor.moveToNext();
    }

    public String getString(int column) {
        return cursor.getString(column);
    }

    public String getString(String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    public int getInt(int column, int defaultValue) {
        try {
            return cursor.getInt(column);
        } catch (Exception e) {
            // Any read failure, such as a column that does not hold an int, yields the caller's
            // default.
            return defaultValue;
        }
    }

    public long getLong(String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
        }
    }
}

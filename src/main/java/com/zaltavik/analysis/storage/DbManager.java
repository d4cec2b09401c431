/*
 * Contract to open a database by name and version, queue DbOrder work, and observe tables by name.
 */
package com.zaltavik.analysis.storage;

import android.content.Context;

import com.zaltavik.analysis.db.base.TableObserver;
import com.zaltavik.analysis.db.order.DbOrder;

public interface DbManager {
    void init(Context context, String dbname, int dbversion);

    void enqueue(DbOrder order);

    void registerObserver(String tablename, TableObserver observer);
}

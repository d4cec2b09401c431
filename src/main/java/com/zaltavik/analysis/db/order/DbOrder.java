package com.zaltavik.analysis.db.order;

/**
 * One piece of work for the database thread: a statement, or a callback given the database.
 */
public class DbOrder {
    /**
     * Which fields count depends on orderType: sql for statements, and callback and obj for
     * ExeVoidCall.
     */
    public DbOrderType orderType;
    public String sql;
    public String tableName;
    public DbOrderCallback callback;
    public Object obj;
}

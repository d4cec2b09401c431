package com.zaltavik.analysis.db.order;

public class DbOrderFactory {

    /** An order that hands the database to the callback, with obj as its parameter. */
    public static DbOrder create(DbOrderCallback callback, Object obj) {
        // sql stays null, because this order carries a callback and not a statement.
        DbOrder order = new DbOrder();
        order.orderType = DbOrderType.ALYDBOrderTypeExeVoidCall;
        order.callback = callback;
        order.obj = obj;
        return order;
    }

    /**
     * No callback is set, so nothing is called back for this order.
     */
    public static DbOrder create(String sql, DbOrderType type) {
        DbOrder order = new DbOrder();
        order.orderType = type;
        order.sql = sql;
        return order;
    }
}

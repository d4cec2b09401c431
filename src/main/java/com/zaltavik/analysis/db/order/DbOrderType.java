/*
 * The kinds of work a DbOrder carries; ExeVoidCall hands the database to a callback together with
 * obj.
 */
package com.zaltavik.analysis.db.order;

public enum DbOrderType {
    ALYDBOrderTypeInsertData,
    ALYDBOrderTypeQueryData,
    ALYDBOrderTypeUpdateData,
    ALYDBOrderTypeDeleteData,
    ALYDBOrderTypeResetSendState,
    ALYDBOrderTypeExeVoidCall
}

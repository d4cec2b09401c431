package com.zaltavik.analysis.db.base;

/**
 * Hears that rows were committed into a table.
 */
public interface TableObserver {
    /**
     * AnalysisApi.flush calls the controller's version with the event table to push an upload.
     */
    void onTableInserted(String tableName);
}

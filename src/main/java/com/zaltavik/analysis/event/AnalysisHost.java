package com.zaltavik.analysis.event;

import com.zaltavik.analysis.db.order.DbOrderCallback;

/**
 * What the event queue needs of the controller.
 */
public interface AnalysisHost {
    boolean hasUserId();

    void submitCallback(DbOrderCallback callback, Object params);

    /** The network is up. */
    boolean isReady();
}

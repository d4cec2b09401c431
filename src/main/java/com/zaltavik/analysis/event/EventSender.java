package com.zaltavik.analysis.event;

/**
 * Uploads stored events; the controller tells it when rows arrive and when the user id is known.
 */
public interface EventSender {
    void setDbSessionCallback(AnalysisHost host);

    void scheduleQuery();

    void onUserIdReady();
}

package com.zaltavik.analysis.http.session;

/**
 * Hears how each batch of HttpSession ended.
 */
public interface RequestSink {
    /**
     * Called once the send of a batch has ended; success says whether it went.
     */
    void onSendFinished(BatchRequest request, boolean success);

    /**
     * Lets the session check connectivity before it sends.
     */
    boolean isNetworkConnected();
}

package com.zaltavik.analysis.http;

/**
 * Called on BaseRequest's worker thread, not on the thread that called request().
 */
public interface RequestCallback {
    /**
     * @param result the answer's body, "" when the call failed on the network
     * @param code   the HTTP code, 0 when there was none
     */
    void onHttpRequestCompleted(String result, int code);
}

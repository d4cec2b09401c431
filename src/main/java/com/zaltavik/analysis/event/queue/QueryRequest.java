package com.zaltavik.analysis.event.queue;

/**
 * One request for a database polling round.
 */
public class QueryRequest {
    public long requestTime;

    public static QueryRequest create() {
        QueryRequest request = new QueryRequest();
        // Wall-clock milliseconds, so the value moves if the device clock is changed.
        request.requestTime = System.currentTimeMillis();
        return request;
    }
}

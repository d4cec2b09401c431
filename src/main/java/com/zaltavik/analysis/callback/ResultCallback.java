/*
 * Receives a finished request's response body and HTTP code.
 */
package com.zaltavik.analysis.callback;

public interface ResultCallback {
    void onResult(String result, int code);
}

package com.zaltavik.analysis.sdk.api;

/**
 * Hears the user id once the check-in has it.
 */
public interface GetUerIdListener {
    /**
     * There is no failure callback, so a listener hears only of success.
     */
    void onSuccess(String userId);
}

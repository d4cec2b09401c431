package com.zaltavik.analysis.sdk.api;

/**
 * Hooks the SDK calls during and after init.
 */
public interface InitDelegate {
    void doBackgroundOnInting(String referrer, String userId);

    boolean isApkPromotion();

    void doSomethingAfterInit();
}

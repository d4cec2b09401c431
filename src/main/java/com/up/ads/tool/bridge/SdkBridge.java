/*
 * Static pass-through from this package to AnalysisApi. Each method forwards its arguments
 * unchanged and returns the API's result as is, with no checks, caching or state of its own.
 * Session, user, event, page and privacy calls therefore keep whatever ordering and threading
 * rules AnalysisApi imposes.
 */
package com.up.ads.tool.bridge;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class SdkBridge {
    /**
     * Returns AnalysisApi's value directly, so a null from it reaches the caller.
     */
    public static String getChannel(Context context) {
        return com.up.ads.analysis.sdk.api.AnalysisApi.getChannel(context);
    }

    /**
     * Takes no arguments; what gets sent and when is decided inside AnalysisApi.
     */
    public static void flush() {
        com.up.ads.analysis.sdk.api.AnalysisApi.flush();
    }

    /**
     * Session setup is delegated as-is; reportEnabled is passed straight through to
     * AnalysisApi.startSession.
     */
    public static void startSession(Context context, String productId, String channel, boolean reportEnabled) {
        com.up.ads.analysis.sdk.api.AnalysisApi.startSession(context, productId, channel, reportEnabled);
    }


    /**
     * 方法： setUserId 功能： 设置用户统计id
     *
     * @param userId 用户Id
     */
    public static void setUserId(String userId) {
        com.up.ads.analysis.sdk.api.AnalysisApi.setUserId(userId);
    }


    /**
     * 方法：recordEvent 功能：事件统计
     *
     * @param eventKey   自定义
     * @param eventLabel 自定义
     */
    public static void recordEvent(String eventKey, String eventLabel) {
        com.up.ads.analysis.sdk.api.AnalysisApi.recordEvent(eventKey, eventLabel);
    }

    /**
     * 方法：recordEvents 功能：事件统计
     *
     * @param eventKey  事件ID
     * @param attribute 键值对,做自定义统计数据用
     */
    public static void recordEvents(String eventKey, List<Map<String, String>> attribute) {
        // Takes a list of key-value maps, whereas recordEventWithParams takes a single map; both
        // hand their data to AnalysisApi unchanged.
        com.up.ads.analysis.sdk.api.AnalysisApi.recordEvents(eventKey, attribute);
    }

    /**
     * 方法：recordEventWithParams 功能：事件统计
     *
     * @param eventKey  事件ID
     * @param attribute 键值对,做自定义统计数据用
     */
    public static void recordEventWithParams(String eventKey, Map<String, String> attribute) {
        com.up.ads.analysis.sdk.api.AnalysisApi.recordEventWithParams(eventKey, attribute);
    }

    /**
     * 设置是否上传数据
     */
    public static void setReportEnabled(boolean enabled) {
        com.up.ads.analysis.sdk.api.AnalysisApi.setReportEnabled(enabled);
    }


    /**
     * 方法：pageStart 功能：进入界面时调用
     *
     * @param pageName 当前界面名称
     */
    public static void pageStart(String pageName) {
        com.up.ads.analysis.sdk.api.AnalysisApi.pageStart(pageName);
    }


    /**
     * 方法：finishEvent 功能： 结束事件统计
     *
     * @param eventKey 事件ID
     */
    public static void finishEvent(String eventKey) {
        com.up.ads.analysis.sdk.api.AnalysisApi.finishEvent(eventKey);
    }


    /**
     * 方法： getUserId 功能：获取用户ID
     */
    public static String getUserId() {
        return com.up.ads.analysis.sdk.api.AnalysisApi.getUserId();
    }


    /**
     * getDeviceId, getAppVersion and getOpenId need a Context, while the other getters here take
     * none; every value comes straight from AnalysisApi.
     */
    public static String getDeviceId(Context context) {
        return com.up.ads.analysis.sdk.api.AnalysisApi.getDeviceId(context);
    }

    public static String getChannelId() {
        return com.up.ads.analysis.sdk.api.AnalysisApi.getChannelId();
    }

    public static String getSessionId() {
        return com.up.ads.analysis.sdk.api.AnalysisApi.getSessionId();
    }


    public static String getAppVersion(Context context) {
        return com.up.ads.analysis.sdk.api.AnalysisApi.getAppVersion(context);
    }

    /**
     * Takes no arguments and returns nothing; any effect on the getters here is decided within
     * AnalysisApi.
     */
    public static void disableAccessPrivacyInformation() {
        com.up.ads.analysis.sdk.api.AnalysisApi.disableAccessPrivacyInformation();
    }

    public static String getOpenId(Context context) {
        return com.up.ads.analysis.sdk.api.AnalysisApi.getOpenId(context);
    }

    public static String getProductId() {
        return com.up.ads.analysis.sdk.api.AnalysisApi.getProductId();
    }

    /**
     * Pairs with getCustomerId below; this class stores nothing, so the value lives only in
     * AnalysisApi.
     */
    public static void setCustomerId(String customerId) {
        com.up.ads.analysis.sdk.api.AnalysisApi.setCustomerId(customerId);
    }

    public static String getCustomerId() {
        return com.up.ads.analysis.sdk.api.AnalysisApi.getCustomerId();
    }
}

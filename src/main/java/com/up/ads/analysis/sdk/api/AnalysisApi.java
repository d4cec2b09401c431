/*
 * Forwards the ads toolkit's analytics calls to the analysis core. Most go straight to
 * ALYAnalysisApi, a few read SessionState or AppUtil directly, and flush prompts the controller to
 * upload. startSession sets the report switch and then initializes the core with the product id
 * and channel.
 */
package com.up.ads.analysis.sdk.api;

import android.content.Context;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.db.DbConstants;
import com.zaltavik.analysis.sdk.api.ALYAnalysisApi;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.AppUtil;

import java.util.List;
import java.util.Map;

/**
 * The analytics core's API under the ads toolkit's names.
 */
public class AnalysisApi {

    public static String getChannel(Context context) {
        return AppUtil.getChannelId(context);
    }

    /** Uploads what is stored. */
    public static void flush() {
        // Until the core has been initialized the controller has no context and flush does
        // nothing; afterwards it signals an insert into the event table, which starts the
        // controller's upload path.
        if (AnalysisController.getInstance().getContext() != null) {
            AnalysisController.getInstance().onTableInserted(DbConstants.EVENT_TABLE);
        }
    }

    public static void startSession(Context context, String productId, String channel, boolean reportEnabled) {
        // The switch is set before initSdk, so the core starts with it already in place.
        setReportEnabled(reportEnabled);
        ALYAnalysisApi.initSdk(context, productId, channel);
    }

    public static void setUserId(String userId) {
        AnalysisController.getInstance().setUserId(userId);
    }

    public static void recordEvent(String eventKey, String eventLabel) {
        ALYAnalysisApi.logEvent(eventKey, eventLabel);
    }

    public static void recordEvents(String eventKey, List<Map<String, String>> attribute) {
        ALYAnalysisApi.logEvent(eventKey, attribute);
    }

    public static void recordEventWithParams(String eventKey, Map<String, String> attribute) {
        ALYAnalysisApi.logEvent(eventKey, attribute);
    }

    /** Turns reporting on and off. */
    public static void setReportEnabled(boolean enabled) {
        // A static field, so it applies process-wide to all later reporting.
        ALYSDKConstant.sSdkEnabled = enabled;
    }

    public static void pageStart(String pageName) {
        // A page start is logged as a plain event keyed by the page name, the same call
        // finishEvent makes, so the two look alike by key.
        ALYAnalysisApi.logEvent(pageName);
    }

    public static void finishEvent(String eventKey) {
        ALYAnalysisApi.logEvent(eventKey);
    }

    public static String getUserId() {
        return ALYAnalysisApi.getUserId();
    }

    public static String getDeviceId(Context context) {
        return ALYAnalysisApi.getDid(context);
    }

    public static String getChannelId() {
        // Read straight from the session state, so it is null until the controller fills it;
        // getChannel(context) asks AppUtil instead.
        return AnalysisController.getInstance().getSessionState().channelId;
    }

    public static String getSessionId() {
        return AnalysisController.getInstance().getSessionState().sessionId;
    }

    public static String getAppVersion(Context context) {
        return AppUtil.getAppVersion(context);
    }

    public static void disableAccessPrivacyInformation() {
        ALYAnalysisApi.disableAccessPrivacyInformation();
    }

    public static String getOpenId(Context context) {
        return ALYAnalysisApi.getOpenId(context);
    }

    public static String getProductId() {
        return ALYAnalysisApi.getProductId();
    }

    public static void setCustomerId(String customerId) {
        ALYAnalysisApi.setCustomerId(customerId);
    }

    public static String getCustomerId() {
        return ALYAnalysisApi.getCustomerId();
    }
}

package com.zaltavik.analysis.controller;

import java.util.Map;

/**
 * What the SDK knows of the running session; AnalysisController fills it at init and check-in.
 */
public class SessionState {
    /**
     * These are plain fields without locking. Request threads read them as well as the caller's
     * thread.
     */
    public String channelId;
    public String productId;
    public String customerId;
    public boolean privacyInfoDisabled;
    public String userId;
    public String appVersion;
    public long lastCheckInTime;
    /** The key switches: "sql_config_ver" and "sql_keys" (key to its JSONObject switch). */
    public Map<String, Object> configMap;
    public Map<String, String> extraMap;
    /** A new id each time the SDK starts. */
    public String sessionId;
}

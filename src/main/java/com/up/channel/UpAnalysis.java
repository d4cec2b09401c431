/*
 * Routes analytics calls to whichever analytics backend is present: the standalone HolaAnalysis
 * SDK when Util.analysisSdkExists() is true, otherwise SdkBridge when Util.analysisCoreSdkExists()
 * is true, and nothing at all when neither check passes. Every method repeats this same priority
 * test, so the standalone SDK always wins when both are available. init starts the chosen backend
 * once per process, guarded by a shared static flag. Getters catch any Throwable and fall back to
 * "", while count, log and setCustomerId let backend exceptions reach the caller.
 */
package com.up.channel;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.up.ads.tool.AdLog;
import com.norbelor.sdk.HolaAnalysis;
import com.up.ads.tool.bridge.SdkBridge;

import java.util.List;
import java.util.Map;

/**
 * 渠道调用管理类
 */
public class UpAnalysis {

    /**
     * Becomes true only after an init call with non-empty productId and channelId reaches a
     * backend; it is never reset, so later init calls are ignored even if they pass different ids.
     */
    private static boolean sChannelInited = false;

    /**
     * 记录事件
     */
    public static void count(Context context, String eventId) {
        // No try/catch here, so an exception from either backend propagates to the caller.
        if (Util.analysisSdkExists()) {
            HolaAnalysis.count(eventId);
        } else if (Util.analysisCoreSdkExists()) {
            SdkBridge.finishEvent(eventId);
        }
    }

    /**
     * 隐藏个人信息
     */
    public static void disableAccessPrivacyInformation() {
        try {
            if (Util.analysisSdkExists()) {
                HolaAnalysis.disableAccessPrivacyInformation();
            } else if (Util.analysisCoreSdkExists()) {
                SdkBridge.disableAccessPrivacyInformation();
            }
        } catch (Throwable e) {
            // Catching Throwable rather than Exception also swallows Errors, such as linkage
            // errors, raised by either backend.
            e.printStackTrace();
        }
    }

    /**
     * 启用debug调试
     */
    public static void enableDebugMode(boolean enable) {
        // Passing false only logs a warning; neither backend is called to switch debug mode off.
        if (enable) {
            AdLog.warn("聚合广告统计包，开启debug模式！！！");
            try {
                if (Util.analysisSdkExists()) {
                    HolaAnalysis.enalbeDebugMode(true);
                } else if (Util.analysisCoreSdkExists()) {
                    // On the core path, debug mode is expressed by enabling reporting through
                    // SdkBridge.setReportEnabled(true).
                    SdkBridge.setReportEnabled(true);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            AdLog.warn("聚合广告统计包，不开启debug模式！！！");
        }
    }

    /**
     * The core fallback calls the same SdkBridge.getDeviceId as getDId, so under that backend both
     * ids are equal. A null result becomes "", and if the backend throws, result still holds its
     * initial "".
     */
    public static String getAId(Context context) {
        String result = "";
        try {
            if (Util.analysisSdkExists()) {
                result = HolaAnalysis.getAid(context);
            } else if (Util.analysisCoreSdkExists()) {
                result = SdkBridge.getDeviceId(context);
            }
            if (result == null) {
                result = "";
            }
        } catch (Throwable e) {
            Log.i(AdLog.tag, "Analysis getAId exception:" + e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same pattern as getAId: a null from the backend becomes "", and an exception leaves the
     * initial "" in place.
     */
    public static String getCustomerId() {
        String customerId = "";
        try {
            if (Util.analysisSdkExists()) {
                customerId = HolaAnalysis.getCustomerId();
            } else if (Util.analysisCoreSdkExists()) {
                customerId = SdkBridge.getCustomerId();
            }
            if (customerId == null) {
                customerId = "";
            }
        } catch (Throwable e) {
            Log.i(AdLog.tag, "Analysis getCustomerId exception:" + e);
            e.printStackTrace();
        }
        return customerId;
    }

    /**
     * 获取设备ID
     */
    public static String getDId(Context context) {
        String result = "";
        try {
            if (Util.analysisSdkExists()) {
                result = HolaAnalysis.getDid(context);
            } else if (Util.analysisCoreSdkExists()) {
                result = SdkBridge.getDeviceId(context);
            }
            if (result == null) {
                result = "";
            }
        } catch (Throwable e) {
            Log.i(AdLog.tag, "Analysis getDId exception:" + e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取OpenId
     */
    public static String getOpenId(Context context) {
        // Unlike getAId and getDId, there is no null check, so a null from the backend is returned
        // as is.
        String openId = "";
        try {
            if (Util.analysisSdkExists()) {
                openId = HolaAnalysis.getOpenId(context);
            } else if (Util.analysisCoreSdkExists()) {
                openId = SdkBridge.getOpenId(context);
            }
        } catch (Throwable e) {
            Log.i(AdLog.tag, "Analysis getOpenId exception:" + e);
            e.printStackTrace();
        }
        return openId;
    }

    public static String getProductId(Context context) {
        // May return null from the SDK; on an exception it is logged and "" is returned.
        String productId = "";
        try {
            if (Util.analysisSdkExists()) {
                productId = HolaAnalysis.getProductId(context);
            } else if (Util.analysisCoreSdkExists()) {
                // The core path takes no context, so the context argument only matters for the
                // standalone SDK.
                productId = SdkBridge.getProductId();
            }
        } catch (Throwable e) {
            Log.i(AdLog.tag, "Analysis getProductId exception:" + e);
            e.printStackTrace();
        }
        return productId;
    }

    /**
     * 获取用户ID
     */
    public static String getUserId() {
        // May return null from the SDK; on an exception it is logged and "" is returned.
        String userId = "";
        try {
            if (Util.analysisSdkExists()) {
                userId = HolaAnalysis.getUserId();
            } else if (Util.analysisCoreSdkExists()) {
                userId = SdkBridge.getUserId();
            }
        } catch (Throwable e) {
            Log.i(AdLog.tag, "Analysis getUserId exception:" + e);
            e.printStackTrace();
        }
        return userId;
    }

    /**
     * The context is ignored; this overload only delegates to getUserId().
     */
    public static String getUserId(Context context) {
        return getUserId();
    }

    public static void init(Context context, String productId, String channelId) {
        // Switching to the application context means neither backend is handed an Activity. A null
        // context throws here, before any logging.
        context = context.getApplicationContext();
        Log.i(AdLog.tag, "productId:" + productId);
        Log.i(AdLog.tag, "channelId:" + channelId);
        if (Util.analysisSdkExists()) {
            Log.i(AdLog.tag, "已经单独接入了统计SDK, 不使用内部统计");
            // Example: init(ctx, "p1", "") leaves sChannelInited false, so a later init(ctx, "p1",
            // "c1") can still start the SDK.
            if (!sChannelInited && !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(channelId)) {
                HolaAnalysis.init(context, productId, channelId);
                sChannelInited = true;
                Log.i(AdLog.tag, "outer sdk inited:" + sChannelInited);
            }
        } else {
            Log.i(AdLog.tag, "没有单独接入统计SDK，使用内部统计");
            if (!sChannelInited && !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(channelId)) {
                // This branch is taken whenever the standalone SDK is absent, without checking
                // analysisCoreSdkExists. ChannelConfig.reportEnabled is passed as the session's
                // report setting.
                SdkBridge.startSession(context, productId, channelId, ChannelConfig.reportEnabled);
                sChannelInited = true;
            }
            // The logged value may be true from an earlier call even when this call skipped
            // initialisation.
            Log.i(AdLog.tag, "finish to init analysis SDK：" + sChannelInited);
        }

    }

    /**
     * On the core path, this overload records the user id through SdkBridge.setUserId.
     */
    public static void log(Context context, String userId) {
        if (Util.analysisSdkExists()) {
            HolaAnalysis.log(userId);
        } else if (Util.analysisCoreSdkExists()) {
            SdkBridge.setUserId(userId);
        }
    }


    /**
     * The overloads are chosen by argument type: a single value here, a list of maps next, and a
     * parameter map last.
     */
    public static void log(Context context, String statId, String value) {
        if (Util.analysisSdkExists()) {
            HolaAnalysis.log(statId, value);
        } else if (Util.analysisCoreSdkExists()) {
            SdkBridge.recordEvent(statId, value);
        }
    }

    /**
     * Each map in the list is forwarded unchanged to HolaAnalysis.log or SdkBridge.recordEvents.
     */
    public static void log(Context context, String statId, List<Map<String, String>> list) {
        if (Util.analysisSdkExists()) {
            HolaAnalysis.log(statId, list);
        } else if (Util.analysisCoreSdkExists()) {
            SdkBridge.recordEvents(statId, list);
        }

    }

    public static void log(Context context, String statId, Map<String, String> params) {
        if (Util.analysisSdkExists()) {
            HolaAnalysis.log(statId, params);
        } else if (Util.analysisCoreSdkExists()) {
            SdkBridge.recordEventWithParams(statId, params);
        }
    }

    /**
     * 设置CustomerId
     */
    public static void setCustomerId(String customerId) {
        // There is no null or empty check, so whatever customerId is given reaches the backend.
        if (Util.analysisSdkExists()) {
            HolaAnalysis.setCustomerId(customerId);
        } else if (Util.analysisCoreSdkExists()) {
            SdkBridge.setCustomerId(customerId);
        }
    }
}

/*
 * Sends one POST to the install endpoint with the stored referrer, the session's user and session
 * ids, the package name, the advertising and Android ids, and the promotion id and channel.
 * start() calls the inherited request(), which works off the caller's thread and form-encodes
 * getParams() because getBody() is null. The body and HTTP code come back through
 * onHttpRequestCompleted to whichever ResultCallback was set.
 */
package com.calsario.promotion;

import android.content.Context;

import com.zaltavik.analysis.callback.ResultCallback;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.http.BaseRequest;
import com.zaltavik.analysis.http.RequestCallback;
import com.zaltavik.analysis.utils.AppUtil;
import com.zaltavik.analysis.utils.prefs.PrefKeys;
import com.zaltavik.analysis.utils.prefs.PrefStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the install with its stored referrer and hands back the body and the HTTP code.
 */
public class ReferrerGetterTask extends BaseRequest implements RequestCallback {
    private static final String INSTALL_URL = "https://install.example/v1/install";
    private ResultCallback resultCallback;

    public ReferrerGetterTask() {
        // The task is a RequestCallback and not a ResultCallback, so this resolves to the
        // inherited overload and routes the finished request into onHttpRequestCompleted.
        setCallback(this);
    }

    public void setCallback(ResultCallback callback) {
        resultCallback = callback;
    }

    public void start() {
        request();
    }

    @Override
    public boolean isPost() {
        return true;
    }

    @Override
    public String getUrl() {
        return INSTALL_URL;
    }

    @Override
    public Map getParams() {
        Context context = AnalysisController.getInstance().getContext();
        Map<String, String> params = new HashMap<String, String>();
        // formEncode skips entries whose value is null, so an unset value is left out of the body
        // rather than sent empty.
        params.put("referrer", PrefStore.getString(PrefKeys.referrerKey));
        params.put("user_id", AnalysisController.getInstance().getSessionState().userId);
        params.put("session_id", AnalysisController.getInstance().getSessionState().sessionId);
        params.put("package_name", context.getPackageName());
        params.put("gaid", AppUtil.getGaid(context));
        params.put("android_id", AppUtil.getAndroidId(context));
        params.put("promotion_id", PromotionManager.getPromotionId());
        params.put("promotion_channel", PromotionManager.getPromotionChannel());
        return params;
    }

    @Override
    public String getBody() {
        return null;
    }

    @Override
    public boolean canRetry() {
        return false;
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public void onHttpRequestCompleted(String result, int code) {
        if (resultCallback != null) {
            // With no ResultCallback set the outcome is dropped; a network failure arrives here as
            // an empty body with code 0.
            resultCallback.onResult(result, code);
        }
    }
}

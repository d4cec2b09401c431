/*
 * Posts one batch of already-serialized event records as a form, together with the ids held in the
 * controller's current session state and the SDK version, and reports whether the server accepted
 * it. Acceptance needs both the HTTP status and a code field inside the JSON reply.
 */
package com.zaltavik.analysis.network.request;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.controller.SessionState;
import com.zaltavik.analysis.http.BaseRequest;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a batch of event records with the session's fields.
 */
public class HttpSender {
    private static final String EVENTS_URL = "https://events.example/v1/events";

    /**
     * @return true only when the server answered that it took the batch
     */
    public static boolean post(String batch) {
        SessionState state = AnalysisController.getInstance().getSessionState();
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", state.userId);
        params.put("product_id", state.productId);
        params.put("channel_id", state.channelId);
        params.put("customer_id", state.customerId);
        params.put("app_version", state.appVersion);
        params.put("sdk_version", ALYSDKConstant.SDK_VERSION);
        // A null extra map goes out as an empty JSON object.
        params.put("extra", state.extraMap == null ? "{}" : new JSONObject(state.extraMap).toString());
        params.put("data", batch);
        // One-element array given to send, then read as the HTTP status.
        int[] code = new int[1];
        String result = BaseRequest.send(EVENTS_URL, BaseRequest.formEncode(params), code);
        try {
            // HTTP 200 with body {"code":200} gives true; HTTP 200 with {"code":500} gives false;
            // a null or non-JSON body throws here and the catch returns false.
            return code[0] == HttpURLConnection.HTTP_OK && new JSONObject(result).optInt("code") == 200;
        } catch (Exception e) {
            return false;
        }
    }
}

/*
 * Posts a check-in with the device ids and session fields. On a valid answer it stores the
 * returned config, marks check-in done in preferences and hands the user id to the controller.
 * start() does nothing when there is no context, a request is in flight, or the done flag is "1"
 * and a user id exists. Without a network it registers with PrivacyManager and tries again when a
 * connection is reported. A failed answer is requested again at once while retries remain and the
 * network is up; otherwise it goes back to waiting for the network.
 */
package com.zaltavik.analysis.checkin;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.controller.SessionState;
import com.zaltavik.analysis.http.BaseRequest;
import com.zaltavik.analysis.http.RequestCallback;
import com.zaltavik.analysis.network.monitor.NetworkStateListener;
import com.zaltavik.analysis.network.monitor.PrivacyManager;
import com.zaltavik.analysis.utils.AppUtil;
import com.zaltavik.analysis.utils.prefs.PrefKeys;
import com.zaltavik.analysis.utils.prefs.PrefStore;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server for this device's user id and the key switches. Once answered, later starts
 * ask again only after reset(); offline, it waits for the network.
 */
public class CheckInManager extends BaseRequest implements RequestCallback, NetworkStateListener {
    private static final String CHECKIN_URL = "https://checkin.example/v1/checkin";

    public CheckInManager() {
        setCallback(this);
    }

    public void start() {
        Context context = AnalysisController.getInstance().getContext();
        // Both must hold, so a done flag with no user id still leads to another check-in.
        boolean done = "1".equals(PrefStore.getString(PrefKeys.sendOpenIdKey))
                && AnalysisController.getInstance().hasUserId();
        if (context == null || done || isRunning()) {
            return;
        }
        if (AppUtil.isNetworkConnected(context)) {
            request();
        } else {
            PrivacyManager.getInstance().addListener(this);
        }
    }

    /** Makes the next start() ask the server again. */
    public void reset() {
        // Only the flag is cleared; a stored user id alone does not stop start(), since both are
        // required.
        PrefStore.putString(PrefKeys.sendOpenIdKey, "0");
    }

    @Override
    public boolean isPost() {
        return true;
    }

    @Override
    public String getUrl() {
        return CHECKIN_URL;
    }

    @Override
    public Map getParams() {
        Context context = AnalysisController.getInstance().getContext();
        SessionState state = AnalysisController.getInstance().getSessionState();
        // The advertising id is fetched in the background at start: give it a moment.
        String gaid = AppUtil.getGaid(context);
        // Polls up to five times, 200 ms apart (about one second at most), for the advertising id;
        // after that it is sent as it stands, and formEncode drops it if it is still null.
        for (int i = 0; i < 5 && TextUtils.isEmpty(gaid); i++) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            gaid = AppUtil.getGaid(context);
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("android_id", AppUtil.getAndroidId(context));
        params.put("gaid", gaid);
        params.put("customer_id", state.customerId);
        params.put("product_id", state.productId);
        params.put("channel_id", state.channelId);
        params.put("app_version", state.appVersion);
        return params;
    }

    @Override
    public String getBody() {
        return null;
    }

    @Override
    public boolean canRetry() {
        // getRetryCount counts every request(), the first one included, so the third request is
        // the last: after it fails, 3 < 3 is false.
        return getRetryCount() < 3;
    }

    @Override
    public boolean isEncrypted() {
        return false;
    }

    @Override
    public void onHttpRequestCompleted(String result, int code) {
        try {
            JSONObject json = new JSONObject(result);
            // Success needs HTTP 200, a body code of 200 and a non-empty user_id. A body that is
            // not JSON, such as the empty string after a network failure, throws and falls through
            // to the retry path.
            if (code == HttpURLConnection.HTTP_OK && json.optInt("code") == 200 && !TextUtils.isEmpty(json.optString("user_id"))) {
                JSONObject config = json.optJSONObject("config");
                if (config != null) {
                    AnalysisController.getInstance().saveConfig(config.toString());
                }
                PrefStore.putString(PrefKeys.sendOpenIdKey, "1");
                // Dropping the listener stops later network changes from restarting a check-in
                // that is already done.
                PrivacyManager.getInstance().removeListener(this);
                AnalysisController.getInstance().setUserId(json.optString("user_id"));
                return;
            }
        } catch (Exception e) {
        }
        if (canRetry() && AppUtil.isNetworkConnected(AnalysisController.getInstance().getContext())) {
            // The retry starts a new request thread from the one that delivered this answer.
            request();
        } else {
            // When retries are used up or the device is offline, the next connected network change
            // calls start() again, which makes one more request each time.
            PrivacyManager.getInstance().addListener(this);
        }
    }

    @Override
    public void onNetworkChanged(boolean connected, boolean isWifi) {
        // Disconnects are ignored; start() itself skips when a request is running or check-in is
        // done.
        if (connected) {
            start();
        }
    }
}

/*
 * Sends one report per account login to a remote log endpoint and records each outcome as an
 * analytics event. The public login methods post to the analysis controller's handler, so login()
 * runs on that handler's thread; with no handler the call is dropped. login() builds the form
 * fields, stores a LoginSender under its login type in senders and hands it to trySend, which
 * either waits for a session user id, starts the request or gives up. The sender's user-id,
 * network and response callbacks loop back into trySend or request() until the upload succeeds or
 * its retries run out.
 */
package com.norbelor.login;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.http.BaseRequest;
import com.zaltavik.analysis.http.RequestCallback;
import com.zaltavik.analysis.network.monitor.NetworkStateListener;
import com.zaltavik.analysis.network.monitor.PrivacyManager;
import com.zaltavik.analysis.sdk.api.ALYAnalysisApi;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.utils.AppUtil;
import com.zaltavik.analysis.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class LoginReporter {

    /**
     * Login type values; each is the key into senders, the thirdPartyName form field and the M
     * field of the result event.
     */
    private static final String PORTAL_TYPE = "portal";
    private static final String FACEBOOK_TYPE = "facebook";
    private static final String TWITTER_TYPE = "twitter";
    private static final String GUEST_TYPE = "guest";

    /**
     * Latest sender per login type, created lazily by login(); an entry leaves when its response
     * arrives or when trySend gives up.
     */
    private Map<String, LoginSender> senders;
    private static LoginReporter instance;

    public static LoginReporter getInstance() {
        if (instance == null) {
            synchronized (LoginReporter.class) {
                if (instance == null) {
                    instance = new LoginReporter();
                }
            }
        }
        return instance;
    }

    /**
     * 游客登录
     *
     * @param playerId 游戏账号ID
     */
    public void guestLogin(final String playerId) {
        // Posting defers login() to the handler's thread, since it may sleep up to about 600 ms
        // waiting for the advertising id; with no handler the login is not reported at all.
        Handler handler = AnalysisController.getInstance().getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    login(GUEST_TYPE, "", playerId);
                }
            });
        }
    }

    /**
     * facebook 用户登录
     *
     * @param playerId  游戏账号ID
     * @param openId    input openId
     * @param openToken openToken
     */
    public void facebookLogin(final String playerId, String openId, final String openToken) {
        Handler handler = AnalysisController.getInstance().getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    login(FACEBOOK_TYPE, openToken, playerId);
                }
            });
        }
    }

    /**
     * twitter user login
     *
     * @param playerId    游戏账号ID
     * @param twitterJson twitter 账号信息
     */
    public void twitterLogin(final String playerId, final String twitterJson) {
        Handler handler = AnalysisController.getInstance().getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    login(TWITTER_TYPE, twitterJson, playerId);
                }
            });
        }
    }

    /**
     * Portal user login
     *
     * @param playerId 游戏账号ID
     * @param portalId portal 账号ID
     */
    public void portalLogin(final String playerId, final String portalId) {
        Handler handler = AnalysisController.getInstance().getHandler();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    login(PORTAL_TYPE, portalId, playerId);
                }
            });
        }
    }


    /**
     * 账号登录上报
     *
     * @param type          账号类型
     * @param thirdPartyKey openId/openToken/google play的icma
     * @param gameAccountId 游戏账号ID
     */
    private void login(String type, String thirdPartyKey, String gameAccountId) {
        // A missing context means the SDK was not set up; the exception is thrown on the handler's
        // thread inside the posted Runnable, not back to the public caller.
        final Context context = AnalysisController.getInstance().getContext();
        if (context == null) {
            throw new IllegalArgumentException("context is null, AnalysisSDK is not inited successfully,please init again.");
        }

        // If a sender of this same login already exists and trySend accepts it, the new call
        // returns early; another player id or key gets a sender of its own.
        if (senders != null) {
            LoginSender sender = senders.get(type);
            // TextUtils.equals treats two nulls as equal. A running sender makes trySend return
            // false, so a duplicate of an in-flight login builds a second sender that replaces the
            // first in senders.
            if (sender != null && TextUtils.equals(gameAccountId, sender.params.get("gameAccountId"))
                    && TextUtils.equals(thirdPartyKey, sender.params.get("thirdPartyToken")) && trySend(sender)) {
                return;
            }
        }

        // This map is handed to the sender by reference, so a later onSuccess writes staToken
        // straight into the fields that will be sent.
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("packageName", context.getPackageName());
        paramsMap.put("gameAccountId", gameAccountId);
        paramsMap.put("thirdPartyName", type);
        paramsMap.put("thirdPartyToken", thirdPartyKey);
        paramsMap.put("platform", "android");
        paramsMap.put("staToken", AnalysisController.getInstance().getSessionState().userId);
        String gaid = AppUtil.getGaid(context);
        int retryTimes = 0;
        // One first read plus at most three retries 200 ms apart: retryTimes++ < 3 passes for 0, 1
        // and 2, giving four reads in all. An interrupt only ends that sleep early, and the id is
        // stored even if still empty.
        while (TextUtils.isEmpty(gaid) && retryTimes++ < 3) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            gaid = AppUtil.getGaid(context);
        }

        paramsMap.put("gaid", gaid);
        paramsMap.put("androidId", AppUtil.getAndroidId(context));
        paramsMap.put("gameVersion", AppUtil.getVersionCode(context) + "");
        paramsMap.put("accountKitVersion", "0.0");

        LoginSender sender = new LoginSender(paramsMap, type);
        if (senders == null) {
            senders = new ConcurrentHashMap<>();
        }
        senders.put(type, sender);
        trySend(sender);
    }

    /**
     * One login upload sent as a POST form, acting as its own response callback, network listener
     * and user-id listener. Its constructor registers it for network changes, so later connect
     * events call trySend on it.
     */
    private class LoginSender extends BaseRequest implements RequestCallback, NetworkStateListener, GetUerIdListener {

        Map<String, String> params;

        String type;

        LoginSender(Map params, String type) {
            this.params = params;
            this.type = type;
            PrivacyManager.getInstance().addListener(this);
            setCallback(this);
        }

        /**
         * False for a null map, a missing key, or a null or empty value; while false, trySend
         * registers for the user id instead of sending.
         */
        boolean hasStaToken() {
            if (null == params || !params.containsKey("staToken")) {
                return false;
            }
            return !TextUtils.isEmpty(params.get("staToken"));
        }

        @Override
        public boolean isPost() {
            return true;
        }

        @Override
        public String getUrl() {
            return "https://login.example/v1.0/account/log";
        }

        @Override
        public Map getParams() {
            return params;
        }

        @Override
        public String getBody() {
            return null;
        }

        /**
         * With getRetryCount() at 3 and reporting allowed this returns true and logs M=type, S=0;
         * at 5 it returns false and logs nothing.
         */
        @Override
        public boolean canRetry() {
            // A retry is allowed while fewer than 5 retries have been made and reporting is
            // allowed. Each allowed retry after a failed try also logs a failure event; the check
            // before the first try logs none.
            boolean retry = getRetryCount() < 5 && AnalysisController.getInstance().canReport();
            if (retry && getRetryCount() > 0) {
                logResult(type, false);
            }
            return retry;
        }

        @Override
        public boolean isEncrypted() {
            return false;
        }

        @Override
        public void onSuccess(String userId) {
            if (params != null) {
                params.put("staToken", userId);
                ALYAnalysisApi.unregistGetUserIdListener(this);
                if (ALYSDKConstant.sDebug) {
                    Logger.log("LoginAccount after userid ok, try do again!");
                }
                trySend(this);
            }
        }

        void registerListener() {
            ALYAnalysisApi.registGetUserIdListener(this);
        }

        @Override
        public void onNetworkChanged(boolean connected, boolean isWifi) {
            if (connected) {
                if (ALYSDKConstant.sDebugLog) {
                    Logger.log("LoginAccount after network ok, try do again!");
                }
                trySend(this);
            }
        }

        @Override
        public void onHttpRequestCompleted(String result, int code) {
            if (ALYSDKConstant.sDebug) {
                Logger.log("LoginAccount onHttpRequestCompleted: " + result);
            }
            // The sender leaves senders on every response, before any retry is chosen, so a new
            // login of this type afterwards builds a fresh sender rather than matching this one.
            senders.remove(type);
            // An empty, HTML or literal null body retries at once; with no retry left it falls
            // through to parsing, which fails and leaves sendSuccess false.
            if (TextUtils.isEmpty(result) || result.startsWith("<html>")
                    || result.startsWith("<!DOCTYPE") || "null".equals(result)) {
                //may be network error,try again
                if (canRetry()) {
                    request();
                    return;
                }
            }

            boolean sendSuccess = false;
            try {
                // Success only for a JSON body such as {"code":200,"message":"success"}; any other
                // code, message or a parse error counts as failure.
                JSONObject jsonObject = new JSONObject(result);
                int bodyCode = jsonObject.optInt("code");
                if (bodyCode == 200) {
                    String message = jsonObject.optString("message");
                    if (message != null && message.equals("success")) {
                        sendSuccess = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!sendSuccess && canRetry()) {
                request();
            } else {
                // The network listener is removed only on final success or when giving up, and the
                // result is logged with S=1 or S=0.
                PrivacyManager.getInstance().removeListener(this);
                logResult(type, sendSuccess);
            }
        }
    }

    /**
     * Returns true when the sender was taken on: parked for a user id or its request started.
     * Returns false for a null or running sender, when reporting is not allowed (the sender stays
     * in senders), or when canRetry refuses, which also drops it from senders and logs a failure.
     */
    private boolean trySend(LoginSender sender){
        boolean result = false;
        if (sender != null && !sender.isRunning()) {
            if (!sender.hasStaToken()) {
                sender.registerListener();
                result = true;
            } else if (AnalysisController.getInstance().canReport()) {
                if (sender.canRetry()) {
                    sender.request();
                    result = true;
                } else {
                    senders.remove(sender.type);
                    logResult(sender.type, false);
                }
            }
        }
        return result;
    }

    /**
     * Logs event GIB; a failed guest login, for example, logs M=guest and S=0.
     */
    private void logResult(String thirdPartyName, boolean isSuccess) {
        String eventId = "GIB";
        HashMap<String, String> paramsMap = new HashMap<>(2);
        paramsMap.put("M", thirdPartyName);
        paramsMap.put("S", isSuccess ? "1" : "0");
        ALYAnalysisApi.logEvent(eventId, paramsMap);
    }
}

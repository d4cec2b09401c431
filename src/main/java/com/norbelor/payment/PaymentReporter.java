/*
 * Uploads purchase receipts to a payment-log endpoint and reports each stage through an optional
 * PlayReportListener. Each logPayment call builds a form map from the purchase, device and session
 * state, wraps it in a PaymentSender, queues it in pendingPayments and passes it to checkPayment.
 * checkPayment waits for a device id, sends while retries remain, or gives up; user-id and
 * network-connect callbacks come back through it. A sender leaves the queue and the network
 * listener on HTTP 200 or on a final failure.
 */
package com.norbelor.payment;

import android.content.Context;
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
import com.zaltavik.analysis.utils.prefs.PrefKeys;
import com.zaltavik.analysis.utils.prefs.PrefStore;
import com.norbelor.pay.PlayReportListener;
import com.calsario.promotion.PromotionManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PaymentReporter {

    private static PaymentReporter instance;
    /**
     * Payments not yet finished; add and remove lock on the list itself.
     */
    private ArrayList<PaymentSender> pendingPayments = new ArrayList<PaymentSender>();
    /**
     * When null, every report is dropped.
     */
    private PlayReportListener reportListener;

    /**
     * Tags for onReport: CALL when a payment is logged, START when it waits or sends, FINISH_OK or
     * FINISH_FAIL when it ends.
     */
    private final static String CALL_TAG = "ALY_PAYLOG_CALL";
    private final static String START_TAG = "ALY_PAYLOG_START";
    private final static String FINISH_OK_TAG = "ALY_PAYLOG_FINISH_OK";
    private final static String FINISH_FAIL_TAG = "ALY_PAYLOG_FINISH_FAIL";

    public static PaymentReporter getInstance() {
        if (instance == null) {
            synchronized (PaymentReporter.class) {
                if (instance == null) {
                    instance = new PaymentReporter();
                }
            }
        }
        return instance;
    }

    public void setReportListener(PlayReportListener listener) {
        reportListener = listener;
    }

    private void report(String tag, String msg) {
        if (reportListener != null) {
            reportListener.onReport(tag, msg);
        }
    }

    /**
     * Writes "name :value;" pairs; a missing entry prints as null, e.g. logPayment without a
     * server gives "server :null;".
     */
    private void reportCall(Map<String, String> params) {
        if (reportListener != null) {
            StringBuffer sb = new StringBuffer();
            sb.append("payList size :" + pendingPayments.size()).append(";");
            sb.append("user_id :").append("" + params.get("user_id")).append(";");
            sb.append("game_player_id :").append("" + params.get("game_player_id")).append(";");
            sb.append("product_id :").append("" + params.get("product_id")).append(";");
            sb.append("signature :").append("" + params.get("signature")).append(";");
            sb.append("original :").append("" + params.get("original")).append(";");
            sb.append("subc_id :").append("" + params.get("subc_id")).append(";");
            sb.append("promotion_id :").append("" + params.get("promotion_id")).append(";");
            sb.append("server :").append("" + params.get("server")).append(";");
            reportListener.onReport(CALL_TAG, sb.toString());
        }
    }

    /**
     * A running sender returns at once so callbacks cannot start a second request. With reporting
     * disallowed nothing happens and the sender stays queued for a later callback.
     */
    protected void checkPayment(PaymentSender data) {
        if (data.isRunning()) {
            return;
        }
        if (!data.hasDeviceId()) {
            data.registerListener();
            Logger.log("logPayment() The userId is not exist, wait to send after got it");
            report(START_TAG, "logPayment() The userId is not exist, wait to send after got it.");
        } else if (AnalysisController.getInstance().canReport()) {
            if (data.canRetry()) {
                // The message carries getRetryCount(), the count reached so far.
                report(START_TAG, "logPayment() start, left retry times: " + data.getRetryCount());
                data.request();
            } else {
                report(FINISH_FAIL_TAG, "logPayment() give up after max retry times.");
                // Giving up drops the sender from the queue and from network callbacks, so no
                // connect event resends it.
                removePayment(data);
                PrivacyManager.getInstance().removeListener(data);
            }
        }
    }

    /**
     * A sender not in the list is left alone, so repeat calls do nothing.
     */
    protected void removePayment(PaymentSender data) {
        synchronized (pendingPayments) {
            if (pendingPayments.contains(data)) {
                pendingPayments.remove(data);
            }
        }
    }

    /**
     * CP日志上报接口
     *
     * @param context                   activity
     * @param gameAccountId             游戏账号ID
     * @param gameAccountServer         游戏账号server
     * @param iabPurchaseOriginalJson   支付流程返回的originalJson
     * @param iabPurchaseSignature      支付流程返回的signature
     */
    public boolean logPaymentWithServer(Context context, String gameAccountId, String gameAccountServer, String iabPurchaseOriginalJson, String iabPurchaseSignature) {
        Map<String, String> params = new HashMap<String, String>(14);
        fillParams(params, context, iabPurchaseOriginalJson, iabPurchaseSignature);
        params.put("cp_player_id", gameAccountId);
        params.put("server", gameAccountServer);
        // The key is the map's hash at this moment; later changes such as filling device_id do not
        // update it.
        PaymentSender data = new PaymentSender(params.hashCode(), params, 0);
        // Queued before checkPayment so a give-up inside it can find and remove the sender.
        synchronized (pendingPayments) {
            pendingPayments.add(data);
        }
        reportCall(params);
        checkPayment(data);
        // Always true; the upload outcome reaches only the report listener.
        return true;
    }

    /**
     * @deprecated 不推荐使用此方法，请使用logPayment(Context context, String gameAccountId, String iabPurchaseOriginalJson, String iabPurchaseSignature)
     */
    public boolean logPayment(Context context, String gameAccountId, String gameId, String iabPurchaseOriginalJson, String iabPurchaseSignature) {
        if (ALYSDKConstant.sDebug) {
            Logger.log("Method deprecated, gameId is not necessary any more, use logPayment method without gameId");
        }
        // gameId is dropped; the call forwards to the four-argument logPayment.
        return logPayment(context, gameAccountId, iabPurchaseOriginalJson, iabPurchaseSignature);
    }

    /**
     * CP日志上报接口
     *
     * @param context                   activity
     * @param gameAccountId             游戏账号ID
     * @param iabPurchaseOriginalJson   支付流程返回的originalJson
     * @param iabPurchaseSignature      支付流程返回的signature
     */
    public boolean logPayment(Context context, String gameAccountId, String iabPurchaseOriginalJson, String iabPurchaseSignature) {
        // Same as logPaymentWithServer but with no server entry in the form.
        Map<String, String> params = new HashMap<String, String>(14);
        fillParams(params, context, iabPurchaseOriginalJson, iabPurchaseSignature);
        params.put("cp_player_id", gameAccountId);
        PaymentSender data = new PaymentSender(params.hashCode(), params, 0);
        synchronized (pendingPayments) {
            pendingPayments.add(data);
        }
        reportCall(params);
        checkPayment(data);
        return true;
    }

    /**
     * The device id comes from the session state's userId. When it is empty, checkPayment defers
     * sending until the user id arrives.
     */
    private void fillParams(Map<String, String> params, Context context, String iabPurchaseOriginalJson, String iabPurchaseSignature) {
        // A fresh DeviceInfo per payment, so network type and time zone are those at logging time.
        params.put("device_info", new DeviceInfo(context).toJson());
        params.put("product_version", String.valueOf(AnalysisController.getInstance().getSessionState().appVersion));
        params.put("package_name", context.getPackageName());
        params.put("device_id", AnalysisController.getInstance().getSessionState().userId);
        params.put("subc_id", PromotionManager.getPromotionChannel());
        params.put("promotion_id", PromotionManager.getPromotionId());
        // avid is empty unless the extra map holds an AVID entry.
        String avidlyId = ALYAnalysisApi.getExtraMap().containsKey("AVID") ? ALYAnalysisApi.getExtraMap().get("AVID") : "";
        params.put("avid", avidlyId);
        // PrefStore gives null for a missing key and empty before init; null is turned into empty
        // so no null value is sent.
        String userId = PrefStore.getString(PrefKeys.sqlKeyAccountPlayerId);
        if (userId == null) {
            userId = "";
        }
        params.put("user_id", userId);
        String gamePlayerId = PrefStore.getString(PrefKeys.sqlKeyAccountGamePlayerId);
        if (gamePlayerId == null) {
            gamePlayerId = "";
        }
        params.put("game_player_id", gamePlayerId);
        // product_id comes from session state, not from the purchase JSON.
        params.put("product_id", AnalysisController.getInstance().getSessionState().productId);
        params.put("signature", iabPurchaseSignature);
        params.put("original", iabPurchaseOriginalJson);
        params.put("androidid", AppUtil.getAndroidId(context));
        if (ALYSDKConstant.sDebug) {
            Logger.log("makeParamsMap(),product_id：" + AnalysisController.getInstance().getSessionState().productId);
            Logger.log("makeParamsMap(),signature：" + iabPurchaseSignature);
            Logger.log("makeParamsMap(),original：" + iabPurchaseOriginalJson);
            Logger.log("makeParamsMap(),promotion_id：" + PromotionManager.getPromotionId());
            Logger.log("makeParamsMap(),subc_id：" + PromotionManager.getPromotionChannel());
            Logger.log("makeParamsMap(),device_id：" + AnalysisController.getInstance().getSessionState().userId);
            Logger.log("makeParamsMap(),game_player_id：" + gamePlayerId);
            Logger.log("makeParamsMap(),user_id：" + userId);
        }
    }

    /**
     * A single payment upload. A 200 ends it; a failed upload stays queued and is sent again when
     * the network comes back, until its retries are spent.
     */
    private class PaymentSender extends BaseRequest implements RequestCallback, NetworkStateListener, GetUerIdListener {

        /**
         * Hash of params at creation, set by logPayment.
         */
        public int key;
        public Map<String, String> params;
        public int retryCount;

        /**
         * The constructor registers for network changes and makes this object its own response
         * callback.
         */
        public PaymentSender(int key, Map<String, String> params, int retryCount) {
            this.key = key;
            this.params = params;
            this.retryCount = retryCount;
            PrivacyManager.getInstance().addListener(this);
            setCallback(this);
        }

        /**
         * False for a null map, a missing key, or a null or empty value; checkPayment then waits
         * for the user id.
         */
        boolean hasDeviceId() {
            if (null == this.params || !this.params.containsKey("device_id")) {
                return false;
            }
            return !TextUtils.isEmpty(this.params.get("device_id"));
        }

        void registerListener() {
            ALYAnalysisApi.registGetUserIdListener(this);
        }

        @Override
        public boolean isPost() {
            return true;
        }

        @Override
        public String getUrl() {
            return "https://pay.example/pay/ggdirectpay";
        }

        @Override
        public Map getParams() {
            return this.params;
        }

        @Override
        public String getBody() {
            return null;
        }

        @Override
        public boolean canRetry() {
            return getRetryCount() <= 3 && AnalysisController.getInstance().canReport();
        }

        @Override
        public boolean isEncrypted() {
            return false;
        }

        /**
         * Fills device_id from the delivered user id and stops listening, then resubmits through
         * checkPayment unless a request is already running.
         */
        @Override
        public void onSuccess(String userId) {
            this.params.put("device_id", userId);
            if (ALYSDKConstant.sDebugLog) {
                Logger.log("LogPay getUserid: " + userId);
            }
            ALYAnalysisApi.unregistGetUserIdListener(this);
            if (!this.isRunning()) {
                if (ALYSDKConstant.sDebugLog) {
                    Logger.log("LogPay after getuser, request again!");
                }
                checkPayment(this);
            }
        }

        @Override
        public void onNetworkChanged(boolean connected, boolean isWifi) {
            // Disconnects and running senders are ignored. With retries spent but reporting
            // allowed, the synthetic code-0 completion fails canRetry, so the payment is reported
            // as failed and removed.
            if (connected && !this.isRunning()) {
                if (ALYSDKConstant.sDebugLog) {
                    Logger.log("LogPay after network ok, request again!");
                }
                if (this.canRetry()) {
                    checkPayment(this);
                } else if (AnalysisController.getInstance().canReport()) {
                    this.onHttpRequestCompleted("fail", 0);  //模拟一次http请求完成的回调
                }
            }
        }

        @Override
        public void onHttpRequestCompleted(String result, int code) {
            if (ALYSDKConstant.sDebug) {
                Logger.log("LogPay complete: " + result);
            }
            // A failure is kept while it may still be retried: retries are left, or reporting is
            // not allowed now.
            if (code != HttpURLConnection.HTTP_OK && (canRetry() || !AnalysisController.getInstance().canReport())) {
                return;
            }
            // Reached on HTTP 200, or on a failure with no retry left while reporting is allowed;
            // the body is reported as text, not parsed.
            report(code == HttpURLConnection.HTTP_OK ? FINISH_OK_TAG : FINISH_FAIL_TAG, "result: " + result);
            removePayment(this);
            PrivacyManager.getInstance().removeListener(this);
        }
    }
}

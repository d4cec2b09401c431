package com.zaltavik.analysis.http;

import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.AppUtil;
import com.zaltavik.analysis.utils.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One HTTP report, run off the caller's thread; the callback gets the body and the HTTP code.
 */
public abstract class BaseRequest {
    private RequestCallback callback;
    private volatile boolean running;
    private int retryCount;

    public abstract boolean isPost();

    public abstract String getUrl();

    public abstract Map getParams();

    public abstract String getBody();

    public abstract boolean canRetry();

    public abstract boolean isEncrypted();

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }

    public boolean isRunning() {
        return running;
    }

    /** How many times request() has been called. */
    public int getRetryCount() {
        return retryCount;
    }

    public void request() {
        // Counts every call, the first one included, and is never reset here.
        retryCount++;
        // Set before the thread starts, so isRunning() is true at once. It is cleared before the
        // callback, so the callback may call request() again.
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getBody and getParams run on this new thread, so a subclass may block in them,
                // as CheckInManager does while it waits for the gaid.
                String body = getBody();
                if (body == null) {
                    body = formEncode(getParams());
                }
                int[] code = new int[1];
                // A GET carries the form in the query. An empty form adds no "?".
                String result = isPost() ? send(getUrl(), body, code)
                        : send(getUrl() + (TextUtils.isEmpty(body) ? "" : "?" + body), null, code);
                running = false;
                if (callback != null) {
                    callback.onHttpRequestCompleted(result, code[0]);
                }
            }
        }, "BaseRequest").start();
    }

    public static String formEncode(Map params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Object entry : params.entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                // Null values are left out rather than sent as "null".
                if (e.getValue() == null) {
                    continue;
                }
                try {
                    // For example, {a: "x y", b: "1&2"} gives "a=x+y&b=1%262". Pairs follow the
                    // map's iteration order.
                    sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8"))
                            .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                } catch (Exception ignored) {
                }
            }
        }
        return sb.toString();
    }

    /**
     * The one place that opens connections: the system property "hola.server" (such as
     * http://127.0.0.1:8765), where set, replaces the URL's scheme, host and port.
     *
     * @param body posted form body, or null for a GET
     * @param code receives the HTTP code, 0 when the call failed on the network
     * @return the answer's body, or "" when the call failed on the network
     */
    public static String send(String url, String body, int[] code) {
        HttpURLConnection conn = null;
        try {
            String server = System.getProperty("hola.server");
            URL target = new URL(url);
            if (!TextUtils.isEmpty(server)) {
                target = new URL(server + target.getFile());
            }
            conn = (HttpURLConnection) target.openConnection();
            // Connecting and reading get 10 s each.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // The request is a POST exactly when body is non-null. "" still posts an empty form.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            code[0] = conn.getResponseCode();
            // For 4xx and 5xx the body comes from the error stream, so the caller still gets the
            // server's text with the code.
            InputStream in = code[0] < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
            return in == null ? "" : AppUtil.readStream(in);
        } catch (Exception e) {
            if (ALYSDKConstant.sNetworkDebugLog) {
                Logger.log("request failed: " + url + ", " + e);
            }
            // Any exception, even one while reading the body after a code arrived, gives code 0.
            code[0] = 0;
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

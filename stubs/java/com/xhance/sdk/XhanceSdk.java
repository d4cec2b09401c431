// Stand-in for the Xhance attribution SDK (com.xhance.sdk), which Maven Central does not serve.
// Written for this project from what its callers need: it keeps what it was started with and
// opens no connection.
package com.xhance.sdk;

import android.content.Context;

public final class XhanceSdk {
    private static volatile boolean started;
    private static volatile String devKey;
    private static volatile String publicKey;
    private static volatile String trackUrl;
    private static volatile String channelId;

    private XhanceSdk() {
    }

    public static synchronized void initSdk(Context context, String devKey, String publicKey,
            String trackUrl, String channelId) {
        XhanceSdk.devKey = devKey;
        XhanceSdk.publicKey = publicKey;
        XhanceSdk.trackUrl = trackUrl;
        XhanceSdk.channelId = channelId;
        started = true;
    }

    public static boolean isStarted() {
        return started;
    }

    public static String getDevKey() {
        return devKey;
    }

    public static String getTrackUrl() {
        return trackUrl;
    }

    public static String getChannelId() {
        return channelId;
    }
}

package com.up.ads;

import android.content.Context;

import com.up.ads.tool.AdLog;

/**
 * The ads SDK's start: keeps the app context and turns logging on where log.txt asks for it.
 */
public class UPAdsSdk {
    private static Context sContext;

    public static void init(Context context) {
        // Keeps the application context, so an Activity passed in is not held.
        sContext = context.getApplicationContext();
        AdLog.enableLogIfFileExists(sContext);
    }

    /**
     * Null until init has run.
     */
    public static Context getContext() {
        return sContext;
    }
}

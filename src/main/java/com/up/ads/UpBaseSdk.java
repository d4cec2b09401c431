package com.up.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class UpBaseSdk {

    /** The app is built debuggable, as its flags say. */
    public static boolean isDebuggable() {
        Context context = UPAdsSdk.getContext();
        // False before UPAdsSdk.init, since there is no context to read the flags from.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}

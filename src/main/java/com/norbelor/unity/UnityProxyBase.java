/*
 * Holds one process-wide Activity for the Unity bridge's subclasses through static accessors. It
 * can also find the resumed Activity by reading the framework's ActivityThread through reflection.
 * Debug output goes to Logcat only while ALYSDKConstant.debugMode is on.
 */
package com.norbelor.unity;

import android.app.Activity;
import android.util.Log;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Keeps the game's Activity for the Unity bridge.
 */
public class UnityProxyBase {
    /**
     * Static, so every subclass shares it; it stays null until setActivity is called.
     */
    private static Activity activity;

    protected static Activity getActivity() {
        return activity;
    }

    protected static void setActivity(Activity act) {
        activity = act;
    }

    /**
     * The Activity that is resumed in this process, from the ActivityThread's records; null when
     * there is none.
     */
    protected static Activity getCurrentActivity() {
        try {
            Class<?> threadClass = Class.forName("android.app.ActivityThread");
            Object thread = threadClass.getMethod("currentActivityThread").invoke(null);
            // mActivities maps tokens to activity records; the first record whose paused flag is
            // false wins, so with several unpaused records the map's iteration order decides.
            Field field = threadClass.getDeclaredField("mActivities");
            field.setAccessible(true);
            for (Object record : ((Map<?, ?>) field.get(thread)).values()) {
                Field paused = record.getClass().getDeclaredField("paused");
                paused.setAccessible(true);
                if (!paused.getBoolean(record)) {
                    Field activityField = record.getClass().getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(record);
                }
            }
        } catch (Throwable t) {
            // Any reflection failure, such as a missing field or method, is logged and gives a
            // null result.
            debugLog("UPProxy ===>", "no current activity: " + t);
        }
        return null;
    }

    protected static void debugLog(String tag, String msg) {
        if (ALYSDKConstant.debugMode) {
            Log.d(tag, msg);
        }
    }
}

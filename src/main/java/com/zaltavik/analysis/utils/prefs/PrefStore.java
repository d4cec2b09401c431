/*
 * Static helper over one private SharedPreferences file named by the prefix plus an app suffix.
 * init must run first: until then writes are dropped and reads return defaults.
 */
package com.zaltavik.analysis.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.zaltavik.analysis.utils.AppUtil;

public class PrefStore {

    private static SharedPreferences prefs;
    public static final String prefsNamePrefix = "avidly_ads_analysis_key_dic_";

    public static void init(Context context) {
        String prefFileName = prefsNamePrefix + AppUtil.getPrefsSuffix(context);
        // Calling init again swaps in the file for the new context's suffix.
        prefs = context.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);
    }

    public static boolean isReady() {
        return prefs != null;
    }

    public static void put(String key, String value) {
        putString(key, value);
    }

    public static void putString(String key, String value) {
        if (isReady()) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(key, value);
            // apply updates the in-memory values at once and writes to disk in the background.
            edit.apply();
        }
    }

    public static String getString(String key) {
        // Null for a missing key once ready, but empty before init, so callers must handle both.
        return isReady() ? prefs.getString(key, null) : "";
    }

    public static boolean contains(String key){
        return isReady() ? prefs.contains(key) : false;
    }

    public static void putInt(String key, int value) {
        if (isReady()) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(key, value);
            edit.apply();
        }
    }

    public static int getInt(String key) {
        // A missing key and the not-ready case both read as 0; contains tells them apart from a
        // stored 0 once ready.
        return isReady() ? prefs.getInt(key, 0) : 0;
    }

    public static void putLong(String key, long value) {
        if (isReady()) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong(key, value);
            edit.apply();
        }
    }

    public static long getLong(String key) {
        return isReady() ? prefs.getLong(key, 0) : 0;
    }
}

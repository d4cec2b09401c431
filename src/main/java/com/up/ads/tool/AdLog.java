/*
 * Keeps one process-wide tag and enable flag in front of android.util.Log. Most methods print only
 * when logEnabled is true. The cplog methods drop null messages and also print when
 * UpBaseSdk.isDebuggable() is true. enableLogIfFileExists switches logging on when a log.txt file
 * sits in the external directory that the SD-card helper reports.
 */
package com.up.ads.tool;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.up.ads.UpBaseSdk;

import java.io.File;

public class AdLog {
    /**
     * Every log call reads this field, so setTag changes the tag for all later output from every
     * caller.
     */
    public static String tag = "AdBase_1202";
    public static boolean logEnabled = false;

    /**
     * 如果 UP 的日志文件存在，则自动开启 UP 的日志输出
     */
    public static void enableLogIfFileExists(Context context) {
        // Once logging is on, the file check is skipped. A null context or an empty path leaves
        // logging off, and any error from the lookup is swallowed so it never reaches the caller.
        if (!logEnabled && context != null) {
            try {
                String upFilesDir = com.zaltavik.analysis.utils.ALYSDCardUtil.getExternalSDPath(context);
                if (!TextUtils.isEmpty(upFilesDir)) {
                    File f = new File(upFilesDir);
                    if (f.exists() && (new File(f, "log.txt")).exists()) {
                        setLogEnabled(true);
                    }
                }
            } catch (Throwable throwable) {

            }
        }
    }

    public static void setTag(String t) {
        tag = t;
    }

    public static void debugLog(String msg) {
        if (logEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void infoLog(String msg) {
        if (logEnabled) {
            Log.i(tag, msg);
        }
    }

    public static void logCpWarn(String msg) {
        // Unlike debugLog and the others, the cplog methods also print in debuggable builds while
        // logEnabled is false.
        if (null != msg && (UpBaseSdk.isDebuggable() || logEnabled)) {
            Log.w(tag, "cplog: " + msg,null);
        }
    }

    public static void logCpInfo(String msg) {
        if (null != msg && (UpBaseSdk.isDebuggable() || logEnabled)) {
            Log.i(tag, "cplog: " + msg,null);
        }
    }

    public static void logCpError(String msg) {
        if (null != msg && (UpBaseSdk.isDebuggable() || logEnabled)) {
            Log.e(tag, "cplog: " + msg,null);
        }
    }

    public static void warnWithCause(String message, Throwable e) {
        if (logEnabled) {
            Log.w(tag, message, e);
        }
    }

    public static void warn(String message) {
        warnWithCause(message, null);
    }

    public static void errorWithCause(String message, Throwable e) {
        if (logEnabled) {
            Log.e(tag, message, e);
        }
    }

    public static void error(String message) {
        errorWithCause(message, null);
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }
}

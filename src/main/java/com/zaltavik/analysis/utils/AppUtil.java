/*
 * Static helpers that gather device, app and session facts for the SDK. Device ids are chosen by
 * build flags and come back empty while the session's privacy switch is on. The advertising id is
 * answered from prefs and, when missing, fetched on a background thread that stores it, so early
 * calls may return an empty string until that thread finishes. Further helpers return package
 * version data and the local day's midnight, read and write UTF-8 text files, and check whether
 * this is the main process and whether a network is connected.
 */
package com.zaltavik.analysis.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import com.zaltavik.analysis.analysiscore.BuildConfig;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.utils.prefs.PrefKeys;
import com.zaltavik.analysis.utils.prefs.PrefStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

public class AppUtil {
    /**
     * Set while a fetch thread runs so repeated calls start no second thread; cleared at the end
     * even when no id was found, so a later call tries again.
     */
    private static volatile boolean fetchingGaid;

    public static String getPrefsSuffix(Context context) {
        return context.getPackageName();
    }

    /** The device id: the advertising id, or the Android id, as BuildConfig's flags say. */
    public static String getDeviceId(Context context) {
        if (BuildConfig.GAID) {
            return getGaid(context);
        }
        // With neither build flag set, the device id is an empty string.
        return BuildConfig.ANDROIDID ? getAndroidId(context) : "";
    }

    /** "" while access to privacy information is disabled. */
    public static String getAndroidId(Context context) {
        if (isPrivacyInfoDisabled()) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * Answers at once from prefs; while there is none, fetches it off the main thread and keeps it.
     * "" while access to privacy information is disabled.
     */
    public static String getGaid(final Context context) {
        if (isPrivacyInfoDisabled()) {
            return "";
        }
        String gaid = PrefStore.getString(PrefKeys.advertisingId);
        // A fetch starts only when no id is stored, none is running and the prefs store can take
        // the result.
        if (TextUtils.isEmpty(gaid) && !fetchingGaid && PrefStore.isReady()) {
            fetchingGaid = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String id = GoogleAdIdHelper.getGaid(context.getApplicationContext());
                    if (!TextUtils.isEmpty(id)) {
                        PrefStore.putString(PrefKeys.advertisingId, id);
                    }
                    fetchingGaid = false;
                }
            }, "gaid").start();
        }
        // This call returns what prefs held before any fetch, so the first call on a fresh install
        // gives an empty string.
        return gaid == null ? "" : gaid;
    }

    private static boolean isPrivacyInfoDisabled() {
        return AnalysisController.getInstance().getSessionState().privacyInfoDisabled;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // 0 when the package info can't be read.
        return info == null ? 0 : info.versionCode;
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Any failure, such as an unknown package name, maps to null, which the callers turn
            // into 0 or an empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** Today, as the time of its midnight. */
    public static long getDate() {
        Calendar calendar = Calendar.getInstance();
        // Example: 15:42:10.123 local time becomes 00:00:00.000 of that same day in the default
        // time zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** The open id is the user id that the check-in gave. */
    public static String getOpenId() {
        // Empty string while no user id is stored.
        String userId = PrefStore.getString(PrefKeys.userIdKey);
        return userId == null ? "" : userId;
    }

    public static String getChannelId(Context context) {
        return AnalysisController.getInstance().getSessionState().channelId;
    }

    public static String readFile(File file) {
        if (file == null || !file.exists()) {
            // A null or missing file gives null, as does any read error.
            return null;
        }
        try {
            return readStream(new FileInputStream(file));
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads the stream to its end as UTF-8 text, and closes it. */
    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Loops until read returns -1 at the end of the stream.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public static void writeFile(String text, File file) {
        try {
            // Replaces the file's content rather than appending; a failure is only printed.
            FileOutputStream out = new FileOutputStream(file);
            out.write(text.getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                // Only this pid's entry decides: a process named com.app:remote under package
                // com.app gives false.
                if (info.pid == Process.myPid()) {
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        // When the process list is unavailable or has no entry for this pid, the process counts as
        // the main one.
        return true;
    }

    /** A network is connected. */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

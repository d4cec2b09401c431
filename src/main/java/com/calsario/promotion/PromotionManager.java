/*
 * Keeps promotion attribution state in static fields backed by PrefStore, and sends a one-time
 * install report. loadPromotionConfig reads a JSON config from the app assets or an absolute file
 * path. When the config has a "pinfo" object, it updates the promotion-package flag, the promotion
 * id and the channel. Marking the package as a promotion calls sendInstallIfNeeded, which creates
 * a single ReferrerGetterTask, starts it when the controller is ready, and registers a network
 * listener that restarts the task after connectivity returns. A 200 result clears the task and
 * stores "is_send_install" as "1", after which both loadPromotionConfig and sendInstallIfNeeded do
 * nothing.
 */
package com.calsario.promotion;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zaltavik.analysis.callback.ResultCallback;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.network.monitor.NetworkStateListener;
import com.zaltavik.analysis.network.monitor.PrivacyManager;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.prefs.PrefStore;
import com.norbelor.sdk.HolaAnalysis;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * 推广管理器
 */
public class PromotionManager {
    /**
     * 是否是推广包
     */
    private static boolean isPromotionPackage = false;
    /**
     * 缓存的 Promotion Id
     */
    private static String promotionId = null;
    /**
     * 缓存的 Promotion Channel
     */
    private static String promotionChannel = null;
    /**
     * 缓存的 advertisingId
     */
    private static String advertisingId = null;
    /**
     * 获取 referrer 并上报安装的任务
     */
    private static ReferrerGetterTask referrerTask = null;

    /**
     * 保存 promotion_id 字段
     */
    private static void savePromotionId(String pid) {
        // Cache and store are written together, so getPromotionId returns the new value without a
        // PrefStore lookup.
        promotionId = pid;
        PrefStore.put("promotion_id", pid);
    }

    /**
     * 获取 promotion_id
     */
    public static String getPromotionId() {
        // An empty cached value also triggers a reload, so an id saved as an empty string is
        // re-read from PrefStore on every call.
        if (!TextUtils.isEmpty(promotionId)) {
            return promotionId;
        } else {
            promotionId = PrefStore.getString("promotion_id");
            return promotionId;
        }
    }

    /**
     * 获取 Promotion Channel
     */
    public static String getPromotionChannel() {
        if (!TextUtils.isEmpty(promotionChannel)) {
            return promotionChannel;
        } else {
            promotionChannel = PrefStore.getString("promotion_channel");
            return promotionChannel;
        }
    }

    /**
     * 保存 Promotion Channel
     */
    private static void savePromotionChannel(String pc) {
        promotionChannel = pc;
        PrefStore.put("promotion_channel", pc);
    }

    /**
     * 获取解码后的 pid_c 值，没有则返回 "unknow"
     */
    private static String getPidC() {
        // Stays "unknow" when the stored value is empty or decoding throws; updatePromotionPackage
        // splits this on commas, so the fallback yields a single element and an empty suffix.
        String pidC = "unknow";
        try {
            String value = PrefStore.getString("pid_c");
            if (!TextUtils.isEmpty(value)) {
                pidC = URLDecoder.decode(value);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return pidC;
    }

    /**
     * 是否是来自GooglePlay的数据
     */
    static boolean isGooglePlaySource(String pid) {
        // pid must be non-null; "(not set)" counts as both a Google Play and an organic source,
        // and "(not+set)" is the same text with the space URL-encoded as a plus.
        return pid.equals("google-play") || pid.equals("(not set)") || pid.equals("(not+set)");
    }

    /**
     * 是否是来自自然用户的数据
     */
    static boolean isOrganicSource(String pid) {
        return pid.equals("organic") || pid.equals("(not set)") || pid.equals("(not+set)");
    }

    /**
     * 是否是推广包
     */
    public static boolean isApkPromotion() {
        // Re-reads the stored flag on every call and overwrites the static field, so an absent
        // value or anything other than "1" means false.
        String value = PrefStore.getString("is_promotion_package");
        if (value != null && !value.isEmpty()) {
            isPromotionPackage = value.equals("1");
        } else {
            isPromotionPackage = false;
        }
        return isPromotionPackage;
    }

    /**
     * 更新是否推广包信息
     */
    private static void updatePromotionPackage(boolean value) {
        // 之前是推广包而现在不是时上报
        if (isApkPromotion() && !value) {
            // Example: a pid_c of "a,b" gives suffix "b" and logs promotionId + "_b"; a value
            // without a comma, such as the "unknow" fallback, gives an empty suffix and logs
            // promotionId + "_".
            String[] values = getPidC().split(",");
            String suffix = "";
            if (values.length >= 2) {
                suffix = values[1];
            }
            HolaAnalysis.log("D1", getPromotionId() + "_" + suffix);
        }
        // The old flag must be read through isApkPromotion before this write, or the change from
        // promotion to non-promotion would never be detected.
        isPromotionPackage = value;
        PrefStore.put("is_promotion_package", isPromotionPackage ? "1" : "0");
        if (isPromotionPackage) {
            // Only a promotion package attempts the install report; sendInstallIfNeeded itself
            // returns early once a report has succeeded.
            sendInstallIfNeeded();
        }
    }

    /**
     * 设置opt_out的值
     */
    public static void setOptOutEnabled(int value) {
        // Stored as an int under "optoutenabled"; this class only stores and returns the value and
        // does not act on it.
        PrefStore.putInt("optoutenabled", value);
    }

    /**
     * 获取opt_out的值
     */
    public static int getOptOutEnabled(Context context) {
        return PrefStore.getInt("optoutenabled");
    }

    /**
     * Same cache-then-PrefStore pattern as getPromotionId; this class only fills the field from
     * the "advertising_id" key.
     */
    public static String getAdvertisingId() {
        if (!TextUtils.isEmpty(advertisingId)) {
            return advertisingId;
        } else {
            advertisingId = PrefStore.getString("advertising_id");
            return advertisingId;
        }
    }

    /**
     * Restarts a pending task when connectivity returns, but only if a task exists, is not running
     * and a session id is present, which is the same session precondition sendInstallIfNeeded
     * checks.
     */
    private static NetworkStateListener networkListener = new NetworkStateListener() {
        @Override
        public void onNetworkChanged(boolean isConnectionOk, boolean isWiFi) {
            if (isConnectionOk) {
                if (referrerTask != null && !referrerTask.isRunning() && !TextUtils.isEmpty(AnalysisController.getInstance().getSessionState().sessionId)) {
                    if (ALYSDKConstant.sDebugLog) {
                        Logger.log("===> Reffer GetterTask will restart after network ok.");
                    }
                    referrerTask.start();
                }
            }
        }
    };

    public static void sendInstallIfNeeded() {
        String value = PrefStore.getString("is_send_install");
        // Only the exact string "1" counts as sent, so a null or any other value leads to another
        // attempt.
        boolean isSend = value != null && value.equals("1");
        if (ALYSDKConstant.sLogEnabled) {
            Logger.log("====> will sendInstall,isSend: " + isSend);
        }
        if (!isSend) {
            final String sessionId = AnalysisController.getInstance().getSessionState().sessionId;
            // Without a session id nothing is created or registered; a task that is already
            // running is left alone, so its callback is not replaced mid-run.
            if (!TextUtils.isEmpty(sessionId) && (referrerTask == null || !referrerTask.isRunning())) {
                if (referrerTask == null) {
                    synchronized (PromotionManager.class) {
                        // The null check is repeated inside the lock so that concurrent callers
                        // create only one task.
                        if (referrerTask == null) {
                            referrerTask = new ReferrerGetterTask();
                        }
                    }
                }
                referrerTask.setCallback(new ResultCallback() {
                    @Override
                    public void onResult(String result, int code) {
                        try {
                            if (ALYSDKConstant.sLogEnabled) {
                                Logger.log("===> Reffer GetterTask result: " + result);
                            }
                            // Only a 200 clears the task, marks the install as sent and removes
                            // the network listener. Any other code keeps the task, leaves the flags
                            // unset and the listener registered, so the task is retried when the
                            // network comes back.
                            if (code == HttpURLConnection.HTTP_OK) {
                                synchronized (PromotionManager.class) {
                                    // Clearing the task under the lock lets a later call create a
                                    // fresh one, but with "is_send_install" now "1" such a call
                                    // returns before reaching this point.
                                    referrerTask = null;
                                }
                                PrefStore.put("is_new_user", "0");
                                PrefStore.put("receive_reffer", "0");
                                PrefStore.put("is_send_install", "1");
                                PrivacyManager.getInstance().removeListener(networkListener);
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
                // If the controller is not ready, the task is not started here; the listener added
                // below can still start it on a later connectivity change.
                if (AnalysisController.getInstance().isReady()) {
                    referrerTask.start();
                }
                //req fail wait for network ok
                PrivacyManager.getInstance().addListener(networkListener);
            }

        }
    }

    public static void loadPromotionConfig() {
        Context context = AnalysisController.getInstance().getContext();
        // Does nothing when the context is null or the install has already been reported, so
        // config changes after a successful report are not applied.
        if (context != null) {
            String value = PrefStore.getString("is_send_install");
            boolean isSend = value != null && value.equals("1");
            if (!isSend) {
                // "hola.conf" has no leading separator, so readConfigFile opens it from the
                // assets; a missing file gives null, which the empty check skips.
                String configJson = readConfigFile("hola.conf", context.getResources());
                if (!TextUtils.isEmpty(configJson)) {
                    try {
                        JSONObject json = new JSONObject(configJson);
                        String strPinfo = json.optString("pinfo");
                        if (!TextUtils.isEmpty(strPinfo)) {
                            JSONObject jsonPinfo = new JSONObject(strPinfo);
                            // optBoolean returns false when "isPromotion" is missing, so a pinfo
                            // without it clears the flag and can trigger the downgrade log.
                            boolean isPromotion = jsonPinfo.optBoolean("isPromotion");
                            updatePromotionPackage(isPromotion);

                            // Empty values leave the previously saved id and channel unchanged.
                            String promotionKey = jsonPinfo.optString("promotionKey");
                            if (!TextUtils.isEmpty(promotionKey)) {
                                savePromotionId(promotionKey);
                            }
                            String promotionSubC = jsonPinfo.optString("promotionSubC");
                            if (!TextUtils.isEmpty(promotionSubC)) {
                                savePromotionChannel(promotionSubC);
                            }
                        }
                    } catch (Exception e) {
                        // A malformed config or pinfo string is swallowed here; any updates made
                        // before the failure remain stored.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 读取配置文件
     */
    private static String readConfigFile(String fileName, Resources resources) {
        String fileContent = null;
        try {
            // Names starting with a slash, a backslash or the external storage root are read from
            // the filesystem; any other name is opened as an asset.
            boolean fromFile = fileName.startsWith("/") ||
                    fileName.startsWith("\\") ||
                    fileName.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
            InputStream is;
            if (fromFile) {
                is = new FileInputStream(new File(fileName));
            } else {
                is = resources.getAssets().open(fileName);
            }
            fileContent = readStreamToString(is);
        } catch (Exception e) {
            // Failing to open the file is logged and yields null, which callers treat as no
            // config; read errors are handled inside readStreamToString.
            Log.i("===>", "Configuration file does not exist.");
        }
        return fileContent;
    }

    /**
     * 将读取的流数据转换成String
     */
    private static String readStreamToString(InputStream inStream) {
        ByteArrayOutputStream outputStream = null;
        String result = null;
        try {
            outputStream = new ByteArrayOutputStream();
            int b = -1;
            // Reads one byte at a time until end of stream and buffers everything before decoding,
            // so multi-byte UTF-8 characters are never split.
            while ((b = inStream.read()) != -1) {
                outputStream.write(b);
            }
            byte[] data = outputStream.toByteArray();
            result = new String(data, "UTF-8");
            // 将 \r\n 统一转换为 \n
            result = result.replaceAll("\\r\\n", "\n");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The input stream is closed here on both success and failure, which is why
                // readConfigFile never closes it itself.
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}

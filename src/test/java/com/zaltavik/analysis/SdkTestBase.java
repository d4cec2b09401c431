package com.zaltavik.analysis;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.norbelor.sdk.HolaAnalysis;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs each test against a fresh stand-in server, with the SDK's singletons cleared as in a new
 * process; restart() starts the SDK again on the same app data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Application app;
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        clearStatics();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        server = new StandInServer(0, "{\"OFFKEY\":{\"open\":\"0\"},\"ONKEY\":{\"open\":\"1\"}}").start();
        System.setProperty("hola.server", server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty("hola.server");
        try {
            server.stop();
        } catch (RuntimeException ignored) {
        }
    }

    /** Starts the SDK as the app does and waits for the check-in's user id. */
    protected void initSdk() {
        HolaAnalysis.init(app, "p1", "c1");
        await("user id", () -> !TextUtils.isEmpty(HolaAnalysis.getUserId()));
    }

    /** A new process on the same app data. */
    protected void restart() throws Exception {
        clearStatics();
        initSdk();
    }

    protected void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle(50);
        }
    }

    /** Lets the clock, the main looper and the SDK's threads run for a while. */
    protected void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
    }

    /** The records the server took under this key. */
    protected List<Map<String, String>> events(String key) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> event : server.events()) {
            if (key.equals(event.get("key"))) {
                found.add(event);
            }
        }
        return found;
    }

    /** EventTable2's rows under this key. */
    protected List<Map<String, String>> rows(String key) {
        File path = app.getDatabasePath("channelTablec1.db");
        List<Map<String, String>> found = new ArrayList<>();
        if (!path.exists()) {
            return found;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT * FROM EventTable2 WHERE key=?", new String[]{key});
        while (c.moveToNext()) {
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.put(c.getColumnName(i), c.getString(i));
            }
            found.add(row);
        }
        c.close();
        db.close();
        return found;
    }

    /** Clears the singletons and switches of the SDK, as a new process has them. */
    protected static void clearStatics() throws Exception {
        String[] classes = {"com.zaltavik.analysis.controller.AnalysisController",
                "com.zaltavik.analysis.utils.prefs.PrefStore", "com.zaltavik.analysis.utils.AppUtil",
                "com.norbelor.login.LoginReporter", "com.norbelor.payment.PaymentReporter",
                "com.calsario.promotion.PromotionManager", "com.norbelor.unity.UnityProxyBase",
                "com.norbelor.unity.UPTraceProxy", "com.up.channel.UpAnalysis", "com.up.ads.UPAdsSdk",
                "com.unity3d.player.UnityPlayer"};
        for (String name : classes) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                boolean flag = field.getType().equals(boolean.class);
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isInterface()
                        && (flag || !field.getType().isPrimitive())) {
                    field.setAccessible(true);
                    field.set(null, flag ? false : null);
                }
            }
        }
        Field prefs = com.zaltavik.analysis.utils.prefs.PrefStore.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        Field state = Class.forName("com.zaltavik.analysis.controller.AnalysisController").getDeclaredField("sessionState");
        state.setAccessible(true);
        state.set(null, new com.zaltavik.analysis.controller.SessionState());
        Object monitor = com.zaltavik.analysis.network.monitor.PrivacyManager.getInstance();
        Field listeners = monitor.getClass().getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(monitor)).clear();
        Field initialized = com.zaltavik.analysis.module.core.ModuleManager.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(com.zaltavik.analysis.module.core.ModuleManager.getInstance(), false);
        com.zaltavik.analysis.sdk.api.ALYSDKConstant.sSdkEnabled = true;
        com.zaltavik.analysis.sdk.api.ALYSDKConstant.debugMode = false;
        com.up.ads.tool.AdLog.logEnabled = false;
    }
}

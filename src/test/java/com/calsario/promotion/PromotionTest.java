/*
 * Tests of how promotion values in shared prefs drive init: the promotion config is read, leaving
 * a stored promotion logs a D1 event, and the install is reported once with its referrer and sent
 * again after a refusal when the network returns.
 */
package com.calsario.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.norbelor.sdk.HolaAnalysis;
import com.zaltavik.analysis.SdkTestBase;
import com.zaltavik.analysis.utils.prefs.PrefStore;

import org.junit.Test;

import java.util.Map;

public class PromotionTest extends SdkTestBase {

    private SharedPreferences prefs() {
        // Opens the same prefs file as PrefStore, its prefix plus the package name, so tests can
        // seed and read its values.
        return app.getSharedPreferences(PrefStore.prefsNamePrefix + app.getPackageName(), 0);
    }

    @Test
    public void promotionConfigIsReadAtInit() {
        initSdk();
        await("config", () -> "pk1".equals(PromotionManager.getPromotionId()));
        assertEquals("sub1", PromotionManager.getPromotionChannel());
        assertFalse(PromotionManager.isApkPromotion());
        PromotionManager.setOptOutEnabled(1);
        assertEquals(1, PromotionManager.getOptOutEnabled(app));
        assertEquals(HolaAnalysis.getDid(app), PromotionManager.getAdvertisingId());
    }

    @Test
    public void leavingPromotionIsLogged() {
        // Seeds a promotion package with id old7 and list a,b,c; init must then log D1 as old7_b
        // and end the apk promotion.
        prefs().edit().putString("is_promotion_package", "1").putString("promotion_id", "old7")
                .putString("pid_c", "a,b,c").commit();
        initSdk();
        await("D1", () -> events("D1").size() == 1);
        assertEquals("old7_b", events("D1").get(0).get("value"));
        assertFalse(PromotionManager.isApkPromotion());
    }

    @Test
    public void theInstallIsReportedOnceWithItsReferrer() throws Exception {
        // A stored received referrer makes the install due, and the report carries it.
        prefs().edit().putString("receive_reffer", "1").putString("reffer", "utm_source=ads").commit();
        initSdk();
        await("install", () -> "1".equals(prefs().getString("is_send_install", null)));
        Map<String, String> install = server.installs().get(0);
        assertEquals(HolaAnalysis.getUserId(), install.get("user_id"));
        assertEquals("utm_source=ads", install.get("referrer"));
        assertEquals("pk1", install.get("promotion_id"));
        assertEquals("android-1", install.get("android_id"));

        // A second explicit send and a restart must not add a request; the count stays at one.
        PromotionManager.sendInstallIfNeeded();
        restart();
        idle(1500);
        assertEquals(1, server.count("/v1/install"));
    }

    @Test
    public void aRefusedInstallGoesAgainWhenTheNetworkComesBack() {
        prefs().edit().putString("receive_reffer", "1").commit();
        initSdk();
        // Pointing the server at a missing path makes the install fail, so nothing is recorded.
        System.setProperty("hola.server", server.url() + "/gone");
        await("refused", () -> server.count("/gone/v1/install") == 1);
        idle(200);
        assertTrue(server.installs().isEmpty());
        System.setProperty("hola.server", server.url());
        // Turning the network off and on retries against the restored server, which then sets
        // is_send_install.
        setNetwork(false);
        setNetwork(true);
        await("taken", () -> server.installs().size() == 1);
        await("marked", () -> "1".equals(prefs().getString("is_send_install", null)));
    }
}

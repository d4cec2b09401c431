package com.zaltavik.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.norbelor.sdk.HolaAnalysis;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.module.core.ModuleManager;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;

import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsTest extends SdkTestBase {

    @Test
    public void initStartsTheSdkOnce() {
        initSdk();
        assertTrue(app.getDatabasePath("channelTablec1.db").exists());
        assertTrue(ModuleManager.getInstance().isInitialized());
        assertEquals("p1", HolaAnalysis.getProductId());
        HolaAnalysis.initWithZone(app, "p2", "c2", 1);
        assertEquals("p1", HolaAnalysis.getProductId(app));
        assertTrue(ALYSDKConstant.isForeign);
        // the InitDelegate's call loaded the promotion config from the asset hola.conf
        assertEquals("pk1", com.calsario.promotion.PromotionManager.getPromotionId());
    }

    @Test
    public void eventsAreStoredUploadedInBatchesAndDeleted() throws Exception {
        initSdk();
        HolaAnalysis.setExtra(Collections.singletonMap("AVID", "av-1"));
        HolaAnalysis.log("PLAIN");
        HolaAnalysis.log("VALUE", "level 2");
        Map<String, String> map = new HashMap<>();
        map.put("M", "x");
        HolaAnalysis.log("MAP", map);
        HolaAnalysis.log("LIST", Arrays.asList(map, Collections.singletonMap("N", "y")));
        HolaAnalysis.count("COUNT");
        HolaAnalysis.log(app, "OLD_FORM");
        await("uploads", () -> events("OLD_FORM").size() == 1 && events("COUNT").size() == 1
                && events("LIST").size() == 1);
        assertEquals("3", events("PLAIN").get(0).get("type"));
        assertEquals("level 2", events("VALUE").get(0).get("value"));
        assertEquals("[{\"M\":\"x\"}]", events("MAP").get(0).get("value"));
        assertEquals(2, new JSONArray(events("LIST").get(0).get("value")).length());
        assertEquals("1", events("COUNT").get(0).get("value"));
        Map<String, String> sent = events("VALUE").get(0);
        assertEquals(HolaAnalysis.getUserId(), sent.get("user_id"));
        assertEquals("p1", sent.get("product_id"));
        assertEquals("c1", sent.get("channel_id"));
        assertEquals(ALYSDKConstant.SDK_VERSION, sent.get("sdk_version"));
        assertTrue(sent.get("extra").contains("av-1"));
        await("rows deleted", () -> rows("PLAIN").isEmpty() && rows("OLD_FORM").isEmpty());
        HolaAnalysis.clearExtra();
        assertTrue(HolaAnalysis.getExtraMap().isEmpty());
    }

    @Test
    public void checkInEventIsLoggedAtTheFirstEventAndWhenItsIntervalHasPassed() throws Exception {
        initSdk();
        HolaAnalysis.log("FIRST");
        await("first check-in", () -> events("FIRST").size() == 1 && events("_CI").size() >= 1);
        int before = events("_CI").size();
        AnalysisController.getInstance().getSessionState().lastCheckInTime = System.currentTimeMillis() - 21600000L;
        HolaAnalysis.log("LATER");
        await("second check-in", () -> events("LATER").size() == 1 && events("_CI").size() == before + 1);
        HolaAnalysis.log("SOON");
        await("no third", () -> events("SOON").size() == 1);
        assertEquals(before + 1, events("_CI").size());
    }

    @Test
    public void checkInGivesTheUserIdAndKeySwitchesWhichLastUntilReset() throws Exception {
        final List<String> heard = Collections.synchronizedList(new ArrayList<>());
        GetUerIdListener listener = heard::add;
        HolaAnalysis.registGetUserIdListener(listener);
        initSdk();
        String userId = HolaAnalysis.getUserId();
        assertEquals(server.checkIns().get(0).get("user_id"), userId);
        // listeners are told on the SDK's thread after the user id is set
        await("listener told", () -> !heard.isEmpty());
        assertEquals(Collections.singletonList(userId), heard);
        assertFalse(AnalysisController.getInstance().isKeyEnabled("OFFKEY"));
        assertTrue(AnalysisController.getInstance().isKeyEnabled("ONKEY"));

        restart();
        assertEquals(1, server.checkIns().size());
        assertEquals(userId, HolaAnalysis.getUserId());
        await("switches read back", () -> !AnalysisController.getInstance().isKeyEnabled("OFFKEY"));

        HolaAnalysis.setCustomerId("customer-2");
        restart();
        await("second check-in", () -> server.checkIns().size() == 2);
        assertEquals("customer-2", server.checkIns().get(1).get("customer_id"));
        assertEquals("same device, same id", userId, HolaAnalysis.getUserId());
        heard.clear();
        HolaAnalysis.registGetUserIdListener(listener);
        HolaAnalysis.unregistGetUserIdListener(listener);
        AnalysisController.getInstance().setUserId("u-other");
        assertEquals(Collections.singletonList(userId), heard);
    }

    @Test
    public void checkInWaitsForTheNetwork() {
        setNetwork(false);
        HolaAnalysis.init(app, "p1", "c1");
        idle(500);
        assertEquals(0, server.checkIns().size());
        setNetwork(true);
        await("check-in", () -> !TextUtils.isEmpty(HolaAnalysis.getUserId()));
    }

    @Test
    public void identityAndSettingsAnswerAndLastAcrossStarts() throws Exception {
        initSdk();
        String userId = HolaAnalysis.getUserId();
        assertEquals("android-1", HolaAnalysis.getAid(app));
        final String[] advertisingId = new String[1];
        Thread device = new Thread(() -> {
            try {
                advertisingId[0] = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        device.start();
        device.join();
        assertEquals(advertisingId[0], HolaAnalysis.getDid(app));
        assertEquals(userId, HolaAnalysis.getOpenId(app));
        assertEquals(userId, HolaAnalysis.getOpenId());
        assertEquals("p1", HolaAnalysis.getProductId(app));
        HolaAnalysis.setCustomerId("customer-1");
        HolaAnalysis.disableAccessPrivacyInformation();
        HolaAnalysis.enalbeDebugMode(true);
        assertTrue(ALYSDKConstant.debugMode);
        restart();
        assertEquals("customer-1", HolaAnalysis.getCustomerId());
        assertTrue(AnalysisController.getInstance().getSessionState().privacyInfoDisabled);
    }

    @Test
    public void aDeviceWithPrivacyInformationDisabledChecksInWithoutIds() {
        HolaAnalysis.disableAccessPrivacyInformation();
        initSdk();
        Map<String, String> checkIn = server.checkIns().get(0);
        assertEquals("", checkIn.get("android_id"));
        assertEquals("", checkIn.get("gaid"));
        assertEquals(checkIn.get("user_id"), HolaAnalysis.getUserId());
        HolaAnalysis.log("PRIVATE");
        await("uploaded", () -> events("PRIVATE").size() == 1);
        assertEquals(HolaAnalysis.getUserId(), events("PRIVATE").get(0).get("user_id"));
    }

    @Test
    public void invalidAndSwitchedOffKeysAreNotStored() {
        initSdk();
        char[] longKey = new char[129];
        Arrays.fill(longKey, 'k');
        for (String key : new String[]{"", new String(longKey), "tab\tkey", "caf\u00e9", "OFFKEY"}) {
            HolaAnalysis.log(key);
        }
        String longest = new String(longKey, 0, 128);
        HolaAnalysis.log(longest);
        HolaAnalysis.log("ONKEY");
        await("valid keys", () -> events(longest).size() == 1 && events("ONKEY").size() == 1);
        for (Map<String, String> event : server.events()) {
            String key = event.get("key");
            assertTrue(key, key.equals(longest) || key.equals("ONKEY") || key.equals("_CI"));
        }
    }

    @Test
    public void uploadsWaitWhileOfflineAndGoOnWhenTheNetworkIsBack() {
        initSdk();
        setNetwork(false);
        HolaAnalysis.log("OFFLINE");
        await("stored", () -> rows("OFFLINE").size() == 1);
        idle(500);
        assertTrue(events("OFFLINE").isEmpty());
        setNetwork(true);
        await("uploaded", () -> events("OFFLINE").size() == 1);
    }

    @Test
    public void rowsOfAFailedUploadGoBackToWaiting() {
        initSdk();
        server.stop();
        HolaAnalysis.log("FAILS");
        await("row back to waiting", () -> !rows("FAILS").isEmpty() && "1".equals(rows("FAILS").get(0).get("extra_int")));
        Map<String, String> row = rows("FAILS").get(0);
        assertEquals("1", row.get("sendState"));
        assertTrue(Long.parseLong(row.get("failtime")) > 0);
    }

    @Test
    public void eventsLoggedBeforeInitAreStoredOnceInitRuns() throws Exception {
        HolaAnalysis.log("EARLY", "a b");
        initSdk();
        await("uploaded", () -> events("EARLY").size() == 1);
        assertEquals("a b", events("EARLY").get(0).get("value"));
    }
}

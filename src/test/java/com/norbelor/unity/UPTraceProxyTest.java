/*
 * Tests of the game-engine bridge. initTrace takes UnityPlayer.currentActivity, or else the
 * resumed activity, starts the SDK on it and waits for a user id. Its forwards must reach the
 * event log, the customer id, the privacy switch, and the login and payment reports. With no
 * activity at all nothing starts, the controller has no context and both ids read as empty
 * strings.
 */
package com.norbelor.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.TextUtils;

import com.norbelor.sdk.HolaAnalysis;
import com.unity3d.player.UnityPlayer;
import com.zaltavik.analysis.SdkTestBase;
import com.zaltavik.analysis.controller.AnalysisController;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class UPTraceProxyTest extends SdkTestBase {

    private void initTrace() {
        // Gives the bridge a fresh, resumed Robolectric activity through the engine's
        // current-activity field.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UPTraceProxy.initTrace("GameManager", "OnSdkMessage", "p1", "c1", 0);
        await("user id", () -> !TextUtils.isEmpty(UPTraceProxy.getUserId()));
    }

    @Test
    public void initTraceStartsTheSdkOnTheGamesActivity() {
        initTrace();
        assertEquals("p1", HolaAnalysis.getProductId());
        assertEquals(HolaAnalysis.getUserId(), UPTraceProxy.getOpenId());
    }

    @Test
    public void theForwardsReachTheSdk() throws Exception {
        initTrace();
        UPTraceProxy.logKey("KEY");
        UPTraceProxy.logString("STRING", "v");
        // Of three pairs, one has an empty k and one no v, so only a=1 is kept.
        UPTraceProxy.logMap("MAP", "{\"array\":[{\"k\":\"a\",\"v\":\"1\"},{\"k\":\"\",\"v\":\"2\"},{\"k\":\"b\"}]}");
        UPTraceProxy.countKey("COUNT");
        await("events", () -> events("KEY").size() + events("STRING").size() + events("MAP").size()
                + events("COUNT").size() == 4);
        assertEquals("v", events("STRING").get(0).get("value"));
        assertEquals("the pairs without k or v are skipped", "[{\"a\":\"1\"}]", events("MAP").get(0).get("value"));

        UPTraceProxy.setCustomerId("customer-1");
        assertEquals("customer-1", UPTraceProxy.getCustomerId());
        UPTraceProxy.disableAccessPrivacyInformation();
        // The bridge's switch sets the session's privacyInfoDisabled flag.
        assertTrue(AnalysisController.getInstance().getSessionState().privacyInfoDisabled);

        UPTraceProxy.guestLogin("g");
        UPTraceProxy.facebookLogin("f", "open", "fb-token");
        // A non-numeric id must arrive as twitterId 0.
        UPTraceProxy.twitterLogin("t", "not-a-number", "bob", "tw-token");
        UPTraceProxy.portalLogin("p", "portal-1");
        UPTraceProxy.logPayment("g", "{\"orderId\":\"o-1\"}", "sig-1");
        UPTraceProxy.logPaymentWithServer("g", "server-1", "{\"orderId\":\"o-2\"}", "sig-2");
        await("reports", () -> server.logins().size() == 4 && server.payments().size() == 2);
        for (Map<String, String> login : server.logins()) {
            if ("twitter".equals(login.get("thirdPartyName"))) {
                assertEquals(0, new JSONObject(login.get("thirdPartyToken")).getLong("twitterId"));
            }
        }
    }

    @Test
    public void withoutUnityTheResumedActivityIsUsed() {
        // Built and resumed but left off UnityPlayer, so init must fall back to the resumed
        // activity.
        Robolectric.buildActivity(Activity.class).setup();
        UPTraceProxy.initTrace("GameManager", "OnSdkMessage", "p1", "c1", 0);
        await("user id", () -> !TextUtils.isEmpty(UPTraceProxy.getUserId()));
    }

    @Test
    public void withoutAnActivityNothingStartsAndTheIdsAreEmpty() {
        UPTraceProxy.initTrace("GameManager", "OnSdkMessage", "p1", "c1", 0);
        idle(300);
        // No context means init never ran, and both ids read as empty strings.
        assertNull(AnalysisController.getInstance().getContext());
        assertEquals("", UPTraceProxy.getUserId());
        assertEquals("", UPTraceProxy.getOpenId());
    }
}

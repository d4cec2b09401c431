/*
 * Tests of the login and payment reports. Each login type is posted with the user id and device
 * fields, and its result is logged as a GIB event; a refused login is tried five times with a
 * failure logged per try. Payments are posted while a listener hears each step, and a payment that
 * cannot go is held until the user id, the network and the SDK switch allow it. Every payment call
 * needs a context.
 */
package com.norbelor.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbelor.account.HolaLogin;
import com.norbelor.sdk.HolaAnalysis;
import com.zaltavik.analysis.SdkTestBase;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ReportsTest extends SdkTestBase {

    /**
     * Each GIB value is a JSON array whose first object has M, the login type, and S, its result,
     * "1" or "0" here.
     */
    private List<String> loginResults(String type) throws Exception {
        List<String> results = new ArrayList<>();
        for (Map<String, String> event : events("GIB")) {
            JSONObject result = new JSONArray(event.get("value")).getJSONObject(0);
            if (type.equals(result.getString("M"))) {
                results.add(result.getString("S"));
            }
        }
        return results;
    }

    /**
     * First posted login with that thirdPartyName, or null.
     */
    private Map<String, String> login(String type) {
        for (Map<String, String> login : server.logins()) {
            if (type.equals(login.get("thirdPartyName"))) {
                return login;
            }
        }
        return null;
    }

    @Test
    public void loginsAreReportedWithTheUserIdAndTheirResultLogged() throws Exception {
        initSdk();
        HolaLogin.guestLogin("player-1");
        HolaLogin.facebookLogin(app, "player-2", "open-2", "token-2");
        HolaLogin.twitterLogin("player-3", 42L, "bob", "tw-token");
        HolaLogin.portalLogin("player-4", "portal-4");
        await("logins", () -> server.logins().size() == 4);
        Map<String, String> guest = login("guest");
        assertEquals("player-1", guest.get("gameAccountId"));
        // staToken carries the analytics user id.
        assertEquals(HolaAnalysis.getUserId(), guest.get("staToken"));
        assertEquals(app.getPackageName(), guest.get("packageName"));
        assertEquals("android-1", guest.get("androidId"));
        assertEquals("token-2", login("facebook").get("thirdPartyToken"));
        // The long id 42 arrives inside a JSON token under twitterId.
        assertEquals(42, new JSONObject(login("twitter").get("thirdPartyToken")).getLong("twitterId"));
        assertEquals("portal-4", login("portal").get("thirdPartyToken"));
        await("results", () -> {
            try {
                return loginResults("guest").contains("1") && loginResults("portal").contains("1");
            } catch (Exception e) {
                return false;
            }
        });
        // Waits on so a late extra result would show; the guest must have exactly one success.
        idle(500);
        assertEquals("no failure before the first try", Collections.singletonList("1"), loginResults("guest"));
    }

    @Test
    public void aRefusedLoginIsRetriedToItsLimitAndLoggedAsFailed() throws Exception {
        initSdk();
        HolaLogin.guestLogin("");
        // Five is the limit: the count must still be five after waiting.
        await("five attempts", () -> server.count("/v1.0/account/log") == 5);
        idle(500);
        assertEquals(5, server.count("/v1.0/account/log"));
        assertTrue(server.logins().isEmpty());
        await("result", () -> events("GIB").size() == 5);
        idle(500);
        // Each of the five tries logs its own "0".
        assertEquals("one failure a try", Arrays.asList("0", "0", "0", "0", "0"), loginResults("guest"));
    }

    @Test
    public void paymentsAreReportedAndTheListenerHearsEachStep() {
        final List<String> steps = new ArrayList<>();
        // Collects each step id the payment listener hears.
        HolaPay.setPlayRL((id, value) -> steps.add(id));
        initSdk();
        assertTrue(HolaPay.logPayment("player-1", "{\"orderId\":\"o-1\"}", "sig-1"));
        assertTrue(HolaPay.logPaymentWithServer("player-1", "server-9", "{\"orderId\":\"o-2\"}", "sig-2"));
        assertTrue(HolaPay.logPayment(app, "player-1", "game-1", "{\"orderId\":\"o-3\"}", "sig-3"));
        // Three payments must give nine listener steps.
        await("payments", () -> server.payments().size() == 3 && steps.size() == 9);
        Map<String, String> first = server.payments().get(0);
        assertEquals(HolaAnalysis.getUserId(), first.get("device_id"));
        assertEquals("player-1", first.get("cp_player_id"));
        assertEquals("p1", first.get("product_id"));
        boolean serverSent = false;
        for (Map<String, String> payment : server.payments()) {
            // At least one posted payment must carry the server and signature given to
            // logPaymentWithServer.
            serverSent |= "server-9".equals(payment.get("server")) && "sig-2".equals(payment.get("signature"));
        }
        assertTrue(serverSent);
        assertTrue(steps.contains("ALY_PAYLOG_CALL") && steps.contains("ALY_PAYLOG_START")
                && steps.contains("ALY_PAYLOG_FINISH_OK"));
    }

    @Test
    public void aPaymentWaitsForTheUserIdAndTheNetwork() {
        // Init runs with the network off, so the payment first waits for a user id.
        setNetwork(false);
        HolaAnalysis.init(app, "p1", "c1");
        // Init counts as done once the controller holds a context.
        await("init", () -> com.zaltavik.analysis.controller.AnalysisController.getInstance().getContext() != null);
        HolaPay.logPayment("player-1", "{\"orderId\":\"o-1\"}", "sig-1");
        idle(500);
        assertTrue(server.payments().isEmpty());
        setNetwork(true);
        await("sent once the user id came", () -> server.payments().size() == 1);
        assertEquals(HolaAnalysis.getUserId(), server.payments().get(0).get("device_id"));

        // The user id is known now, so only the missing network holds the second payment back.
        setNetwork(false);
        HolaPay.logPayment(app, "player-1", "{\"orderId\":\"o-2\"}", "sig-2");
        idle(500);
        assertEquals(1, server.payments().size());
        setNetwork(true);
        await("sent once the network came back", () -> server.payments().size() == 2);
    }

    @Test
    public void aPaymentThatCouldNotGoIsKeptUntilItCan() {
        final List<String> steps = new ArrayList<>();
        HolaPay.setPlayRL((id, value) -> steps.add(id));
        initSdk();
        // A missing path makes the first send fail.
        System.setProperty("hola.server", server.url() + "/gone");
        HolaPay.logPayment("player-1", "{\"orderId\":\"o-1\"}", "sig-1");
        await("refused", () -> server.count("/gone/pay/ggdirectpay") == 1);
        System.setProperty("hola.server", server.url());
        // With the SDK switched off, a returning network must neither send the held payment nor
        // report success.
        ALYSDKConstant.sSdkEnabled = false;
        setNetwork(false);
        setNetwork(true);
        idle(300);
        assertTrue(server.payments().isEmpty());
        assertFalse(steps.contains("ALY_PAYLOG_FINISH_OK"));
        // Switched on again, the next network return sends it and reports ALY_PAYLOG_FINISH_OK.
        ALYSDKConstant.sSdkEnabled = true;
        setNetwork(false);
        setNetwork(true);
        await("sent once it may go", () -> server.payments().size() == 1 && steps.contains("ALY_PAYLOG_FINISH_OK"));
    }

    @Test
    public void paymentsWithoutAContextAreRefused() {
        // Overloads given an explicit context return false for null.
        assertFalse(HolaPay.logPayment(null, "player-1", "{}", "sig"));
        assertFalse(HolaPay.logPaymentWithServer(null, "player-1", "s", "{}", "sig"));
        try {
            // Overloads using the SDK's own context throw IllegalArgumentException before init.
            HolaPay.logPayment("player-1", "{}", "sig");
            fail("no context before init");
        } catch (IllegalArgumentException expected) {
        }
        try {
            HolaPay.logPaymentWithServer("player-1", "s", "{}", "sig");
            fail("no context before init");
        } catch (IllegalArgumentException expected) {
        }
    }
}

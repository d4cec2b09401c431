/*
 * Tests of the ads toolkit against the analytics SDK. Its channel analytics and core bridge must
 * forward events, ids and switches to the SDK. Its cp logs stay silent until a log.txt turns
 * logging on. Its jar loader copies bundled jars from assets into private storage, skips the gson
 * jar the app already has, tracks a load failure as an event and copies a jar again when its bytes
 * changed. After the disk-full flag is set, jars still go to the app's own storage and not to
 * shared folders.
 */
package com.up;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.norbelor.sdk.HolaAnalysis;
import com.up.ads.UPAdsSdk;
import com.up.ads.dexload.DexLoadHelper;
import com.up.ads.tool.AdLog;
import com.up.ads.tool.bridge.SdkBridge;
import com.up.channel.ChannelConfig;
import com.up.channel.UpAnalysis;
import com.up.channel.Util;
import com.zaltavik.analysis.SdkTestBase;
import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

public class AdsToolkitTest extends SdkTestBase {

    @Test
    public void channelAnalyticsReachTheAnalyticsSdk() {
        // Both presence checks must pass before the forwards are tested.
        assertTrue(Util.analysisSdkExists());
        assertTrue(Util.analysisCoreSdkExists());
        UpAnalysis.init(app, "p1", "c1");
        await("user id", () -> !TextUtils.isEmpty(UpAnalysis.getUserId()));
        UpAnalysis.count(app, "UP_COUNT");
        UpAnalysis.log(app, "UP_KEY");
        UpAnalysis.log(app, "UP_VALUE", "v");
        UpAnalysis.log(app, "UP_MAP", Collections.singletonMap("a", "1"));
        UpAnalysis.log(app, "UP_LIST", Collections.singletonList(Collections.singletonMap("b", "2")));
        await("events", () -> events("UP_COUNT").size() + events("UP_KEY").size() + events("UP_VALUE").size()
                + events("UP_MAP").size() + events("UP_LIST").size() == 5);
        UpAnalysis.setCustomerId("customer-1");
        assertEquals("customer-1", UpAnalysis.getCustomerId());
        // The wrapper's ids must equal those the SDK gives directly.
        assertEquals(HolaAnalysis.getAid(app), UpAnalysis.getAId(app));
        assertEquals(HolaAnalysis.getDid(app), UpAnalysis.getDId(app));
        assertEquals(HolaAnalysis.getUserId(), UpAnalysis.getOpenId(app));
        assertEquals("p1", UpAnalysis.getProductId(app));
        UpAnalysis.enableDebugMode(true);
        assertTrue(ALYSDKConstant.debugMode);
        UpAnalysis.disableAccessPrivacyInformation();
        assertTrue(AnalysisController.getInstance().getSessionState().privacyInfoDisabled);
    }

    @Test
    public void theCoreApiRunsTheAnalyticsCore() {
        // Starts the core directly with product p2 and channel c2.
        SdkBridge.startSession(app, "p2", "c2", ChannelConfig.reportEnabled);
        await("user id", () -> !TextUtils.isEmpty(SdkBridge.getUserId()));
        SdkBridge.recordEvent("B_EVENT", "label");
        SdkBridge.recordEventWithParams("B_PARAMS", Collections.singletonMap("a", "1"));
        SdkBridge.recordEvents("B_LIST", Collections.singletonList(Collections.singletonMap("b", "2")));
        SdkBridge.pageStart("B_PAGE");
        SdkBridge.finishEvent("B_FINISH");
        SdkBridge.flush();
        await("events", () -> events("B_EVENT").size() + events("B_PARAMS").size() + events("B_LIST").size()
                + events("B_PAGE").size() + events("B_FINISH").size() == 5);
        assertEquals("label", events("B_EVENT").get(0).get("value"));
        assertEquals("c2", SdkBridge.getChannelId());
        assertEquals("c2", SdkBridge.getChannel(app));
        assertEquals(HolaAnalysis.getDid(app), SdkBridge.getDeviceId(app));
        assertEquals("1.0", SdkBridge.getAppVersion(app));
        assertFalse(TextUtils.isEmpty(SdkBridge.getSessionId()));
        // The report switch must show in the controller's canReport, both ways.
        SdkBridge.setReportEnabled(false);
        assertFalse(AnalysisController.getInstance().canReport());
        SdkBridge.setReportEnabled(true);
        assertTrue(AnalysisController.getInstance().canReport());
        SdkBridge.setUserId("u-set");
        assertEquals("u-set", SdkBridge.getUserId());
    }

    @Test
    public void cpLogsPrintOnlyWhenLoggingIsOnOrTheAppDebuggable() throws Exception {
        UPAdsSdk.init(app);
        // Logged before log.txt exists, so it must not print.
        AdLog.logCpInfo("hidden");
        File dir = app.getExternalFilesDir(null);
        dir.mkdirs();
        // An empty log.txt in the app's external files folder is what enableLogIfFileExists looks
        // for.
        new File(dir, "log.txt").createNewFile();
        AdLog.enableLogIfFileExists(app);
        assertTrue(AdLog.logEnabled);
        AdLog.logCpInfo("shown");
        boolean hidden = false;
        boolean shown = false;
        // Scans every line logged under the tag for either word.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AdLog.tag)) {
            hidden |= item.msg.contains("hidden");
            shown |= item.msg.contains("shown");
        }
        assertFalse(hidden);
        assertTrue(shown);
    }

    /**
     * Takes a single read of up to 4096 bytes, so each asset compared must fit in one read.
     */
    private byte[] asset(String name) throws Exception {
        InputStream in = app.getAssets().open("up_android/" + name);
        byte[] bytes = new byte[4096];
        int n = in.read(bytes);
        in.close();
        return java.util.Arrays.copyOf(bytes, n);
    }

    @Test
    public void jarsAreCopiedCheckedAndTheirFailureTracked() throws Exception {
        initSdk();
        UPAdsSdk.init(app);
        DexLoadHelper.initApkClassLoader(app);
        DexLoadHelper.loadAllDexes(app);
        File jar = new File(app.getFilesDir(), "up_dexes_files/dex_demo.jar");
        assertArrayEquals(asset("dex_demo.jar"), Files.readAllBytes(jar.toPath()));
        // The gson support jar is not copied because the app already has gson.
        assertFalse("gson is in the app", new File(jar.getParentFile(), "dex_support_gson27.jar").exists());
        // The demo jar fails to load, and a DEX_LOAD_FAIL event naming it is tracked.
        await("tracked", () -> !events("DEX_LOAD_FAIL").isEmpty());
        assertTrue(events("DEX_LOAD_FAIL").get(0).get("value").contains("dex_demo.jar"));
        assertFalse(DexLoadHelper.loadDex(jar.getPath(), true));

        FileOutputStream out = new FileOutputStream(jar);
        // Changing the copied bytes makes the next load see a mismatch and copy the asset over it
        // again.
        out.write("changed".getBytes());
        out.close();
        DexLoadHelper.loadDexList(app, Collections.singletonList("demo"));
        assertArrayEquals("copied again", asset("dex_demo.jar"), Files.readAllBytes(jar.toPath()));
    }

    @Test
    public void afterADiskFullErrorJarsStayInTheAppsOwnStorage() throws Exception {
        UPAdsSdk.init(app);
        // Raises the private spaceOverflow flag by reflection to take the disk-full path.
        Field overflow = DexLoadHelper.class.getDeclaredField("spaceOverflow");
        overflow.setAccessible(true);
        overflow.set(null, true);
        try {
            DexLoadHelper.loadAllDexes(app);
        } finally {
            // Cleared in finally so later tests start with the flag off, even if loading throws.
            overflow.set(null, false);
        }
        // No shared external folder may hold the jar, at its root or in up_dexes_files.
        for (File shared : new File[]{app.getObbDir(), app.getExternalFilesDir(""), app.getExternalCacheDir()}) {
            assertFalse(new File(shared, "dex_demo.jar").exists());
            assertFalse(new File(shared, "up_dexes_files/dex_demo.jar").exists());
        }
        // The copy lands under the code cache folder, byte for byte like the asset.
        File jar = new File(app.getCodeCacheDir(), "up_dexes_files/dex_demo.jar");
        assertArrayEquals(asset("dex_demo.jar"), Files.readAllBytes(jar.toPath()));
    }
}

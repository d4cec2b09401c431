package vegas.circus.crazy.casino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.norbelor.unity.UPTraceProxy;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.StandInServer;

/**
 * The app as a Unity game runs it: Robolectric creates MyApp from the manifest, this plays the
 * engine's part, and the stand-in server prints what it received. Run by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    private static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void playTheGame() throws Exception {
        StandInServer server = new StandInServer(0, "{\"DISABLED_KEY\":{\"open\":\"0\"}}").start();
        System.setProperty("hola.server", server.url());
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "example-device");

        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UPTraceProxy.initTrace("GameManager", "OnSdkMessage", "example-product", "example-channel", 0);
        for (int i = 0; i < 100 && android.text.TextUtils.isEmpty(UPTraceProxy.getUserId()); i++) {
            runFor(100);
        }
        System.out.println("userId: " + UPTraceProxy.getUserId());
        UPTraceProxy.logKey("LEVEL_START");
        UPTraceProxy.logString("LEVEL_END", "level 3");
        UPTraceProxy.logMap("SHOP", "{\"array\":[{\"k\":\"item\",\"v\":\"sword\"},{\"k\":\"price\",\"v\":\"10\"}]}");
        UPTraceProxy.countKey("SPIN");
        UPTraceProxy.logKey("DISABLED_KEY");
        UPTraceProxy.guestLogin("player-1");
        UPTraceProxy.logPayment("player-1", "{\"orderId\":\"GPA.1\",\"productId\":\"coins_100\"}", "signature");
        runFor(3000);
        System.out.println(server.summary());
        server.stop();
    }
}

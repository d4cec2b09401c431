/*
 * Sets up each app process: multidex is installed as the base context attaches, then the Xhance
 * SDK is initialised when the application is created.
 */
package vegas.circus.crazy.casino;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.xhance.sdk.XhanceSdk;

public class MyApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process, after super.onCreate, with keys, a tracking endpoint and a
        // numeric string.
        XhanceSdk.initSdk(this, "YOUR_XHANCE_DEV_KEY", "YOUR_XHANCE_PUBLIC_KEY",
                "https://adv-track.xhance.io", "32400");
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before onCreate, so classes in secondary dex files can load when later
        // code needs them.
        MultiDex.install(this);
    }
}

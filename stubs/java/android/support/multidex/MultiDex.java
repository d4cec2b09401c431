// Stand-in for the Android support library's MultiDex (com.android.support:multidex),
// which Maven Central does not serve. Written for this project from what its callers need.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    /**
     * Does nothing: on this VM every class is already loadable, as on Android 5 and later,
     * where the real library does nothing either.
     */
    public static void install(Context context) {
    }
}

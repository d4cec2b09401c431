package com.up.ads.dexload;

import com.up.channel.Util;

/**
 * Jars not to load because the app already holds their library.
 */
public class DexFilter {

    public static boolean isExcluded(String jarName) {
        // Only this gson jar is ever excluded, and only when the app can already load Gson.
        return "dex_support_gson27.jar".equals(jarName) && Util.classExists("com.google.gson.Gson");
    }
}

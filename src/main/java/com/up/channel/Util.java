package com.up.channel;

public class Util {

    /** The analytics SDK (HolaAnalysis) is in the app. */
    public static boolean analysisSdkExists() {
        return classExists("com.norbelor.sdk.HolaAnalysis");
    }

    /** The core analytics API is in the app. */
    public static boolean analysisCoreSdkExists() {
        return classExists("com.up.ads.analysis.sdk.api.AnalysisApi");
    }

    /**
     * Catching Throwable makes a class that is present but fails to link or initialize read as
     * absent. forName also runs the class's static initializers.
     */
    public static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}

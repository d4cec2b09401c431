package com.norbelor.build;

/**
 * Fixed build constants for the release foreign flavor. GAID is on and IMEI is off.
 */
public final class BuildInfo {
    public static final String APPLICATION_ID = "com.norbelor.statistics";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "foreign";
    public static final boolean GAID = true;
    public static final boolean IMEI = false;
    public static final int VERSION_CODE = 3200;
    public static final String VERSION_NAME = "3.2.0.0";
}

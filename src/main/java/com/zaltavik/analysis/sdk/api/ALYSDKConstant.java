package com.zaltavik.analysis.sdk.api;

public class ALYSDKConstant {

	public final static boolean DEBUG = false;

	public final static int SDK_VERSION_CODE = 3200;

	public final static String SDK_VERSION = "3.2.0.0";

	public static final int DEFAULT_FLAG = 1;

	/**
	 * Type codes that ALYAnalysisApi passes to EventFactory.createEvent for plain, value, map and
	 * count events.
	 */
	static final int EVENT_TYPE_PLAIN = 3;

	static final int EVENT_TYPE_VALUE = 4;

	static final int EVENT_TYPE_MAP = 5;

	static final int EVENT_TYPE_COUNT = 6;

	public static final String SDK_BROADCAST_ACTION = "com.calsario.channel.SDK_BROADCAST";

	public static final String KEY_EXTRA = "KEY";

	public static final String CONFIG_VER_KEY = "config_ver";

	public static final String KEYS_KEY = "keys";

	public static final String OPEN_KEY = "open";

	public static boolean debugMode = false;

	/**
	 * Turns on the SDK's detailed logs, apart from debugMode.
	 */
	public static boolean sDebugLog = false;

	public static boolean sSdkEnabled = true;

	/** Log switches read by the SDK's classes; all off unless a log.txt or a caller turns them on. */
	public static boolean fileLogEnabled = false;

	public static boolean isForeign = true;

	public static boolean sDebug = false;

	public static boolean sInfoLog = false;

	public static boolean sLogEnabled = false;

	public static boolean sNetworkDebugLog = false;
}

/*
 * Writes non-null messages to Android's info log under a tag that includes the SDK version code;
 * null messages are dropped.
 */
package com.zaltavik.analysis.utils;

import android.util.Log;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;

public class Logger {

	public static void log(String msg) {
		if (msg != null) {
			String tag = "<ALY Android>_" + ALYSDKConstant.SDK_VERSION_CODE;
			Log.i(tag, msg);
		}
	}

}

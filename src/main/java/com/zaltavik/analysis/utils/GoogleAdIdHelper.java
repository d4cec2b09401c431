/*
 * Looks up the Google advertising ID through Play services and returns it. A null info object or
 * any Throwable gives "".
 */
package com.zaltavik.analysis.utils;

import android.content.Context;
import android.util.Log;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class GoogleAdIdHelper {
	public static String getGaid(Context context) {
		String gaid = "";

		try {
			// getAdvertisingIdInfo blocks and throws when called on the main thread; that
			// exception ends in the catch below.
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			if (adInfo != null) {
				gaid = adInfo.getId();
			} else {
				if (ALYSDKConstant.debugMode) {
					Log.i("====>\u00a0xxx", "getGaid, AdvertisingIdClient adInfo is null.");
				}
			}
		} catch (Throwable e) {
			Log.i("====>\u00a0xxx", "getGaid, AdvertisingIdClient e:" + e);
			e.printStackTrace();
		}

		return gaid;
	}
}

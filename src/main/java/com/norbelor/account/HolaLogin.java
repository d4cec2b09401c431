/*
 * Static entry points that report a player's login, one pair per login kind: guest, Facebook,
 * Twitter and portal. Each overload that takes a Context ignores it and forwards to the overload
 * without one. That overload logs the call when ALYSDKConstant.sLogEnabled is set and then hands
 * the arguments to the shared LoginReporter instance. Tokens are masked as *** in those log lines.
 * Twitter is the only kind whose extra fields are packed into a JSON string before forwarding.
 */
package com.norbelor.account;

import android.content.Context;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.Logger;
import com.norbelor.login.LoginReporter;

import org.json.JSONException;
import org.json.JSONObject;

public class HolaLogin {
	/** 游客登陆上传 */
	@Deprecated
    public static void guestLogin(Context context, String playerId) {
    	// The context is dropped here, so only playerId reaches the reporter.
    	guestLogin(playerId);
    }

    /** 游客登陆上传 */
	public static void guestLogin(String playerId) {
		if (ALYSDKConstant.sLogEnabled) {
			Logger.log("===> guestLogin playerId:" + playerId);
		}
		LoginReporter.getInstance().guestLogin(playerId);
	}

	@Deprecated
	public static void facebookLogin(Context context, String playerId, String openId, String openToken) {
		facebookLogin(playerId, openId, openToken);
	}
	
	/** facebook登陆上传 */
	public static void facebookLogin(String playerId, String openId, String openToken) {
		if (ALYSDKConstant.sLogEnabled) {
			Logger.log("===> facebookLogin playerId:" + playerId + ", openId:" + openId + ", openToken:***");
		}
		LoginReporter.getInstance().facebookLogin(playerId, openId, openToken);
	}

	@Deprecated
	public static void twitterLogin(Context context, String playerId, long twitterId, String twitterUserName, String twitterAuthToken) {
		twitterLogin(playerId, twitterId, twitterUserName, twitterAuthToken);
	}
	
	/** twitter登陆上传 */
	public static void twitterLogin(String playerId, long twitterId, String twitterUserName, String twitterAuthToken) {
		if (ALYSDKConstant.sLogEnabled) {
			Logger.log("===> twitterLogin playerId:" + playerId + ", twitterId:" + twitterId + ", twitterUserName:" + twitterUserName + ", twitterAuthToken:***");
		}
		// The three Twitter fields travel as one JSON string, for example twitterId 42 and user
		// name "a" give {"twitterId":42,"twitterUserName":"a",...}; with org.json, putting a null
		// value leaves that key out.
		JSONObject json = new JSONObject();
		try {
			json.put("twitterId", twitterId);
			json.put("twitterUserName", twitterUserName);
			json.put("twitterAuthToken", twitterAuthToken);
		} catch (JSONException e) {
			
		}
		// The JSON is sent even if a put failed, holding whatever keys were added before the
		// failure.
		LoginReporter.getInstance().twitterLogin(playerId, json.toString());
	}

	@Deprecated
	public static void portalLogin(Context context, String playerId, String portalId) {
		portalLogin(playerId, portalId);
	}
	
	/** portal登陆上传 */
	public static void portalLogin(String playerId, String portalId) {
		if (ALYSDKConstant.sLogEnabled) {
			Logger.log("===> portalLogin playerId:" + playerId + " portalId:" + portalId);
		}
		LoginReporter.getInstance().portalLogin(playerId, portalId);
	}
}

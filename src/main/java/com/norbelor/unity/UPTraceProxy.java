/*
 * Static bridge that a Unity game calls into: each public method forwards to HolaAnalysis, HolaPay
 * or HolaLogin and converts string arguments where needed. initTrace stores the Unity game object
 * and callback names, then ensureActivity looks for an Activity, first through the base class and
 * then by reflecting over com.unity3d.player.UnityPlayer. The analysis SDK is initialized only if
 * an Activity is found. The same reflection caches the UnityPlayer instance and its
 * UnitySendMessage method in static fields. sendToUnity uses them with the stored names to pass a
 * JSON payload back to Unity. getOpenId and getUserId retry ensureActivity and return an empty
 * string if there is still no Activity.
 */
package com.norbelor.unity;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.norbelor.account.HolaLogin;
import com.norbelor.pay.HolaPay;
import com.norbelor.sdk.HolaAnalysis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static, so every Unity call shares the names from the last initTrace and the player
 * and method cached by findUnityPlayer.
 */
public class UPTraceProxy extends UnityProxyBase{
	
	/** 通知Unity的对象名称 */
	private static String gameObjectName;
	
	/** 通知Unity的对象包含的回调方法名称 */
	private static String gameFunctionName;
	
	/** UnityPlayer对象 */
	private static Object unityPlayer;
	
	/** Unity向C#发送消息的API */
	private static Method sendMessageMethod;
	
	/** 
	 * @param gameObject 名
	 * @param functionName 名
	 * @param productId 游戏或CP的标志
	 * @param channel 发行方标志
	 * @param zone 国内或国外
	 */
	public static void initTrace(String gameObject, String functionName, String productId, String channel, int zone){
		debugLog("UPProxy ===>", "iniSDK, sGameObjectName :" + gameObject);
		debugLog("UPProxy ===>", "iniSDK, sGameFunctionName :" + functionName);
		setGameObjectName(gameObject);
		setGameFunctionName(functionName);
		// The Activity has to be found first because initWithZone takes it as the context; if none
		// is found the SDK stays uninitialized and only a log line records it.
		ensureActivity();
		if (getActivity() != null) {
			HolaAnalysis.initWithZone(getActivity(), productId, channel, zone);
			Log.i("UPProxy ===>", "---- unity iniAndroidSDK("+productId+","+channel+","+zone+") Susscess-----");
		} else {
			Log.i("UPProxy ===>", "---- unity iniAndroidSDK("+productId+","+channel+","+zone+") Fail-----");
		}
	}
	
	/**
	 * 上报json中array数组内的k/v键值对
	 * @param key
	 */
	public static void logMap(String key, String value){
		// value is expected to look like {"array":[{"k":"level","v":"3"}]}, which reports key with
		// the map {level=3}; items whose k or v is missing or empty are skipped, and a repeated k
		// keeps the last v.
		if (!TextUtils.isEmpty(value)) {
			try {
				JSONObject json = new JSONObject(value);
				JSONArray ary = json.optJSONArray("array");
				if (ary != null && ary.length() > 0) {
					Map<String, String> kvs = new HashMap<String, String>();
					for (int i = 0; i < ary.length(); i++) {
						JSONObject item = ary.getJSONObject(i);
						String k = item.optString("k");
						String v = item.optString("v");
						if (!TextUtils.isEmpty(k) && !TextUtils.isEmpty(v)) {
							kvs.put(k, v);
						}
					}
					// Reached only when the array has entries, but the map can still be empty if
					// every item was skipped.
					HolaAnalysis.log(key, kvs);
				}
			} catch (Exception e) {
				// Malformed JSON, or an array item that is not an object, aborts the whole report,
				// so nothing is logged for that key.
				e.printStackTrace();
			}
		}
	}

	public static void logString(String key, String value){
		HolaAnalysis.log(key, value);
	}
	
	public static void logKey(String key){
		HolaAnalysis.log(key);
	}
	
	public static void countKey(String key){
		HolaAnalysis.count(key);
	}
	
	public static void disableAccessPrivacyInformation(){
		HolaAnalysis.disableAccessPrivacyInformation();
	}

	public static void setCustomerId(String key){
		HolaAnalysis.setCustomerId(key);
	}

	public static String getCustomerId(){
		return HolaAnalysis.getCustomerId();
	}
	
	/**
	 * 获取openId；如未能获得Activity则返回空字符串
	 * @return
	 */
	public static String getOpenId(){
		Activity activity = getActivity();
		if (activity == null) {
			// This lazy retry lets a call made before, or without, a successful initTrace still
			// find the Activity.
			ensureActivity();
			activity = getActivity();
			if(activity == null) {
				Log.i("UPProxy ===>", "Fail to Call getOpenId(), because of the activity object is not got.");
				return "";
			}
		}
		// The application context is passed, not the Activity itself.
		return HolaAnalysis.getOpenId(activity.getApplicationContext());
	}
	
	/**
	 * 获取游戏上报的用户ID；如未能获得Activity则返回空字符串
	 * @return
	 */
	public static String getUserId(){
		Activity activity = getActivity();
		if (activity == null) {
			ensureActivity();
			// Here the Activity only acts as a gate, since HolaAnalysis.getUserId takes no
			// context.
			if(getActivity() == null) {
				Log.i("UPProxy ===>", "Fail to Call getUserId(), because of the activity object is not got.");
				return "";
			}
		}
		return HolaAnalysis.getUserId();
	}
	
	/**
	 * Logger p2的服务器交易统计对象
	 * @param gamePlayerId
	 * @param gameServerId
	 * @param json
	 * @param signature
	 */
	public static void logPaymentWithServer(String gamePlayerId, String gameServerId, String json, String signature) {
		HolaPay.logPaymentWithServer(gamePlayerId, gameServerId, json, signature);
	}
	
	/**
	 * Logger p2的谷歌交易数据上报接口
	 * @param gamePlayerId
	 * @param json
	 * @param signature
	 */
	public static void logPayment(String gamePlayerId, String json, String signature) {
		HolaPay.logPayment(gamePlayerId, json, signature);
	}
	
	/**
	 * Logger P1 用户信息上报，游客登录上报
	 * @param playerId
	 */
	public static void guestLogin(String playerId) {
		HolaLogin.guestLogin(playerId);
	}
	
	/**
	 * Logger P1 用户信息上报，脸谱登录上报
	 * @param playerId
	 * @param openId
	 * @param openToken
	 */
	public static void facebookLogin(String playerId, String openId, String openToken) {
		HolaLogin.facebookLogin(playerId, openId, openToken);
	}
	
	/**
	 * Logger P1 用户信息上报，推特登录上报
	 * @param playerId
	 * @param twitterIdString
	 * @param twitterUserName
	 * @param twitterAuthToken
	 */
	public static void twitterLogin(String playerId, String twitterIdString, String twitterUserName, String twitterAuthToken) {
		// An empty or non-numeric id falls back to 0; for example "abc" prints the parse error and
		// reports twitterId 0.
		long twitterId = 0;
		if (!TextUtils.isEmpty(twitterIdString)) {
			try {
				twitterId = Long.parseLong(twitterIdString);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		HolaLogin.twitterLogin(playerId, twitterId, twitterUserName, twitterAuthToken);
	}
	
	/**
	 * Logger P1 用户信息上报，数据中心登录上报
	 * @param playerId
	 * @param portalId
	 */
	public static void portalLogin(String playerId, String portalId) {
		HolaLogin.portalLogin(playerId, portalId);
	}
	
	/** 
	 * 确保已获得游戏的Activity
	 */
	private static void ensureActivity(){
		// Reflection over UnityPlayer runs only when the base class holds no Activity, and it may
		// call setActivity itself.
		if(getActivity() == null) {
			// 如果无法通过SDK的接口获得Activity对象，会尝试手动加载Unity对应的类进行查找。
			findUnityPlayer();
		}
		if(getActivity() == null) {
			// Last resort, used only when reflection also found nothing: the base class's
			// getCurrentActivity.
			setActivity(getCurrentActivity());
		}
	}
	
	/**
	 * 加载UnityPlayer，并获得其中的各个对象的信息
	 */
	private static void findUnityPlayer() {
		try {
			Class<?> loadedClass = null;
			if (null == loadedClass) {
				debugLog("UPProxy ===>", "try to load UnityPlayer");
				// Class.forName throws when Unity's player class is absent, and the outer catch
				// then ends the whole search after printing the trace.
				loadedClass = Class.forName("com.unity3d.player.UnityPlayer");
			}
			
			if(loadedClass != null){
				debugLog("UPProxy ===>", "try to get currentActivity");
				// If this field does not exist, the NoSuchFieldException goes to the outer catch,
				// so the scan over all fields below never runs.
				Field field = loadedClass.getDeclaredField("currentActivity");
				field.setAccessible(true);
				// Read with a null receiver, so the field must be static.
				Object object = field.get(null);
				if(object instanceof Activity){
					debugLog("UPProxy ===>", "find the currentActivity");
					setActivity((Activity)object);
				}else{// 如果该字段为空，遍历所有字段查找Activity类型的字段
					debugLog("UPProxy ===>", "will find the currentActivity in all fields.");
					// Used when currentActivity is null or not an Activity: the first field whose
					// declared type is exactly android.app.Activity is taken, and a field typed as
					// a subclass does not match.
					Field[] fields = loadedClass.getDeclaredFields();
					if(fields != null){
						for (Field declaredField : fields) {
							String typeName = declaredField.getType().getName();
							debugLog("UPProxy ===>", typeName);
							if(typeName.equals("android.app.Activity")){
								declaredField.setAccessible(true);
								object = declaredField.get(null);
								setActivity((Activity)object);
								debugLog("UPProxy ===>", "has found the currentActivity");
								break;
							}
						}
					}
				}
					
				// The rest needs an Activity, whether it came from the base class or was set just
				// above.
				Activity unityPlayerActivity = getActivity();
				if(unityPlayerActivity != null){
					Object unityPlayerObject = null;
					debugLog("UPProxy ===>", "will find the avail unityplayer object.");
					// Walks up the hierarchy because the UnityPlayer field may be declared in a
					// superclass. The break leaves only the inner loop, so a later match in a
					// superclass replaces unityPlayerObject.
					Class<? extends Activity> activityClass = unityPlayerActivity.getClass();
					while(activityClass != null){
						try {
							Field[] fields = activityClass.getDeclaredFields();
							if(fields != null){
								for (Field declaredField : fields) {
									if ("com.unity3d.player.UnityPlayer".equals(declaredField.getType().getName())){
										declaredField.setAccessible(true);
										// Read from the Activity instance, so an instance field is
										// expected here.
										unityPlayerObject = declaredField.get(unityPlayerActivity);
										debugLog("UPProxy ===>", "has found the unityplayer object: "+unityPlayerObject);
										break;
									}
								}
							}
						}catch (Throwable t) {
							t.printStackTrace();
						}
						activityClass = (Class<? extends Activity>) activityClass.getSuperclass();
					}
					
					if(unityPlayerObject != null){ /** 再通过UnityPlayer反射方法中是否存在UnitySendMessage方法，以便传递特定消息 */
						debugLog("UPProxy ===>", "try to find the unityplayer UnitySendMessage method");
						// Only methods declared on the player's runtime class are searched, and
						// the first one named UnitySendMessage is used whatever its parameters.
						Method[] methods = unityPlayerObject.getClass().getDeclaredMethods();
						if (methods != null) {
							for (Method m : methods) {
								if (m.getName().equals("UnitySendMessage")) {
									m.setAccessible(true);
									setSendMessageMethod(m);
									// The player and the method are cached together, so
									// getUnityPlayer is non-null whenever getSendMessageMethod is.
									setUnityPlayer(unityPlayerObject);
							
									debugLog("UPProxy ===>", "has found the unityplayer UnitySendMessage method:"+getSendMessageMethod());
									break;
								}
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			// A failure partway through keeps whatever was already set, for example an Activity
			// without a send method.
			e.printStackTrace();
		}
	}

	private static void setGameObjectName(String obj){
		gameObjectName = obj;
	}
	
	private static String getGameObjectName(){
		return gameObjectName;
	}
	
	private static void setGameFunctionName(String func){
		gameFunctionName = func;
	}
	
	private static void setUnityPlayer(Object obj){
		unityPlayer = obj;
	}
	
	private static Object getUnityPlayer(){
		return unityPlayer;
	}
	
	private static void setSendMessageMethod(Method method){
		sendMessageMethod = method;
	}

	private static Method getSendMessageMethod(){
		return sendMessageMethod;
	}

	/**
	 * 将function、message与cpadsid组成json，通过UnitySendMessage回调Unity
	 * 
	 * @param messageToUnity 写入json的cpadsid字段
	 */
	private void sendToUnity(String function, String message, String messageToUnity) {
		// Without a cached UnitySendMessage nothing is sent and no error is raised.
		Method method = getSendMessageMethod();
		if(method != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("function", function);
				json.put("message", message);
				// For example function "init", message "ok" and messageToUnity "x" give an object
				// with function "init", message "ok" and cpadsid "x".
				json.put("cpadsid", messageToUnity);
				String payload = json.toString();
				// The payload goes to the game object and callback names that initTrace stored.
				method.invoke(getUnityPlayer(), gameObjectName,
						gameFunctionName, payload);
				debugLog("UPProxy ===>", "invokeUnitySendMessage :" + payload);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}

package com.norbelor.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.zaltavik.analysis.sdk.api.ALYAnalysisApi;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.InitDelegate;
import com.calsario.promotion.PromotionManager;

import java.util.List;
import java.util.Map;

/**
 * Static facade over ALYAnalysisApi. The Context overloads ignore their context, except where the
 * context is passed on (getAid, getDid, getOpenId(Context)).
 */
public class HolaAnalysis {
	/**
	 * 初始化SDK
	 * @param context 应用的上下文环境 
	 * @param productIdKey 为在加速器平台用于展示的游戏Id
	 * @param channelId 发行渠道的Id,默认为渠道
	 */
	public static void init(Context context, String productIdKey, String channelId) {
		// Zone 0 means the overseas setting.
		initWithZone(context, productIdKey, channelId, 0);
	}

	/**
	 * 调试模式开关
	 * @param debugMode 是否开启调试LOG
	 */
    public static void enalbeDebugMode(boolean debugMode){
		ALYAnalysisApi.enalbeDebugMode(debugMode);
	}

	/**
	 * 初始化SDK
	 * @param context 应用的上下文环境 
	 * @param productIdKey 为在加速器平台用于展示的游戏Id
	 * @param channelId 发行渠道的Id,默认为渠道
	 * @param zone 0为国外 1为国内
	 */
	public static void initWithZone(Context context, String productIdKey, String channelId, int zone) {
		// The boolean passed on is true only for zone 0; every other value counts as domestic.
		ALYAnalysisApi.initSdk(context, productIdKey, channelId, zone == 0, new InitDelegate() {
			@Override
			public void doBackgroundOnInting(String referrer, String userId) {
				PromotionManager.loadPromotionConfig();
				// Promotion is needed when the APK is a promotion build or the stored referrer
				// flag is exactly "1".
				boolean needPromotion = PromotionManager.isApkPromotion() ||
						(!TextUtils.isEmpty(referrer) && referrer.equals("1"));
				// The install is sent only once a user id exists; an empty user id skips it here.
				if(needPromotion && !TextUtils.isEmpty(userId)) {
					PromotionManager.sendInstallIfNeeded();
				}
			}
			@Override
			public boolean isApkPromotion() {
				return PromotionManager.isApkPromotion();
			}

			@Override
			public void doSomethingAfterInit() {
				// Called again after init completes. The IfNeeded in the name lets this repeat the
				// background call.
				PromotionManager.sendInstallIfNeeded();
			}
		});
	}

	/**
	 * Count类上传
	 * @param key 某一个事件的唯一标识，便于区分事件
	 */
	public static void log(String key) {
		ALYAnalysisApi.logEvent(key);
	}

	/**
	 * Count类上传
	 * @param key 某一个事件的唯一标识，便于区分事件
	 * @param value 附加value，可包含自定义的行为、等级、原因等描述，便于查询明细
	 */
	public static void log(String key, String value) {
		ALYAnalysisApi.logEvent(key, value);
	}

	/**
	 * 带有Map的Count类上传
	 * @param key 某一个事件的唯一标识，便于区分事件
	 * @param kvs 在事件过程中，带有附加内容时可用
	 */
	public static void log(String key, Map<String, String> kvs) {
		ALYAnalysisApi.logEvent(key, kvs);
	}

	/**
	 * Count类上传
	 * @param key 某一个事件的唯一标识，便于区分事件
	 * @param list 在事件过程中，带有附加内容的list时可用
	 */
	public static void log(String key, List<Map<String, String>> list) {
		ALYAnalysisApi.logEvent(key, list);
	}

	/**
	 * 已废弃，context参数不再使用
	 * @param context 应用的上下文环境
	 * @param key 某一个事件的唯一标识，便于区分事件
	 */
	@Deprecated
	public static void log(Context context, String key) {
		ALYAnalysisApi.logEvent(key);
	}

	@Deprecated
    public static void log(Context context, String key, String value) {
		ALYAnalysisApi.logEvent(key, value);
	}

	@Deprecated
	public static void log(Context context, String key, Map<String, String> kvs) {
		ALYAnalysisApi.logEvent(key, kvs);
	}

	@Deprecated
	public static void log(Context context, String key, List<Map<String, String>> list) {
		ALYAnalysisApi.logEvent(key, list);
	}

	/**
	 * 获得用户的帐户ID
	 * @param context 应用的上下文环境
	 */
	@Deprecated
	public static String getUserId(Context context) {
		return getUserId();
	}
	
	public static String getUserId() {
		return ALYAnalysisApi.getUserId();
	}
	
	/**
	 * The context is unused and the result is the same as getProductId().
	 */
	public static String getProductId(Context context) {
		return ALYAnalysisApi.getProductId();
	}

	/**
	 * 结束SDK的用户信息获取
	 */
	public static void disableAccessPrivacyInformation() {
		ALYAnalysisApi.disableAccessPrivacyInformation();
	}

	/**
	 * 重载SDK中使用的userid
	 * @param userId
	 */
	public static void setCustomerId(String userId) {
		ALYAnalysisApi.setCustomerId(userId);
	}

	public static String getCustomerId() {
		return ALYAnalysisApi.getCustomerId();
	}

	/**
	 * 获取androidId
	 * @param context 应用的上下文环境
	 * @return androidId
	 */
	public static String getAid(Context context) {
		return ALYAnalysisApi.getAid(context);
	}
	
	/**
	 * 获取Did
	 * @param context 应用的上下文环境
	 * @return 返回Did
	 */
	public static String getDid(Context context) {
		return ALYAnalysisApi.getDid(context);
	}
	
	/**
	 * 获取openId
	 * @param context 应用的上下文环境
	 * @return 返回openid
	 */
	public static String getOpenId(Context context) {
		return ALYAnalysisApi.getOpenId(context);
	}
	
	/**
	 * 获取openId
	 * @return 返回openid
	 */
	@Deprecated
	public static String getOpenId() {
		return ALYAnalysisApi.getOpenId();
	}
	
	/**
	 * 获取产品Id
	 * @return 返回产品Id
	 */
	public static String getProductId() {
		return ALYAnalysisApi.getProductId();
	}
	
	/**
	 * 注册userId监听器
	 * @param listener
	 */
	public static void registGetUserIdListener(GetUerIdListener listener) {
		ALYAnalysisApi.registGetUserIdListener(listener);
	}
	
	/**
	 * 取消注册userId监听器
	 * @param listener
	 */
	public static void unregistGetUserIdListener(GetUerIdListener listener) {
		ALYAnalysisApi.unregistGetUserIdListener(listener);
	}
	
	/**
	 * 技术指标event样例
	 * @param context, can be null
	 */
	public static void count(Context context, String countItemName) {
		// The context is ignored, so null is accepted.
		ALYAnalysisApi.count(countItemName);
	}
	
	public static void count(String countItemName) {
		ALYAnalysisApi.count(countItemName);
	}
	
	/** 
	 * method set the extra information
	 * 
	 * @param extraMap
	 */
	@Deprecated
	public static void setExtra(Context context, Map<String, String> extraMap) {
		ALYAnalysisApi.setExtra(extraMap);
	}
	
	public static void setExtra(Map<String, String> extraMap) {
		ALYAnalysisApi.setExtra(extraMap);
	}
	
	/** 
	 * @return the extra Map object
	 */
	public static Map<String, String> getExtraMap() {
		return ALYAnalysisApi.getExtraMap();
	}

	/** clear the extra information */
	public static void clearExtra() {
		ALYAnalysisApi.clearExtra();
	}
}

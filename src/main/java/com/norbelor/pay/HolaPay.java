/*
 * Static entry points that pass an in-app purchase's JSON and signature to the shared
 * PaymentReporter for upload, with or without a game server id. The Context overloads take the
 * context from the caller, and when it is null they return false, logging only if sLogEnabled is
 * set. The newer overloads fetch the context from AnalysisController and throw
 * IllegalArgumentException when it has none, so the SDK must be initialized before they are
 * called. The server variants return true once the call is handed on, while logPayment returns
 * whatever PaymentReporter returns. setPlayRL installs a PlayReportListener on the same reporter.
 */
package com.norbelor.pay;

import android.content.Context;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.Logger;
import com.norbelor.payment.PaymentReporter;

public class HolaPay {
	/** 设置游戏上传充值数据监听器 */
	protected static void setPlayRL(PlayReportListener listener) {
		// Protected, so only this package and subclasses can install the listener; it goes to the
		// shared PaymentReporter, not into a field here.
		PaymentReporter.getInstance().setReportListener(listener);
	}

	/**
	 * 支付类上传，返回购买是否完成
	 * @param context 应用的上下文环境
	 * @param gamePlayerId 游戏内部定义的玩家ID，由游戏内部定义与分配，在游戏上下文必须唯一
	 * @param gameServerId 游戏的平台化后，标识一个服务器，在全平台必须唯一
	 * @param iabPurchaseJson 支付成功后返回的json串
	 * @param iabPurchaseSignature 支付成功后的签名
	 */
	@Deprecated
	public static boolean logPaymentWithServer(Context context ,String gamePlayerId,String gameServerId,String iabPurchaseJson, String iabPurchaseSignature) {
		if (context == null){
			if (ALYSDKConstant.sLogEnabled) {
				Logger.log("logPaymentWithServer can't run normally, because the context is null.");
			}
			return false;			
		}
		PaymentReporter.getInstance().logPaymentWithServer(context, gamePlayerId, gameServerId, iabPurchaseJson,iabPurchaseSignature);
		
		// The result does not depend on the reporter: true only says the report was handed on.
		return true;
	}

	/**
	 * 支付类上传，返回购买是否完成
	 * @param gamePlayerId 游戏内部定义的玩家ID，由游戏内部定义与分配，在游戏上下文必须唯一
	 * @param gameServerId 游戏的平台化后，标识一个服务器，在全平台必须唯一
	 * @param iabPurchaseJson 支付成功后返回的json串
	 * @param iabPurchaseSignature 支付成功后的签名
	 */
	public static boolean logPaymentWithServer(String gamePlayerId,String gameServerId,String iabPurchaseJson, String iabPurchaseSignature) {
		Context context = AnalysisController.getInstance().getContext();
		if (context == null){
			// Unlike the Context overload, a missing context throws instead of returning false,
			// because here it means init never ran.
			throw new IllegalArgumentException("The analysis sdk is not inited, the context can't be null.");
		}
		PaymentReporter.getInstance().logPaymentWithServer(context, gamePlayerId, gameServerId, iabPurchaseJson,iabPurchaseSignature);
		
		return true;
	}

	/**
	 * 支付类上传，返回购买是否完成
	 * @param context 应用的上下文环境
	 * @param gamePlayerId 游戏内部定义的玩家ID，由游戏内部定义与分配，在游戏上下文必须唯一
	 * @param gameId 为在加速器平台用于展示的游戏ID
	 * @param iabPurchaseJson 支付成功后返回的json串
	 * @param iabPurchaseSignature 支付成功后的签名
	 */
	@Deprecated
    public static boolean logPayment(Context context,String gamePlayerId,String gameId,String iabPurchaseJson, String iabPurchaseSignature) {
    	if (context == null){
    		if (ALYSDKConstant.sLogEnabled) {
    			Logger.log("logPayment can't run normally, because the context is null.");
    		}
			return false;			
		}
    	// The deprecation note is guarded by sDebugLog, a different flag from the sLogEnabled
    	// check on the null-context message.
    	if (ALYSDKConstant.sDebugLog){
    		Logger.log("Method deprecated, gameId is not necessary any more, use logPayment method without gameId");
    	}
    	// gameId is still forwarded, to the five-argument PaymentReporter call.
    	return PaymentReporter.getInstance().logPayment(context, gamePlayerId, gameId, iabPurchaseJson,iabPurchaseSignature);
	}

	
	/**
	 * 支付类上传，返回购买是否完成
	 * @param context 应用的上下文环境
	 * @param gamePlayerId 游戏内部定义的玩家ID，由游戏内部定义与分配，在游戏上下文必须唯一
	 * @param iabPurchaseJson 支付成功后返回的json串
	 * @param iabPurchaseSignature 支付成功后的签名
	 */
	@Deprecated
    public static boolean logPayment(Context context,String gamePlayerId,String iabPurchaseJson, String iabPurchaseSignature) {
    	if (context == null){
    		if (ALYSDKConstant.sLogEnabled) {
    			Logger.log("logPayment can't run normally, because the context is null.");
    		}
			return false;			
		}
    	if (ALYSDKConstant.sDebugLog){
    		Logger.log("Method deprecated, gameId is not necessary any more, use logPayment method without gameId");
    	}
    	// This variant reaches the four-argument PaymentReporter call, the same one the
    	// context-free overload below uses.
    	return PaymentReporter.getInstance().logPayment(context, gamePlayerId, iabPurchaseJson,iabPurchaseSignature);
	}

    public static boolean logPayment(String gamePlayerId,String iabPurchaseJson, String iabPurchaseSignature) {
    	Context context = AnalysisController.getInstance().getContext();
    	if (context == null){
    		throw new IllegalArgumentException("The analysis sdk is not inited, the context can't be null.");
		}
		if (ALYSDKConstant.sDebugLog){
			Logger.log("Method deprecated, gameId is not necessary any more, use logPayment method without gameId");
		}
    	return PaymentReporter.getInstance().logPayment(context, gamePlayerId, iabPurchaseJson,iabPurchaseSignature);
	}
}

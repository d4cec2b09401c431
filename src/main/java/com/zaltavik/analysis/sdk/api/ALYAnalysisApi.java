/*
 * Static front end for the analytics SDK; every call delegates to the AnalysisController
 * singleton. Each logEvent and count method first records a check-in event when the controller
 * reports one is due. Only if the key is enabled does it encode the value, build a high-priority
 * event with a type code and pass it to insertEvent. Identity getters return "" instead of
 * failing. The extra map in the controller's session state is created lazily and shared by
 * clearExtra, setExtra and getExtraMap.
 */
package com.zaltavik.analysis.sdk.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zaltavik.analysis.controller.AnalysisController;
import com.zaltavik.analysis.event.AnalysisEvent;
import com.zaltavik.analysis.event.EventFactory;
import com.zaltavik.analysis.event.EventLevel;
import com.zaltavik.analysis.storage.CursorResult;
import com.zaltavik.analysis.db.order.DbOrder;
import com.zaltavik.analysis.db.order.DbOrderCallback;
import com.zaltavik.analysis.db.order.DbOrderFactory;
import com.zaltavik.analysis.utils.AppUtil;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.prefs.PrefStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ALYAnalysisApi {

	/**
	 * 运营统计初始化。
	 * 
	 * @param context
	 *            ：一般传入Application
	 * @param productId
	 *            ：产品ID
	 * @param channelId
	 *            ：渠道ID
	 */
	public static void initSdk(Context context, String productId, String channelId, boolean isForeign, InitDelegate delegate) {
		// All five arguments pass through unchanged.
		AnalysisController.getInstance().init(context, productId, channelId, isForeign, delegate);
	}

	public static void initSdk(Context context, String productId, String channelId, InitDelegate delegate) {
		// Overloads that omit isForeign default it to true, and those that omit the delegate pass
		// null.
		AnalysisController.getInstance().init(context, productId, channelId, true, delegate);
	}

	/**
	 * Overload that keeps isForeign but has no delegate, so null is passed.
	 */
	public static void initSdk(Context context, String productId, String channelId, boolean isForeign) {
		AnalysisController.getInstance().init(context, productId, channelId, isForeign, null);
	}

	public static void initSdk(Context context, String productId, String channelId) {
		AnalysisController.getInstance().init(context, productId, channelId, true, null);
	}

	public static void enalbeDebugMode(boolean debugMode) {
		// debugMode gates only the logEvent log lines and the null-ID message in GoogleAdIdHelper;
		// countEvent's logs follow sDebugLog instead.
		ALYSDKConstant.debugMode = debugMode;
	}

	/**
	 * 记录事件，仅当该key已启用时生效。
	 */
	public static void logEvent(String eventKey) {

		// The check-in test comes before the key test, so even a disabled key can cause a _CI
		// event to be stored.
		if (AnalysisController.getInstance().isCheckInDue()) {

			checkInEvent();
		}

		if (AnalysisController.getInstance().isKeyEnabled(eventKey)) {

			if (ALYSDKConstant.debugMode) {

				Logger.log("logEvent key: " + eventKey);
			}

			AnalysisEvent event = EventFactory.createEvent(eventKey, ALYSDKConstant.EVENT_TYPE_PLAIN, EventLevel.ALYEventLevel_High_Priority, null);

			AnalysisController.getInstance().insertEvent(event);
		}
	}

	/**
	 * 记录带值的事件，仅当该key已启用时生效；值编码失败时忽略本次请求。
	 */
	public static void logEvent(String eventKey, String eventValue) {

		if (AnalysisController.getInstance().isCheckInDue()) {

			checkInEvent();
		}

		if (AnalysisController.getInstance().isKeyEnabled(eventKey)) {

			String eventValueTemp;

			// A null or empty value is stored as "" without encoding, but a non-empty value whose
			// encoding comes back empty drops the whole event.
			if (TextUtils.isEmpty(eventValue)) {

				eventValueTemp = "";
			} else {

				eventValueTemp = EventFactory.encodeValue(eventValue);

				if (TextUtils.isEmpty(eventValueTemp)) {

					return;
				}
			}

			if (ALYSDKConstant.debugMode) {

				Logger.log("logEvent key: " + eventKey + ", value: " + eventValue);
			}

			AnalysisEvent event = EventFactory.createEvent(eventKey, ALYSDKConstant.EVENT_TYPE_VALUE, EventLevel.ALYEventLevel_High_Priority, eventValueTemp);

			AnalysisController.getInstance().insertEvent(event);
		}
	}

	/**
	 * 记录带Map的事件，等同于传入只含该Map的列表。
	 */
	public static void logEvent(String eventKey, Map<String, String> eventMap) {

		// A null map still gives a one-element list [null], so the list overload sees a non-null
		// list and drops the event if its encoding is empty.
		List<Map<String, String>> eventList = new ArrayList<Map<String, String>>();
		eventList.add(eventMap);
		logEvent(eventKey, eventList);
	}

	/**
	 * 记录带Map列表的事件，仅当该key已启用时生效；列表非null但编码失败时忽略本次请求。
	 */
	public static void logEvent(String eventKey, List<Map<String, String>> list) {

		if (AnalysisController.getInstance().isCheckInDue()) {

			checkInEvent();
		}

		if (AnalysisController.getInstance().isKeyEnabled(eventKey)) {
			// encodeList runs even for a null list; in that case the empty-encoding check below is
			// skipped and whatever it returns is stored.
			String eventValueTemp = EventFactory.encodeList(list);
			if (list != null && TextUtils.isEmpty(eventValueTemp)) {
				return;
			}

			if (ALYSDKConstant.debugMode) {

				Logger.log("logEvent key: " + eventKey + ", value: " + list);
			}

			AnalysisEvent event = EventFactory.createEvent(eventKey, ALYSDKConstant.EVENT_TYPE_MAP, EventLevel.ALYEventLevel_High_Priority, eventValueTemp);

			AnalysisController.getInstance().insertEvent(event);
		}

	}

	/**
	 * 计数事件，仅当该key已启用时生效。
	 */
	public static void count(String eventKey) {

		if (AnalysisController.getInstance().isCheckInDue()) {

			checkInEvent();
		}

		if (AnalysisController.getInstance().isKeyEnabled(eventKey)) {

			// Every call stores a separate event valued as the encoding of "1"; only a null
			// encoding skips it, unlike logEvent, which also rejects "".
			String eventValueTemp = EventFactory.encodeValue("1");

			if (eventValueTemp != null) {

				AnalysisEvent event = EventFactory.createEvent(eventKey, ALYSDKConstant.EVENT_TYPE_COUNT, EventLevel.ALYEventLevel_High_Priority, eventValueTemp);
				// Stamps the event with AppUtil.getDate() rather than leaving the factory's date.
				event.date = AppUtil.getDate();
				AnalysisController.getInstance().insertEvent(event);
			}
		}
	}

	/**
	 * 记录打开事件，并更新最后一次checkin时间。
	 */
	public static void checkInEvent() {

		// The value is the millisecond clock as decimal text, encoded like any other value.
		String eventValueTemp = EventFactory.encodeValue("" + System.currentTimeMillis());
		// The fixed key _CI is never passed through isKeyEnabled, so check-ins are stored whatever
		// keys are enabled.
		AnalysisEvent event = EventFactory.createEvent("_CI", ALYSDKConstant.EVENT_TYPE_VALUE, EventLevel.ALYEventLevel_High_Priority, eventValueTemp);
		AnalysisController.getInstance().insertEvent(event);

		// recordCheckIn runs after the event is inserted.
		AnalysisController.getInstance().recordCheckIn();
	}

	/**
	 * 按日期累加本地已存的计数事件，不存在时插入新的计数事件。
	 */
	private static void countEvent(final String key, final long date) {

		// The read-modify-write happens inside onExec, which runs when the controller executes the
		// submitted order. Both result callbacks are empty, so the caller gets no outcome.
		DbOrder order = DbOrderFactory.create(new DbOrderCallback() {

			@Override
			public void onQueryResult(DbOrder order, CursorResult set) {

			}

			@Override
			public void onResult(DbOrder order, boolean success) {

			}

			@Override
			public void onExec(DbOrder order, SQLiteDatabase db) {
				// date is a long written into the SQL as a number, while key is bound as a
				// parameter.
				String sql = "SELECT value FROM EventTable2 WHERE date=" + date + " AND key=?";
				Cursor c = db.rawQuery(sql, new String[] { key });

				CursorResult set = new CursorResult();
				set.setCursor(c);

				int currentCount = 0;
				// Only the first matching row is read. If its stored value is "4", the parse gives
				// 4, which becomes 5, and the encoding of "5" is written back. An empty or
				// unparseable value counts as 0, so the encoding of "1" is written.
				if (set.hasNext()) {
					set.moveToFirst();
					String storedCount = set.getString(0);
					// The cursor is closed in both branches before any further database work.
					set.close();
					if (!TextUtils.isEmpty(storedCount)) {
						try {
							currentCount = Integer.parseInt(storedCount);
							if (ALYSDKConstant.sDebugLog) {
								Logger.log("countEvent exist count: " + currentCount);
							}
						} catch (NumberFormatException e) {

						}
					}

					currentCount++;

					String eventValueTemp = EventFactory.encodeValue("" + currentCount);

					// The UPDATE touches every row with this date and key, not only the one that
					// was read.
					sql = "UPDATE  EventTable2 set value=? WHERE date=" + date + " AND key=?";

					db.execSQL(sql, new Object[] { eventValueTemp, key });

					if (ALYSDKConstant.sDebugLog) {
						Logger.log("countEvent update value for key: " + key + " at date: " + date);
					}
				} else {
					set.close();
					if (ALYSDKConstant.sDebugLog) {
						Logger.log("countEvent will insert new one for key: " + key + " at date: " + date);
					}
					// With no existing row, the event goes through insertEvent carrying the
					// caller's date instead of AppUtil.getDate().
					String eventValueTemp = EventFactory.encodeValue("1");
					AnalysisEvent event = EventFactory.createEvent(key, ALYSDKConstant.EVENT_TYPE_COUNT, EventLevel.ALYEventLevel_High_Priority, eventValueTemp);
					event.date = date;
					AnalysisController.getInstance().insertEvent(event);

				}

			}
		}, null);
		AnalysisController.getInstance().submitOrder(order);
	}

	/**
	 * 禁止访问隐私信息。
	 */
	public static void disableAccessPrivacyInformation() {
		AnalysisController.getInstance().disableAccessPrivacyInformation();
	}

	/**
	 * @param customerId
	 *            用户唯一识别编号。
	 */
	public static void setCustomerId(final String customerId) {
		AnalysisController.getInstance().setCustomerId(customerId);
	}

	/**
	 * @return 当前customerId。
	 */
	public static String getCustomerId() {
		return AnalysisController.getInstance().getCustomerId();
	}

	public static String getAid(Context context) {
		String aidString = "";
		try {
			// Any Throwable from AppUtil is swallowed, so the result is "" rather than an
			// exception.
			aidString = AppUtil.getAndroidId(context);
		} catch (Throwable e) {
		}
		return aidString;
	}

	public static String getDid(Context context) {
		String deviceId = "";
		try {
			// Same pattern as getAid: any failure yields "".
			deviceId = AppUtil.getDeviceId(context);
		} catch (Throwable e) {
		}
		return deviceId;
	}

	public static String getOpenId(Context context) {
		String openIdStr;
		// If PrefStore is not ready, it is initialised from the context first; with a null context
		// and no PrefStore, the result is "" and AppUtil is not called.
		if (PrefStore.isReady()) {
			openIdStr = AppUtil.getOpenId();
		} else {
			if (context != null) {
				PrefStore.init(context);
				openIdStr = AppUtil.getOpenId();
			} else {
				openIdStr = "";
			}
		}

		return openIdStr;
	}

	public static String getOpenId() {

		// Unlike the Context overload, this one calls AppUtil without checking or initialising
		// PrefStore.
		return AppUtil.getOpenId();
	}

	public static String getUserId() {
		// Reads the field straight from the controller's current session state.
		return AnalysisController.getInstance().getSessionState().userId;
	}

	public static String getProductId() {
		return AnalysisController.getInstance().getSessionState().productId;
	}

	public static void registGetUserIdListener(GetUerIdListener listener) {
		// Registration and removal go straight to the controller, which holds the listeners.
		AnalysisController.getInstance().registGetUserIdListener(listener);
	}

	public static void unregistGetUserIdListener(GetUerIdListener listener) {
		AnalysisController.getInstance().unregistGetUserIdListener(listener);
	}

	public static void clearExtra() {
		// Empties the existing map in place; a null map stays null.
		if (AnalysisController.getInstance().getSessionState().extraMap != null) {
			AnalysisController.getInstance().getSessionState().extraMap.clear();
		}
	}

	public static void setExtra(Map<String, String> map) {
		// A null or empty map does nothing; entries whose keys already exist are overwritten.
		if (map != null && map.size() != 0) {
			if (AnalysisController.getInstance().getSessionState().extraMap == null) {
				AnalysisController.getInstance().getSessionState().extraMap = new ConcurrentHashMap<>();
			}
			AnalysisController.getInstance().getSessionState().extraMap.putAll(map);
		}
	}

	public static Map<String, String> getExtraMap() {
		// Creates the map if needed so callers never get null. The live map is returned, so
		// changes to it alter the session state directly.
		if (AnalysisController.getInstance().getSessionState().extraMap == null) {
			AnalysisController.getInstance().getSessionState().extraMap = new ConcurrentHashMap<>();
		}
		return AnalysisController.getInstance().getSessionState().extraMap;
	}
}

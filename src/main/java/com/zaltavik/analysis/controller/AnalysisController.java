/*
 * Central singleton of the analytics SDK. init builds a worker Handler thread, the event sender
 * and a SQLite-backed DbManager, then posts runInit to that thread, which loads saved preferences,
 * the key-switch config file and check-in state. insertEvent turns each event into an INSERT order
 * for the DbManager queue, or holds it in pendingEvents while no DbManager exists yet; runInit
 * replays that buffer. As the TableObserver of EventTable2 it is told after committed inserts and
 * wakes the sender, at most once per 12 ms. The static SessionState holds the ids, the config map
 * and the check-in time that the other methods read and update.
 */
package com.zaltavik.analysis.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zaltavik.analysis.checkin.CheckInManager;
import com.zaltavik.analysis.event.AnalysisHost;
import com.zaltavik.analysis.event.EventSender;
import com.zaltavik.analysis.event.queue.EventDbQueue;
import com.zaltavik.analysis.db.DbConstants;
import com.zaltavik.analysis.db.base.TableObserver;
import com.zaltavik.analysis.db.order.DbOrder;
import com.zaltavik.analysis.db.order.DbOrderCallback;
import com.zaltavik.analysis.db.order.DbOrderFactory;
import com.zaltavik.analysis.db.order.DbOrderType;
import com.zaltavik.analysis.storage.DbManager;
import com.zaltavik.analysis.storage.SqliteWorker;
import com.zaltavik.analysis.event.AnalysisEvent;
import com.zaltavik.analysis.module.core.ModuleManager;
import com.zaltavik.analysis.sdk.api.ALYAnalysisApi;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.sdk.api.GetUerIdListener;
import com.zaltavik.analysis.sdk.api.InitDelegate;
import com.zaltavik.analysis.utils.ALYSDCardUtil;
import com.zaltavik.analysis.utils.AppUtil;
import com.zaltavik.analysis.utils.Logger;
import com.zaltavik.analysis.utils.prefs.PrefStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisController implements AnalysisHost, TableObserver {

    /**
     * Cap for pendingEvents: once the buffer holds more than this, insertEvent drops the seven
     * oldest events before adding the new one.
     */
    private static final int MAX_PENDING_EVENTS = 256;// 最多缓存n条
    private Context mContext;
    /**
     * volatile lets the double-checked lock in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile AnalysisController instance = null;
    /**
     * Static, so every caller shares one state; getSessionState recreates it if it was ever set to
     * null.
     */
    private static SessionState sessionState = new SessionState();

    private List<GetUerIdListener> userIdListeners;// 回调
    /**
     * Filled only by insertEvent while dbManager is still null, that is before init; runInit
     * replays it once the database queue exists.
     */
    private Vector<AnalysisEvent> pendingEvents = new Vector<AnalysisEvent>(10);// 等待插入数据库的事件
    /**
     * Set at the end of init and never cleared, so later init calls do nothing.
     */
    private boolean initialized;// 完成了init流程
    private Handler mHandler;

    private DbManager dbManager;// 数据库管理
    private InitDelegate initDelegate;
    private EventSender eventSender;

    /**
     * Time of the last insert notification that was passed on; onTableInserted drops any
     * notification that comes less than 12 ms after it.
     */
    private long lastInsertTime;// 最后保存时间

    /**
     * May be set by disableAccessPrivacyInformation before runInit runs; runInit then stores it
     * instead of reading the stored value.
     */
    private boolean privacyInfoDisabled;
    /**
     * In-memory customer id from setCustomerId; runInit reconciles it with the stored one, and the
     * in-memory value wins when both are set.
     */
    private String customerId;

    private CheckInManager checkInManager;

    /**
     * Double-checked lazy singleton: two threads racing here still share one instance.
     */
    public static AnalysisController getInstance() {
        if (instance==null){
            synchronized (AnalysisController.class){
                if (instance==null)
                    instance=new AnalysisController();
            }
        }
        return instance;
    }

    /**
     * Keeps the application context so no Activity is held, and starts the thread that runs
     * runInit and the delayed tasks of setUserId. The sender is given this object as its callback,
     * and PrefStore is set up only if no one else has done it.
     */
    private void initEnvironment(Context context) {
        this.mContext = context.getApplicationContext();
        HandlerThread thread = new HandlerThread("avidlyanalysis_controller");
        thread.start();
        mHandler = new Handler(thread.getLooper());

        eventSender = new EventDbQueue();
        eventSender.setDbSessionCallback(this);

        if (!PrefStore.isReady()) {
            PrefStore.init(mContext);
        }
    }

    public SessionState getSessionState() {
        if (sessionState == null)
            sessionState = new SessionState();
        return sessionState;
    }

    /**
     * init SDK and all components here.
     *
     * @param context
     * @param productId
     * @param channelId
     * @param isForeign
     * @param delegate
     */
    public void init(Context context, String productId, String channelId, boolean isForeign, InitDelegate delegate) {
        // Fields used later by setUserId, submitCallback and onTableInserted (eventSender,
        // mHandler, dbManager) are created here, so init must run first. dbManager is built before
        // runInit is posted, so the reset order and the replayed events from runInit find a queue.
        // A delay of 0 still moves runInit off the calling thread.
        if (!initialized) {
            initEnvironment(context);
            this.initDelegate = delegate;

            ALYSDKConstant.isForeign = isForeign;

            // set here
            sessionState.channelId = channelId;
            sessionState.productId = productId;
            sessionState.sessionId = java.util.UUID.randomUUID().toString();

            // db
            dbManager = new SqliteWorker();
            // One database file per channel id, matching the per-channel config file that runInit
            // and saveConfig use.
            String dbname = "channelTable" + AppUtil.getChannelId(mContext) + ".db";
            dbManager.init(mContext, dbname, DbConstants.DB_VERSION);

            // Makes SqliteWorker call onTableInserted after each committed batch of inserts into
            // EventTable2.
            dbManager.registerObserver("EventTable2", this);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runInit(initDelegate);
                }
            }, 0);

            initialized = true;
        }
    }

    /**
     * File logging turns on only when a file named log.txt exists in the external data directory.
     * Once the flag is true it is not checked again, and any error while probing is printed and
     * ignored.
     */
    private void refreshDebugFlag() {
        // check if log needed
        if (!ALYSDKConstant.fileLogEnabled) {
            try {
                String dataDir = ALYSDCardUtil.getExternalSDPath(mContext);
                Logger.log("xxx ==> dataDir: " + dataDir);
                if (!TextUtils.isEmpty(dataDir)) {
                    File dataDirFile = new File(dataDir);
                    if (dataDirFile.exists()) {
                        File logFile = new File(dataDirFile, "log.txt");
                        ALYSDKConstant.fileLogEnabled = logFile.exists();
                        Logger.log("xxx ==> dataDir exist: " + ALYSDKConstant.fileLogEnabled);
                    } else {
                        Logger.log("xxx ==> dataDir path not exist ");
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Runs on the controller thread. It first queues the reset of send states, so rows left from
     * an earlier run are pending again before the sender starts at scheduleQuery. The session
     * fields are all loaded before the sender and check-in start.
     */
    private void runInit(InitDelegate delegate) {
        // 刷新当前的日志设置标志
        refreshDebugFlag();

        // 重置所有记录为未发送状态
        resetSendStates();

        if (!ModuleManager.getInstance().isInitialized()) {
            ModuleManager.getInstance().init(mContext);
        }

        // state set, user id
        if (!privacyInfoDisabled) {
            // A stored 1 means privacy access is disabled. If the flag was already set in memory
            // before this ran, it is stored so it holds on later launches.
            privacyInfoDisabled = PrefStore.getInt("key_disable_access_privacy_info") == 1;
        } else {
            PrefStore.putInt("key_disable_access_privacy_info", 1);
        }
        sessionState.privacyInfoDisabled = privacyInfoDisabled;

        // Reconciles the stored id with the in-memory one. Stored "A" and in-memory "B" gives "B",
        // which is stored. Stored "A" and nothing in memory gives "A", which is copied into
        // memory. Nothing stored and in-memory "B" gives "B", which is stored. If both are empty,
        // the session gets the empty stored value.
        String customerid = PrefStore.getString("key_customer_id");
        if (!TextUtils.isEmpty(customerid)) {
            if (!TextUtils.isEmpty(customerId) && !customerid.equals(customerId)) {
                customerid = customerId;
                PrefStore.putString("key_customer_id", customerid);
            } else {
                this.customerId = customerid;
            }
        } else if (!TextUtils.isEmpty(customerId)) {
            customerid = customerId;
            PrefStore.putString("key_customer_id", customerid);
        }

        sessionState.customerId = customerid;
        if (ALYSDKConstant.fileLogEnabled) {
            Logger.log("===> xxx customerid: " + customerid);
            Logger.log("===> xxx customerid: " + customerid);
            Logger.log("===> xxx disableAccessPrivacyInfo: " + privacyInfoDisabled);
            Logger.log("===> xxx disableAccessPrivacyInfo: " + privacyInfoDisabled);
        }

        // An empty userId means no user yet; the check-in branch below depends on it.
        sessionState.userId = PrefStore.getString("userId");
        // app version
        sessionState.appVersion = AppUtil.getAppVersion(mContext);
        //lastCheckInTime
        sessionState.lastCheckInTime = PrefStore.getLong("sp_key_last_checkin_time");

        // 已存在checkin_key时，重置为固定值
        if (!TextUtils.isEmpty(PrefStore.getString("checkin_key"))){
            PrefStore.put("checkin_key", "_CI");
        }

        eventSender.scheduleQuery();//start

        if (checkInManager == null)
            checkInManager = new CheckInManager();

        // With no user, the check-in record is reset. With a user, the GAID is probed at most
        // three times across launches: an empty GAID resets check-in and bumps the counter (0 to 1
        // to 2 to 3), and a GAID that is found sets the counter straight to 3, which ends the
        // probing.
        if (TextUtils.isEmpty(sessionState.userId)) {
            checkInManager.reset();// 重制CheckIn记录
        } else {
            int tryTimes = PrefStore.getInt("key_gaid_retry_times");
            if (tryTimes < 3) {
                // 检查重试标记，最多重试3次吧
                String gaid = AppUtil.getGaid(mContext);
                //已经有用户了，但是gaid还没获取到，重置checkin
                if (TextUtils.isEmpty(gaid)) {
                    checkInManager.reset();// 重制CheckIn记录
                    // 尝试次数+1
                    PrefStore.putInt("key_gaid_retry_times", tryTimes + 1);
                } else {
                    // 成功了
                    PrefStore.putInt("key_gaid_retry_times", 3);
                }
            }
        }

        // 尝试读取配置
        File dir = mContext.getFilesDir();
        // The saved config is passed to saveConfig, which writes the same text back and rebuilds
        // sessionState.configMap, so isKeyEnabled has the key switches from the last run.
        if (dir.exists()) {
            File configFile = new File(dir, "config_json_" + AppUtil.getChannelId(mContext)  + ".txt");
            if (ALYSDKConstant.sDebugLog){
                Logger.log("read Config file: " + configFile.getName() + ",exist: " + configFile.exists());
            }
            String configString = AppUtil.readFile(configFile);
            if (!TextUtils.isEmpty(configString)) {
                saveConfig(configString);
            }
        }

        checkInManager.start();

        // 是否主进程
        boolean isMainProcess = AppUtil.isMainProcess(mContext);
        // Only the main process runs the delegate's background step and the immediate check-in.
        // isCheckInDue records the current time when no check-in time has been saved, so the first
        // launch both reports and records.
        if (isMainProcess) {
            if (delegate != null) {
                String referrer = PrefStore.getString("receive_reffer");
                String userId = sessionState.userId;
                if (ALYSDKConstant.fileLogEnabled){
                    Logger.log("===> SQL_KEY_RECEIVE_REFFER: " + referrer);
                    Logger.log("===> userId: " + userId);
                }
                delegate.doBackgroundOnInting(referrer, userId);
            }

            // 主进程且到了checkIn时间，则立马checkIn
            if (isCheckInDue()){
                ALYAnalysisApi.checkInEvent(); // 执行统计上报checkin
            }
        }

        // deal with the pending events
        if (pendingEvents.size() > 0) {
            // The buffer is copied and cleared, then replayed oldest first by removing index 0
            // each time. dbManager now exists, so insertEvent enqueues each event instead of
            // buffering it again. Any exception drops the rest silently.
            try {
                // copy一份
                Vector<AnalysisEvent> list = new Vector<AnalysisEvent>(pendingEvents);
                this.pendingEvents.clear();
                for (int i = list.size(); i > 0; i--) {
                    AnalysisEvent event = list.remove(0);
                    insertEvent(event);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The id is always kept in memory. It is stored, and check-in is reset, only when it is
     * non-empty and differs from the session value. For example, setting "B" over "A" resets
     * check-in, and setting "A" again does nothing more.
     */
    public void setCustomerId(String customerId) {
        this.customerId = customerId;
        if (getSessionState() != null && !TextUtils.isEmpty(customerId)) {
            String originId = getSessionState().customerId;
            if (TextUtils.isEmpty(originId) || !originId.equals(customerId)) {
                PrefStore.putString("key_customer_id", customerId);
                getSessionState().customerId = customerId;
                if (checkInManager != null){
                    // 重制checkin状态
                    checkInManager.reset();
                }
            }
        }
    }

    /**
     * Returns the session value, falling back to the in-memory field while the session has none,
     * for example before runInit has reconciled them.
     */
    public String getCustomerId() {
        String customerId = this.customerId;
        if (getSessionState() != null) {
            customerId = getSessionState().customerId;

            if (TextUtils.isEmpty(customerId)) {
                customerId = this.customerId;
            }
        }
        return customerId;
    }

    /**
     * Stores the flag at once, so it holds even if runInit has already run; if runInit has not run
     * yet, it stores the flag again there.
     */
    public void disableAccessPrivacyInformation() {
        privacyInfoDisabled = true;
        if (getSessionState() != null) {
            PrefStore.putInt("key_disable_access_privacy_info", 1);
            getSessionState().privacyInfoDisabled = true;
        }
    }

    /**
     * Has a side effect: when no time is saved (0), it records now and returns true, so a second
     * call right after returns false until more than 21595000 ms have passed. In the elapsed case
     * it does not record anything.
     */
    public boolean isCheckInDue(){
        boolean need = false;
        if (sessionState != null){
            if (sessionState.lastCheckInTime == 0) {
                // 未记录过，记录时间
                recordCheckIn();
                need = true;
            }else if(System.currentTimeMillis() - sessionState.lastCheckInTime > 21595000L) {
                // 再次满足条件
                need = true;
            }
        }
        return need;
    }

    public void recordCheckIn(){
        if (sessionState != null) {
            PrefStore.putLong("sp_key_last_checkin_time", System.currentTimeMillis());
            sessionState.lastCheckInTime = System.currentTimeMillis();
        }
    }

    /**
     * setPackage limits delivery to receivers in this app's own package. Needs mContext, so init
     * must have run.
     */
    public void sendKeyBroadcast(String key) {
        Intent intent = new Intent("com.calsario.channel.SDK_BROADCAST");
        intent.putExtra("KEY", key);
        intent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(intent);
    }

    /**
     * Listeners are matched with equals; removing one that was never added, or doing so before any
     * registration, is a no-op.
     */
    public void unregistGetUserIdListener(GetUerIdListener listener) {
        if (listener != null && userIdListeners != null) {
            synchronized (userIdListeners) {
                if (!userIdListeners.contains(listener))
                    return;
                userIdListeners.remove(listener);
            }
        }
    }

    /**
     * The list is created lazily under a double check on this. A listener is added once even if
     * registered again, and it is called at once on the calling thread when a userId is already
     * known.
     */
    public void registGetUserIdListener(GetUerIdListener listener) {
        if (listener != null) {
            if (userIdListeners == null) {
                synchronized (this) {
                    if (userIdListeners == null) {
                        userIdListeners = new ArrayList<GetUerIdListener>();
                    }
                }
            }

            synchronized (userIdListeners) {
                if (!userIdListeners.contains(listener))
                    userIdListeners.add(listener);
            }

            // 已经存在的userid，立马回调
            if (!TextUtils.isEmpty(sessionState.userId)) {
                listener.onSuccess(sessionState.userId);
            }
        }
    }

    /**
     * Empty ids are ignored. The id is stored, and the sender and listeners are told, only when it
     * changes. The 1 s delayed delegate call below is posted for every non-empty id, changed or
     * not, when the delegate reports promotion or a referrer has been stored.
     */
    public void setUserId(String userId) {
        if (!TextUtils.isEmpty(userId)) {
            if (TextUtils.isEmpty(sessionState.userId) || !sessionState.userId.equals(userId)) {
                getSessionState().userId = userId;

                // save this
                PrefStore.put("userId", userId);
                if (!TextUtils.isEmpty(userId)) {
                    // 用户ID变化了，通知相关的
                    eventSender.onUserIdReady();
                    notifyUserIdListeners();
                }
            }

            //  userId重新触发一下getting
            if (initDelegate != null && (initDelegate.isApkPromotion() ||
                    !TextUtils.isEmpty(PrefStore.getString("receive_reffer")))){
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ALYSDKConstant.sDebugLog){
                            Logger.log("===> Reffer GetterTask will restart after userid ok.");
                        }
                        if (initDelegate != null) {
                            initDelegate.doSomethingAfterInit(); // 有用户ID，才开始启动，&& userId可用，可以重新启动,延迟1s
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Listeners are called from a snapshot taken under the lock, so a listener may register or
     * unregister during its callback. One listener's exception does not stop the others.
     */
    private void notifyUserIdListeners() {
        if (userIdListeners != null && !TextUtils.isEmpty(sessionState.userId)) {
            try {
                ArrayList<GetUerIdListener> list = new ArrayList<GetUerIdListener>();
                synchronized (userIdListeners) {
                    list.addAll(userIdListeners);
                }

                // One listener's error does not keep the others from being told.
                for (GetUerIdListener listener : list) {
                    try {
                        listener.onSuccess(sessionState.userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * A key must be non-empty, at most 128 chars, and every char printable ASCII (32 to 126). For
     * example "level up" passes, while a key with a tab or a non-ASCII letter fails.
     */
    private boolean isValidKey(String key) {
        if (!TextUtils.isEmpty(key)) {
            int length = key.length();
            if (length <= 128) {

                char[] chars = key.toCharArray();
                for (char ch : chars) {
                    if (ch >= 32 && ch < 127)
                        continue;// valid

                    if (ALYSDKConstant.fileLogEnabled) {
                        Logger.log("the key invalid char: " + ch);
                    }
                    return false;
                }
                return true;
            } else {
                if (ALYSDKConstant.fileLogEnabled) {
                    Logger.log("the key's length: " + length);
                }
            }
        }
        return false;
    }

    /**
     * Keys are enabled unless the config lists them under "sql_keys" with a JSONObject switch.
     * optString gives "" when "open" is missing, so such a key is disabled; only "1" enables it. A
     * key that is absent from the config, or any key when no config was loaded, stays enabled.
     */
    public boolean isKeyEnabled(String key) {
        if (!isValidKey(key)) {
            return false;
        }

        // 不在配置内
        boolean enabled = true;
        if (sessionState != null && sessionState.configMap != null) {

            Object keyMap = sessionState.configMap.get("sql_keys");
            if (keyMap instanceof Map) {
                Map<String, Object> map = (Map) keyMap;
                if (map.containsKey(key)) {
                    Object keySwitch = map.get(key);
                    if (keySwitch instanceof JSONObject) {
                        String open = ((JSONObject) keySwitch).optString("open");
                        if (open != null)
                            enabled = open.equals("1");
                    }
                }
            }
        }
        return enabled;
    }

    /**
     * The raw text is written to the per-channel file before parsing, so runInit re-reads exactly
     * what was last given here. A parse failure is printed and leaves the previous configMap as it
     * was.
     */
    public void saveConfig(String configJson) {
        if (!TextUtils.isEmpty(configJson) && !"null".equals(configJson)) {
            try {
                //写入文件
                File dir = mContext.getFilesDir();
                if (!dir.exists()) dir.mkdirs();

                File configFile = new File(dir, "config_json_" + AppUtil.getChannelId(mContext) + ".txt");
                if (ALYSDKConstant.sDebugLog){
                    Logger.log("setConfig saved file: " + configFile.getName() + ",exist: " + configFile.exists());
                }
                AppUtil.writeFile(configJson, configFile);

                JSONObject config = new JSONObject(configJson);
                String ver = config.optString("config_ver");
                String keys = config.optString("keys");
                if (ALYSDKConstant.sDebugLog) {
                    Logger.log("ver:" + ver);
                    Logger.log("keys:" + keys);
                }

                if (sessionState.configMap == null) {
                    sessionState.configMap = new ConcurrentHashMap<String, Object>();
                }

                Map<String, JSONObject> keyMap = parseKeyMap(keys);

                // 同步更新map
                synchronized (sessionState.configMap) {
                    // Clear-then-put replaces the whole config, so a key dropped from the new
                    // config goes back to enabled.
                    sessionState.configMap.clear();
                    sessionState.configMap.put("sql_config_ver", ver);
                    sessionState.configMap.put("sql_keys", keyMap);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each entry's value is turned to text and parsed as a JSONObject. Entries that are not
     * objects are skipped one by one, and a malformed outer string yields an empty map.
     */
    private Map<String, JSONObject> parseKeyMap(String keysString) {
        Map<String, JSONObject> switchMap = new ConcurrentHashMap<String, JSONObject>();
        if (!TextUtils.isEmpty(keysString)) {
            try {
                JSONObject obj = new JSONObject(keysString);
                Iterator<String> iterator = obj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = obj.get(key);
                    String valString = value.toString();
                    try {
                        JSONObject item = new JSONObject(valString);
                        switchMap.put(key, item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return switchMap;
    }

    public Context getContext() {
        return mContext;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Sets every row that is not already sendState '1' with failtime 0 back to that state. It goes
     * through the same queue as the inserts, so it runs before any order enqueued after it.
     */
    private void resetSendStates() {
        String sql = "UPDATE EventTable2 set sendState='1',failtime=0 WHERE sendState!='1' OR failtime!=0";
        DbOrder order = DbOrderFactory.create(sql, DbOrderType.ALYDBOrderTypeResetSendState);
        submitOrder(order);
    }

    /**
     * 提交订单到数据库的工作线程
     *
     * @param order
     */
    public void submitOrder(DbOrder order) {
        // Does nothing before init has created dbManager; the order is dropped rather than
        // buffered.
        if (order != null && dbManager != null) {
            dbManager.enqueue(order);
        }
    }

    // 转义sql字符串中的单引号
    private static String escapeSql(Object text) {
        // Doubles single quotes so text stays inside its SQL literal; for example it's becomes
        // it''s. A null becomes the text "null".
        return String.valueOf(text).replace("'", "''");
    }

    /**
     * 插入事件到数据库
     *
     * @param event
     */
    public void insertEvent(AnalysisEvent event) {
        // Fills defaults before building the SQL: a null msgKey becomes "", sendState is forced to
        // 1, and a date of 0 becomes now. Without a dbManager the event is buffered instead.
        if (event != null && dbManager != null) {

            // 生成插入数据
            DbOrder order = new DbOrder();
            order.orderType = DbOrderType.ALYDBOrderTypeInsertData;

            // 空串处理
            if (event.msgKey == null)
                event.msgKey = "";
            if (event.sendState != 1) {
                // 默认状态为待发送状态
                event.sendState = 1;
            }
            if (event.date == 0) {
                event.date = System.currentTimeMillis();
            }

            // 生成sql语句
            StringBuilder sb = new StringBuilder();
            sb.append("INSERT INTO ");
            sb.append("EventTable2");
            // Column order must match the values below. key, value and msgKey are quoted and
            // escaped, while sendState, level and date are written as numbers.
            sb.append("(key, sendState, value, msgKey, level, date) VALUES ('");

            sb.append(escapeSql(event.key)).append('\'').append(',');
            sb.append(event.sendState).append(',').append('\'');
            sb.append(escapeSql(event.value)).append('\'').append(',').append('\'');
            sb.append(escapeSql(event.msgKey)).append('\'').append(',');
            sb.append(event.level).append(',');
            sb.append(event.date).append(')');

            order.sql = sb.toString();
            order.tableName = "EventTable2";

            // 入db
            dbManager.enqueue(order);
        } else if (event != null) {
            // 缓存住
            if (pendingEvents.size() > MAX_PENDING_EVENTS) {
                // Example: with 257 buffered, seven are removed from the front, leaving 250, and
                // the add makes 251.
                for (int i = 1; i < 8; i++) {
                    // 删除旧的7个
                    pendingEvents.remove(0);
                }
            }
            this.pendingEvents.add(event);
        }
    }

    @Override
    public void onTableInserted(String tableName) {
        // 有数据插入成功，激活sender
        if (ALYSDKConstant.sDebugLog) {
            Logger.log("onDBInserted call for tableName:" + tableName);
        }

        // Example: after a notification at t=100, one at t=105 is dropped and one at t=112 is
        // passed on. Dropped notifications do not move lastInsertTime.
        if (lastInsertTime > 0) {
            long dxtime = System.currentTimeMillis() - lastInsertTime;
            if (dxtime < 12) {
                // 两次通知的时间太短，丢掉
                if (ALYSDKConstant.sDebugLog) {
                    Logger.log("onDatabaseDidInsertData, 两次通知的时间太短，dxtime:" + dxtime);
                }
                return;
            }
        }

        lastInsertTime = System.currentTimeMillis();
        if (ALYSDKConstant.sDebugLog) {
            Logger.log("onDatabaseDidInsertData, will call notifyDatabaseDidInsertEvent");
        }
        eventSender.scheduleQuery();
    }

    @Override
    public boolean hasUserId() {
        // Used by the sender; true once runInit has loaded a stored id or setUserId has set one.
        return !TextUtils.isEmpty(getSessionState().userId);
    }

    @Override
    public void submitCallback(DbOrderCallback callback, Object params) {
        // Wraps the callback in an order so it runs on the database thread in queue order; needs
        // init to have created dbManager.
        DbOrder order = DbOrderFactory.create(callback, params);
        dbManager.enqueue(order);
    }

    /**
     * May an upload go now: the SDK is enabled and the network is up.
     */
    public boolean canReport() {
        return ALYSDKConstant.sSdkEnabled && isReady();
    }

    @Override
    public boolean isReady() {
        // Reports ready when no context has been set yet; otherwise it checks network
        // connectivity.
        return mContext != null ? AppUtil.isNetworkConnected(mContext) : true;
    }
}

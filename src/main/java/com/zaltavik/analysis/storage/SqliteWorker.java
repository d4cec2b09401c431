/*
 * Runs database orders one at a time on a single background Handler thread, in queue order.
 * enqueue adds an order and posts workerTask 50 ms later unless a run is active or already posted.
 * workerTask opens the database on first use, then drains the queue, running each unbroken run of
 * insert orders as one transaction and every other order alone. After a committed insert batch,
 * the observer for each distinct table name is told once. The working and scheduled flags are
 * shared between callers of enqueue and the worker thread.
 */
package com.zaltavik.analysis.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.zaltavik.analysis.db.base.DbHelper;
import com.zaltavik.analysis.db.base.TableObserver;
import com.zaltavik.analysis.db.order.DbOrder;
import com.zaltavik.analysis.db.order.DbOrderType;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * sqlite数据库管理者
 */
public class SqliteWorker implements DbManager {
	private List<DbOrder> pendingOrders;
	private SQLiteDatabase database;
	private DbHelper dbHelper;
	private boolean working;// 工作标记
	private boolean scheduled;// 正在入工作队列标记
	private boolean dbReady;// 数据库准备完毕了
	private Handler mHandler;
	private ReadWriteLock rwLock;
	private Lock readLock;
	private Lock writeLock;

	// 所有tableName的观察者
	private Map<String, TableObserver> observers;

	@Override
	public void init(Context context, String dbname, int dbversion) {
		dbHelper = new DbHelper(context, dbname, null, dbversion);
		rwLock = new ReentrantReadWriteLock(true);
		readLock = rwLock.readLock();
		writeLock = rwLock.writeLock();
		pendingOrders = new ArrayList<DbOrder>();
		HandlerThread thread = new HandlerThread("channelSDK");
		thread.start();
		mHandler = new Handler(thread.getLooper());
	}

	@Override
	public void enqueue(DbOrder order) {
		// 添加进等待执行的队列
		writeLock.lock();
		// contains uses equals, so an order already waiting is not queued twice.
		if (!pendingOrders.contains(order))
			pendingOrders.add(order);
		boolean busy = this.working;
		boolean isScheduled = this.scheduled;
		writeLock.unlock();

		// A running loop picks up the new order itself, and a posted task will find it, so only an
		// idle worker needs a new post.
		if (busy || isScheduled) {
			return;
		}

		// 安排入工作线程
		scheduled = true;
		this.mHandler.postDelayed(workerTask, 50);// 50ms调度
	}

	private Runnable workerTask = new Runnable() {
		@Override
		public void run() {
			scheduled = false;

			// Opened lazily on the worker thread. If opening fails, the task returns with the
			// orders still queued, and the next enqueue posts a retry.
			if (!dbReady) {
				try {
					database = dbHelper.getWritableDatabase();
					dbReady = database != null && database.isOpen();
				}catch (Exception e){
					e.printStackTrace();
				}
			}

			if (!dbReady)
				return;

			// 执行工作
			boolean transactionEnded;
			ArrayList<DbOrder> insertOrders = new ArrayList<DbOrder>();
			boolean hasWork = true;
			working = true;
			while (hasWork) {
				DbOrder order = null;
				insertOrders.clear();
				// 获取准备执行的订单
				readLock.lock();
				if (pendingOrders.size() > 0) {
					order = pendingOrders.get(0);

					// 获取可连续执行的insert命令
					while (order.orderType == DbOrderType.ALYDBOrderTypeInsertData) {
						insertOrders.add(order);
						pendingOrders.remove(order);
						order = null;
						if (pendingOrders.size() > 0) {
							order = pendingOrders.get(0);
						} else
							break;
					}
					// 如果执行队列里没有即将执行的sql插入语句，就移除对应的排队母节点
					if (insertOrders.size() == 0) {
						// The head is not an insert, so it is removed here and run alone below.
						pendingOrders.remove(order);
					}
				} else {
					// An empty queue ends the loop. working is cleared under the lock that found it
					// empty, so an order enqueued after this posts a new task.
					hasWork = false;
					working = false;
				}
				readLock.unlock();

				try {
					transactionEnded = false;

					// 如果有连续的insert语句
					if (hasWork && insertOrders.size() > 0) {
						ArrayList<String> tableNames = null;
						if (observers != null) {
							tableNames = new ArrayList<String>();
						}

						// 执行一个事务
						database.beginTransaction();
						try {
							if (ALYSDKConstant.fileLogEnabled) {
								Logger.log("开始插入数据："+insertOrders.size());
							}

							for (DbOrder o : insertOrders) {
								if (!TextUtils.isEmpty(o.sql))
									database.execSQL(o.sql);

								if (observers != null
										&& !TextUtils.isEmpty(o.tableName)) {
									if (tableNames != null) {
										if (!tableNames.contains(o.tableName)) {
											tableNames.add(o.tableName);
										}
									}
								}
							}

							database.setTransactionSuccessful();
							database.endTransaction();
							transactionEnded = true;

							if (ALYSDKConstant.fileLogEnabled) {
								Logger.log("完成插入数据："+insertOrders.size());
							}

							// Observers are told only after the commit, once per distinct table,
							// and they run on this worker thread.
							if (observers != null && tableNames.size() > 0) {
								for (String name : tableNames) {
									TableObserver observer = observers.get(name);
									if (observer != null) {
										observer.onTableInserted(name);
									}
								}
							}

							if (ALYSDKConstant.fileLogEnabled) {
								Logger.log("====数据插入运行完成===");
							}
						} catch (Throwable e) {
							if (!transactionEnded) {
								try {
									database.endTransaction();
								} catch (Throwable ignored) {
								}
							}
							e.printStackTrace();
						} finally {
							insertOrders.clear();
						}
					} else if (order != null) {
						// 执行下一个
						if (!TextUtils.isEmpty(order.sql)
								&& order.orderType == DbOrderType.ALYDBOrderTypeQueryData) {
							// return resultset while query
							Cursor cursor = null;
							try {
								// A query's cursor goes to the callback, which is then in charge
								// of closing it. It is closed here only when there is no callback
								// or the query throws.
								cursor = database.rawQuery(order.sql, null);
								CursorResult result = new CursorResult();
								result.setCursor(cursor);
								if (order.callback != null) {
									order.callback.onQueryResult(order, result);
								} else {
									if (cursor != null)
										cursor.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (cursor != null)
									cursor.close();
							}
						} else if (order.orderType == DbOrderType.ALYDBOrderTypeExeVoidCall) {
							// just invoke the callback
							if (order.callback != null)
								order.callback.onExec(order, database);
						} else if (!TextUtils.isEmpty(order.sql)
								&& (order.orderType == DbOrderType.ALYDBOrderTypeUpdateData
								|| order.orderType == DbOrderType.ALYDBOrderTypeResetSendState ||
								order.orderType == DbOrderType.ALYDBOrderTypeDeleteData)) {
							// update, reset send state, delete with the callback
							boolean ok = false;
							// A failing statement is reported to the callback as ok=false, not
							// thrown. Orders of other types, or with empty SQL, are removed
							// without running.
							try {
								database.execSQL(order.sql);
								// 成功
								ok = true;
							} catch (Exception e) {
							}
							if (order.callback != null) {
								order.callback.onResult(order, ok);
							}
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			working = false;
		}
	};

	@Override
	public void registerObserver(final String tablename, TableObserver observer) {
		// One observer per table name: registering again for the same table replaces the earlier
		// observer.
		if (tablename != null && observer != null) {
			if (observers == null) {
				observers = new ConcurrentHashMap<String, TableObserver>();
			}
			observers.put(tablename, observer);
		}
	}
}

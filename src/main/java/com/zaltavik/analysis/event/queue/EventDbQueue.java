/*
 * Moves stored analytics events from the EventTable2 SQLite table to an HttpSession in batches,
 * then deletes or requeues them when each upload reports back. scheduleQuery adds a QueryRequest
 * and posts queryRunnable on mHandler. Once a user id is available, the runnable drains
 * requestList and submits a DbOrderCallback whose onExec runs queryEvents on the database thread.
 * queryEvents trims old rows, selects a batch, marks it sendState '2' and hands it to
 * requestQueue. onSendFinished then deletes those ids on success, or on failure sets them back to
 * sendState '1' with a failtime and a higher retry count, and may schedule another query.
 */
package com.zaltavik.analysis.event.queue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaltavik.analysis.event.AnalysisHost;
import com.zaltavik.analysis.event.EventSender;
import com.zaltavik.analysis.http.session.BaseSession;
import com.zaltavik.analysis.http.session.BatchRequest;
import com.zaltavik.analysis.http.session.HttpSession;
import com.zaltavik.analysis.http.session.RequestSink;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.db.DbConstants;
import com.zaltavik.analysis.db.order.DbOrder;
import com.zaltavik.analysis.db.order.DbOrderCallback;
import com.zaltavik.analysis.storage.CursorResult;
import com.zaltavik.analysis.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 从数据库查询数据
 */
public class EventDbQueue extends BaseSession<QueryRequest>
  implements RequestSink, EventSender {
  /**
   * Receives each selected batch of rows; the constructor registers this object as its callback,
   * so upload results arrive in onSendFinished.
   */
  private HttpSession requestQueue;

  /**
   * Supplies the user id check, the database thread and the network state. While it is null,
   * requests are drained without querying anything.
   */
  private AnalysisHost dbSessionCallback;
  /**
   * Set by queryEvents when sendable rows remain after a batch; onSendFinished reads it to decide
   * whether to poll again.
   */
  private boolean needsPolling;
  /**
   * Counts queryEvents calls that pass the null check. Rounds 0, 5, 10… purge rows that failed too
   * often, and rounds 0, 10, 20… trim the table to 6000 sendable rows.
   */
  private int dbRoundCount;
  /**
   * True after hasUserId failed. While it is set, hasUserId is not asked again; onUserIdReady
   * clears it and schedules a new query.
   */
  private boolean userIdWaiting;
  /**
   * Only ever assigned from hasUserId, so once it is true the check is skipped for the life of the
   * object.
   */
  private boolean userIdReady;
  /**
   * Wall-clock milliseconds of the last submitted database order, compared against each request's
   * requestTime.
   */
  private long lastRequestTime;

  private Runnable queryRunnable = new Runnable() {
    @Override
    public void run() {
      // Flipped under the lock so that scheduleQuery, once it sees busy, stops posting and leaves
      // new entries for this loop.
      lock();
      delayPending = false;
      busy = true;
      unlock();
      boolean endFlag = false;

      // 检查用户设备ID存活
      if (!userIdReady && dbSessionCallback != null) {
        // 用户设备ID还不存活，尝试准备用户设备ID
        if (!userIdWaiting) {
          // The host is asked only when no earlier check is still waiting.
          userIdReady = dbSessionCallback.hasUserId();
        }
        if (!userIdReady) {
          // 如果准备失败，则等待回调，并停止获取数据
          userIdWaiting = true;
          if (ALYSDKConstant.sInfoLog) {
            Logger.log("tryExeQueryRequest, userid，未获取");
          }
          // Pending requests stay in requestList until onUserIdReady schedules another run.
          endFlag = true;
        }
      }

      while (!endFlag) {
        QueryRequest queryData = null;
        lock();
        if (requestList.size() > 0) {
          queryData = requestList.remove(0);
        } else {
          endFlag = true;
          // Cleared under the lock that found the list empty, so a later scheduleQuery posts again.
          busy = false;
        }
        unlock();
        if (queryData != null) {
          // A request within 20 ms either side of the last submission is dropped unsent, e.g. last
          // 1000, request 1015 gives dxtime 15.
          if (lastRequestTime > 0 && queryData.requestTime > 0) {
            long dxtime = queryData.requestTime - lastRequestTime;
            if (Math.abs(dxtime) < 20) {
              if (ALYSDKConstant.sDebugLog) {
                Logger.log("tryExeQueryRequest, 两次请求的间隔时间太短, dxtime: " + dxtime);
              }
              continue;
            }
          }
          if (dbSessionCallback != null) {
            lastRequestTime = System.currentTimeMillis();
            // Each surviving request submits one database order; the actual query work happens in
            // onExec on the host's database thread.
            dbSessionCallback.submitCallback(new DbOrderCallback() {
              @Override
              public void onQueryResult(DbOrder order, CursorResult rset) {
                // nothing
              }

              @Override
              public void onExec(DbOrder order, SQLiteDatabase db) {
                try {
                  // Any throwable is caught here so a failed query does not escape into the
                  // database thread.
                  queryEvents(db);
                } catch (Throwable t) {
                  t.printStackTrace();
                }
              }

              @Override
              public void onResult(DbOrder order, boolean success) {

              }
            }, null);
          } else if (ALYSDKConstant.sInfoLog) {
            Logger.log("tryExeQueryRequest, 未设置_dbSessionCallback，无法查询发送数据");
          }
        }
      }

      // Also reached when the user id is not ready; those requests wait for onUserIdReady.
      lock();
      busy = false;
      unlock();
    }
  };

  void queryEvents(SQLiteDatabase db) {
    if (db == null) {
      return;
    }

    if (ALYSDKConstant.sDebugLog) {
      Logger.log("doQueryEventInDBThread callback");
    }

    // Taken before dbRoundCount is incremented below, so rounds 0, 10, 20… count as trim rounds.
    boolean isTrimRound = dbRoundCount % 10 == 0;
    String where;
    String sql;
    Cursor cursor;
    CursorResult rset;
    int totalSendEvent = 0;
    // 1.检查是否有无效数据需要删除
    if (dbRoundCount % 5 == 0) {
      // resetEvents adds one to extra_int per failed upload, so this removes rows that have failed
      // more than 16 times.
      sql = "Delete from EventTable2 WHERE extra_int > 16";
      db.execSQL(sql);
      if (ALYSDKConstant.sDebugLog) {
        Logger.log("doQueryEventInDBGcd, 删除数据，delSql: " + sql);
      }
    }

    // 2.对于正在发送或者已经发送的，且未超过时间的数据需排除查询
    long nowtime = System.currentTimeMillis();
    where = new StringBuilder().append(" WHERE sendState='1' ")
      .append("AND (")
      .append("failtime=0 OR ").append(nowtime).append("-failtime>20*1000")
      .append(")").toString();
    // 3.检测总发送量
    sql = "SELECT count(*) FROM EventTable2" + where;
    // Counts rows in sendState '1' whose failtime is 0 or more than 20,000 ms old. With failtime =
    // now − 15000 a row is excluded; with now − 25000 it is counted. In-flight rows in state '2'
    // never match.
    rset = new CursorResult();
    cursor = db.rawQuery(sql, null);
    rset.setCursor(cursor);
    if (rset.hasNext()) {
      rset.moveToFirst();
      // If the count query yields no row, totalSendEvent stays 0 and nothing is trimmed or sent
      // this round.
      totalSendEvent = rset.getInt(0, 0);
      if (ALYSDKConstant.sInfoLog) {
        Logger.log("doQueryEventInDBGcd, 当前表中总可发送的数据: " + totalSendEvent);
      }
    } else {
      if (ALYSDKConstant.sDebugLog) {
        Logger.log("doQueryEventInDBGcd, 检查统计表当前可发送的数据总量失败: " + sql);
      }
    }
    rset.close();

    // 4.清理历史数据
    dbRoundCount++;
    // With 6500 sendable rows, delTotal is 500, and the 500 lowest-level, oldest sendable rows are
    // deleted.
    if (isTrimRound && totalSendEvent > 6000) {
      int delTotal = totalSendEvent - 6000;
      if (ALYSDKConstant.sDebugLog) {
        Logger.log("doQueryEventInDBGcd, 准备删除 " + delTotal + " 条数据");
      }

      String tail = where
        + " ORDER  BY level ASC, date ASC"
        + " LIMIT " + delTotal + " OFFSET 0 ";
      sql = "SELECT id FROM EventTable2" + tail;
      sql = "Delete from EventTable2 WHERE ID in (" + sql + ")";
      db.execSQL(sql);
      if (ALYSDKConstant.sDebugLog) {
        Logger.log("doQueryEventInDBGcd, 删除数据，delSql: " + sql);
      }

      // 查询
      sql = "SELECT count(*) FROM EventTable2" + where;
      // Recount so the send step below works from the trimmed total.
      rset = new CursorResult();
      cursor = db.rawQuery(sql, null);
      rset.setCursor(cursor);
      if (rset.hasNext()) {
        rset.moveToFirst();
        totalSendEvent = rset.getInt(0, 0);
        rset.close();
        if (ALYSDKConstant.sDebugLog) {
          Logger.log("doQueryEventInDBGcd, 删除后，剩余数: " + totalSendEvent);
        }
      } else {
        if (ALYSDKConstant.sDebugLog) {
          Logger.log("doQueryEventInDBGcd, 执行删除后查询语句失败: " + sql);
        }
      }
    }
    // 结束数据库预处理

    // 5.如果当前还有数据，需要立马轮循
    // 从表中读取数据，根据优先级,时间度排序
    if (totalSendEvent > 0) {
      if (isTrimRound) {
        if (ALYSDKConstant.sDebugLog) {
          Logger.log("doQueryEventInDBGcd, 当前表中有数据: " + totalSendEvent);
        }
      }
      // 6.查询最新的若干条数据进行发送
      int limit = DbConstants.BATCH_SIZE_LIMIT;
      // Takes up to BATCH_SIZE_LIMIT sendable rows: highest level first, then newest, then lowest
      // failtime.
      String tail = where
        + " ORDER  BY level DESC, date DESC, failtime ASC"
        + " LIMIT " + limit + "  OFFSET 0 ";
      sql = "SELECT ID,key,value FROM EventTable2" + tail;
      rset = new CursorResult();
      cursor = db.rawQuery(sql, null);
      rset.setCursor(cursor);
      if (rset.hasNext()) {
        rset.moveToFirst();
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
        // Builds " ( 3,7,9, "; the trailing comma is removed and " ) " appended only once at least
        // one row was read.
        StringBuilder idList = new StringBuilder();
        idList.append(" ( ");
        while (rset.hasNext()) {
          HashMap<String, Object> record = new HashMap<>();
          record.put("ID", rset.getLong("ID"));
          record.put("key", rset.getString("key"));
          record.put("value", rset.getString("value"));
          rows.add(record);

          idList.append(rset.getLong("ID"))
            .append(",");

          rset.moveToNext();
        }
        rset.close();

        if (rows.size() > 0) {
          idList.deleteCharAt(idList.length() - 1);
          idList.append(" ) ");
          if (ALYSDKConstant.sDebugLog) {
            Logger.log("doQueryEventInDBGcd, 当前表中有数据: " + rows.size());
            Logger.log("doQueryEventInDBGcd, 更新条件：" + idList);
          }

          // State '2' keeps these rows out of the where filter until resetEvents or deleteEvents
          // handles them.
          sql = "UPDATE EventTable2 set sendState='2' WHERE ID IN " + idList.toString();
          db.execSQL(sql);
          if (ALYSDKConstant.sDebugLog) {
            Logger.log("doQueryEventInDBGcd, 更新 sendState = 2 成功");
          }
          // E.g. 250 sendable rows minus a batch of 100 leaves 150, so needsPolling is set and
          // another round may follow.
          totalSendEvent -= rows.size();
          requestQueue.addRequest(rows);
        } else {
          if (ALYSDKConstant.sDebugLog) {
            Logger.log("doQueryEventInDBGcd, 当前表中没有符合条件的数据: ");
          }
        }

        if (ALYSDKConstant.sDebugLog) {
          Logger.log("doQueryEventInDBGcd, 第 " + dbRoundCount + " 次执行查询完毕.");
        }

        if (totalSendEvent > 0) {
          needsPolling = true;
          // Re-polls after 10 ms only while the HttpSession is not busy and the host is ready.
          // Otherwise the next poll comes from onSendFinished.
          if (!requestQueue.hasManyRequests()) {
            if (dbSessionCallback.isReady()) {
              // 网络已链接
              mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  scheduleQuery();
                }
              }, 10L);
            } else {
              // 网络未链接
              if (ALYSDKConstant.sInfoLog) {
                Logger.log("网络未连接，放弃本次数据库轮循");
              }
            }
          }
        } else {
          needsPolling = false;
        }
      }
    }
  }

  /**
   * Creates the HttpSession and routes its completions back to this object.
   */
  public EventDbQueue() {
    requestQueue = new HttpSession();
    requestQueue.setCallback(this);
  }

  @Override
  public void scheduleQuery() {
    // With more than 16 queued HTTP requests the call is ignored entirely and no QueryRequest is
    // added.
    if (requestQueue != null && requestQueue.getQueueSize() > 16) {
      // 太频繁，不用执行了
      return;
    }

    // busy and delayPending are read together with the add, so the decision below matches the list
    // state.
    lockQueue();
    requestList.add(QueryRequest.create());
    boolean wasBusy = busy;
    boolean wasDelayPending = delayPending;
    unlockQueue();

    // If a run is active or already posted, the new entry is picked up by that run's loop, which
    // rechecks the list under the lock.
    if (!wasBusy && !wasDelayPending) {
      delayPending = true;
      mHandler.postDelayed(queryRunnable, 10);
    }
  }

  @Override
  public void onUserIdReady() {
    // Does nothing unless a previous user id check failed.
    if (userIdWaiting) {
      userIdWaiting = false;
      scheduleQuery();
    }
  }

  @Override
  public void setDbSessionCallback(AnalysisHost callback) {
    dbSessionCallback = callback;
  }

  @Override
  public void onSendFinished(final BatchRequest request, final boolean success) {
    if (ALYSDKConstant.sDebugLog) {
      Logger.log("requestComplete, [Request-" + request.sequenceNo + "-P" + request.getBuildCount()
        + "] 等待异步执行, success: " + success);
    }
    // The delete or reset runs on the database thread, with request.getIdList() passed as the
    // order payload.
    if (dbSessionCallback != null) {
      dbSessionCallback.submitCallback(new DbOrderCallback() {
        @Override
        public void onQueryResult(DbOrder order, CursorResult rset) {

        }

        @Override
        public void onExec(DbOrder order, SQLiteDatabase db) {
          // On success, the ids carried in order.obj from request.getIdList() are deleted. On
          // failure, the ids come from collectIds instead and are reset for retry.
          String idList = (String) order.obj;
          if (request != null && idList != null) {
            if (!success) {
              idList = request.collectIds();
            }
            // E.g. "4,5," becomes "4,5" and the clause " WHERE ID IN (4,5)".
            if (idList.endsWith(",")) {
              idList = idList.substring(0, idList.length() - 1);
            }

            String wherestr = " WHERE ID IN (" + idList + ")";

            if (!success) {
              resetEvents(db, wherestr);
            } else {
              deleteEvents(db, wherestr);
            }
          }

          if (ALYSDKConstant.sDebugLog) {
            Logger.log("requestComplete, 是否需要轮询数据：" + (needsPolling ? "YES" : "NO"));
          }

          // Polls again when rows remain and the HttpSession is not busy, or whenever its queue is
          // empty.
          if ((needsPolling && !requestQueue.hasManyRequests()) || requestQueue.getQueueSizeSafe() == 0) {
            if (ALYSDKConstant.sDebugLog) {
              Logger.log("requestComplete, httpSession不是很繁忙，仍然偿试轮询");
            }
            scheduleQuery();
          }
        }

        @Override
        public void onResult(DbOrder order, boolean success) {

        }
      }, request.getIdList());
    }
  }

  /**
   * Puts rows back to sendState '1' and stamps failtime, which keeps them out of selection for 20
   * s. It also adds one to extra_int toward the purge limit of 16. Clauses shorter than 3
   * characters are ignored.
   */
  private void resetEvents(SQLiteDatabase db, String wherestr) {
    if (ALYSDKConstant.sDebugLog) {
      Logger.log("doResetEventInDBGcd， 更新条件: " + wherestr);
    }
    if (wherestr != null) {
      if (wherestr.length() < 3) {
        return;
      }

      long nowtime = System.currentTimeMillis();
      String sql = "UPDATE  EventTable2 set extra_int = extra_int + 1, "
        + "sendState='1',failtime= " + nowtime + wherestr;
      db.execSQL(sql);

      if (ALYSDKConstant.sDebugLog) {
        Logger.log("doResetEventInDBGcd, 更新 sendState = 1 完成");
      }
    }
  }

  /**
   * Removes successfully uploaded rows for good; wherestr must already start with " WHERE".
   */
  private void deleteEvents(SQLiteDatabase db, String wherestr) {
    if (ALYSDKConstant.sDebugLog) {
      Logger.log("doDeleteEventInDBGcd， 删除条件：" + wherestr);
    }
    String sql = "DELETE FROM  EventTable2" + wherestr;
    db.execSQL(sql);

    if (ALYSDKConstant.sDebugLog) {
      Logger.log("doDeleteEventInDBGcd, 删除 完成");
    }
  }

  /**
   * Delegates to the host's isReady, so the host must be set before this is called.
   */
  @Override
  public boolean isNetworkConnected() {
    return dbSessionCallback.isReady();
  }
}

/*
 * Queues batches of rows and uploads them in order from a single posted task. addRequest wraps a
 * list in a BatchRequest and, unless the task is already running or scheduled, posts the task
 * after 50 ms. The task takes the head request, folds small unstarted followers into it, and sends
 * one part at a time through HttpSender.post. It removes a request once the request is fully sent
 * or given up. The busy and delayPending flags, read around the queue lock, stop a second run from
 * being posted, and waitingNetwork marks a run that stopped for lack of connectivity so that
 * onNetworkChanged can restart it.
 */
package com.zaltavik.analysis.http.session;

import com.zaltavik.analysis.network.monitor.NetworkStateListener;
import com.zaltavik.analysis.network.monitor.PrivacyManager;
import com.zaltavik.analysis.network.request.HttpSender;
import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.utils.Logger;

import java.util.List;

public class HttpSession
extends BaseSession<BatchRequest>
implements NetworkStateListener {
    private int requestSeq;
    private RequestSink callback;
    /**
     * Set when a run stops because the callback reports no network; cleared when a run starts with
     * a connection or when a change to connected is seen.
     */
    private boolean waitingNetwork;
    private Runnable sendTask;

    public void setCallback(RequestSink callback) {
        this.callback = callback;
    }

    /**
     * Reads the queue size under the lock; true for two or more queued requests.
     */
    public boolean hasManyRequests() {
        return this.getQueueSizeSafe() >= 2;
    }

    /**
     * Reads the queue size without taking the lock, unlike getQueueSizeSafe.
     */
    public int getQueueSize() {
        return this.requestList == null ? 0 : this.requestList.size();
    }

    public int getQueueSizeSafe() {
        this.lock();
        int size = this.requestList == null ? 0 : this.requestList.size();
        this.unlock();
        return size;
    }

    public void addRequest(List list) {
        // Null or empty lists are ignored, so no empty request is queued.
        if (list != null && list.size() > 0) {
            this.enqueueRequest(new BatchRequest(list));
        }
    }

    private void enqueueRequest(BatchRequest batchRequest) {
        this.lockQueue();
        this.requestList.add(batchRequest);
        // Sequence numbers start at 1 and appear in the log tags of each part.
        ++this.requestSeq;
        batchRequest.sequenceNo = this.requestSeq;
        boolean isBusy = this.busy;
        boolean hasDelay = this.delayPending;
        this.unlockQueue();
        if (ALYSDKConstant.sDebugLog) {
            Logger.log("addRequest size: " + this.requestList.size());
        }
        // A running or already scheduled task will reach the new request because it loops until
        // the queue is empty, so no second task is posted.
        if (isBusy || hasDelay) {
            return;
        }
        this.delayPending = true;
        this.mHandler.postDelayed(this.sendTask, 50L);
    }

    /**
     * Posts the send task after delay milliseconds and marks it scheduled, unless a run is in
     * progress or already scheduled.
     */
    public void scheduleRetry(int delay) {
        this.lock();
        boolean isBusy = this.busy;
        boolean hasDelay = this.delayPending;
        this.unlock();
        if (isBusy || hasDelay) {
            if (ALYSDKConstant.sDebugLog) {
                Logger.log("doTryAgain \u5f53\u524d\u4efb\u52a1\u7e41\u5fd9\uff0cbusing\uff1a" + isBusy + "\uff0cexistDelayTrying " + hasDelay);
            }
        } else {
            this.delayPending = true;
            this.mHandler.postDelayed(this.sendTask, delay);
        }
    }

    /**
     * Success clears the retry count so the next part starts fresh. The request leaves the queue
     * on failure or once all its rows are sent; otherwise it stays at the head for its next part.
     * The callback hears about every part, not only whole requests.
     */
    private void onSendFinished(BatchRequest batchRequest, boolean success) {
        if (ALYSDKConstant.sDebugLog) {
            Logger.log("doFinishAfterHttpPost success\uff1a" + success);
        }
        if (success) {
            batchRequest.resetRetry();
        }
        if (!success || !batchRequest.hasMoreData()) {
            this.lockQueue();
            this.requestList.remove(batchRequest);
            this.unlockQueue();
        }
        if (this.callback != null) {
            if (ALYSDKConstant.sDebugLog) {
                Logger.log("doFinishAfterHttpPost call requestComplete");
            }
            this.callback.onSendFinished(batchRequest, success);
        }
    }

    @Override
    public void onNetworkChanged(boolean connected, boolean isWifi) {
        if (ALYSDKConstant.sDebugLog) {
            Logger.log("ALYHttpSession onNetWorkChanged, connted: " + connected + ",iswifi: " + isWifi + ", waitnetwork: " + this.waitingNetwork);
        }
        // Only a wait that the send task started is resumed; 100 ms later a new run begins unless
        // one is busy or scheduled.
        if (this.waitingNetwork && connected) {
            this.waitingNetwork = false;
            this.scheduleRetry(100);
        }
    }

    public HttpSession() {
        this.sendTask = new Runnable(){

            @Override
            public void run() {
                int index;
                boolean sent;
                BatchRequest request;
                // Cleared on entry because this run is the scheduled one, so later scheduling
                // calls may post again.
                delayPending = false;
                // Without a connection, wait for the network listener to resume sending
                if (callback != null && !callback.isNetworkConnected()) {
                    waitingNetwork = true;
                    if (ALYSDKConstant.sNetworkDebugLog) {
                        Logger.log("mTryExeHttpSendRequestRun\uff0c\u7f51\u7edc\u672a\u8fde\u63a5\uff0c\u505c\u6b62\u53d1\u9001\uff0c\u7b49\u5f85\u7f51\u7edc");
                    }
                    return;
                }
                waitingNetwork = false;
                boolean work = true;
                while (work) {
                    lockQueue();
                    busy = true;
                    int size = requestList.size();
                    if (ALYSDKConstant.sDebugLog) {
                        Logger.log("mTryExeHttpSendRequestRun list size: " + requestList.size());
                    }
                    if (size > 0) {
                        request = requestList.get(0);
                        if (ALYSDKConstant.sDebugLog) {
                            Logger.log("mTryExeHttpSendRequestRun request: " + request + "\uff0cgeTryTimes: " + request.getRetryTimes());
                        }
                        // Merge following unsent requests into a small first request
                        if (request.dataList != null && request.getRowIndex() == 0 && request.dataList.size() < 50) {
                            index = 1;
                            // Example: a head of 10 rows followed by unstarted requests of 30 and
                            // 20 rows takes the first to reach 40; the queue shrinks, the same
                            // index now holds the 20-row request, the head reaches 60, and merging
                            // stops. Started followers are stepped over, and the head's own list
                            // object grows in place.
                            while (index < size && request.dataList.size() < 50) {
                                BatchRequest nextRequest = requestList.get(index);
                                if (nextRequest.dataList != null && nextRequest.getRowIndex() == 0) {
                                    request.dataList.addAll(nextRequest.dataList);
                                    requestList.remove(nextRequest);
                                    size = requestList.size();
                                    continue;
                                }
                                ++index;
                            }
                        }
                    } else {
                        request = null;
                        work = false;
                        // Cleared under the lock that found the queue empty, so a batch added
                        // after this posts a new task.
                        busy = false;
                    }
                    unlockQueue();
                    if (request == null || request.dataList == null) continue;
                    // A positive retry count means the last part failed, so its stored body is
                    // resent rather than rebuilt, because rowIndex has already moved past those
                    // rows.
                    boolean resume = request.getRetryTimes() > 0;
                    if (resume || request.hasMoreData()) {
                        String sendMsg;
                        if (resume) {
                            sendMsg = request.getMessageBody();
                        } else {
                            sendMsg = request.startBatch();
                        }
                        // A null body leaves nothing to send for this request, so it is dropped.
                        if (sendMsg == null) {
                            lockQueue();
                            requestList.remove(request);
                            unlockQueue();
                            continue;
                        }
                        if (ALYSDKConstant.sDebugLog) {
                            Logger.log("[Request-" + request.sequenceNo + "-P" + request.getBuildCount() + "]\u7b2c" + (request.getRetryTimes() + 1) + "\u6b21" + request.getGroupSize() + "\u6761\u53d1\u9001\u6570\u636e\u7684id\u5217\u8868\uff1a" + request.getIdList());
                        }
                        sent = HttpSender.post(sendMsg);
                        // Counted whether or not the post succeeded; once more than 128 sends are
                        // counted, the request gets no more retries.
                        request.incSendCount();
                        if (sent) {
                            if (ALYSDKConstant.sDebugLog) {
                                Logger.log("[Request-" + request.sequenceNo + "-P" + request.getBuildCount() + "]\u7b2c" + (request.getRetryTimes() + 1) + "\u6b21\u53d1\u9001\u6570\u636e\u6210\u529f");
                            }
                            onSendFinished(request, true);
                            continue;
                        }
                        if (ALYSDKConstant.sDebugLog) {
                            Logger.log("[Request-" + request.sequenceNo + "-P" + request.getBuildCount() + "]\u7b2c" + (request.getRetryTimes() + 1) + "\u6b21\u53d1\u9001\u6570\u636e\u5931\u8d25");
                        }
                        // While connected, a failed part is resent at once; since retry counts 0,
                        // 1 and 2 are allowed, a part is posted up to four times before it is
                        // given up.
                        if (request.hasRetryLeft() && !request.isSendExhausted()) {
                            if (callback.isNetworkConnected()) {
                                request.incRetry();
                                continue;
                            }
                            if (ALYSDKConstant.sDebugLog) {
                                Logger.log("[Request-" + request.sequenceNo + "-P" + request.getBuildCount() + "]\u7b2c" + (request.getRetryTimes() + 1) + "\u7f51\u7edc\u672a\u8fde\u63a5\uff0c\u4e2d\u65ad\u53d1\u9001");
                            }
                            // Keeps the retry count positive so the next run resends this body
                            // instead of calling startBatch, which would skip the rows already
                            // taken.
                            if (request.getRetryTimes() == 0) {
                                request.incRetry();
                            }
                            if (ALYSDKConstant.sDebugLog) {
                                Logger.log("mTryExeHttpSendRequestRun failed request: " + request + "\uff0cgeTryTimes: " + request.getRetryTimes());
                            }
                            waitingNetwork = true;
                            // Leaves the loop with the batch still queued; onNetworkChanged
                            // resumes sending.
                            break;
                        }
                        // Gives up on this request: it leaves the queue and the callback is told,
                        // then the loop moves on to the next request if still connected.
                        onSendFinished(request, false);
                        if (callback.isNetworkConnected()) {
                            if (!ALYSDKConstant.sDebugLog) continue;
                            Logger.log("mTryExeHttpSendRequestRun give up current request\uff0ctry to send other datas. ");
                            continue;
                        }
                        waitingNetwork = true;
                        break;
                    }
                    // Reached when the head has no pending retry and no rows left, so it is
                    // removed without a send.
                    lockQueue();
                    requestList.remove(request);
                    unlockQueue();
                }
                // Clears busy after an early break too, because inside the loop only the
                // empty-queue path clears it.
                lock();
                busy = false;
                if (ALYSDKConstant.sDebugLog) {
                    Logger.log("HttpSession mTryExeHttpSendRequestRun \u6267\u884c\u5b8c\u6210\uff0c\u5269\u4f59\u4efb\u52a1\u6570\uff1a" + requestList.size());
                }
                unlock();
            }

        };
        // Registers this session as a listener with the PrivacyManager instance.
        PrivacyManager.getInstance().addListener(this);
    }

}

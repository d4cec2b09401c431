package com.zaltavik.analysis.http.session;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A request list worked off on its own thread; one lock guards the list and the busy flags.
 */
public class BaseSession<T> {
    protected final List<T> requestList = new ArrayList<T>();
    protected boolean busy;
    protected boolean delayPending;
    protected final Handler mHandler;
    private final ReentrantLock mLock = new ReentrantLock();

    public BaseSession() {
        // Each instance starts its own looper thread, named after the subclass. Work posted to
        // mHandler runs there in order.
        HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    protected void lock() {
        mLock.lock();
    }

    protected void unlock() {
        mLock.unlock();
    }

    /**
     * lockQueue takes the same ReentrantLock as lock(), so nesting them does not deadlock. Each
     * lock still needs its own unlock.
     */
    protected void lockQueue() {
        lock();
    }

    protected void unlockQueue() {
        unlock();
    }
}

/*
 * Keeps one process-wide instance whose first init call starts the network monitor with the
 * application context; later calls do nothing, and synchronization keeps two threads from both
 * starting it.
 */
package com.zaltavik.analysis.module.core;

import android.content.Context;

import com.zaltavik.analysis.network.monitor.PrivacyManager;

/**
 * Starts the SDK's modules that need a context, once: the network monitor.
 */
public class ModuleManager {
    private static final ModuleManager instance = new ModuleManager();
    private boolean initialized;

    public static ModuleManager getInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public synchronized void init(Context context) {
        if (!initialized) {
            // Passing the application context means the registered receiver never holds the
            // caller's activity.
            PrivacyManager.getInstance().start(context.getApplicationContext());
            initialized = true;
        }
    }
}

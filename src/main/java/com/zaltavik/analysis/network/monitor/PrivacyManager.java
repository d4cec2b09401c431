/*
 * Keeps one shared list of listeners and, after start has registered a connectivity broadcast
 * receiver, turns each broadcast into a connected flag and a Wi-Fi flag and hands both to every
 * listener. Listeners may be added or removed from any thread because the list is guarded by its
 * own lock. Each notification loops over a snapshot taken under that lock, so a listener can add
 * or remove listeners during its callback without disturbing the loop.
 */
package com.zaltavik.analysis.network.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The network monitor: learns of connectivity changes from Android and tells every listener.
 */
public class PrivacyManager {
    private static final PrivacyManager instance = new PrivacyManager();
    private final List<NetworkStateListener> listeners = new ArrayList<NetworkStateListener>();

    public static PrivacyManager getInstance() {
        return instance;
    }

    public void addListener(NetworkStateListener listener) {
        synchronized (listeners) {
            // Null and already-present listeners are ignored, so a listener added twice is told
            // once per change.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(NetworkStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Registers for Android's connectivity broadcasts. */
    public void start(Context context) {
        // Each call registers one more receiver, which is why ModuleManager guards its single call
        // with its initialized flag.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                boolean connected = info != null && info.isConnected();
                // With no connectivity service, no active network or one not yet connected,
                // listeners get false and false.
                notifyListeners(connected, connected && info.getType() == ConnectivityManager.TYPE_WIFI);
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void notifyListeners(boolean connected, boolean isWifi) {
        List<NetworkStateListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<NetworkStateListener>(listeners);
        }
        for (NetworkStateListener listener : copy) {
            listener.onNetworkChanged(connected, isWifi);
        }
    }
}

/*
 * Connectivity callback; from the monitor, isWifi is true only while connected.
 */
package com.zaltavik.analysis.network.monitor;

public interface NetworkStateListener {
    void onNetworkChanged(boolean connected, boolean isWifi);
}

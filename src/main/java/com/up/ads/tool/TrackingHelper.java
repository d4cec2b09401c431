/*
 * Builder that gathers params from any number of maps, with later keys overwriting earlier ones,
 * and logs them under one key through UpAnalysis using the ads SDK's app context.
 */
package com.up.ads.tool;

import com.up.ads.UPAdsSdk;
import com.up.channel.UpAnalysis;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs a key with its params as an event through the channel analytics.
 */
public class TrackingHelper {
    private final Map<String, String> params = new HashMap<String, String>();
    private String key;

    public static TrackingHelper build() {
        return new TrackingHelper();
    }

    public TrackingHelper addParams(Map<String, String> map) {
        if (map != null) {
            params.putAll(map);
        }
        return this;
    }

    public TrackingHelper setKey(String key) {
        this.key = key;
        return this;
    }

    public void log() {
        // The context is null until UPAdsSdk.init has run, and the key is null unless setKey was
        // called.
        UpAnalysis.log(UPAdsSdk.getContext(), key, params);
    }
}

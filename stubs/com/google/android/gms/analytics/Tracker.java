/*
 * Stand-in for the analytics service's tracker (not served here): sent hits are logged.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String clientId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setUseSecure(boolean useSecure) {
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Logs the hit with tid and cid added; the library sends it to the service.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("tid", trackingId);
        if (clientId != null) {
            hit.put("cid", clientId);
        }
        Log.d("Tracker", hit.toString());
    }
}

/*
 * Stand-in for the analytics service (not served here): hands out trackers that keep their hits.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private boolean dryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Ignored here, and dispatchLocalHits sends nothing, unlike the library, which dispatches
     * queued hits.
     */
    public void setLocalDispatchPeriod(int seconds) {
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isDryRunEnabled() {
        return dryRun;
    }

    public void dispatchLocalHits() {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}

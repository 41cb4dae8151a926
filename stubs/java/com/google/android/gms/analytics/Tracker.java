// Stand-in for Google Analytics: a tracker that logs each hit it is given.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enabled) {
        Log.i(GoogleAnalytics.TAG, trackingId + " exception reporting " + enabled);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        Log.i(GoogleAnalytics.TAG, trackingId + " advertising id collection " + enabled);
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * The real tracker queues each hit for dispatch to Google Analytics, but this one only logs
     * it.
     */
    public void send(Map<String, String> hit) {
        Log.i(GoogleAnalytics.TAG, trackingId + " screen " + screenName + ": " + hit);
    }
}

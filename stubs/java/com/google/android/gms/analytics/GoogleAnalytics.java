// Stand-in for Google Analytics, which no registry here serves: its trackers only log.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    static final String TAG = "GoogleAnalytics";

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public void setLocalDispatchPeriod(int seconds) {
        Log.i(TAG, "dispatch period " + seconds + " s");
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}

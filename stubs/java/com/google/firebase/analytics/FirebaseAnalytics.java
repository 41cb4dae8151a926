// Stand-in for Firebase Analytics, which no registry here serves: it logs each event.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
        public static final String SCREEN_NAME = "screen_name";
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
        public static final String SCREEN_VIEW = "screen_view";
    }

    public static FirebaseAnalytics getInstance(Context context) {
        // Each call gives a new instance, unlike Firebase, which returns one shared instance.
        return new FirebaseAnalytics();
    }

    public void setSessionTimeoutDuration(long milliseconds) {
        Log.i(TAG, "session timeout " + milliseconds + " ms");
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, name + " " + params);
    }
}

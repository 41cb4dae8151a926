/*
 * Sets up app-wide services before any screen runs. Settings is initialized and the locale applied
 * while the base context is attached, then onCreate creates a Universal Analytics tracker, a
 * Firebase Analytics instance and the mobile ads SDK. The static fields keep the context and both
 * analytics clients, so static helpers can send events, screen views and exceptions from anywhere.
 * Every helper swallows its own exceptions, and the event and screen helpers skip any back end
 * that is still null. sendOpenEvent uses values stored in Settings to send one FirstOpen and
 * LastOpen pair per calendar day.
 */
package br.com.daldania.ponto.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.LocaleManager;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.Utility;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

public class MainApplication extends MultiDexApplication {

    /**
     * Null until onCreate or setAppContext assigns it.
     */
    private static Context appContext;
    /**
     * Stays null until onCreate runs, so sendEvent and setScreenName calls made before then are
     * silently dropped for this back end.
     */
    private static Tracker tracker;
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * Sends the stored interstitial counters as one event when report is true, then always
     * resets all five to zero, so each report covers only the period since the last reset.
     */
    @SuppressLint("DefaultLocale")
    private static void reportInterstitialCounts(boolean report) {
        if (report) {
            int interstitialCount = Settings.getInterstitialCount();
            int interstitialLoadedCount = Settings.getInterstitialLoadedCount();
            int interstitialLoadingCount = Settings.getInterstitialLoadingCount();
            int interstitialNotLoadingCount = Settings.getInterstitialNotLoadingCount();
            int interstitialFrequencyCapReachedCount = Settings.getInterstitialFrequencyCapReachedCount();
            // The total leaves out interstitialCount and the frequency-cap count. For example,
            // counts of 0, 0 and 0 with a cap count of 3 send nothing, but the counters are still
            // reset below.
            if (interstitialLoadedCount + interstitialLoadingCount + interstitialNotLoadingCount > 0) {
                String category = "InterstitialAdCount";
                String action = String.valueOf(interstitialCount);
                String description = String.format("Loaded: %d / Loading: %d / Not Loading: %d / Frequency Cap Reached: %d",
                        interstitialLoadedCount, interstitialLoadingCount, interstitialNotLoadingCount, interstitialFrequencyCapReachedCount);
                sendEvent(category, action, description);
            }
        }
        
        Settings.setInterstitialCount(0);
        Settings.setInterstitialLoadedCount(0);
        Settings.setInterstitialLoadingCount(0);
        Settings.setInterstitialNotLoadingCount(0);
        Settings.setInterstitialFrequencyCapReachedCount(0);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void sendEvent(String category, String action, String label) {
        try {
            // A null label becomes "..." so that neither setLabel nor the length check below sees
            // null.
            if (label == null) label = "...";
            if (tracker != null) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction("[" + category + "] " + action)
                        .setLabel(label)
                        .build()
                );
            }
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "[" + category + "] " + action);
                // A label longer than 100 characters is cut to its first 97 plus "...", exactly
                // 100 in total. A label of 100 characters or fewer passes unchanged.
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, label.length() > 100 ? label.substring(0, 97) + "..." : label);
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        } catch (Exception ignored) {
        }
    }

    public static void sendException(Exception e) {
        try {
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception ignored) {
        }
    }

    public static void sendOpenEvent(boolean rewarded, boolean interstitialLoaded) {
        try {
            String today = DateUtil.format(Calendar.getInstance().getTime(), DateUtil.CustomStyle.DB_DATE);
            String timePart = Utility.getLogTime();
            // Days are compared as DB_DATE strings, so this block runs only on the first call of
            // each calendar day.
            if (!today.equals(Settings.getLastOpenDay())) {
                // Counts are reported only when an interstitial loaded, but they are reset either
                // way.
                reportInterstitialCounts(interstitialLoaded);
                String openType;
                // rewarded takes precedence over interstitialLoaded when both are true.
                if (rewarded) {
                    openType = "Rewards";
                } else if (interstitialLoaded) {
                    openType = "WithAds";
                } else {
                    openType = "WithoutAds";
                }
                String lastOpenTime = Settings.getLastOpenTime();
                // On the very first launch no time is stored yet, so only FirstOpen is sent. After
                // that, LastOpen carries the time of the previous open.
                if (lastOpenTime != null) sendEvent("LastOpen", openType, lastOpenTime);
                sendEvent("FirstOpen", openType, timePart);
                // The day is stored only after the events. If an earlier step throws, the catch
                // skips this line and the next call repeats the daily report.
                Settings.setLastOpenDay(today);
            }
            // Updated on every call, not just the first of the day, so the next day's LastOpen
            // reports the final open of the previous day.
            Settings.setLastOpenTime(timePart);
        } catch (Exception error) {
        }
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static void setScreenName(String screenName) {
        try {
            if (tracker != null) {
                tracker.setScreenName(screenName);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
            if (firebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Settings is initialized before the locale is applied and before onCreate, so Settings
        // calls from then on find it ready.
        Settings.init(base);
        super.attachBaseContext(LocaleManager.setLocale(base));
        MultiDex.install(this);
    }

    @Override()
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);
        // Hits are batched locally and dispatched every 1800 seconds, that is 30 minutes.
        googleAnalytics.setLocalDispatchPeriod(1800);
        tracker = googleAnalytics.newTracker("UA-00000000-0");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // 300000 ms gives a five-minute session timeout.
        firebaseAnalytics.setSessionTimeoutDuration(300000);
        try {
            // Startup does not wait for the empty listener. An exception from initialize is
            // reported to Crashlytics instead of stopping onCreate.
            MobileAds.initialize(appContext, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        } catch (Exception e) {
            sendException(e);
        }
    }
}

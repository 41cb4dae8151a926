/*
 * Drives a home-screen widget that shows a clock with seconds, shifted by the ClockSync setting,
 * next to a status color based on the day's checkpoint count. The provider starts or stops
 * CheckpointWidgetService. The service runs a tick thread that wakes every second and posts an
 * empty message to a Handler created in onCreate, so the views are rebuilt on the main thread.
 * Ticking stops when a tick finds the screen off, and it restarts on screen-on or user-present
 * broadcasts. The count runs on an AsyncTask that pauses ticking while it queries and resumes it
 * afterwards. The static ticking flag and tickThread are written only inside the synchronized
 * startTicking and stopTicking.
 */
package br.com.daldania.ponto.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.widget.RemoteViews;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.CheckpointWidgetActivity;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.receiver.BaseService;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.NotificationUtil;
import br.com.daldania.ponto.util.Settings;

import java.util.Calendar;

public class CheckpointWidget extends AppWidgetProvider {

    public CheckpointWidget() {
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        Intent intent = new Intent(context, CheckpointWidgetService.class);
        // Stopping the service ends ticking, unregisters the receiver and drops the preference
        // listener through onDestroy.
        context.stopService(intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        Intent intent = new Intent(context, CheckpointWidgetService.class);
        // On Android O and later, onCreate must call startForeground soon after this start.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // If the service is already running, only onStartCommand runs, and that reloads the count.
        Intent intent = new Intent(context, CheckpointWidgetService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    public static final class CheckpointWidgetService extends BaseService implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * The reset Intent names no component, so only a service with actionFilter registered
         * receives it.
         */
        public static final String ACTION_RESET = "br.com.example.ponto.widget.checkpoint.action.RESET";

        /**
         * Holds the current tick thread; a loop whose thread no longer matches exits, so an older
         * thread ends after its current sleep and post.
         */
        private static volatile Thread tickThread;
        private static Handler handler;
        /**
         * Cleared by stopTicking to end the loop; nothing interrupts the sleep, so a sleeping
         * thread notices only when its second is up.
         */
        private static boolean ticking;
        private static final IntentFilter actionFilter = new IntentFilter();

        private Calendar clock;
        /**
         * Offset in seconds added to system time; for example, 30 shows 10:00:30 when the device
         * reads 10:00:00.
         */
        private int clockSync;
        private int checkpointCount;

        private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Screen-on and unlock only resume the clock; the count reloads on ACTION_RESET,
                // on create and on each start command.
                if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action))
                    startTicking();
                else if (ACTION_RESET.equals(action))
                    loadCheckpointCount();
            }
        };

        public CheckpointWidgetService() {
        }

        private boolean handleTickMessage(Message msg) {
            updateWidgetViews();

            return true;
        }

        private void loadCheckpointCount() {
            new CheckpointCountTask().execute(getApplicationContext());
        }

        private synchronized void startTicking() {
            // The guard keeps a call made while ticking from spawning another thread.
            if (!ticking) {
                ticking = true;

                tickThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Comparing with tickThread makes an older thread exit once startTicking
                        // has replaced it; that thread may be left sleeping after a quick stop and
                        // restart.
                        while (ticking && tickThread == Thread.currentThread()) {
                            try {
                                Thread.sleep(1000);

                                // Only the handler touches the views, so updateWidgetViews runs on
                                // the main thread, not on this thread.
                                handler.sendEmptyMessage(0);
                            }
                            catch (InterruptedException ex) {
                            }
                        }
                    }
                });

                tickThread.start();
            }
        }

        private synchronized void stopTicking() {
            ticking = false;
        }

        @SuppressLint("NewApi")
        private void updateWidgetViews() {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            if (powerManager != null) {
                // isInteractive exists from API 20; older devices fall back to isScreenOn.
                boolean screenOff = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) ?
                                            (!powerManager.isInteractive()) :
                                            (!powerManager.isScreenOn());

                // With the screen off nothing is redrawn and ticking ends until a screen-on or
                // user-present broadcast starts it again.
                if (screenOff) {
                    stopTicking();

                    return;
                }
            }

            // clockSync is in seconds, hence the factor 1000L, which also keeps the product a
            // long.
            clock.setTimeInMillis(System.currentTimeMillis() + (clockSync * 1000L));
            RemoteViews rvwClock = new RemoteViews(getPackageName(), R.layout.widget_checkpoint);

            rvwClock.setTextViewText(
                R.id.txvHour,
                DateUtil.format(clock.getTime(), DateUtil.CustomStyle.HHMMSS)
            );
            rvwClock.setOnClickPendingIntent(
                R.id.btnCheckpoint,
                PendingIntent.getActivity(this, 0, new Intent(this, CheckpointWidgetActivity.class), 0)
            );
            // A count of 0 gives the disabled color, an even count green, an odd count red.
            rvwClock.setInt(
                R.id.imgStatus,
                "setImageResource",
                checkpointCount == 0 ? R.color.disabled : checkpointCount % 2 == 0 ? R.color.green : R.color.red
            );

            ComponentName cwg = new ComponentName(this, CheckpointWidget.class);
            AppWidgetManager awm = AppWidgetManager.getInstance(this);
            // Updating by ComponentName redraws every placed instance of this provider at once.
            awm.updateAppWidget(cwg, rvwClock);
        }

        /**
         * Broadcasts ACTION_RESET so a running service recounts; a cancelled PendingIntent is
         * reported, not thrown.
         */
        public static void reset(Context context) {
            try {
                PendingIntent
                    .getBroadcast(context, 0, new Intent(ACTION_RESET), 0)
                    .send();
            }
            catch (PendingIntent.CanceledException ex) {
                MainApplication.sendException(ex);
            }
        }

        @Override
        public void onCreate() {
            super.onCreate();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // Required after startForegroundService; the notification id is MainApplication's
                // class hash code.
                startForeground(MainApplication.class.hashCode(), NotificationUtil.createBackgroundServiceNotification(this));
            }

            Settings.init(this);
            // Registered so a ClockSync change reaches the running clock without a restart; it is
            // unregistered in onDestroy.
            Settings.registerOnSharedPreferenceChangeListener(this);
            Settings.applyTheme();

            // Screen-on broadcasts reach only receivers registered at runtime.
            registerReceiver(actionReceiver, actionFilter);

            // clock and clockSync must be set before startTicking, because the first tick reads
            // both.
            clock = Calendar.getInstance();
            clockSync = Settings.getClockSync();

            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    return handleTickMessage(msg);
                }
            });

            loadCheckpointCount();
            // Ticking starts right away, so the clock shows before the count is known; the count
            // task then stops and restarts ticking.
            startTicking();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            Settings.unregisterOnSharedPreferenceChangeListener(this);
            unregisterReceiver(actionReceiver);
            // Ends the loop so the tick thread stops posting to the handler after the service is
            // gone.
            stopTicking();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only ClockSync affects this widget; the new offset applies from the next tick.
            if (key.equals("ClockSync"))
                clockSync = Settings.getClockSync();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Each start request, such as a widget update, triggers a fresh count.
            loadCheckpointCount();

            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        private class CheckpointCountTask extends AsyncTask<Context, Void, Void> {
            @Override
            protected Void doInBackground(Context... params) {
                // Ticking pauses while the database is read and resumes at the end of the task;
                // both calls synchronize on the service.
                stopTicking();

                CheckpointDAO checkpointDAO = new CheckpointDAO(params[0]).open();
                Calendar now = DateUtil.now();

                // When the DAO's isYesterdayYet check holds for the current time, the previous
                // calendar day is counted; otherwise the day Settings.toBaseDay maps the current
                // time to is counted.
                if (checkpointDAO.isYesterdayYet(now.getTime())) {
                    now.add(Calendar.DAY_OF_MONTH, -1);
                }
                else {
                    now.setTime(Settings.toBaseDay(now.getTime()));
                }

                // Written on the background thread; the next tick reads it on the main thread.
                checkpointCount = checkpointDAO.countByDay(now.getTime());

                checkpointDAO.close();

                startTicking();

                return null;
            }
        }

        static {
            // The filter is built once when the class loads and is shared by every service
            // instance.
            actionFilter.addAction(Intent.ACTION_SCREEN_ON);
            actionFilter.addAction(Intent.ACTION_USER_PRESENT);
            actionFilter.addAction(ACTION_RESET);
        }
    }
}

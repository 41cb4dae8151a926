/*
 * Shows the balance summed over all days on home-screen widgets, ticking once a second while the
 * current base day has an open (odd) checkpoint. The provider only starts and stops
 * TotalBalanceWidgetService. The service loads totalMinutes and lastCheckpointTime in a background
 * task, then starts a ticker thread whose messages reach handler, which redraws every instance
 * through AppWidgetManager. Ticking stops when the screen is off or no checkpoint is open, and
 * comes back on screen-on and user-present broadcasts; a reset broadcast or a ClockSync change
 * reloads the values first. Both fields are written under the service's lock and read by the
 * synchronized redraw.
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
import android.view.View;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.TotalBalanceWidgetActivity;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dao.DayDAO;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.receiver.BaseService;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.ImageViewUtil;
import br.com.daldania.ponto.util.NotificationUtil;
import br.com.daldania.ponto.util.Settings;

import java.util.Calendar;
import java.util.List;

/**
 * Widget showing the total balance as hh:mm, with a running seconds field while a checkpoint is
 * open. It reuses the day balance widget's layout.
 */
public class TotalBalanceWidget extends AppWidgetProvider {

    public TotalBalanceWidget() {
    }

    @Override
    public void onDisabled(Context context) {
        // The last instance was removed, so the service that redraws it is stopped.
        super.onDisabled(context);

        Intent intent = new Intent(context, TotalBalanceWidgetService.class);
        context.stopService(intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        // From Android O a service started from the background must be a foreground service;
        // onCreate then calls startForeground.
        Intent intent = new Intent(context, TotalBalanceWidgetService.class);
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

        // Every update restarts the service; when it is already running only onStartCommand runs,
        // which reloads the balance.
        Intent intent = new Intent(context, TotalBalanceWidgetService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    /**
     * Ticks like DayBalanceWidgetService: only while a checkpoint is open, otherwise one redraw is
     * made and ticking stops.
     */
    public static final class TotalBalanceWidgetService extends BaseService implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Broadcast action that makes a running service reload the balance; reset(Context) sends
         * it.
         */
        public static final String ACTION_RESET = "br.com.example.ponto.widget.totalbalance.action.RESET";

        /**
         * Static so that a new ticker replaces the old one: the old thread's loop exits once
         * tickThread points elsewhere.
         */
        private static volatile Thread tickThread;
        /**
         * Created in onCreate on the main thread, so tick messages are handled and views built
         * there.
         */
        private static Handler handler;
        /**
         * Read by the ticker loop on its own thread; volatile so a stop set elsewhere is seen.
         */
        private static volatile boolean ticking;
        /**
         * Filled in the static block at the end of this class.
         */
        private static final IntentFilter actionFilter = new IntentFilter();

        /**
         * Balance in minutes as DayDAO.getTotalBalance returns it for the loaded base day.
         */
        private int totalMinutes;
        /**
         * Epoch millis of the open checkpoint including tolerance, or -1 when the day has an even
         * number of checkpoints.
         */
        private long lastCheckpointTime;

        private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Screen-on restarts ticking without reloading; the first tick redraws with the
                // values already held.
                if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action))
                    startTicking();
                else if (ACTION_RESET.equals(action))
                    loadBalance();
            }
        };

        public TotalBalanceWidgetService() {
        }

        private boolean handleTickMessage(Message msg) {
            // Each tick message, whatever its content, causes one full redraw.
            updateWidgetViews();

            return true;
        }

        private void loadBalance() {
            // The application context is passed so the task does not hold the service's own
            // context.
            new TotalBalanceLoadTask().execute(getApplicationContext());
        }

        /**
         * Only one ticker runs: a call while ticking does nothing. After stopTicking a new thread
         * is made, and an old one still sleeping sees tickThread changed and exits.
         */
        private synchronized void startTicking() {
            if (!ticking) {
                ticking = true;

                tickThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (ticking && tickThread == Thread.currentThread()) {
                            try {
                                // The message is sent after the sleep, so the first redraw comes
                                // one second after ticking starts.
                                Thread.sleep(1000);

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
            // Only clears the flag; the thread notices when its current sleep ends.
            ticking = false;
        }

        @SuppressLint({"NewApi", "DefaultLocale"})
        private synchronized void updateWidgetViews() {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            if (powerManager != null) {
                // isInteractive replaces isScreenOn from API 20; with the screen off ticking stops
                // without a redraw, and the screen-on broadcast restarts it.
                boolean screenOff = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) ?
                                    (!powerManager.isInteractive()) :
                                    (!powerManager.isScreenOn());

                if (screenOff) {
                    stopTicking();

                    return;
                }
            }

            // -1 is the marker the load task stores when the base day has an even number of
            // checkpoints.
            boolean hasOpenCheckpoint = (lastCheckpointTime != -1L);
            // Seconds since the open checkpoint are added to the stored total, as the day screen
            // does; each part is made positive and the icon shows the sign.
            int balanceSeconds = hasOpenCheckpoint ? (((int) ((DateUtil.now().getTimeInMillis() - lastCheckpointTime) / 1000))) : 0;
            int fullSeconds = (totalMinutes * 60) + balanceSeconds;
            // Example: totalMinutes -90 with 45 s since the checkpoint gives fullSeconds -5355;
            // hours 1, minutes 29 (-5355 % 3600 = -1755, / 60 = -29) and seconds 15 (-5355 % 60 =
            // -15), shown as 01:29:15 with the negative icon.
            int hours = Math.abs(fullSeconds / 3600),
                minutes = Math.abs((fullSeconds % 3600) / 60),
                seconds = Math.abs(fullSeconds % 60);

            // Reuses the day balance layout; the title is replaced below.
            RemoteViews rvwTotalBalance = new RemoteViews(getPackageName(), R.layout.widget_day_balance);

            rvwTotalBalance.setTextViewText(
                R.id.txvBalance,
                String.format("%02d:%02d", hours, minutes)
            );
            ImageViewUtil.setImageViewResource(
                getApplicationContext(),
                rvwTotalBalance,
                R.id.imgSignal,
                fullSeconds >= 0 ? R.drawable.ic_positive : R.drawable.ic_negative
            );
            rvwTotalBalance.setInt(
                R.id.imgSignal,
                "setColorFilter",
                ContextCompat.getColor(getApplicationContext(), fullSeconds >= 0 ? R.color.green : R.color.red)
            );
            rvwTotalBalance.setTextViewText(
                R.id.txvTitle,
                getString(R.string.totalBalance)
            );
            // The seconds view is hidden when no checkpoint is open, though its text is still set.
            rvwTotalBalance.setViewVisibility(
                R.id.txvBalanceSeconds,
                hasOpenCheckpoint ? View.VISIBLE : View.GONE
            );
            rvwTotalBalance.setTextViewText(
                R.id.txvBalanceSeconds,
                String.format(":%02d", seconds)
            );
            // Tapping opens TotalBalanceWidgetActivity; FLAG_UPDATE_CURRENT keeps one
            // PendingIntent for request code 0.
            rvwTotalBalance.setOnClickPendingIntent(
                R.id.layoutMain,
                PendingIntent.getActivity(this, 0, new Intent(this, TotalBalanceWidgetActivity.class), PendingIntent.FLAG_UPDATE_CURRENT)
            );

            ComponentName cwg = new ComponentName(this, TotalBalanceWidget.class);
            AppWidgetManager awm = AppWidgetManager.getInstance(this);
            // One RemoteViews is pushed to every instance of this provider at once.
            awm.updateAppWidget(cwg, rvwTotalBalance);

            // With no open checkpoint the value cannot change, so one redraw is enough and ticking
            // stops.
            if (!hasOpenCheckpoint)
                stopTicking();
        }

        /**
         * Sends ACTION_RESET to whatever receiver is registered for it; with no service running,
         * nothing reloads. A canceled intent is reported through MainApplication.sendException and
         * otherwise ignored.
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
                // On Android O and later a service started with startForegroundService must call
                // startForeground soon; the notification id comes from MainApplication's class
                // hash.
                startForeground(MainApplication.class.hashCode(), NotificationUtil.createBackgroundServiceNotification(this));
            }

            // Settings is set up here so the service works when a widget event starts it and no
            // activity has run.
            Settings.init(this);
            Settings.registerOnSharedPreferenceChangeListener(this);
            Settings.applyTheme();

            // One receiver handles screen-on, user-present and reset, as listed in actionFilter.
            registerReceiver(actionReceiver, actionFilter);

            // Tick messages from the ticker thread are handled on the main thread through this
            // callback.
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    return handleTickMessage(msg);
                }
            });

            // The load task starts ticking once both fields are set.
            loadBalance();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // The listener and receiver are unregistered before ticking stops, so no late event
            // restarts it.
            Settings.unregisterOnSharedPreferenceChangeListener(this);
            unregisterReceiver(actionReceiver);
            // The ticker thread ends after its current sleep.
            stopTicking();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A change to the ClockSync setting reloads the balance and restarts ticking.
            if (key.equals("ClockSync"))
                loadBalance();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Every start request reloads, so repeated widget updates refresh the values.
            loadBalance();

            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            // The service is only started, never bound.
            return null;
        }

        private class TotalBalanceLoadTask extends AsyncTask<Context, Void, Void> {
            @Override
            protected Void doInBackground(Context... params) {

                // Ticking stops while the values are reloaded and starts again at the end, which
                // also restarts a ticker that had stopped.
                stopTicking();

                CheckpointDAO checkpointDAO = new CheckpointDAO(params[0]).open();
                DayDAO dayDAO = new DayDAO(checkpointDAO);
                Calendar now = DateUtil.now();

                // The base day is picked as in DayBalanceWidget.
                if (checkpointDAO.isYesterdayYet(now.getTime())) {
                    // When isYesterdayYet says the previous day is still running, the balance
                    // belongs to yesterday.
                    now.add(Calendar.DAY_OF_MONTH, -1);
                }
                else {
                    // Otherwise the current time is mapped to its base day by Settings.toBaseDay.
                    now.setTime(Settings.toBaseDay(now.getTime()));
                }

                List<Checkpoint>
                    checkpointList = checkpointDAO.selectByDay(now.getTime());
                // An odd count means the last checkpoint opened a period still running; for
                // example 08:00, 12:00, 13:00 leaves 13:00 open.
                Checkpoint
                    lastCheckpoint = ((checkpointList.size() % 2) == 1) ? (checkpointList.get(checkpointList.size() - 1)) : (null);

                int total = dayDAO.getTotalBalance(now.getTime());

                // Both fields change together under the service lock, so updateWidgetViews never
                // sees one new value and one old one.
                synchronized (TotalBalanceWidgetService.this) {
                    lastCheckpointTime = (lastCheckpoint != null) ? (lastCheckpoint.getDateWithTolerance().getTime()) : (-1);
                    totalMinutes = total;
                }

                // The DAO is closed only after both reads, and dayDAO shares its connection.
                checkpointDAO.close();

                // Ticking starts even with no open checkpoint; the first tick then draws once and
                // stops.
                startTicking();

                return null;
            }
        }

        static {
            // Screen-on and user-present resume ticking; the custom action reloads.
            actionFilter.addAction(Intent.ACTION_SCREEN_ON);
            actionFilter.addAction(Intent.ACTION_USER_PRESENT);
            actionFilter.addAction(ACTION_RESET);
        }
    }

    static {
        // Runs when the class loads, before any view is drawn.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}

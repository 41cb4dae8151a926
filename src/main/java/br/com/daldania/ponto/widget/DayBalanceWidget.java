/*
 * Shows the day's time balance on a home-screen widget as hours and minutes with a sign icon,
 * adding live seconds while a checkpoint is open. The provider starts or stops
 * DayBalanceWidgetService. DayBalanceLoadTask reads the day's checkpoints and Day record in the
 * background, then in onPostExecute hands the service the balance in minutes and the open
 * checkpoint time. It then starts a one-second tick thread that posts to a Handler, so
 * updateWidgetViews runs on the main thread. Ticking stops when the screen is off or no checkpoint
 * is open, since the figure then stays still. It resumes on screen-on, unlock, reset, a ClockSync
 * change or a new start command.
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
import br.com.daldania.ponto.activity.DayBalanceWidgetActivity;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dao.DayDAO;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.Day;
import br.com.daldania.ponto.receiver.BaseService;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.ImageViewUtil;
import br.com.daldania.ponto.util.NotificationUtil;
import br.com.daldania.ponto.util.Settings;

import java.util.Calendar;
import java.util.List;

public class DayBalanceWidget extends AppWidgetProvider {

    public DayBalanceWidget() {
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        Intent intent = new Intent(context, DayBalanceWidgetService.class);
        // Stopping the service ends ticking, unregisters the receiver and drops the preference
        // listener through onDestroy.
        context.stopService(intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        Intent intent = new Intent(context, DayBalanceWidgetService.class);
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

        Intent intent = new Intent(context, DayBalanceWidgetService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // If the service is already running, only onStartCommand runs, and that reloads the
            // balance.
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    public static final class DayBalanceWidgetService extends BaseService implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * The reset Intent names no component, so only a service with actionFilter registered
         * receives it.
         */
        public static final String ACTION_RESET = "br.com.example.ponto.widget.daybalance.action.RESET";

        /**
         * Holds the current tick thread; stopTicking nulls it, and any loop whose thread no longer
         * matches exits.
         */
        private static volatile Thread tickThread;
        private static Handler handler;
        /**
         * Volatile so the tick thread sees a cleared flag without taking the service lock.
         */
        private static volatile boolean ticking;
        private static final IntentFilter actionFilter = new IntentFilter();

        /**
         * Balance as returned by Day.getBalance; each tick adds the seconds elapsed since
         * lastCheckpointTime.
         */
        private int balanceMinutes;
        /**
         * Time in milliseconds of the open checkpoint, with getDateWithTolerance applied, or -1
         * when the day's checkpoint count is even, including zero.
         */
        private long lastCheckpointTime;

        private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Screen-on and unlock resume ticking with the loaded values; only ACTION_RESET
                // reloads them.
                if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action))
                    startTicking();
                else if (ACTION_RESET.equals(action))
                    loadBalance();
            }
        };

        public DayBalanceWidgetService() {
        }

        private boolean handleTickMessage(Message msg) {
            updateWidgetViews();

            return true;
        }

        private void loadBalance() {
            new DayBalanceLoadTask().execute(getApplicationContext());
        }

        private synchronized void startTicking() {
            // The guard keeps a call made while ticking from spawning a second thread.
            if (!ticking) {
                ticking = true;

                tickThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Exits when the flag is cleared or when this thread is no longer the one
                        // stored in tickThread.
                        while (ticking && tickThread == Thread.currentThread()) {
                            try {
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

        /**
         * Interrupting wakes a sleeping thread, whose loop then sees the cleared flag and ends
         * without posting another tick.
         */
        private synchronized void stopTicking() {
            ticking = false;

            if (tickThread != null) {
                tickThread.interrupt();
                tickThread = null;
            }
        }

        @SuppressLint({"NewApi", "DefaultLocale"})
        private void updateWidgetViews() {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            if (powerManager != null) {
                // isInteractive exists from API 20; older devices fall back to isScreenOn.
                boolean screenOff = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) ?
                                            (!powerManager.isInteractive()) :
                                            (!powerManager.isScreenOn());

                // With the screen off nothing is redrawn until a screen-on or user-present
                // broadcast restarts ticking.
                if (screenOff) {
                    stopTicking();

                    return;
                }
            }

            // An open checkpoint keeps the balance running
            boolean hasOpenCheckpoint = (lastCheckpointTime != -1L);
            // Elapsed seconds since the open checkpoint; with no open checkpoint the stored
            // balance is shown unchanged.
            int balanceSeconds = hasOpenCheckpoint ? (((int) ((DateUtil.now().getTimeInMillis() - lastCheckpointTime) / 1000))) : 0;
            int fullSeconds = (balanceMinutes * 60) + balanceSeconds;
            // Each part takes abs because Java division and remainder keep the sign; for example,
            // -90 minutes plus 1500 s open gives -3900 s, so hours = 1 and minutes = 5, shown as
            // 01:05 with the negative icon in red.
            int hours = Math.abs(fullSeconds / 3600),
                minutes = Math.abs((fullSeconds % 3600) / 60),
                seconds = Math.abs(fullSeconds % 60);

            RemoteViews rvwDayBalance = new RemoteViews(getPackageName(), R.layout.widget_day_balance);

            // Seconds are not part of this text; they go to txvBalanceSeconds, which shows only
            // while a checkpoint is open.
            rvwDayBalance.setTextViewText(
                R.id.txvBalance,
                String.format("%02d:%02d", hours, minutes)
            );
            // Zero counts as positive, so an exact balance gets the positive icon and green tint.
            ImageViewUtil.setImageViewResource(
                getApplicationContext(),
                rvwDayBalance,
                R.id.imgSignal,
                fullSeconds >= 0 ? R.drawable.ic_positive : R.drawable.ic_negative
            );
            rvwDayBalance.setInt(
                R.id.imgSignal,
                "setColorFilter",
                ContextCompat.getColor(getApplicationContext(), fullSeconds >= 0 ? R.color.green : R.color.red)
            );
            rvwDayBalance.setTextViewText(
                R.id.txvTitle,
                getString(R.string.dayBalance)
            );
            rvwDayBalance.setViewVisibility(
                R.id.txvBalanceSeconds,
                hasOpenCheckpoint ? View.VISIBLE : View.GONE
            );
            // The seconds text is set even when hidden, so it is current the moment the view
            // becomes visible.
            rvwDayBalance.setTextViewText(
                R.id.txvBalanceSeconds,
                String.format(":%02d", seconds)
            );
            rvwDayBalance.setOnClickPendingIntent(
                R.id.layoutMain,
                PendingIntent.getActivity(this, 0, new Intent(this, DayBalanceWidgetActivity.class), PendingIntent.FLAG_UPDATE_CURRENT)
            );

            ComponentName cwg = new ComponentName(this, DayBalanceWidget.class);
            AppWidgetManager awm = AppWidgetManager.getInstance(this);
            awm.updateAppWidget(cwg, rvwDayBalance);

            // With no open checkpoint the value stays the same, so one redraw is enough; a reload
            // or screen-on starts ticking again for another.
            if (!hasOpenCheckpoint)
                stopTicking();
        }

        /**
         * Broadcasts ACTION_RESET so a running service reloads; a cancelled PendingIntent is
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
            Settings.registerOnSharedPreferenceChangeListener(this);
            Settings.applyTheme();

            // Screen-on broadcasts reach only receivers registered at runtime; onDestroy removes
            // this one.
            registerReceiver(actionReceiver, actionFilter);

            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    return handleTickMessage(msg);
                }
            });

            // Ticking is not started here; DayBalanceLoadTask starts it in onPostExecute, after
            // the loaded values are in place.
            loadBalance();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            Settings.unregisterOnSharedPreferenceChangeListener(this);
            unregisterReceiver(actionReceiver);
            // Interrupts and releases the tick thread so it stops posting to the handler.
            stopTicking();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A ClockSync change reloads the balance; other keys are ignored.
            if (key.equals("ClockSync"))
                loadBalance();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Each start request, such as a widget update, reloads the balance.
            loadBalance();

            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        private class DayBalanceLoadTask extends AsyncTask<Context, Void, Void> {
            /**
             * Results stay on the task and are copied to the service only in onPostExecute, on the
             * main thread, so a tick never pairs a new time with an old balance.
             */
            private long loadedCheckpointTime;
            private int loadedBalanceMinutes;

            @Override
            protected Void doInBackground(Context... params) {

                // Ticking pauses during the load; onPostExecute restarts it.
                stopTicking();

                CheckpointDAO checkpointDAO = new CheckpointDAO(params[0]).open();
                DayDAO dayDAO = new DayDAO(checkpointDAO);
                Calendar now = DateUtil.now();

                // When the DAO's isYesterdayYet check holds for the current time, the previous
                // calendar day is used; otherwise the day Settings.toBaseDay maps the current time
                // to is used.
                if (checkpointDAO.isYesterdayYet(now.getTime())) {
                    now.add(Calendar.DAY_OF_MONTH, -1);
                }
                else {
                    now.setTime(Settings.toBaseDay(now.getTime()));
                }

                List<Checkpoint>
                    checkpointList = checkpointDAO.selectByDay(now.getTime());
                Day
                    day = dayDAO.selectByDay(now.getTime());
                // An odd count makes the last checkpoint the open one; for example, 3 entries make
                // the third open, while 2 or 0 leave none open.
                Checkpoint
                    lastCheckpoint = ((checkpointList.size() % 2) == 1) ? (checkpointList.get(checkpointList.size() - 1)) : (null);

                loadedCheckpointTime = (lastCheckpoint != null) ? (lastCheckpoint.getDateWithTolerance().getTime()) : (-1);
                // getBalance receives whether a checkpoint is open; with no Day record the balance
                // is 0.
                loadedBalanceMinutes = (day != null) ? (day.getBalance(true, loadedCheckpointTime != -1L)) : (0);

                checkpointDAO.close();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                lastCheckpointTime = loadedCheckpointTime;
                balanceMinutes = loadedBalanceMinutes;

                // Starting here, after both fields are set, means the next tick renders the fresh
                // values.
                startTicking();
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

    static {
        // Turned on when the provider class loads, so AppCompat can inflate vector drawables from
        // resources in this process.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}

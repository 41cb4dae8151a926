/*
 * Keeps a home-screen widget showing a status color based on how many checkpoints are stored for
 * the working day. The provider only starts or stops CheckpointSmallWidgetService. The service
 * counts checkpoints on a background AsyncTask, then posts an empty message to a Handler built in
 * onCreate. That Handler's callback rebuilds the RemoteViews on the main thread. A count runs on
 * create, on every start command, and when the screen turns on, the user unlocks, or reset()
 * broadcasts ACTION_RESET. onCreate must have assigned the static handler before any count
 * finishes.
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
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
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

public class CheckpointSmallWidget extends AppWidgetProvider {

    public CheckpointSmallWidget() {
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        // Stopping the service when the last widget instance is removed also unregisters its
        // receiver through onDestroy.
        Intent intent = new Intent(context, CheckpointSmallWidgetService.class);
        context.stopService(intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        Intent intent = new Intent(context, CheckpointSmallWidgetService.class);
        // From Android O on, a service started this way must call startForeground shortly after
        // starting, which onCreate does.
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

        // Every update request restarts the same service; if it is already running, only
        // onStartCommand runs, and that reloads the count.
        Intent intent = new Intent(context, CheckpointSmallWidgetService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    public static final class CheckpointSmallWidgetService extends BaseService {

        /**
         * The reset Intent names no component, so only receivers registered at runtime with
         * actionFilter pick it up.
         */
        public static final String ACTION_RESET = "br.com.example.ponto.widget.checkpointsmall.action.RESET";

        /**
         * Static, so one handler serves the process; each onCreate replaces it, and the count task
         * posts through it when done.
         */
        private static Handler handler;
        private static final IntentFilter actionFilter = new IntentFilter();

        /**
         * Written by CheckpointCountTask on its background thread and read by updateWidgetViews on
         * the main thread.
         */
        private int checkpointCount;

        private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // All three actions lead to a fresh count; this widget has no clock, so there is
                // no ticking to resume.
                if (ACTION_RESET.equals(action) || Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action))
                    loadCheckpointCount();
            }
        };

        public CheckpointSmallWidgetService() {
        }

        private boolean handleUpdateMessage(Message msg) {
            updateWidgetViews();

            return true;
        }

        private void loadCheckpointCount() {
            new CheckpointCountTask().execute(getApplicationContext());
        }

        @SuppressLint("NewApi")
        private void updateWidgetViews() {
            RemoteViews rvwClock = new RemoteViews(getPackageName(), R.layout.widget_checkpoint_small);

            rvwClock.setOnClickPendingIntent(
                R.id.btnCheckpoint,
                PendingIntent.getActivity(this, 0, new Intent(this, CheckpointWidgetActivity.class), 0)
            );
            // A count of 0 gives the disabled color, an even count green, an odd count red; for
            // example, 3 checkpoints yield red and 4 yield green.
            rvwClock.setInt(
                R.id.imgStatus,
                "setImageResource",
                checkpointCount == 0 ? R.color.disabled : checkpointCount % 2 == 0 ? R.color.green : R.color.red
            );

            ComponentName cwg = new ComponentName(this, CheckpointSmallWidget.class);
            AppWidgetManager awm = AppWidgetManager.getInstance(this);
            // Updating by ComponentName pushes the same views to every placed instance of this
            // provider.
            awm.updateAppWidget(cwg, rvwClock);
        }

        /**
         * Asks a running service to recount by broadcast; if the PendingIntent was cancelled, the
         * exception is reported through MainApplication instead of thrown.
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

            // Settings must be ready before the count task calls Settings.toBaseDay.
            Settings.init(this);

            // Screen-on broadcasts reach only receivers registered at runtime, so the filter is
            // registered here and removed in onDestroy.
            registerReceiver(actionReceiver, actionFilter);

            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    return handleUpdateMessage(msg);
                }
            });

            loadCheckpointCount();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            unregisterReceiver(actionReceiver);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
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

                checkpointCount = checkpointDAO.countByDay(now.getTime());

                checkpointDAO.close();

                // Posting to the handler moves the view update onto the main thread.
                handler.sendEmptyMessage(0);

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

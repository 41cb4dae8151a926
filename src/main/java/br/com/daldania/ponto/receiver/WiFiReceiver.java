package br.com.daldania.ponto.receiver;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.activity.PermissionActivity;
import br.com.daldania.ponto.activity.SaveCheckpointActivity;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dao.SpecialCheckpointDAO;
import br.com.daldania.ponto.enums.NotificationType;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.model.TaskResult;
import br.com.daldania.ponto.task.CustomAsyncTask;
import br.com.daldania.ponto.task.NotificationTask;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.NotificationUtil;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.ToastUtil;
import br.com.daldania.ponto.widget.CheckpointSmallWidget;
import br.com.daldania.ponto.widget.CheckpointWidget;
import br.com.daldania.ponto.widget.DayBalanceWidget;
import br.com.daldania.ponto.widget.TotalBalanceWidget;

import java.util.Calendar;
import java.util.List;

/**
 * Turns Wi-Fi connect and disconnect events on configured networks into checkpoints. A foreground
 * service registers this receiver for Wi-Fi state and network broadcasts. On each broadcast, the
 * day's checkpoint count decides whether a connection or a disconnection may record, using parity,
 * and a shared last-handled time filters repeated broadcasts. A new record either saves a
 * checkpoint and notifies, or, if it follows a blank-description checkpoint within the erase
 * tolerance, deletes that checkpoint instead. Deletion refreshes the widgets, shows a toast,
 * notifies and logs an analytics event.
 */
public class WiFiReceiver extends AbstractBroadcastReceiver {

    @SuppressWarnings("unchecked")
    private void registerCheckpoint(Context context, List<Checkpoint> checkpoints) {
        Checkpoint checkpoint = new Checkpoint();
        checkpoint.setDate(DateUtil.now().getTime(), true);
        checkpoint.setOrigin("WiFi");
        boolean remove = false;
        final Checkpoint last;
        // With no checkpoints that day, there is nothing to undo, so the new checkpoint is always
        // saved.
        if (checkpoints.isEmpty()) {
            last = null;
        } else {
            // Minutes are whole minutes since the epoch, taken by integer division. The difference
            // therefore counts minute boundaries crossed: 08:00:59 and 08:01:00 differ by 1.
            long newDateMMTotal = checkpoint.getDate().getTime() / (60 * 1000);
            last = checkpoints.get(checkpoints.size() - 1);
            // Only a checkpoint with no description, or a blank one, can be erased, so any record
            // the user annotated is kept.
            if (last.getDescription() == null || last.getDescription().trim().length() == 0) {
                long lastDateMMTotal = last.getDate().getTime() / (60 * 1000);
                long mm = newDateMMTotal - lastDateMMTotal;
                long tolerance = Settings.getWiFiToleranceToErase();
                // A tolerance of 0 turns erasing off, and a negative mm (last checkpoint in the
                // future) never erases. Example: last at 08:00, now 08:04, tolerance 5 gives mm 4,
                // so the last checkpoint is removed rather than a new one added.
                remove = (tolerance > 0) && (mm >= 0) && (mm <= tolerance);
            }
        }
        if (remove) {
            new RemoveCheckpointTask(context).executeSafe(last);
        } else {
            // The callback runs after the external save task and reports whether the saved
            // checkpoint counted as an entry or an exit, with its HH:MM time, and an edit action
            // for it.
            new SaveCheckpointActivity.ExternalSaveCheckpointTask(context, false, true, () -> {
                Intent pendingIntent = new Intent(context, MainActivity.class);
                NotificationUtil.create(
                        context,
                        context.getString(checkpoint.isInput() ? R.string.wiFiConnected : R.string.wiFiDisconnected),
                        context.getString(checkpoint.isInput() ? R.string.inputRegistered : R.string.outputRegistered,
                                checkpoint.getDate(DateUtil.CustomStyle.HHMM)),
                        pendingIntent,
                        NotificationType.AUTOMATIC,
                        NotificationUtil.getNormalActionsForEdit(context, checkpoint),
                        null);
            }).executeSafe(checkpoint);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Settings.isWiFiAutoCheckpointEnabled()) {
                context.startForegroundService(
                        new Intent(context, WiFiMonitorService.class));
            } else {
                context.stopService(
                        new Intent(context, WiFiMonitorService.class));
            }
        }
    }

    @SuppressLint("MissingPermission")
    @SuppressWarnings({"deprecation", "unchecked"})
    @Override
    protected void doInBackground(Context context, Intent intent) {
        // Everything is skipped while Wi-Fi auto checkpoint is off, including updating the last
        // connected SSID.
        if (Settings.isWiFiAutoCheckpointEnabled()) {
            CheckpointDAO dao = new CheckpointDAO(context).open();
            Calendar date = DateUtil.now();
            // Picks the working day to check. Either the previous calendar day, when the DAO
            // reports yesterday's day is still running, or the base day that settings derive from
            // now.
            if (dao.isYesterdayYet(date.getTime())) {
                date.add(Calendar.DAY_OF_MONTH, -1);
            } else {
                date.setTime(Settings.toBaseDay(date.getTime()));
            }
            List<Checkpoint> checkpoints = dao.selectByDay(date.getTime());
            dao.close();

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo currentWifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;

            // Transitional states such as enabling, disabling or unknown are ignored, so only
            // settled on or off states can record.
            if (wifiManager != null && (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ||
                    wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED)) {

                long millis = System.currentTimeMillis();
                long lastMillis = Settings.getWiFiLastTime();

                // Connected means Wi-Fi is on and the supplicant is in any state other than
                // DISCONNECTED. Every other case, Wi-Fi off included, is handled as a
                // disconnection.
                if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED
                        && currentWifiInfo != null && currentWifiInfo.getSupplicantState() != SupplicantState.DISCONNECTED) {
                    String ssid = currentWifiInfo.getSSID();
                    // A null SSID or the placeholder for an unreadable SSID leads to the
                    // permission branch instead.
                    if (ssid != null && !ssid.equals("<unknown ssid>")) {
                        // The SSID is stored before the checks because the disconnect branch can
                        // no longer read it from the connection info.
                        Settings.setWiFiLastConnectedSSID(ssid);
                        // An even count means the next checkpoint is an entry, so a connection
                        // only records then. The 3-second window on the shared last time keeps
                        // broadcasts that arrive close together from registering twice. The SSID
                        // must match either configured network.
                        if (checkpoints.size() % 2 == 0 && (Math.abs(millis - lastMillis) > 3000) &&
                                (ssid.equals(Settings.getWiFiSSID(true)) || ssid.equals(Settings.getWiFiSSID(false)))) {
                            Settings.setWiFiLastTime(millis);
                            registerCheckpoint(context, checkpoints);
                        }
                    } else {
                        // Without location permission, the SSID cannot be read. The notification
                        // opens this app's system details screen so the permission can be granted,
                        // and it is rate-limited by the same 3-second window.
                        if (!PermissionActivity.checkLocationPermission(context)) {
                            if (Math.abs(millis - lastMillis) > 3000) {
                                Settings.setWiFiLastTime(millis);
                                NotificationUtil.create(context,
                                        context.getString(R.string.wiFiConnected),
                                        context.getString(R.string.canNotGetSSID),
                                        new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                                                .setData(Uri.fromParts("package", "br.com.daldania.ponto", null)),
                                        NotificationType.AUTOMATIC);
                            }
                        }
                    }
                } else {
                    // The network's name is gone after a disconnect, so the SSID saved on
                    // connection is the one matched against the configured networks.
                    String ssid = Settings.getWiFiLastConnectedSSID();
                    // An odd count means an entry is open, so only then can a disconnection record
                    // an exit.
                    if (checkpoints.size() % 2 == 1 && (Math.abs(millis - lastMillis) > 3000) &&
                            (ssid.equals(Settings.getWiFiSSID(true)) || ssid.equals(Settings.getWiFiSSID(false)))) {
                        // Clearing the stored SSID means later disconnect broadcasts cannot match
                        // a network until a new connection stores one again.
                        Settings.setWiFiLastConnectedSSID(null);
                        Settings.setWiFiLastTime(millis);
                        registerCheckpoint(context, checkpoints);
                    }
                }
            }
        }
    }

    /**
     * Deletes a checkpoint in the background and, on success, refreshes every widget and tells the
     * user the short connection or disconnection was undone.
     */
    private class RemoveCheckpointTask extends CustomAsyncTask<Checkpoint, Void, TaskResult<Checkpoint>> {

        public RemoveCheckpointTask(Context context) {
            super(context);
        }

        @SafeVarargs
        @Override
        protected final TaskResult<Checkpoint> onBackgroundExecute(Checkpoint... entities) {
            try {
                Checkpoint checkpoint = entities[0];
                CheckpointDAO dao = new CheckpointDAO(getContext()).open();
                SpecialCheckpointDAO specialCheckpointDAO = new SpecialCheckpointDAO(dao);
                if (checkpoint instanceof SpecialCheckpoint) {
                    specialCheckpointDAO.delete(checkpoint.getId());
                } else {
                    dao.delete(checkpoint.getId());
                }
                dao.close();
                // Scheduled notifications are recomputed because removing a checkpoint changes the
                // day's state.
                NotificationTask.execute(getContext(), true);
                return new TaskResult<>(checkpoint);
            } catch (Exception e) {
                return new TaskResult<>(e);
            }
        }

        @Override
        protected void onAfterExecute(TaskResult<Checkpoint> result, boolean success) {
            // Nothing is shown when the deletion failed.
            if (!result.hasError()) {
                Context context = getContext();

                // Atualiza os widgets
                CheckpointWidget.CheckpointWidgetService.reset(context);
                CheckpointSmallWidget.CheckpointSmallWidgetService.reset(context);
                DayBalanceWidget.DayBalanceWidgetService.reset(context);
                TotalBalanceWidget.TotalBalanceWidgetService.reset(context);

                // Mensagem na tela
                ToastUtil.show(context, context.getString(R.string.registerCleared), Toast.LENGTH_LONG);

                // Notificação
                Intent pendingIntent = new Intent(context, MainActivity.class);
                // The title is inverted relative to the removed record. A removed entry means the
                // network dropped again within the tolerance, so the title says disconnected, plus
                // a less-than-N-minutes suffix. A tolerance above 1 uses the plural wording;
                // otherwise the single-minute wording is used.
                NotificationUtil.create(context,
                        context.getString((result.getValue().isInput() ? R.string.wiFiDisconnected : R.string.wiFiConnected)) + " " +
                        (Settings.getWiFiToleranceToErase() > 1
                                ? context.getString(R.string.lessThenSomeMinutes, Settings.getWiFiToleranceToErase())
                                : context.getString(R.string.lessThenOneMinute))
                        ,
                        context.getString((result.getValue().isInput() ? R.string.entranceRegisterErased : R.string.leaveRegisterErased),
                                result.getValue().getDate(DateUtil.CustomStyle.HHMM)),
                        pendingIntent,
                        NotificationType.AUTOMATIC);

                // Analytics
                MainApplication.sendEvent("Checkpoint", "Remove_WiFi", result.getValue().getEventLog());
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.O)
    public static final class WiFiMonitorService extends BaseService {

        private BroadcastReceiver receiver;

        @Override
        public void onCreate() {
            super.onCreate();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The notification id comes from the MainApplication class hash, so it stays the
                // same across starts of this service.
                startForeground(MainApplication.class.hashCode(),
                        NotificationUtil.createBackgroundServiceNotification(this));
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // The receiver is created per service instance, so onDestroy must unregister this same
            // object.
            receiver = new WiFiReceiver();
            registerReceiver(receiver, filter);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            unregisterReceiver(receiver);
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Returning null means the service cannot be bound and runs only while it is started.
            return null;
        }

    }

}

/*
 * Handles the interval-time broadcast in two independent steps. When automatic interval is on and
 * not static, it builds a checkpoint for now, or for a configured minute of the day, and hands it
 * to the external save task. Then, when the interval alert is enabled, it posts a notification
 * whose text, type and actions depend on whether automatic interval is on.
 */
package br.com.daldania.ponto.receiver;

import android.content.Context;
import android.content.Intent;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.activity.SaveCheckpointActivity;
import br.com.daldania.ponto.enums.NotificationType;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.NotificationUtil;
import br.com.daldania.ponto.util.Settings;

import java.util.Calendar;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class TimeToIntervalReceiver extends AbstractBroadcastReceiver {

    @SuppressWarnings("unchecked")
    @Override
    protected void doInBackground(final Context context, Intent intent) {
        // The automatic save does not depend on the alert setting checked below, so a checkpoint
        // can be saved with no notification shown.
        if (Settings.isAutomaticInterval() && !Settings.isAutomaticIntervalStatic()) {
            Calendar date = DateUtil.now();
            int mm = Settings.toMinutes(Settings.getTimeToIntervalPreview());
            // A zero preview keeps the current time. Any other value moves the date to midnight
            // plus mm minutes and keeps the current seconds. For example, if toMinutes yields 750,
            // the checkpoint lands at 12:30 today.
            if (mm != 0) {
                date.set(Calendar.HOUR_OF_DAY, 0);
                date.set(Calendar.MINUTE, 0);
                date.add(Calendar.MINUTE, mm);
            }
            Checkpoint checkpoint = new Checkpoint();
            checkpoint.setDate(date.getTime(), true);
            checkpoint.setDescription(context.getString(R.string.automaticallyRegistered));
            checkpoint.setOrigin("AutomaticInterval");
            new SaveCheckpointActivity.ExternalSaveCheckpointTask(context, true, true, null)
                    .executeSafe(checkpoint);
        }
        if (Settings.isTimeToIntervalEnabled()) {
            Intent pendingIntent = new Intent(context, MainActivity.class);
            // With automatic interval on, the notification only reports the automatic record and
            // has no actions. Otherwise it is an alarm with an empty body and register-now actions
            // for phone and wearable.
            NotificationUtil.create(context,
                    context.getString(R.string.timeToInterval),
                    Settings.isAutomaticInterval() ? context.getString(R.string.automaticallyRegistered) : "",
                    pendingIntent,
                    Settings.isAutomaticInterval() ? NotificationType.AUTOMATIC : NotificationType.ALARM,
                    !Settings.isAutomaticInterval() ? NotificationUtil.getNormalActionsForRegisterNow(context) : null,
                    !Settings.isAutomaticInterval() ? NotificationUtil.getWearableActionsForRegisterNow(context) : null);
        }
    }
}

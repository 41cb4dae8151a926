/*
 * Posts an advance alarm notification for the interval time when the interval alert is enabled.
 * The notification says how many minutes remain and offers register-now actions on phone and
 * wearable; tapping it opens the main screen.
 */
package br.com.daldania.ponto.receiver;

import android.content.Context;
import android.content.Intent;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.enums.NotificationType;
import br.com.daldania.ponto.util.NotificationUtil;
import br.com.daldania.ponto.util.Settings;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class TimeToIntervalWithToleranceReceiver extends AbstractBroadcastReceiver {

    @Override
    protected void doInBackground(Context context, Intent intent) {
        if (Settings.isTimeToIntervalEnabled()) {
            Intent pendingIntent = new Intent(context, MainActivity.class);
            // A diff of 1 or less, including zero or negative values, gets the single-minute text.
            // Larger values are formatted into the plural text, so 5 produces the some-minutes
            // string with 5.
            int diff = Settings.getTimeToIntervalDiffInMinutes();
            NotificationUtil.create(context,
                    context.getString(R.string.timeToInterval),
                    diff > 1 ? context.getString(R.string.someMinutesFromNow, diff) : context.getString(R.string.oneMinuteFromNow),
                    pendingIntent,
                    NotificationType.ALARM,
                    NotificationUtil.getNormalActionsForRegisterNow(context),
                    NotificationUtil.getWearableActionsForRegisterNow(context));
        }
    }
}

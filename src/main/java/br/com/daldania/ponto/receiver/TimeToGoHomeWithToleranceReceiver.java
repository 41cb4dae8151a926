/*
 * Posts an alarm-type notification that going-home time is near, with the remaining minutes taken
 * from Settings. It is posted only when the time-to-go-home setting is enabled. It carries the
 * same register-now phone and wearable actions as the on-time notice.
 */
package br.com.daldania.ponto.receiver;

import android.content.Context;
import android.content.Intent;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.enums.NotificationType;
import br.com.daldania.ponto.util.NotificationUtil;
import br.com.daldania.ponto.util.Settings;

public class TimeToGoHomeWithToleranceReceiver extends AbstractBroadcastReceiver {

    @Override
    protected void doInBackground(Context context, Intent intent) {
        if (Settings.isTimeToGoHomeEnabled()) {
            Intent i = new Intent(context, MainActivity.class);
            int diff = Settings.getTimeToGoHomeDiffInMinutes();
            // A diff above 1 uses the plural text with the number, e.g. 15 gives the "minutes from
            // now" text with 15. A diff of 1 or less, including 0 or negative, uses the one-minute
            // text.
            String text = diff > 1 ? context.getString(R.string.someMinutesFromNow, diff) : context.getString(R.string.oneMinuteFromNow);
            NotificationUtil.create(context,
                    context.getString(R.string.timeToGoHome),
                    text,
                    i, NotificationType.ALARM,
                    NotificationUtil.getNormalActionsForRegisterNow(context),
                    NotificationUtil.getWearableActionsForRegisterNow(context));
        }
    }
}

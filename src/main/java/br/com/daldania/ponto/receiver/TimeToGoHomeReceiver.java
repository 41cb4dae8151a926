/*
 * Posts an alarm-type notification that it is time to go home, only when that setting is enabled.
 * Tapping it opens MainActivity. It carries register-now actions for the phone and for wearables.
 */
package br.com.daldania.ponto.receiver;

import android.content.Context;
import android.content.Intent;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.enums.NotificationType;
import br.com.daldania.ponto.util.NotificationUtil;
import br.com.daldania.ponto.util.Settings;

public class TimeToGoHomeReceiver extends AbstractBroadcastReceiver {

    @Override
    protected void doInBackground(Context context, Intent intent) {
        if (Settings.isTimeToGoHomeEnabled()) {
            Intent i = new Intent(context, MainActivity.class);

            // ALARM type, unlike the reminder receivers, plus the two action sets built by
            // NotificationUtil.
            NotificationUtil.create(context,
                    context.getString(R.string.timeToGoHome),
                    context.getString(R.string.timeToGoHomeDescription),
                    i, NotificationType.ALARM,
                    NotificationUtil.getNormalActionsForRegisterNow(context),
                    NotificationUtil.getWearableActionsForRegisterNow(context));
        }
    }
}

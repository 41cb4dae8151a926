/*
 * Posts the start-of-work alarm notification, with register-now actions for phone and wearable,
 * when the start alert setting is enabled. The intent's contents are not read.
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
public class TimeToStartReceiver extends AbstractBroadcastReceiver {

    @Override
    protected void doInBackground(Context context, Intent intent) {
        // The setting is read when the broadcast is delivered, so a broadcast arriving after the
        // alert is turned off does nothing.
        if (Settings.isTimeToStartEnabled()) {
            // Tapping the notification opens the main screen.
            Intent pendingIntent = new Intent(context, MainActivity.class);
            NotificationUtil.create(context,
                    context.getString(R.string.timeToStart),
                    context.getString(R.string.timeToStartDescription),
                    pendingIntent,
                    NotificationType.ALARM,
                    NotificationUtil.getNormalActionsForRegisterNow(context),
                    NotificationUtil.getWearableActionsForRegisterNow(context));
        }
    }
}

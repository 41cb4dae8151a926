/*
 * Posts a reminder notification saying the maximum work shift was exceeded. Tapping it opens
 * MainActivity. Nothing is posted when the setting is disabled. The base class runs this off the
 * main thread.
 */
package br.com.daldania.ponto.receiver;

import android.content.Context;
import android.content.Intent;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.enums.NotificationType;
import br.com.daldania.ponto.util.NotificationUtil;
import br.com.daldania.ponto.util.Settings;

public class MaximumWorkShiftExceededReceiver extends AbstractBroadcastReceiver {

    @Override
    protected void doInBackground(Context context, Intent intent) {
        if (Settings.isMaximumWorkShiftExceededEnabled()) {
            // Tap target of the notification.
            Intent i = new Intent(context, MainActivity.class);

            NotificationUtil.create(context,
                    context.getString(R.string.maximumWorkShift),
                    context.getString(R.string.maximumWorkShiftExceeded),
                    i, NotificationType.REMINDER);
        }
    }
}

/*
 * Posts a reminder that the maximum workload will be exceeded soon, with the remaining minutes
 * taken from Settings. Tapping it opens MainActivity. It is posted only when the workload setting
 * is enabled.
 */
package br.com.daldania.ponto.receiver;

import android.content.Context;
import android.content.Intent;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.enums.NotificationType;
import br.com.daldania.ponto.util.NotificationUtil;
import br.com.daldania.ponto.util.Settings;

public class MaximumWorkloadExceededWithToleranceReceiver extends AbstractBroadcastReceiver {

    @Override
    protected void doInBackground(Context context, Intent intent) {
        if (Settings.isMaximumWorkloadExceededEnabled()) {
            Intent i = new Intent(context, MainActivity.class);
            int diff = Settings.getMaximumWorkloadExceededDiffInMinutes();
            // A diff above 1 uses the plural text with the number, e.g. 5 gives the "minutes from
            // now" text with 5. A diff of 1 or less, including 0 or negative, uses the one-minute
            // text.
            String text = diff > 1 ? context.getString(R.string.someMinutesFromNow, diff) : context.getString(R.string.oneMinuteFromNow);
            NotificationUtil.create(context,
                    context.getString(R.string.maximumWorkload),
                    text,
                    i, NotificationType.REMINDER);
        }
    }
}

/*
 * Posts a reminder that the total balance is positive, only when that setting is enabled. Tapping
 * it opens MainActivity. It runs in the background through the base class.
 */
package br.com.daldania.ponto.receiver;

import android.content.Context;
import android.content.Intent;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.enums.NotificationType;
import br.com.daldania.ponto.util.NotificationUtil;
import br.com.daldania.ponto.util.Settings;

public class PositiveBalanceReceiver extends AbstractBroadcastReceiver {

    @Override
    protected void doInBackground(Context context, Intent intent) {
        if (Settings.isPositiveBalanceEnabled()) {
            Intent i = new Intent(context, MainActivity.class);

            // An empty body, so only the title is shown.
            NotificationUtil.create(context,
                    context.getString(R.string.positiveTotalBalance),
                    "",
                    i, NotificationType.REMINDER);
        }
    }
}

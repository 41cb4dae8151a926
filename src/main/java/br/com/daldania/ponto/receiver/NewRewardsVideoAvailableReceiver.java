/*
 * Posts a reminder that a new reward is available. It is not gated by any setting. Tapping it
 * opens MainActivity.
 */
package br.com.daldania.ponto.receiver;

import android.content.Context;
import android.content.Intent;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.enums.NotificationType;
import br.com.daldania.ponto.util.NotificationUtil;

public class NewRewardsVideoAvailableReceiver extends AbstractBroadcastReceiver {

    @Override
    protected void doInBackground(Context context, Intent intent) {
        // Carries the rewards navigation id under the "itemId" extra.
        Intent i = new Intent(context, MainActivity.class).putExtra("itemId", R.id.nav_rewards);
        NotificationUtil.create(context,
                context.getString(R.string.newRewardAvailable),
                context.getString(R.string.waitTimeFinished),
                i, NotificationType.REMINDER);
    }
}

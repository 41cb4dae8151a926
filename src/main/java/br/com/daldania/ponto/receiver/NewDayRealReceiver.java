/*
 * Consumes one reward point, passing false, on the background thread supplied by the base class.
 */
package br.com.daldania.ponto.receiver;

import android.content.Context;
import android.content.Intent;

import br.com.daldania.ponto.util.RewardsUtil;

public class NewDayRealReceiver extends AbstractBroadcastReceiver {

    @Override
    protected void doInBackground(Context context, Intent intent) {
        RewardsUtil.consumeOnePoint(false);
    }
}

/*
 * Handles a new day. It resets the four widget services, consumes a reward point, runs the balance
 * reset and then the notification task, all in the background. The reset result is kept in a field
 * so onPostExecute, on the main thread, can finish the reset with it.
 */
package br.com.daldania.ponto.receiver;

import android.content.Context;
import android.content.Intent;

import br.com.daldania.ponto.task.NotificationTask;
import br.com.daldania.ponto.task.ResetBalanceTask;
import br.com.daldania.ponto.util.RewardsUtil;
import br.com.daldania.ponto.widget.CheckpointSmallWidget;
import br.com.daldania.ponto.widget.CheckpointWidget;
import br.com.daldania.ponto.widget.DayBalanceWidget;
import br.com.daldania.ponto.widget.TotalBalanceWidget;

public class NewDayVirtualReceiver extends AbstractBroadcastReceiver {

    /**
     * Carries state from doInBackground to onPostExecute. AsyncTask runs the background step
     * first, so both are set before they are read.
     */
    private Context context;
    private boolean resetBalanceSucceeded;

    @Override
    protected void doInBackground(Context context, Intent intent) {
        this.context = context;

        CheckpointWidget.CheckpointWidgetService.reset(context);
        CheckpointSmallWidget.CheckpointSmallWidgetService.reset(context);
        DayBalanceWidget.DayBalanceWidgetService.reset(context);
        TotalBalanceWidget.TotalBalanceWidgetService.reset(context);

        RewardsUtil.consumeOnePoint(false);

        // Captured before the notification task runs and passed to ResetBalanceTask.finish
        // afterwards.
        resetBalanceSucceeded = ResetBalanceTask.execute(context);
        NotificationTask.execute(context, true);
    }

    @Override
    protected void onPostExecute() {
        ResetBalanceTask.finish(context, resetBalanceSucceeded);
    }
}

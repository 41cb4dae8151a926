/*
 * After boot, off the main thread: refreshes the time zone, runs the notification task, then
 * initialises the Wi-Fi receiver, in that order.
 */
package br.com.daldania.ponto.receiver;

import android.content.Context;
import android.content.Intent;

import br.com.daldania.ponto.task.NotificationTask;
import br.com.daldania.ponto.util.DateUtil;

public class BootReceiver extends AbstractBroadcastReceiver {

    @Override
    protected void doInBackground(Context context, Intent intent) {
        DateUtil.refreshTimeZone();
        NotificationTask.execute(context, true);
        WiFiReceiver.init(context);
    }
}

/*
 * Forwards each broadcast to a nested job service. The service checks whether automatic backup is
 * enabled for today's weekday. If it is, a background task generates a backup, uploads it only
 * when generation succeeds, and then stops the service.
 */
package br.com.daldania.ponto.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import java.util.Calendar;

import br.com.daldania.ponto.backup.BackupService;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.Settings;

public class BackupReceiver extends BroadcastReceiver {

    public static class BackupReceiverService extends AbstractIntentService {

        @Override
        protected void handleCommand(@NonNull Intent intent) {
            // The weekday comes from DateUtil.now() as a Calendar.DAY_OF_WEEK value, SUNDAY (1)
            // through SATURDAY (7).
            if(Settings.isAutomaticBackupEnabled(DateUtil.now().get(Calendar.DAY_OF_WEEK))) {
                new BackupTask().execute();
            }
        }

        private class BackupTask extends AsyncTask<Void, Void, Void> {
            private BackupService backupService;

            BackupTask() {
                // Created on the calling thread with the application context, before the task
                // executes.
                backupService = new BackupService(getApplicationContext());
            }

            @Override
            protected Void doInBackground(Void... params) {
                if(backupService.generate()) {
                    // Upload runs only after generate() reports success, and is passed false.
                    backupService.upload(false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result){
                // Runs on the main thread after the backup work finishes.
                stopSelf();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AbstractIntentService.enqueueWork(context, BackupReceiverService.class, intent);
    }
}

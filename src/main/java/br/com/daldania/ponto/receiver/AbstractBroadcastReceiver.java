/*
 * Moves subclass work off the main thread. onReceive calls goAsync and starts a task that first
 * initialises Settings, then applies the locale to the context, then calls the subclass's
 * doInBackground. The optional onPostExecute hook runs on the main thread, and after it the
 * pending result is finished, which ends the broadcast.
 */
package br.com.daldania.ponto.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import br.com.daldania.ponto.util.LocaleManager;
import br.com.daldania.ponto.util.Settings;

public abstract class AbstractBroadcastReceiver extends BroadcastReceiver {

    private class AsyncReceiverTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final Intent intent;
        private final PendingResult pendingResult;

        public AsyncReceiverTask(Context context, Intent intent, PendingResult result) {
            this.context = context;
            this.intent = intent;
            this.pendingResult = result;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            Settings.init(context);

            // Subclasses receive the locale-applied context; Settings is initialised with the raw
            // one first.
            Context context = LocaleManager.setLocale(this.context);
            AbstractBroadcastReceiver.this.doInBackground(context, intent);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            AbstractBroadcastReceiver.this.onPostExecute();

            // Runs after the hook; until finish() is called the broadcast stays pending.
            pendingResult.finish();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync() has to be called inside onReceive to keep the broadcast alive after this
        // method returns.
        new AsyncReceiverTask(context, intent, goAsync()).execute();
    }

    protected abstract void doInBackground(Context context, Intent intent);
    protected void onPostExecute() {}
}

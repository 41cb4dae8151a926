/*
 * A JobIntentService base that initialises Settings with the service itself before passing each
 * intent to the subclass's handleCommand.
 */
package br.com.daldania.ponto.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import br.com.daldania.ponto.util.Settings;

public abstract class AbstractIntentService extends JobIntentService {

    public static void enqueueWork(@NonNull Context context, @NonNull Class c, @NonNull Intent intent) {
        // The class's hashCode is the job id, so every enqueue for the same service class uses the
        // same id.
        JobIntentService.enqueueWork(context, new ComponentName(context, c), c.hashCode(), intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Settings.init(AbstractIntentService.this);

        handleCommand(intent);
    }

    protected abstract void handleCommand(@NonNull Intent intent);
}

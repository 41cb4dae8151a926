/*
 * WorkManager worker that performs an automatic upload and reports failure when upload returns
 * false.
 */
package br.com.daldania.ponto.backup;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import br.com.daldania.ponto.util.Settings;

public class BackupUploadWorker extends Worker {

    public BackupUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Settings.init(getApplicationContext());
        boolean success = new BackupService(getApplicationContext()).upload(true);
        // Returning failure rather than retry means WorkManager does not rerun this request,
        // though upload leaves its pending flag set.
        return success ? Result.success() : Result.failure();
    }

}

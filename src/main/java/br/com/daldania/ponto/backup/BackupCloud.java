/*
 * Contract every cloud storage back end implements: connecting and disconnecting from an Activity,
 * checking login, sending and fetching a single file by folder name, and listing remote photos.
 * Two default methods build on these: an asynchronous login check and an upload that retries.
 */
package br.com.daldania.ponto.backup;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import br.com.daldania.ponto.stream.ProgressOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface BackupCloud {

    void connect(Activity activity);

    void disconnect(Activity activity);

    void getFile(Context context, String folderName, File file, ProgressOutputStream.Listener errorListener) throws IOException;

    String getName();

    boolean isLogged(Context context);

    /**
     * Runs isLogged off the UI thread and hands its answer to the callback on the UI thread.
     */
    default void isLoggedAsync(final Context context, final IsLoggedCallback callback) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return isLogged(context);
            }

            @Override
            protected void onPostExecute(Boolean response) {
                callback.response(response);
            }
        };
        task.execute();
    }

    List<PhotoFile> listPhotos(Context context);

    void sendFile(Context context, String folderName, File file);

    /**
     * tries counts retries after the first attempt, with no pause between attempts. With tries=2
     * there are three failing calls, the third throwing because 2<2 is false; tries=0 means one
     * attempt. The last error is wrapped in BackupCloudException.
     */
    default void sendFile(Context context, String folderName, File file, int tries) {
        int failures = 0;
        while (true) {
            try {
                sendFile(context, folderName, file);
                return;
            } catch (Exception e) {
                if (failures < tries) failures++; else throw new BackupCloudException(e.getMessage(), e);
            }
        }
    }

}

package br.com.daldania.ponto.backup;

import android.app.Activity;
import android.content.Context;

import br.com.daldania.ponto.stream.ProgressOutputStream;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A cloud target for backups. getName() is the server key stored with each photo upload record, so
 * it must stay the same for a provider.
 */
public interface BackupCloud {

    void connect(Activity activity);

    void disconnect(Activity activity);

    void getFile(Context context, String folderName, File file, ProgressOutputStream.Listener errorListener) throws IOException;

    String getName();

    boolean isLogged(Context context);

    void isLoggedAsync(Context context, IsLoggedCallback callback);

    List<PhotoFile> listPhotos(Context context);

    void sendFile(Context context, String folderName, File file);

    /**
     * Retrying form of sendFile. tries bounds how many times a failed send is repeated.
     */
    default void sendFile(Context context, String folderName, File file, int tries) {
        int tryer = 0;
        while (true) {
            try {
                sendFile(context, folderName, file);
                return;
            } catch (Exception e) {
                if (tryer < tries) tryer++; else throw new BackupCloudException(e.getMessage(), e);
            }
        }
    }

}

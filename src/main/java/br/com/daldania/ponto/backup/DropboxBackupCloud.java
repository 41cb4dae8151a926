/*
 * Dropbox implementation of BackupCloud, authenticated by an OAuth2 access token stored in
 * Settings. Each operation builds a new client from that token, and with no token stored it does
 * nothing or reports not logged in. Uploads are skipped when Dropbox's content hash matches the
 * local one. For .txt files, the remote version is first saved under a timestamped name when it is
 * more than 100 bytes larger than the local file. connect starts authorization, and
 * finishAuthentication, called once the flow returns, stores the resulting token.
 */
package br.com.daldania.ponto.backup;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.stream.ProgressOutputStream;
import br.com.daldania.ponto.util.FileUtil;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.Utility;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DropboxBackupCloud implements BackupCloud {

    /**
     * Used to build names for the saved copies, stamped from year down to second.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());

    private String normalizeFolderPath(String folder) {
        // A null or blank folder becomes "/". "photos" becomes "/photos/", and " /a " becomes
        // "/a/".
        String path = "/";
        if (folder != null && !folder.trim().isEmpty()) {
            path = folder.trim();
            if (!path.startsWith("/")) path = "/" + path;
            if (!path.endsWith("/")) path += "/";
        }
        return path;
    }
    
    private DbxClientV2 createClient() {
        String accessToken = Settings.getDropboxOAuth2AccessToken();
        if (accessToken != null && accessToken.length() > 0) {
            // The client allows up to three automatic retries on retryable errors.
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("pontofacil")
                    .withAutoRetryEnabled(3)
                    .build();
            return new DbxClientV2(requestConfig, accessToken);
        }
        return null;
    }

    /**
     * Any DbxException, file-not-found included, is returned as null, so callers treat the file as
     * missing.
     */
    private DbxDownloader<FileMetadata> getDownloader(DbxClientV2 client, String fullPath) {
        try {
            return client.files().download(fullPath);
        } catch (DbxException e) {
            return null;
        }
    }
    
    @Override
    public void connect(Activity activity) {
        Auth.startOAuth2Authentication(activity, "YOUR_DROPBOX_APP_KEY");
    }

    @Override
    public void disconnect(Activity activity) {
        final DbxClientV2 client = createClient();
        if (client != null) {
            // The token is revoked on a background thread, and the local token is cleared straight
            // away whether or not revocation succeeds.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        client.auth().tokenRevoke();
                    } catch (DbxException ignored) {
                    }
                    return null;
                }
            }.execute();
        }
        Settings.setDropboxOAuth2AccessToken(null);
    }

    public boolean finishAuthentication() {
        // Returns null until the authorization flow has completed.
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            Settings.setDropboxOAuth2AccessToken(accessToken);
            return true;
        }
        return false;
    }

    @Override
    public void getFile(Context context, String folderName, File file, final ProgressOutputStream.Listener errorListener) throws IOException {
        DbxClientV2 client = createClient();
        // With no token stored, the method returns without writing to file.
        if (client != null) {
            try {
                String fullPath = normalizeFolderPath(folderName) + file.getName();
                DbxDownloader<FileMetadata> downloader = getDownloader(client, fullPath);
                if (downloader != null) {
                    try {
                        // The remote size from the metadata lets ProgressOutputStream report
                        // progress against the total.
                        long sizeInBytes = downloader.getResult().getSize();
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                            downloader.download(new ProgressOutputStream(sizeInBytes, out, errorListener));
                        } finally {
                            out.close();
                        }
                    } finally {
                        downloader.close();
                    }
                } else {
                    // A missing file and a failed download request both end up reported as file
                    // not found.
                    throw new BackupCloudException(context.getString(R.string.fileNotFound, file.getName()));
                }
            } catch (DbxException e) {
                throw new BackupCloudException(e);
            }
        }
    }
    
    @Override
    public boolean isLogged(Context context) {
        boolean isLogged = false;
        DbxClientV2 client = createClient();
        if (client != null) {
            try {
                // Makes a network request, which is why isLoggedAsync exists for UI callers. Any
                // failure, such as no network or a revoked token, counts as not logged in, and the
                // result is stored in Settings on every call.
                isLogged = client.users().getCurrentAccount() != null;
            } catch (DbxException ignored) {
            }
        }
        Settings.setDropboxLogged(isLogged);
        return isLogged;
    }
    
    @Override
    public List<PhotoFile> listPhotos(Context context) {
        List<PhotoFile> photoFiles = new ArrayList<>();
        try {
            DbxClientV2 client = createClient();
            if (client != null) {
                // Lists "/photos" recursively page by page, keeping entries whose name ends with
                // ".jpg", case-sensitive. Paths are lower-cased, and non-file entries get a null
                // hash.
                ListFolderResult result = client.files().listFolderBuilder("/photos").withRecursive(true).start();
                while (true) {
                    for (Metadata metadata : result.getEntries()) {
                        if (metadata.getName().endsWith(".jpg")) {
                            String contentHash = metadata instanceof FileMetadata ? ((FileMetadata) metadata).getContentHash() : null;
                            photoFiles.add(new PhotoFile(metadata.getPathLower(), null, contentHash));
                        }
                    }
                    if (!result.getHasMore()) break;
                    result = client.files().listFolderContinue(result.getCursor());
                }
            }
        } catch (DbxException e) {
        }
        return photoFiles;
    }

    @Override
    public void sendFile(Context context, String folderName, File file) {
        try {
            DbxClientV2 client = createClient();
            if (client != null) {
                folderName = normalizeFolderPath(folderName);
                DbxDownloader<FileMetadata> downloader;
                FileMetadata metadata = null;
                String fullPath = folderName + file.getName();
                boolean makeBackupOfDifferences = file.getName().endsWith(".txt");
                // The download request is opened only to read metadata. The body is read only when
                // a copy is needed, and the downloader is closed on every exit path.
                if ((downloader = getDownloader(client, fullPath)) != null) metadata = downloader.getResult();
                if (metadata != null) {
                    String apiHash = metadata.getContentHash();
                    String localHash = Utility.contentHash(file);
                    // Hashes are compared case-insensitively. When they are equal, nothing is
                    // uploaded.
                    if (apiHash != null && apiHash.equalsIgnoreCase(localHash)) {
                        downloader.close();
                        return;
                    }
                    if (makeBackupOfDifferences) {
                        try {
                            // With a remote size of 5000, a local file of 4800 bytes keeps a copy
                            // because 5000 > 4900, and a local file of 4950 does not.
                            if (metadata.getSize() > file.length() + 100) {
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                // The whole remote file is buffered in memory before being
                                // uploaded under the stamped name.
                                downloader.download(out);
                                out.close();
                                String fileName = FileUtil.getFileName(file.getName());
                                String fileExtension = FileUtil.getFileExtension(file.getName());
                                InputStream in = new ByteArrayInputStream(out.toByteArray());
                                client.files().uploadBuilder(folderName + String.format("%s_%s%s", fileName, dateFormat.format(new Date()), fileExtension)).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
                                in.close();
                            }
                        } catch (Exception e) {
                            // Any failure while keeping the copy aborts the upload, so the remote
                            // file is not overwritten.
                            throw sneakyThrow(e);
                        }
                    }
                }
                if (downloader != null) downloader.close();
                InputStream in = new FileInputStream(file);
                try {
                    client.files().uploadBuilder(folderName + file.getName()).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
                } finally {
                    in.close();
                }
            }
        } catch (DbxException e) {
            // Dropbox errors are wrapped in BackupCloudException. Other exceptions, including
            // IOException, propagate unchanged, so the retrying sendFile catches both kinds.
            throw new BackupCloudException(e);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String getName() {
        return "Dropbox";
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The RuntimeException return type is never produced. It only lets callers write "throw
        // sneakyThrow(e)" so the compiler treats that path as ending.
        throw (T) throwable;
    }
}

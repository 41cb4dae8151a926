/*
 * Stores backup files and photos in the user's Google Drive through the Drive REST client. Each
 * operation that talks to Drive builds a new client from the last signed-in account with
 * createClient, and a null client makes it return without any remote call. Folder paths are
 * resolved one segment at a time from the Drive root by getFolderId, which uses find to look up
 * one name under one parent. sendFile creates or updates a file and skips it when the MD5 already
 * matches, getFile downloads one, and listPhotos walks the photos tree page by page.
 * connect(Activity) opens the sign-in screen, and the connect overload taking the result,
 * disconnect and isLogged keep the logged flag in Settings.
 */
package br.com.daldania.ponto.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.stream.ProgressOutputStream;
import br.com.daldania.ponto.util.FileUtil;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.Utility;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Google Drive backend. It signs in with Google Sign-In for the drive.file scope and keeps the
 * backup in the Drive root, photos under "photos". With no signed-in account most operations
 * return without doing anything.
 */
public class GoogleDriveBackupCloud implements BackupCloud {

    /**
     * Drive's MIME type for folders: getFolderId creates folders with it, and listPhotos uses it
     * to decide which entries to descend into.
     */
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    /**
     * Timestamp for copies of overwritten text files, as DropboxBackupCloud names them.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());

    /**
     * Asks for the email and the drive.file scope, which limits access to files this app created
     * or opened; createClient checks for this same scope.
     */
    private GoogleSignInOptions createSignInOptions() {
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .build();
    }

    /**
     * Returns null when no account has signed in with the Drive scope, and callers treat that as
     * not connected.
     */
    private Drive createClient(Context context) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        // An account with no Android Account object, or one that has not granted drive.file,
        // cannot authorise Drive calls, so both count as not connected.
        if (account == null || account.getAccount() == null || !GoogleSignIn.hasPermissions(account, new Scope(DriveScopes.DRIVE_FILE))) {
            return null;
        }
        // The credential fetches OAuth tokens for the selected account when a request runs, and
        // only for the drive.file scope.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(account.getAccount());
        // A new transport and client are built on every call, so nothing is kept between
        // operations.
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName(context.getPackageName())
                .build();
    }

    /**
     * The file or folder called name in the folder parentId, or null when there is none.
     */
    private com.google.api.services.drive.model.File find(Drive drive, String parentId, String name) throws IOException {
        // Backslashes are escaped before quotes so the backslash added in front of a quote is not
        // doubled; for example it's.txt becomes name = 'it\'s.txt'. Trashed files are left out.
        List<com.google.api.services.drive.model.File> files = drive.files().list()
                .setQ("'" + parentId + "' in parents and name = '" + name.replace("\\", "\\\\").replace("'", "\\'") + "' and trashed = false")
                .setFields("files(id, name, mimeType, md5Checksum, size)")
                .execute().getFiles();
        // Drive allows several files with the same name in one folder; the first one listed is
        // used, and an empty list gives null.
        return files.isEmpty() ? null : files.get(0);
    }

    /**
     * Walks a folder path such as "/photos/2020/03/05" from the Drive root. A null or blank folder
     * is the root. A missing folder is created when create is set, otherwise the result is null.
     */
    private String getFolderId(Drive drive, String folderName, boolean create) throws IOException {
        // The alias root stands for the top of the user's My Drive in queries and parent lists.
        String folderId = "root";
        // Empty segments from leading, doubled or trailing slashes are skipped, so
        // "/photos//2020/" walks photos and then 2020; each segment is trimmed before the lookup.
        for (String name : (folderName != null ? folderName : "").split("/")) {
            if (name.trim().isEmpty()) continue;
            com.google.api.services.drive.model.File folder = find(drive, folderId, name.trim());
            // A lookup-only walk stops at the first missing folder, so getFile and listPhotos
            // never create folders.
            if (folder == null && !create) return null;
            if (folder == null) {
                // Only the id is requested back, since the next segment needs nothing else.
                folder = drive.files().create(new com.google.api.services.drive.model.File().setName(name.trim())
                        .setMimeType(FOLDER_MIME_TYPE).setParents(Collections.singletonList(folderId))).setFields("id").execute();
            }
            folderId = folder.getId();
        }
        return folderId;
    }

    @Override
    public void connect(Activity activity) {
        // The sign-in result comes back to the activity under REQUEST_CODE_GOOGLE_DRIVE.
        activity.startActivityForResult(GoogleSignIn.getClient(activity, createSignInOptions()).getSignInIntent(), MainActivity.REQUEST_CODE_GOOGLE_DRIVE);
    }

    /**
     * Call with the result of the sign-in started by connect(Activity). The task it reads is
     * already complete.
     */
    public void connect(Activity activity, Intent data) {
        // Records only whether sign-in succeeded; whether the drive.file scope was granted is
        // checked later by createClient.
        Settings.setGoogleDriveLogged(GoogleSignIn.getSignedInAccountFromIntent(data).isSuccessful());
    }

    @Override
    public void disconnect(Activity activity) {
        // Sign-out is not awaited and the flag is cleared at once; unlike disconnectAsync, the
        // app's granted access is not revoked.
        GoogleSignIn.getClient(activity, createSignInOptions()).signOut();
        Settings.setGoogleDriveLogged(false);
    }

    /**
     * Revokes the access (Play services runs it off the UI thread), then checks the state again
     * and reports it to the callback.
     */
    public void disconnectAsync(final Activity activity, final IsLoggedCallback callback) {
        // The listener is tied to the activity, so it is dropped if the activity stops before the
        // revoke completes and the callback then never runs.
        GoogleSignIn.getClient(activity, createSignInOptions()).revokeAccess()
                .addOnCompleteListener(activity, task -> isLoggedAsync(activity, callback));
    }

    @Override
    public void getFile(Context context, String folderName, File file, ProgressOutputStream.Listener errorListener) throws IOException {
        // With no connected account the method returns without touching the local file.
        Drive drive = createClient(context);
        if (drive != null) {
            // A missing folder and a missing file end in the same not-found error.
            String folderId = getFolderId(drive, folderName, false);
            com.google.api.services.drive.model.File remote = folderId != null ? find(drive, folderId, file.getName()) : null;
            if (remote == null) {
                throw new BackupCloudException(context.getString(R.string.fileNotFound, file.getName()));
            }
            // The local file is truncated when opened, before the download starts, and the stream
            // is closed whether the download succeeds or throws.
            try (OutputStream out = new FileOutputStream(file)) {
                // The size comes from find's field list and is passed to ProgressOutputStream with
                // the listener.
                drive.files().get(remote.getId()).executeMediaAndDownloadTo(new ProgressOutputStream(remote.getSize(), out, errorListener));
            }
        }
    }

    @Override
    public boolean isLogged(Context context) {
        boolean isLogged = false;
        Drive drive = createClient(context);
        if (drive != null) {
            try {
                // One request to the about endpoint shows whether the token still works; any
                // IOException, from a revoked grant or from no network, leaves isLogged false.
                isLogged = drive.about().get().setFields("user").execute() != null;
            } catch (IOException ignored) {
            }
        }
        // The flag is stored whatever the outcome, so a failed check also clears it.
        Settings.setGoogleDriveLogged(isLogged);
        return isLogged;
    }

    @Override
    public List<PhotoFile> listPhotos(Context context) {
        List<PhotoFile> photoFiles = new ArrayList<>();
        // An IOException anywhere, including halfway through the recursion, returns the photos
        // collected until then.
        try {
            Drive drive = createClient(context);
            // Without a photos folder there is nothing to list, and the folder is not created.
            String folderId = drive != null ? getFolderId(drive, "photos", false) : null;
            if (folderId != null) {
                // Paths start with "/photos" so they line up with local paths under the storage
                // root.
                listPhotos(drive, folderId, "/photos", photoFiles);
            }
        } catch (IOException e) {
        }
        return photoFiles;
    }

    /**
     * Adds every .jpg under the folder, recursively, with its path relative to the storage root.
     */
    private void listPhotos(Drive drive, String folderId, String path, List<PhotoFile> photoFiles) throws IOException {
        // Pages are followed until a response has no nextPageToken; the first request goes out
        // with a null token.
        String pageToken = null;
        do {
            FileList result = drive.files().list()
                    .setQ("'" + folderId + "' in parents and trashed = false")
                    .setFields("nextPageToken, files(id, name, mimeType, md5Checksum)")
                    .setPageToken(pageToken)
                    .execute();
            for (com.google.api.services.drive.model.File remote : result.getFiles()) {
                if (FOLDER_MIME_TYPE.equals(remote.getMimeType())) {
                    // Subfolders are walked depth-first with their names appended, so a file in
                    // photos/2020/03 gets a path starting "/photos/2020/03/".
                    listPhotos(drive, remote.getId(), path + "/" + remote.getName(), photoFiles);
                } else if (remote.getName().endsWith(".jpg")) {
                    // Only names ending in lower-case ".jpg" get here; the MD5 is set and the
                    // content hash left null, so PhotoFile.equals compares by MD5.
                    photoFiles.add(new PhotoFile(path + "/" + remote.getName(), remote.getMd5Checksum(), null));
                }
            }
            pageToken = result.getNextPageToken();
        } while (pageToken != null);
    }

    @Override
    public void sendFile(Context context, String folderName, File file) {
        Drive drive = createClient(context);
        if (drive != null) {
            try {
                // Uploading creates any missing folder along the path.
                String folderId = getFolderId(drive, folderName, true);
                com.google.api.services.drive.model.File remote = find(drive, folderId, file.getName());
                // The MIME type is guessed from the extension and is null for an unknown one.
                FileContent content = new FileContent(URLConnection.guessContentTypeFromName(file.getName()), file);
                // A new file is created inside the resolved folder and nothing else is checked.
                if (remote == null) {
                    drive.files().create(new com.google.api.services.drive.model.File().setName(file.getName())
                            .setParents(Collections.singletonList(folderId)), content).execute();
                    return;
                }
                // An existing file whose MD5 equals the local one is not uploaded again; a null
                // remote MD5 never skips.
                if (remote.getMd5Checksum() != null && remote.getMd5Checksum().equalsIgnoreCase(Utility.md5(file))) {
                    return;
                }
                // For .txt files a remote over 100 bytes larger is first copied under a
                // timestamped name, so larger data is not lost.
                if (file.getName().endsWith(".txt") && remote.getSize() != null && remote.getSize() > file.length() + 100) {
                    try {
                        // The copy name is the base name, an underscore and the timestamp, then
                        // the extension, each as FileUtil returns them.
                        String copyName = String.format("%s_%s%s", FileUtil.getFileName(file.getName()), dateFormat.format(new Date()), FileUtil.getFileExtension(file.getName()));
                        // The copy is made before the update, so a failure here aborts the upload
                        // and the remote content stays as it was.
                        drive.files().copy(remote.getId(), new com.google.api.services.drive.model.File().setName(copyName)).execute();
                    } catch (IOException e) {
                        throw new BackupCloudException(e);
                    }
                }
                // Only new content is sent, so the file keeps its id, name and parents.
                drive.files().update(remote.getId(), null, content).execute();
            } catch (IOException e) {
                // Any Drive failure is rethrown unchecked as BackupCloudException.
                throw new BackupCloudException(e);
            }
        }
    }

    @Override
    public String getName() {
        return "Google Drive";
    }
}

/*
 * Produces the local backup file and sends it, with the photos, to each cloud back end that is
 * logged in. The two phases are linked through Settings flags and WorkManager. generateIfNecessary
 * starts a background GenerateBackupTask, which calls generate to write backup.txt and mark an
 * upload as pending, then enqueues BackupUploadWorker, which calls upload. upload sends backup.txt
 * to each logged-in cloud with retries, then walks the photo tree. It sends a photo only when its
 * modification time differs from the one PhotoUploadDAO recorded for that server. Static fields
 * shared by all instances throttle generation.
 */
package br.com.daldania.ponto.backup;

import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.dao.PhotoUploadDAO;
import br.com.daldania.ponto.enums.NotificationType;
import br.com.daldania.ponto.fragment.BackupFragment;
import br.com.daldania.ponto.listener.ProgressListenerAdapter;
import br.com.daldania.ponto.model.PhotoUpload;
import br.com.daldania.ponto.task.CustomAsyncTask;
import br.com.daldania.ponto.util.FileUtil;
import br.com.daldania.ponto.util.NotificationUtil;
import br.com.daldania.ponto.util.Settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BackupService {

    private final Context context;
    /**
     * Opened at the start of upload and closed in its finally block. uploadPhotosRecursively needs
     * it open, so it is reached only through upload.
     */
    private PhotoUploadDAO photoUploadDAO;
    /**
     * Static, so every instance, including the one inside GenerateBackupTask, shares the 30-second
     * throttle.
     */
    private static long lastGenerateTime;
    /**
     * Written by the background task thread and read by generateIfNecessary on the caller's
     * thread, hence volatile.
     */
    private static volatile boolean generating;
    /**
     * Set in upload before the photo walk and used to turn absolute paths into paths relative to
     * FileUtil's root.
     */
    private String rootPath;

    public BackupService(Context context) {
        this.context = context;
    }

    private void cancelPendingUpload() {
        WorkManager workManager = WorkManager.getInstance(this.context);
        // Drops any upload queued earlier, so it does not run while backup.txt is being rewritten.
        workManager.cancelAllWorkByTag("BackupUploadWorker");
        workManager.pruneWork();
    }

    private void enqueueUploadIfPending() {
        // An upload is queued only when one is pending and automatic backup is enabled. Otherwise
        // the pending flag is cleared, so disabling automatic backup discards the pending upload.
        if (Settings.isAutomaticBackupPendingOnlyUpload() && Settings.isAutomaticBackupEnabled()) {
            OneTimeWorkRequest backupUploadWorkRequest = new OneTimeWorkRequest.Builder(BackupUploadWorker.class).addTag("BackupUploadWorker").build();
            // A unique name with REPLACE keeps at most one queued upload, and a newer request
            // supersedes the older one.
            WorkManager.getInstance(this.context).enqueueUniqueWork("BackupUploadWorker", ExistingWorkPolicy.REPLACE, backupUploadWorkRequest);
        } else {
            Settings.setAutomaticBackupPendingOnlyUpload(false);
        }
    }

    private int uploadPhotosRecursively(List<BackupCloud> backupCloudList, File[] photos) {
        int count = 0;
        if (photos != null && photos.length > 0) {
            for (File photo : photos) {
                if (photo.isDirectory()) {
                    count += uploadPhotosRecursively(backupCloudList, FileUtil.listPhotos(photo));
                } else {
                    // The key is the path relative to the root. For example, root "/r" and photo
                    // "/r/photos/a.jpg" give "/photos/a.jpg", and that key is stored separately
                    // for each server name.
                    String file = photo.getAbsolutePath().substring(this.rootPath.length());
                    boolean uploadDone = false;
                    for (BackupCloud backupCloud : backupCloudList) {
                        PhotoUpload photoUpload = this.photoUploadDAO.selectByFileAndServer(file, backupCloud.getName());
                        // Any difference in modification time triggers a resend, not only a newer
                        // one.
                        if (photoUpload == null || photoUpload.getLastModified() != photo.lastModified()) {
                            if (photoUpload == null) {
                                photoUpload = new PhotoUpload();
                                photoUpload.setFile(file);
                                photoUpload.setServer(backupCloud.getName());
                            }
                            // This is the single-attempt sendFile, so a failure ends the whole
                            // walk and upload's catch counts an error. Photos already recorded are
                            // skipped on the next run.
                            backupCloud.sendFile(this.context, photo.getParentFile().getAbsolutePath().substring(this.rootPath.length()), photo);
                            photoUpload.setLastModified(photo.lastModified());
                            this.photoUploadDAO.insertOrUpdate(photoUpload);
                            uploadDone = true;
                        }
                    }
                    // Counted once per photo, even when it went to both clouds.
                    if (uploadDone) {
                        ++count;
                    }
                }
            }
        }
        return count;
    }

    public boolean generate() {
        try {
            // Set inside the try, so the finally block always clears it, even on an early return.
            generating = true;
            
            cancelPendingUpload();
            // Set before writing and cleared only after a successful rename, so a failed or
            // interrupted generation is retried by generateIfNecessary.
            Settings.setAutomaticBackupPendingGeneration(true);
            
            Intent intent = new Intent(this.context, MainActivity.class);

            try {
                File backupFile = FileUtil.getFile("backup.txt_temp");
                // Writing to a temp file and renaming it afterwards means backup.txt is replaced
                // only by a complete file.
                BackupFragment.CreateBackupTask.execute(this.context, backupFile, new ProgressListenerAdapter()); //Create on temp file first
                File backupFileToRename = FileUtil.getFile("backup.txt"); 
                if (!backupFile.renameTo(backupFileToRename)) //Then keep on backup.txt
                    throw new IOException("Could not rename " + backupFile.getName() + " to " + backupFileToRename.getName());
                FileUtil.getFile("automático.txt").deleteOnExit();
                // The upload is marked pending before the generation flag is cleared, so at least
                // one of the two flags is set at every point.
                Settings.setAutomaticBackupPendingOnlyUpload(true);
                Settings.setAutomaticBackupPendingGeneration(false);
            } catch (Exception e) {
                // The cause's message is preferred because wrapped exceptions carry the detail in
                // their cause.
                String error = this.context.getString(R.string.error) + " " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
                NotificationUtil.create(this.context, "Backup", error, intent, NotificationType.SILENT_NOTICE);
                MainApplication.sendException(e);
                return false;
            }

        } finally {
            generating = false;
        }

        return true;
    }

    public void generateIfNecessary() {
        if (Settings.isAutomaticBackupPendingGeneration() && Settings.isAutomaticBackupEnabled()) {
            // Calls at t=0 s and t=20 s start only one task, and a call at t=31 s starts another.
            // lastGenerateTime is set before the task runs, so rapid calls are blocked even before
            // generating becomes true.
            if (!generating && (System.currentTimeMillis() - lastGenerateTime) > TimeUnit.SECONDS.toMillis(30)) {
                lastGenerateTime = System.currentTimeMillis();
                new GenerateBackupTask(this.context).executeSafe();
            }
        } else {
            // With nothing to generate, or automatic backup off, the flag is cleared and control
            // moves straight to the upload check.
            Settings.setAutomaticBackupPendingGeneration(false);
            enqueueUploadIfPending();
        }
    }

    public boolean upload(boolean automatic) {
        // Marked pending at the start and cleared only after success, so a failed upload stays
        // pending for enqueueUploadIfPending.
        Settings.setAutomaticBackupPendingOnlyUpload(true);
        Intent intent = new Intent(this.context, MainActivity.class);
        this.photoUploadDAO = new PhotoUploadDAO(context).open();

        try {
            BackupCloud googleDriveBackupCloud = new GoogleDriveBackupCloud();
            BackupCloud dropboxBackupCloud = new DropboxBackupCloud();
            StringBuilder sb = new StringBuilder();
            List<BackupCloud> backupCloudList = new ArrayList<>();
            if (googleDriveBackupCloud.isLogged(this.context)) {
                // Names are joined with " e " for the notification text, for example "Google Drive
                // e Dropbox" when both are logged in.
                sb.append(sb.length() > 0 ? " e " : "").append("Google Drive");
                backupCloudList.add(googleDriveBackupCloud);
            }
            if (dropboxBackupCloud.isLogged(this.context)) {
                sb.append(sb.length() > 0 ? " e " : "").append("Dropbox");
                backupCloudList.add(dropboxBackupCloud);
            }
            File backupFile = FileUtil.getFile("backup.txt");
            // With no cloud logged in, only a local-backup notice is shown, and the run still
            // counts as a success that clears the pending flag.
            if (!backupCloudList.isEmpty()) {
                for (BackupCloud backupCloud : backupCloudList) {
                    // A null folder sends the file to the cloud's root folder. With 10 retries,
                    // each cloud gets up to 11 attempts.
                    backupCloud.sendFile(this.context,null, backupFile, 10);
                }
                this.rootPath = FileUtil.getRoot().getAbsolutePath();
                int photosUploaded = uploadPhotosRecursively(backupCloudList, FileUtil.listPhotos(null));
                if (!automatic && Settings.isBackupNotificationEnabled())
                    NotificationUtil.create(this.context, this.context.getString(R.string.backupIn, sb.toString()), this.context.getString(R.string.backupGeneratedSuccessfully) + (photosUploaded > 0 ? this.context.getString(R.string.photosSent, photosUploaded) : ""), intent, NotificationType.SILENT_NOTICE);
            } else {
                if (!automatic && Settings.isBackupNotificationEnabled())
                    NotificationUtil.create(this.context, this.context.getString(R.string.backupLocal), this.context.getString(R.string.backupGeneratedSuccessfully), intent, NotificationType.SILENT_NOTICE);
            }

            Settings.setAutomaticBackupPendingOnlyUpload(false);
            Settings.setAutomaticBackupErrorCount(0);

        } catch (Exception e) {
            // The error count persists across runs and is reset only on success. The notification
            // appears once more than 10 failures in a row have accumulated.
            int errorCount = Settings.getAutomaticBackupErrorCount() + 1;
            Settings.setAutomaticBackupErrorCount(errorCount);
            if (errorCount > 10)
                NotificationUtil.create(this.context, "Backup", this.context.getString(R.string.automaticBackupError), intent, NotificationType.SILENT_NOTICE);
            MainApplication.sendException(e);
            return false;
        } finally {
            this.photoUploadDAO.close();
        }

        return true;
    }

    /**
     * Runs generate in the background, then calls enqueueUploadIfPending whatever the result. An
     * upload is queued only if the pending-upload flag is set, either by a successful generate or
     * left over from an earlier failed upload.
     */
    private static class GenerateBackupTask extends CustomAsyncTask<Void, Void, Void> {

        private BackupService service;
        
        public GenerateBackupTask(Context context) {
            super(context);
            this.service = new BackupService(context);
        }

        @Override
        protected void onAfterExecute(Void result, boolean success) {
            this.service.enqueueUploadIfPending();
        }

        @Override
        protected Void onBackgroundExecute(Void... params) {
            this.service.generate();
            return null;
        }
        
    };
}

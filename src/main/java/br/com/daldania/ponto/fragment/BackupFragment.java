/*
 * Shows the backup text files in a list and runs each backup operation as a CustomAsyncTask
 * subclass: writing a local backup, uploading it and the photo folder to each connected cloud,
 * downloading a backup and its photos from one cloud, restoring a file, and listing, deleting and
 * renaming files. CreateBackupTask.execute writes the format that RestoreBackupTask parses. That
 * format is a block of 'Key value' preference lines between ###PREFERENCES markers, then one
 * semicolon-separated line per checkpoint or special checkpoint in date order. Upload and download
 * share PhotoUpload records, keyed by relative path and cloud name, that hold each photo's
 * last-modified time. Confirmation dialogs start the tasks, and tasks that change the files call
 * loadBackupList to refill the adapter. The selection action mode and the floating menu swap
 * visibility as rows are selected.
 */
package br.com.daldania.ponto.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.adapter.FileAdapter;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.backup.BackupCloud;
import br.com.daldania.ponto.backup.BackupCloudException;
import br.com.daldania.ponto.backup.BackupUtil;
import br.com.daldania.ponto.backup.DropboxBackupCloud;
import br.com.daldania.ponto.backup.GoogleDriveBackupCloud;
import br.com.daldania.ponto.backup.PhotoFile;
import br.com.daldania.ponto.callback.CustomActionModeCallback;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dao.DayDAO;
import br.com.daldania.ponto.dao.MonthDAO;
import br.com.daldania.ponto.dao.PhotoUploadDAO;
import br.com.daldania.ponto.dao.SpecialCheckpointDAO;
import br.com.daldania.ponto.dialog.CustomAlertDialogBuilder;
import br.com.daldania.ponto.dialog.RenameDialogFragment;
import br.com.daldania.ponto.exception.ConflictException;
import br.com.daldania.ponto.exception.DuplicatedException;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.listener.OnContextMenuClickListener;
import br.com.daldania.ponto.listener.OnItemClickListener;
import br.com.daldania.ponto.listener.ProgressListener;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.PhotoUpload;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.model.TaskResult;
import br.com.daldania.ponto.task.CustomAsyncTask;
import br.com.daldania.ponto.ui.EmptyRecyclerView;
import br.com.daldania.ponto.ui.SimpleDividerItemDecoration;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.FileUtil;
import br.com.daldania.ponto.util.ImageViewUtil;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.ToastUtil;
import br.com.daldania.ponto.util.Utility;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment is its own click, item, context-menu and dialog listener. The nested tasks read and
 * write the fields declared at the end of the class, such as adapter, actionMode and renameDialog.
 */
public class BackupFragment extends TrackerFragment implements View.OnClickListener, OnItemClickListener,
                                                               OnContextMenuClickListener, NoticeDialogListener {


   /**
    * Holds the user's answer about photos that already exist locally. NONE means the user has not
    * been asked yet in this run. Once YES or NO comes from the dialog, it decides every later
    * existing photo of the same download.
    */
   private enum OverwriteChoice {
      NONE, NO, YES;

   }


   /**
    * Downloads backup.txt from the chosen cloud, then every photo that cloud lists, in three
    * progress steps. Step one shows a percentage for the backup file, step two an indeterminate
    * bar while listing, and step three a count of photos. On success it refreshes the list and
    * offers to restore the downloaded file.
    */
   public class DownloadBackupTask extends CustomAsyncTask<Void, Integer, TaskResult<File>> {


      /**
       * The cloud chosen in the download dialog. Every request of this task goes to it, and its
       * name is the server key of the PhotoUpload records written here.
       */
      private final BackupCloud cloud;

      /**
       * Opened only when the cloud lists at least one photo, and closed in a finally block as soon
       * as downloadPhotos returns or throws.
       */
      private PhotoUploadDAO uploadDao;

      /**
       * Set to false by onCancel. It is volatile because the background photo loop reads it
       * between photos. onAfterExecute shows nothing once it is false.
       */
      private volatile boolean running = true;

      /**
       * Lives for the whole task, so the answer given for the first existing photo also decides
       * all later ones.
       */
      private OverwriteChoice overwriteChoice = OverwriteChoice.NONE;

      /**
       * The absolute storage root, cut from the front of local paths to get the relative form used
       * as remote folder and record key. For example '<root>/photos/a.jpg' becomes
       * '/photos/a.jpg'.
       */
      private String rootPath;

      /**
       * Photos handled so far, reset to zero before step three. It is shown against a max equal to
       * the listed photo count.
       */
      private int processedCount;


      public DownloadBackupTask(Activity activity, BackupCloud cloud) {
         super(activity, 1, true);
         this.cloud = cloud;
      }

      @Override
      protected void onBeforeExecute() {
         // The screen stays on for the whole run and is released in onAfterExecute. The bar starts
         // determinate with max 100 because step one reports a percentage.
         Utility.enableKeepScreenOn(mActivity);
         setProgressMessage(R.string.downloadingBackupStep1of3);
         setProgressIndeterminate(false);
         setProgressMax(100);
      }

      @Override
      protected void onCancel() {
         // Only flips the flag. A cloud call already in progress still finishes, and the photo
         // loop and onAfterExecute check the flag afterwards.
         running = false;
      }

      @Override
      protected TaskResult<File> onBackgroundExecute(Void... args) {
         // Any exception, including the disconnected-cloud one thrown below, is returned as a
         // TaskResult error rather than propagated, so onAfterExecute reports it.
         try {
            // The name is fixed, so every download replaces the same local backup.txt that
            // UploadBackupTask also writes.
            File f = FileUtil.getFile("backup.txt");
            // Connectivity is checked before the login, so a connection problem is reported in
            // place of the disconnected message. Whatever checkConnections throws ends the task in
            // the catch below.
            BackupUtil.checkConnections(getContext());
            if (!cloud.isLogged(getContext())) {
               throw new BackupCloudException(getString(R.string.cloudDisconnected, cloud.getName()));
            }
            // A null folder fetches the backup file itself, while photos pass their relative
            // parent folder. The callback turns byte counts into the step-one percentage.
            cloud.getFile(getContext(), null, f, this::publishDownloadProgress);
            // mActivity is copied into a local once. UI updates are posted only while that
            // activity exists and is not finishing.
            final Activity activity = mActivity;
            List<PhotoFile> photos;
            int count;
            if (activity != null && !activity.isFinishing()) {
               activity.runOnUiThread(this::showListingStep);
            }
            // With zero photos, step three is skipped and the upload DAO is never opened.
            photos = cloud.listPhotos(getContext());
            count = photos.size();
            if (count > 0) {
               processedCount = 0;
               rootPath = FileUtil.getRoot().getAbsolutePath();
               if (activity != null && !activity.isFinishing()) {
                  activity.runOnUiThread(() -> showPhotosStep(count));
               }
               uploadDao = new PhotoUploadDAO(getContext()).open();
               try {
                  downloadPhotos(photos);
               } finally {
                  uploadDao.close();
               }
            }
            // The file is returned even when a cancel stopped the photo loop early. onAfterExecute
            // then ignores it because running is false.
            return new TaskResult<>(f);
         } catch (Exception e) {
            return new TaskResult<>(e);
         }
      }

      @Override
      protected void onAfterExecute(TaskResult<File> result, boolean success) {
         // The keep-screen-on flag is released before the checks, so it is cleared after errors
         // and cancels too.
         Utility.disableKeepScreenOn(mActivity);
         // success comes from CustomAsyncTask and running from onCancel. Both must be true for any
         // toast or dialog to appear.
         if (success && running) {
            if (result.hasError()) {
               Exception e = result.getException();
               // The toast joins the error label, a space and the exception message. When the
               // message is null, the label appears alone.
               ToastUtil.show(getContext(),
                              getContext().getString(R.string.error) +
                              (e.getMessage() != null ? " " + e.getMessage() : ""), Toast.LENGTH_SHORT);
               MainApplication.sendException(e);
            } else {
               // The event label is the size of the downloaded file, such as '2048 bytes'.
               MainApplication.sendEvent("Backup", "Download", result.getValue().length() + " bytes");
               // Refreshes the list so the new backup.txt shows before the restore question is
               // answered.
               loadBackupList();
               CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
               builder.setTitle(R.string.restore);
               builder.setMessage(R.string.questionRestoreNewlyDownloadedBackupNow);
               // Accepting opens the clean-or-merge choice in showRestoreDialog rather than
               // restoring straight away.
               builder.setPositiveButton(R.string.restore,
                                         (dialog, which) -> onRestoreConfirmed(result, dialog, which));
               builder.setNegativeButton(R.string.cancel, null);
               builder.show();
            }
         }
      }

      @Override
      protected void onProgressUpdate(Integer... progress) {
         // Only the first value is read, and every caller passes a single number.
         setProgressValue(progress[0]);
      }

      /**
       * Maps byte counts onto the 0..100 bar. For example, 512 of 2048 bytes gives (int)(100 *
       * 0.25) = 25. The cast truncates, so 99.9 percent shows as 99.
       */
      private void publishDownloadProgress(long downloaded, long total) {
         onProgressUpdate((int) (100 * (double) downloaded / total));
      }

      /**
       * Listing reports no size, so the bar switches to indeterminate for step two.
       */
      private void showListingStep() {
         setProgressMessage(R.string.downloadingPhotosListStep2of3);
         setProgressIndeterminate(true);
      }

      /**
       * Switches back to a determinate bar, sized to the photo count and reset to zero, so
       * processedCount can be shown directly.
       */
      private void showPhotosStep(int count) {
         setProgressMessage(R.string.downloadingPhotosStep3of3);
         setProgressIndeterminate(false);
         setProgressValue(0);
         setProgressMax(count);
      }

      /**
       * Downloads each listed photo to the same relative path under the local root and writes a
       * PhotoUpload record, so a later upload can tell this cloud already has it. A cancel takes
       * effect at the next photo. Each photo adds one progress step in the finally block, whether
       * skipped or downloaded. An IOException from the cloud is counted too, then ends the loop,
       * and the task reports it as an error.
       */
      private void downloadPhotos(List<PhotoFile> list) throws IOException {
         File f;
         String path;
         boolean similar;
         PhotoUpload upload;
         for (PhotoFile info : list) {
            if (!running) {
               return;
            }
            try {
               f = FileUtil.getFile(info.path);
               // For an existing local file, NO skips it, YES falls through to the download, and
               // NONE asks the user once.
               if (f.exists()) {
                  if (overwriteChoice == OverwriteChoice.NO) {
                     continue;
                  }
                  if (overwriteChoice != OverwriteChoice.YES) {
                     // A capacity-one queue hands the user's answer from the dialog on the UI
                     // thread to this background thread, which blocks in take() until an answer
                     // arrives.
                     BlockingQueue<OverwriteChoice> queue = new ArrayBlockingQueue<>(1);
                     // Without a live activity the dialog can't be shown, so NO is queued and the
                     // existing photo is kept.
                     final Activity activity = mActivity;
                     if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(() -> showOverwriteDialog(queue));
                     } else {
                        queue.add(OverwriteChoice.NO);
                     }
                     try {
                        // Blocks this background thread until a button or a cancel puts an answer
                        // in the queue. The answer is then kept for the rest of the run.
                        overwriteChoice = queue.take();
                     } catch (InterruptedException e) {
                        // After an interrupt, this photo is skipped and overwriteChoice stays
                        // NONE, so the next existing photo asks again.
                        continue;
                     }
                     if (overwriteChoice != OverwriteChoice.YES) {
                        continue;
                     }
                  }
               } else {
                  // For a new photo, the parent folders are created first so getFile can write
                  // into them.
                  f.getParentFile().mkdirs();
               }
               // If the local copy exists and the PhotoFile's equals accepts the File, the
               // transfer is skipped. The upload record below is still written with the local
               // timestamp.
               similar = f.exists() && info.equals(f);
               if (!similar) {
                  // The folder argument is the parent's path relative to the root, such as
                  // '/photos' for '<root>/photos/a.jpg'.
                  cloud.getFile(getContext(), f.getParentFile().getAbsolutePath().substring(rootPath.length()), f,
                                null);
               }
               // This is the same relative key that UploadBackupTask looks up. A photo fetched
               // here is therefore not sent back to this cloud until its local lastModified
               // changes.
               path = f.getAbsolutePath().substring(rootPath.length());
               upload = uploadDao.selectByFileAndServer(path, cloud.getName());
               if (upload == null) {
                  upload = new PhotoUpload();
                  upload.setFile(path);
                  upload.setServer(cloud.getName());
               }
               // The local file's lastModified, taken after the download, is the value the upload
               // compares against.
               upload.setLastModified(f.lastModified());
               uploadDao.insertOrUpdate(upload);
            } finally {
               onProgressUpdate(++processedCount);
            }
         }
      }

      /**
       * Touching outside does not dismiss the dialog. Cancelling it with Back fills the queue with
       * NO, like the ignore button.
       */
      private void showOverwriteDialog(BlockingQueue<OverwriteChoice> queue) {
         // Runs on the UI thread, posted from downloadPhotos. Each button adds exactly one answer
         // to the queue, and the waiting background thread takes it.
         MaterialAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
         builder.setTitle(R.string.overwrite);
         builder.setMessage(R.string.questionOverwritePhotos);
         builder.setPositiveButton(R.string.overwrite, (dialog, which) -> queue.add(OverwriteChoice.YES));
         builder.setNegativeButton(R.string.ignore, (dialog, which) -> queue.add(OverwriteChoice.NO));
         // offer, unlike add, returns false instead of throwing when the capacity-one queue
         // already holds an answer.
         builder.setOnCancelListener(dialog -> queue.offer(OverwriteChoice.NO));
         Dialog dialog = builder.create();
         dialog.setCanceledOnTouchOutside(false);
         dialog.show();
      }

      /**
       * The dialog arguments are unused. Only the downloaded file carried in the result matters.
       */
      private void onRestoreConfirmed(TaskResult<File> result, DialogInterface dialog, int which) {
         showRestoreDialog(result.getValue());
      }
   }


   /**
    * Writes backup.txt locally, sends it to every cloud the user is logged into, then sends each
    * photo whose last-modified time differs from the time recorded for that cloud. A run that
    * finishes without a cancel clears the automatic-backup pending flags and the error count. A
    * cancelled run leaves them unchanged.
    */
   public class UploadBackupTask extends CustomAsyncTask<Void, Integer, TaskResult<File>> {


      /**
       * Opened only for the photo step and closed in a finally block right after sendPhotos.
       */
      private PhotoUploadDAO uploadDao;

      /**
       * Set to false by onCancel. The backup writer reads it through the ProgressListener, and it
       * is also checked before sending, between photos and before the automatic-backup settings
       * are reset.
       */
      private volatile boolean running = true;

      /**
       * The root prefix removed from photo paths to form record keys and remote folder names.
       */
      private String rootPath;

      /**
       * Photo files handled so far, shown as the step-three progress value.
       */
      private int processedCount;


      public UploadBackupTask(Activity activity) {
         super(activity, 1, true);
      }

      @Override
      protected void onBeforeExecute() {
         Utility.enableKeepScreenOn(mActivity);
         // Max 100 holds only until setProgressTotal replaces it with the row count.
         setProgressMessage(R.string.creatingBackupStep1of3);
         setProgressIndeterminate(false);
         setProgressMax(100);
      }

      @Override
      protected void onCancel() {
         running = false;
      }

      @Override
      protected TaskResult<File> onBackgroundExecute(Void... args) {
         CheckpointDAO checkpointDao;
         SpecialCheckpointDAO specialCheckpointDao;
         int count;
         // This DAO is opened only to count rows for the progress max, and is closed in the
         // finally before CreateBackupTask.execute opens its own.
         checkpointDao = new CheckpointDAO(getContext()).open();
         specialCheckpointDao = new SpecialCheckpointDAO(checkpointDao);
         try {
            // The max equals the number of rows the writer will emit, because execute publishes
            // one progress step per row.
            count = checkpointDao.count() + specialCheckpointDao.count();
            final Activity activity = mActivity;
            if (activity != null && !activity.isFinishing()) {
               activity.runOnUiThread(() -> setProgressTotal(count));
            }
         } catch (Exception e) {
            // A counting failure returns early, before any file is written or sent.
            return new TaskResult<>(e);
         } finally {
            checkpointDao.close();
         }
         try {
            // Uses the same fixed backup.txt name as the download, so uploads replace that one
            // file and never touch the dated local backups.
            File f = FileUtil.getFile("backup.txt");
            BackupUtil.checkConnections(getContext());
            final Activity activity = mActivity;
            // Reuses the local backup writer. Its setMax callback does nothing because the max was
            // already set from the count above.
            CreateBackupTask.execute(getContext(), f, new ProgressListener() {


               @Override
               public void publishProgress(int progress) {
                  UploadBackupTask.this.onProgressUpdate(progress);
               }

               @Override
               public void setMax(int max) {
               }

               @Override
               public boolean isRunning() {
                  return running;
               }

            });
            // After a cancel, the writer has already stopped and deleted the file, so nothing is
            // sent.
            if (running) {
               if (activity != null && !activity.isFinishing()) {
                  activity.runOnUiThread(this::showSendingStep);
               }
               // Both clouds are checked, and only those reporting a login receive the backup. If
               // neither does, the RuntimeException ends the task with the all-disconnected
               // message.
               BackupCloud googleDriveCloud = new GoogleDriveBackupCloud();
               BackupCloud dropboxCloud = new DropboxBackupCloud();
               List<BackupCloud> list = new ArrayList<>();
               if (googleDriveCloud.isLogged(getContext())) {
                  list.add(googleDriveCloud);
               }
               if (dropboxCloud.isLogged(getContext())) {
                  list.add(dropboxCloud);
               }
               if (list.isEmpty()) {
                  throw new RuntimeException(getString(R.string.cloudAllDisconnected));
               }
               for (BackupCloud cloud : list) {
                  // The backup file goes to each cloud with a null folder, before any photo is
                  // sent.
                  cloud.sendFile(mActivity, null, f);
               }
               // The photo step runs only when the count is above zero, and the same count sizes
               // the bar.
               int photosCount = FileUtil.getPhotosCount(null);
               if (photosCount > 0) {
                  processedCount = 0;
                  rootPath = FileUtil.getRoot().getAbsolutePath();
                  if (activity != null && !activity.isFinishing()) {
                     activity.runOnUiThread(() -> showSendPhotosStep(photosCount));
                  }
                  uploadDao = new PhotoUploadDAO(getContext()).open();
                  try {
                     // Starts from the root photo listing. sendPhotos recurses into subfolders
                     // itself.
                     sendPhotos(list, FileUtil.listPhotos(null));
                  } finally {
                     uploadDao.close();
                  }
               }
            }
            // Reached only without an exception. The pending flags and the error counter are reset
            // only when the run was not cancelled.
            if (running) {
               Settings.setAutomaticBackupPendingGeneration(false);
               Settings.setAutomaticBackupPendingOnlyUpload(false);
               Settings.setAutomaticBackupErrorCount(0);
            }
            return new TaskResult<>(f);
         } catch (Exception e) {
            return new TaskResult<>(e);
         }
      }

      @Override
      protected void onAfterExecute(TaskResult<File> result, boolean success) {
         Utility.disableKeepScreenOn(mActivity);
         if (success) {
            // A cancelled run shows no message but still refreshes the list, because the writer
            // deletes backup.txt when cancelled during the write.
            if (running) {
               if (result.hasError()) {
                  Exception e = result.getException();
                  // Same error toast format as the download: the label, plus a space and the
                  // exception message when there is one.
                  ToastUtil.show(getContext(),
                                 mActivity.getString(R.string.error) +
                                 (e.getMessage() != null ? " " + e.getMessage() : ""), Toast.LENGTH_SHORT);
                  MainApplication.sendException(e);
               } else {
                  // The success toast is long, while the error toast above is short.
                  ToastUtil.show(getContext(), mActivity.getString(R.string.backupSentSuccessfully), Toast.LENGTH_LONG);
                  MainApplication.sendEvent("Backup", "Upload", result.getValue().length() + " bytes");
                  loadBackupList();
               }
            } else {
               loadBackupList();
            }
         }
      }

      @Override
      protected void onProgressUpdate(Integer... progress) {
         setProgressValue(progress[0]);
      }

      /**
       * Called on the UI thread once the row count is known. It replaces the temporary max of 100.
       */
      private void setProgressTotal(int count) {
         setProgressIndeterminate(false);
         setProgressMax(count);
      }

      /**
       * Cloud sends report no byte progress, so step two uses an indeterminate bar.
       */
      private void showSendingStep() {
         setProgressMessage(R.string.sendingBackupStep2of3);
         setProgressIndeterminate(true);
      }

      /**
       * A determinate bar for step three, reset to zero and sized to the photo count.
       */
      private void showSendPhotosStep(int count) {
         setProgressMessage(R.string.sendingPhotosStep3of3);
         setProgressIndeterminate(false);
         setProgressValue(0);
         setProgressMax(count);
      }

      /**
       * Walks one folder listing recursively; a null or empty array returns at once. For each file
       * and each cloud, it sends the photo only when there is no record or the stored lastModified
       * differs, then stores the new time. For example, a photo changed since its last Drive
       * upload but already current on Dropbox goes to Drive only. processedCount grows once per
       * file, not per cloud, and folders add nothing.
       */
      private void sendPhotos(List<BackupCloud> clouds, File[] photos) {
         if (photos == null || photos.length <= 0) {
            return;
         }
         for (File photo : photos) {
            if (!running) {
               return;
            }
            if (photo.isDirectory()) {
               sendPhotos(clouds, FileUtil.listPhotos(photo));
            } else {
               // The key is the absolute path minus the root, so '<root>/photos/a.jpg' becomes
               // '/photos/a.jpg'.
               String rel = photo.getAbsolutePath().substring(rootPath.length());
               for (BackupCloud cloud : clouds) {
                  PhotoUpload upload =
                     uploadDao.selectByFileAndServer(rel, cloud.getName());
                  if (upload == null || upload.getLastModified() != photo.lastModified()) {
                     if (upload == null) {
                        upload = new PhotoUpload();
                        upload.setFile(rel);
                        upload.setServer(cloud.getName());
                     }
                     // The remote folder is the parent's relative path, so the cloud keeps the
                     // local folder layout.
                     cloud.sendFile(mActivity, photo.getParentFile().getAbsolutePath().substring(rootPath.length()),
                                    photo);
                     upload.setLastModified(photo.lastModified());
                     uploadDao.insertOrUpdate(upload);
                  }
               }
               onProgressUpdate(++processedCount);
            }
         }
      }

   }


   /**
    * Deletes the given files in the background and then refreshes the list. executeSafe receives
    * the whole list as its first argument.
    */
   private class DeleteBackupsTask extends CustomAsyncTask<List<File>, Void, TaskResult<Void>> {


      public DeleteBackupsTask(Activity activity) {
         super(activity);
      }

      @Override
      protected final TaskResult<Void> onBackgroundExecute(List<File>... args) {
         try {
            // The boolean that delete returns is not consulted. Only a thrown exception leads to
            // the error toast; otherwise the list is reloaded and shows whichever files remain.
            for (File f : args[0]) {
               f.delete();
            }
         } catch (Exception e) {
            return new TaskResult<>(e);
         }
         return new TaskResult<>(null);
      }

      @Override
      protected void onAfterExecute(TaskResult<Void> result, boolean success) {
         if (success) {
            if (result.hasError()) {
               ToastUtil.show(getContext(), mActivity.getString(R.string.canNotDeleteBackup), Toast.LENGTH_SHORT);
               MainApplication.sendException(result.getException());
            } else {
               loadBackupList();
            }
         }
      }

   }


   /**
    * Reloads the adapter with the .txt files that FileUtil.listFilesFromAnyStorage returns.
    */
   private class ListBackupsTask extends CustomAsyncTask<Void, Void, TaskResult<File[]>> {


      public ListBackupsTask(Activity activity) {
         super(activity);
      }

      @Override
      protected void onAfterExecute(TaskResult<File[]> result, boolean success) {
         if (success) {
            if (result.hasError()) {
               ToastUtil.show(getContext(), mActivity.getString(R.string.canNotListBackup), Toast.LENGTH_SHORT);
               MainApplication.sendException(result.getException());
            } else {
               // The adapter is cleared before refilling, so files renamed or deleted elsewhere
               // disappear on the next load.
               adapter.clear();
               adapter.addAll(result.getValue());
            }
         }
      }

      @Override
      protected TaskResult<File[]> onBackgroundExecute(Void... args) {
         try {
            return new TaskResult<>(FileUtil.listFilesFromAnyStorage(".txt"));
         } catch (Exception e) {
            return new TaskResult<>(e);
         }
      }

   }


   /**
    * Reads a backup file line by line. Preferences between the PREFERENCES markers go into one
    * SharedPreferences editor, and lines between the DONATES markers are skipped. Every other line
    * is parsed as a checkpoint or special checkpoint and inserted. Inserted, duplicate and
    * conflicting rows are counted for the result dialog, while lines that match neither pattern
    * are dropped without being counted.
    */
   private class RestoreBackupTask extends CustomAsyncTask<File, Integer, TaskResult<Void>> {


      /**
       * True for the Clean choice, which empties the day, month, special-checkpoint and checkpoint
       * tables before reading. False merges the file into the existing data.
       */
      private final boolean clearBeforeRestore;

      private volatile boolean running = true;

      /**
       * These tallies feed the result dialog and the 'inserted / duplicates / conflicts' event,
       * such as '120 / 3 / 1'.
       */
      private int conflictCount = 0;

      private int duplicateCount = 0;

      private int insertedCount = 0;

      /**
       * The day-shift setting of each weekday. They are read from Settings at most once per
       * restore, on the first line without a day-shift field.
       */
      private boolean sundayDayShift;

      private boolean mondayDayShift;

      private boolean tuesdayDayShift;

      private boolean wednesdayDayShift;

      private boolean thursdayDayShift;

      private boolean fridayDayShift;

      private boolean saturdayDayShift;

      /**
       * Set by parseCheckpoint for lines written without a day-shift field. It is cleared as soon
       * as the adjustment runs, so it never carries over to the next line.
       */
      private boolean needsDayShiftAdjust;

      /**
       * Ensures loadDayShiftSettings runs at most once per restore.
       */
      private boolean settingsLoaded;




      /**
       * Matches a regular checkpoint line: a date and HH:mm stamp, optionally followed by
       * ';dayShift;nsr;description' or the shorter ';nsr;description'. For 'stamp;1;123;note',
       * group 2 is 1, group 3 is 123 and group 4 is note. For 'stamp;123;note', group 2 doesn't
       * match and group 3 is 123. The description takes the rest of the line, semicolons included,
       * so 'stamp;1;5;a;b' gives 'a;b'.
       */
      private final Pattern checkpointPattern =
         Pattern.compile("^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2})(?:(?:;(\\d+))?;(\\d+);(.*))?$");

      /**
       * Matches a special checkpoint line: a date without time, then type, all-day flag, minutes
       * with an optional minus sign, and description. These lines have no ' HH:mm' part, so they
       * never match checkpointPattern and reach this pattern instead.
       */
      private final Pattern specialCheckpointPattern =
         Pattern.compile("^(\\d{4}-\\d{2}-\\d{2});(\\d+);(\\d+);(-?\\d+);(.*)$");


      public RestoreBackupTask(Activity activity, boolean clearBeforeRestore) {
         super(activity, 1, true);
         this.clearBeforeRestore = clearBeforeRestore;
      }

      /**
       * Called lazily from parseCheckpoint. It reads every weekday at once, so the adjustment
       * needs no further Settings calls.
       */
      private void loadDayShiftSettings() {
         sundayDayShift = Settings.isDayShift(Calendar.SUNDAY);
         mondayDayShift = Settings.isDayShift(Calendar.MONDAY);
         tuesdayDayShift = Settings.isDayShift(Calendar.TUESDAY);
         wednesdayDayShift = Settings.isDayShift(Calendar.WEDNESDAY);
         thursdayDayShift = Settings.isDayShift(Calendar.THURSDAY);
         fridayDayShift = Settings.isDayShift(Calendar.FRIDAY);
         saturdayDayShift = Settings.isDayShift(Calendar.SATURDAY);
      }

      @Override
      protected void onBeforeExecute() {
         // The bar stays indeterminate until the line count is known.
         Utility.enableKeepScreenOn(mActivity);
         setProgressMessage(R.string.restoringBackup);
         setProgressIndeterminate(true);
      }

      @Override
      protected void onCancel() {
         running = false;
      }

      @Override
      protected TaskResult<Void> onBackgroundExecute(File... args) {


         String line;
         Checkpoint checkpoint;
         BufferedReader countReader = null;
         BufferedReader lineReader = null;
         // Opened before the try and closed in its finally. The special-checkpoint DAO is built on
         // it and uses the same connection.
         CheckpointDAO checkpointDao = new CheckpointDAO(getContext()).open();
         SpecialCheckpointDAO specialCheckpointDao = new SpecialCheckpointDAO(checkpointDao);
         // In Clean mode, the day, month, special-checkpoint and checkpoint tables are emptied in
         // that order, before the file is opened.
         if (clearBeforeRestore) {
            new DayDAO(checkpointDao).clear();
            new MonthDAO(checkpointDao).clear();
            specialCheckpointDao.clear();
            checkpointDao.clear();
         }
         try {
            File backup = args[0];
            // The first pass only counts lines. In the second pass each line publishes one step,
            // so the count becomes the progress max.
            countReader = new BufferedReader(new FileReader(backup));
            int count = 0;
            while (countReader.readLine() != null) {
               count++;
            }
            countReader.close();
            lineReader = new BufferedReader(new FileReader(backup));
            int index = 0;
            boolean inPreferences, inDonates;
            final Activity activity = mActivity;
            if (activity != null && !activity.isFinishing()) {
               final int total = count;
               activity.runOnUiThread(() -> setProgressTotal(total));
            }
            // One editor collects all preference changes. The pending total-balance flag is set
            // before any line is read, and on success onAfterExecute also starts
            // MainActivity.UpdateTotalBalanceTask.
            SharedPreferences.Editor editor = Settings.startEditor();
            Settings.setPendingUpdateTotalBalance(true);

            inPreferences = false;
            inDonates = false;
            while ((line = lineReader.readLine()) != null) {
               // A cancel stops at the next line. Lines already handled stay inserted, and their
               // preference edits stay applied.
               if (!running) {
                  break;
               }
               publishProgress(++index);
               // A UTF-8 byte-order mark at the start of the first line would keep the first
               // marker or stamp from matching, so it is removed.
               if (index == 1 && line.startsWith("\uFEFF")) {
                  line = line.substring(1);
               }
               // The marker lines switch the section flags and are never parsed as data
               // themselves.
               if ("###PREFERENCES_START".equals(line)) {
                  inPreferences = true;
               } else if ("###PREFERENCES_END".equals(line)) {
                  inPreferences = false;
               } else if ("###DONATES_START".equals(line)) {
                  inDonates = true;
               } else if ("###DONATES_END".equals(line)) {
                  inDonates = false;
               } else if (inPreferences) {
                  // Each line is split at its first space into key and value, so values may
                  // contain spaces. Lines without a space change nothing, and neither do keys not
                  // listed below, such as VersionCode and ClockSync, which the writer emits.
                  if (line.indexOf(' ') != -1) {
                     String k = line.substring(0, line.indexOf(' '));
                     String v = line.substring(line.indexOf(' ') + 1);
                     if ("MaximumWorkShiftInMinutes".equals(k)) {
                        Settings.setMaximumWorkShiftInMinutes(v, editor);
                     } else if ("MaximumWorkShiftInconsistencyEnabled".equals(k)) {
                        Settings.setMaximumWorkShiftInconsistencyEnabled(v, editor);
                     } else if ("MaximumWorkloadInMinutes".equals(k)) {
                        Settings.setMaximumWorkloadInMinutes(v, editor);
                     } else if ("MaximumWorkloadInconsistencyEnabled".equals(k)) {
                        Settings.setMaximumWorkloadInconsistencyEnabled(v, editor);
                     } else if ("MinimumRestBetweenWorkdayInMinutes".equals(k)) {
                        Settings.setMinimumRestBetweenWorkdayInMinutes(v, editor);
                     } else if ("MinimumRestBetweenWorkdayInconsistencyEnabled".equals(k)) {
                        Settings.setMinimumRestBetweenWorkdayInconsistencyEnabled(v, editor);
                     } else if ("FirstDayOfWeek".equals(k)) {
                        Settings.setFirstDayOfWeek(v, editor);
                     } else if ("FirstDayOfMonth".equals(k)) {
                        Settings.setFirstDayOfMonth(v, editor);
                     } else if ("FirstDayOfMonthPrevious".equals(k)) {
                        Settings.setFirstDayOfMonthPrevious(v, editor);
                     } else if ("ResetBalanceEveryBeginningOfWeek".equals(k)) {
                        Settings.setResetBalanceEveryBeginningOfWeek(v, editor);
                     } else if ("ResetBalanceEveryBeginningOfMonth".equals(k)) {
                        Settings.setResetBalanceEveryBeginningOfMonth(v, editor);
                     } else if ("UniqueTolerance".equals(k)) {
                        Settings.setUniqueTolerance(v, editor);
                     } else if ("ToleranceInMinutes".equals(k)) {
                        Settings.setToleranceInMinutes(v, editor);
                     } else if ("ToleranceEntranceCompanyForMoreInMinutes".equals(k)) {
                        Settings.setToleranceEntranceCompanyForMoreInMinutes(v, editor);
                     } else if ("ToleranceEntranceCompanyForLessInMinutes".equals(k)) {
                        Settings.setToleranceEntranceCompanyForLessInMinutes(v, editor);
                     } else if ("ToleranceIntervalOutputForMoreInMinutes".equals(k)) {
                        Settings.setToleranceIntervalOutputForMoreInMinutes(v, editor);
                     } else if ("ToleranceIntervalOutputForLessInMinutes".equals(k)) {
                        Settings.setToleranceIntervalOutputForLessInMinutes(v, editor);
                     } else if ("ToleranceIntervalReturnForMoreInMinutes".equals(k)) {
                        Settings.setToleranceIntervalReturnForMoreInMinutes(v, editor);
                     } else if ("ToleranceIntervalReturnForLessInMinutes".equals(k)) {
                        Settings.setToleranceIntervalReturnForLessInMinutes(v, editor);
                     } else if ("ToleranceLeavingCompanyForMoreInMinutes".equals(k)) {
                        Settings.setToleranceLeavingCompanyForMoreInMinutes(v, editor);
                     } else if ("ToleranceLeavingCompanyForLessInMinutes".equals(k)) {
                        Settings.setToleranceLeavingCompanyForLessInMinutes(v, editor);
                     } else if ("ToleranceIntervalTimeForMoreInMinutes".equals(k)) {
                        Settings.setToleranceIntervalTimeForMoreInMinutes(v, editor);
                     } else if ("ToleranceIntervalTimeForLessInMinutes".equals(k)) {
                        Settings.setToleranceIntervalTimeForLessInMinutes(v, editor);
                     } else if ("ToleranceWorkloadForMoreInMinutes".equals(k)) {
                        Settings.setToleranceWorkloadForMoreInMinutes(v, editor);
                     } else if ("ToleranceWorkloadForLessInMinutes".equals(k)) {
                        Settings.setToleranceWorkloadForLessInMinutes(v, editor);
                     } else if ("SpecialTolerance".equals(k)) {
                        Settings.setSpecialTolerance(v, editor);
                     } else if ("DiscountOnFirstCheckpointInMinutes".equals(k)) {
                        Settings.setDiscountOnFirstCheckpointInMinutes(v, editor);
                     } else if ("AutomaticInterval".equals(k)) {
                        Settings.setAutomaticInterval(v, editor);
                     } else if ("AutomaticIntervalStatic".equals(k)) {
                        Settings.setAutomaticIntervalStatic(v, editor);
                     } else if ("RespectMinIntervalEnabled".equals(k)) {
                        Settings.setRespectMinIntervalEnabled(v, editor);
                     } else if ("MinIntervalInMinutes".equals(k)) {
                        Settings.setMinIntervalInMinutes(v, editor);
                     } else if ("ShowIntervalDuration".equals(k)) {
                        Settings.setShowIntervalDuration(v, editor);
                     } else if ("RequestConfirmation".equals(k)) {
                        Settings.setRequestConfirmation(v, editor);
                     } else if ("RequestNSR".equals(k)) {
                        Settings.setRequestNSR(v, editor);
                     } else if ("RequestDescription".equals(k)) {
                        Settings.setRequestDescription(v, editor);
                     } else if ("RequestPhoto".equals(k)) {
                        Settings.setRequestPhoto(v, editor);
                     } else if ("PhotoResolution".equals(k)) {
                        Settings.setPhotoResolution(v, editor);
                     } else if ("PhotoQuality".equals(k)) {
                        Settings.setPhotoQuality(v, editor);
                     } else if ("StorageDirectory".equals(k)) {
                        Settings.setStorageDirectory(v, editor);
                     } else if ("NewStorageDirectory".equals(k)) {
                        Settings.setNewStorageDirectory(v, editor);
                     } else if ("TimeToStartEnabled".equals(k)) {
                        Settings.setTimeToStartEnabled(v, editor);
                     } else if ("TimeToStartDiffInMinutes".equals(k)) {
                        Settings.setTimeToStartDiffInMinutes(v, editor);
                     } else if ("TimeToIntervalEnabled".equals(k)) {
                        Settings.setTimeToIntervalEnabled(v, editor);
                     } else if ("TimeToIntervalDiffInMinutes".equals(k)) {
                        Settings.setTimeToIntervalDiffInMinutes(v, editor);
                     } else if ("TimeToReturnEnabled".equals(k)) {
                        Settings.setTimeToReturnEnabled(v, editor);
                     } else if ("TimeToReturnDiffInMinutes".equals(k)) {
                        Settings.setTimeToReturnDiffInMinutes(v, editor);
                     } else if ("TimeToGoHomeEnabled".equals(k)) {
                        Settings.setTimeToGoHomeEnabled(v, editor);
                     } else if ("TimeToGoHomeDiffInMinutes".equals(k)) {
                        Settings.setTimeToGoHomeDiffInMinutes(v, editor);
                     } else if ("PositiveBalanceEnabled".equals(k)) {
                        Settings.setPositiveBalanceEnabled(v, editor);
                     } else if ("PositiveBalanceDiffInMinutes".equals(k)) {
                        Settings.setPositiveBalanceDiffInMinutes(v, editor);
                     } else if ("MaximumWorkShiftExceededEnabled".equals(k)) {
                        Settings.setMaximumWorkShiftExceededEnabled(v, editor);
                     } else if ("MaximumWorkShiftExceededDiffInMinutes".equals(k)) {
                        Settings.setMaximumWorkShiftExceededDiffInMinutes(v, editor);
                     } else if ("MaximumWorkloadExceededEnabled".equals(k)) {
                        Settings.setMaximumWorkloadExceededEnabled(v, editor);
                     } else if ("MaximumWorkloadExceededDiffInMinutes".equals(k)) {
                        Settings.setMaximumWorkloadExceededDiffInMinutes(v, editor);
                     } else if ("BackupNotificationEnabled".equals(k)) {
                        Settings.setBackupNotificationEnabled(v, editor);
                     } else if ("NotificationAsAlarm".equals(k)) {
                        Settings.setNotificationAsAlarm(v, editor);
                     } else if ("NotificationInsistent".equals(k)) {
                        Settings.setNotificationInsistent(v, editor);
                     } else if ("NotificationSound".equals(k)) {
                        Settings.setNotificationSound(v, editor);
                     } else if ("SundayWorkday".equals(k)) {
                        Settings.setWorkday(Calendar.SUNDAY, v, editor);
                     } else if ("SundayExpedients".equals(k)) {
                        Settings.setNumberOfExpedients(Calendar.SUNDAY, v, editor);
                     } else if ("SundayEntranceCompany".equals(k)) {
                        Settings.setEntranceCompany(Calendar.SUNDAY, v, editor);
                     } else if ("SundayIntervalOutput".equals(k)) {
                        Settings.setIntervalOutput(Calendar.SUNDAY, v, editor);
                     } else if ("SundayIntervalReturn".equals(k)) {
                        Settings.setIntervalReturn(Calendar.SUNDAY, v, editor);
                     } else if ("SundayLeavingCompany".equals(k)) {
                        Settings.setLeavingCompany(Calendar.SUNDAY, v, editor);
                     } else if ("MondayWorkday".equals(k)) {
                        Settings.setWorkday(Calendar.MONDAY, v, editor);
                     } else if ("MondayExpedients".equals(k)) {
                        Settings.setNumberOfExpedients(Calendar.MONDAY, v, editor);
                     } else if ("MondayEntranceCompany".equals(k)) {
                        Settings.setEntranceCompany(Calendar.MONDAY, v, editor);
                     } else if ("MondayIntervalOutput".equals(k)) {
                        Settings.setIntervalOutput(Calendar.MONDAY, v, editor);
                     } else if ("MondayIntervalReturn".equals(k)) {
                        Settings.setIntervalReturn(Calendar.MONDAY, v, editor);
                     } else if ("MondayLeavingCompany".equals(k)) {
                        Settings.setLeavingCompany(Calendar.MONDAY, v, editor);
                     } else if ("TuesdayWorkday".equals(k)) {
                        Settings.setWorkday(Calendar.TUESDAY, v, editor);
                     } else if ("TuesdayExpedients".equals(k)) {
                        Settings.setNumberOfExpedients(Calendar.TUESDAY, v, editor);
                     } else if ("TuesdayEntranceCompany".equals(k)) {
                        Settings.setEntranceCompany(Calendar.TUESDAY, v, editor);
                     } else if ("TuesdayIntervalOutput".equals(k)) {
                        Settings.setIntervalOutput(Calendar.TUESDAY, v, editor);
                     } else if ("TuesdayIntervalReturn".equals(k)) {
                        Settings.setIntervalReturn(Calendar.TUESDAY, v, editor);
                     } else if ("TuesdayLeavingCompany".equals(k)) {
                        Settings.setLeavingCompany(Calendar.TUESDAY, v, editor);
                     } else if ("WednesdayWorkday".equals(k)) {
                        Settings.setWorkday(Calendar.WEDNESDAY, v, editor);
                     } else if ("WednesdayExpedients".equals(k)) {
                        Settings.setNumberOfExpedients(Calendar.WEDNESDAY, v, editor);
                     } else if ("WednesdayEntranceCompany".equals(k)) {
                        Settings.setEntranceCompany(Calendar.WEDNESDAY, v, editor);
                     } else if ("WednesdayIntervalOutput".equals(k)) {
                        Settings.setIntervalOutput(Calendar.WEDNESDAY, v, editor);
                     } else if ("WednesdayIntervalReturn".equals(k)) {
                        Settings.setIntervalReturn(Calendar.WEDNESDAY, v, editor);
                     } else if ("WednesdayLeavingCompany".equals(k)) {
                        Settings.setLeavingCompany(Calendar.WEDNESDAY, v, editor);
                     } else if ("ThursdayWorkday".equals(k)) {
                        Settings.setWorkday(Calendar.THURSDAY, v, editor);
                     } else if ("ThursdayExpedients".equals(k)) {
                        Settings.setNumberOfExpedients(Calendar.THURSDAY, v, editor);
                     } else if ("ThursdayEntranceCompany".equals(k)) {
                        Settings.setEntranceCompany(Calendar.THURSDAY, v, editor);
                     } else if ("ThursdayIntervalOutput".equals(k)) {
                        Settings.setIntervalOutput(Calendar.THURSDAY, v, editor);
                     } else if ("ThursdayIntervalReturn".equals(k)) {
                        Settings.setIntervalReturn(Calendar.THURSDAY, v, editor);
                     } else if ("ThursdayLeavingCompany".equals(k)) {
                        Settings.setLeavingCompany(Calendar.THURSDAY, v, editor);
                     } else if ("FridayWorkday".equals(k)) {
                        Settings.setWorkday(Calendar.FRIDAY, v, editor);
                     } else if ("FridayExpedients".equals(k)) {
                        Settings.setNumberOfExpedients(Calendar.FRIDAY, v, editor);
                     } else if ("FridayEntranceCompany".equals(k)) {
                        Settings.setEntranceCompany(Calendar.FRIDAY, v, editor);
                     } else if ("FridayIntervalOutput".equals(k)) {
                        Settings.setIntervalOutput(Calendar.FRIDAY, v, editor);
                     } else if ("FridayIntervalReturn".equals(k)) {
                        Settings.setIntervalReturn(Calendar.FRIDAY, v, editor);
                     } else if ("FridayLeavingCompany".equals(k)) {
                        Settings.setLeavingCompany(Calendar.FRIDAY, v, editor);
                     } else if ("SaturdayWorkday".equals(k)) {
                        Settings.setWorkday(Calendar.SATURDAY, v, editor);
                     } else if ("SaturdayExpedients".equals(k)) {
                        Settings.setNumberOfExpedients(Calendar.SATURDAY, v, editor);
                     } else if ("SaturdayEntranceCompany".equals(k)) {
                        Settings.setEntranceCompany(Calendar.SATURDAY, v, editor);
                     } else if ("SaturdayIntervalOutput".equals(k)) {
                        Settings.setIntervalOutput(Calendar.SATURDAY, v, editor);
                     } else if ("SaturdayIntervalReturn".equals(k)) {
                        Settings.setIntervalReturn(Calendar.SATURDAY, v, editor);
                     } else if ("SaturdayLeavingCompany".equals(k)) {
                        Settings.setLeavingCompany(Calendar.SATURDAY, v, editor);
                     } else if ("AutomaticBackupEnabled".equals(k)) {
                        Settings.setAutomaticBackupEnabled(v, editor);
                     } else if ("AutomaticBackupTime".equals(k)) {
                        Settings.setAutomaticBackupTime(v, editor);
                     } else if ("AutomaticBackupSundayEnabled".equals(k)) {
                        Settings.setAutomaticBackupSundayEnabled(v, editor);
                     } else if ("AutomaticBackupMondayEnabled".equals(k)) {
                        Settings.setAutomaticBackupMondayEnabled(v, editor);
                     } else if ("AutomaticBackupTuesdayEnabled".equals(k)) {
                        Settings.setAutomaticBackupTuesdayEnabled(v, editor);
                     } else if ("AutomaticBackupWednesdayEnabled".equals(k)) {
                        Settings.setAutomaticBackupWednesdayEnabled(v, editor);
                     } else if ("AutomaticBackupThursdayEnabled".equals(k)) {
                        Settings.setAutomaticBackupThursdayEnabled(v, editor);
                     } else if ("AutomaticBackupFridayEnabled".equals(k)) {
                        Settings.setAutomaticBackupFridayEnabled(v, editor);
                     } else if ("AutomaticBackupSaturdayEnabled".equals(k)) {
                        Settings.setAutomaticBackupSaturdayEnabled(v, editor);
                     } else if ("WiFiAutoCheckpointEnabled".equals(k)) {
                        Settings.setWiFiAutoCheckpointEnabled(v, editor);
                     } else if ("WiFiSSID".equals(k)) {
                        Settings.setWiFiSSID(v, editor);
                     } else if ("WiFiToleranceToErase".equals(k)) {
                        Settings.setWiFiToleranceToErase(v, editor);
                     } else if ("ExtractHeader".equals(k)) {
                        // Reverses the writer's escaping: a backslash followed by n becomes a line
                        // break again, so a multi-line header survives the one-line-per-key
                        // format.
                        Settings.setExtractHeader(v.replace("\\n", "\n"), editor);
                     } else if ("ExtractHiddenColumns".equals(k)) {
                        Settings.setExtractHiddenColumns(v, editor);
                     } else if ("LanguageDialogEnabled".equals(k)) {
                        Settings.setLanguageDialogEnabled(v, editor);
                     } else if ("Language".equals(k)) {
                        Settings.setLanguage(v, editor);
                     } else if ("Theme".equals(k)) {
                        Settings.setTheme(v, editor);
                     } else if ("SelectedChart".equals(k)) {
                        Settings.setSelectedChart(v, editor);
                     } else if ("MonthGridEnabled".equals(k)) {
                        Settings.setMonthGridEnabled(v, editor);
                     } else if ("MonthGridFontSize".equals(k)) {
                        Settings.setMonthGridFontSize(v, editor);
                     } else if ("MonthShowDescription".equals(k)) {
                        Settings.setMonthShowDescription(v, editor);
                     } else if ("MonthShowFooter".equals(k)) {
                        Settings.setMonthShowFooter(v, editor);
                     }
                  }
               } else if (!inDonates) {
                  checkpoint = parseCheckpoint(line);
                  try {
                     if (checkpoint instanceof SpecialCheckpoint) {
                        // Special checkpoints are inserted through their own DAO. Only regular
                        // checkpoints are marked with setIgnoreAutoDayShift before insertion.
                        specialCheckpointDao.insert((SpecialCheckpoint) checkpoint, true);
                        insertedCount++;
                     } else if (checkpoint != null) {
                        checkpoint.setIgnoreAutoDayShift(true);
                        checkpointDao.insert(checkpoint, true);
                        insertedCount++;
                     }
                  } catch (DuplicatedException e) {
                     duplicateCount++;
                  } catch (ConflictException e) {
                     conflictCount++;
                  }
               }
               // The editor is applied after every line while running, so preference edits read so
               // far are committed even if a later line ends the restore with an error.
               if (running) {
                  editor.apply();
               }
            }
            lineReader.close();
         } catch (Exception e) {
            // Failures from reading, from parseInt on the numeric groups or from the DAO arrive
            // here and become the can't-restore toast.
            return new TaskResult<>(e);
         } finally {
            // Closing both readers quietly covers an exception thrown between opening them and the
            // explicit close calls.
            Utility.closeQuietly(countReader);
            Utility.closeQuietly(lineReader);
            checkpointDao.close();
         }
         return new TaskResult<>(null);
      }

      @Override
      protected void onAfterExecute(TaskResult<Void> result, boolean success) {
         Utility.disableKeepScreenOn(mActivity);
         if (success) {
            if (result.hasError()) {
               ToastUtil.show(getContext(), mActivity.getString(R.string.canNotRestoreBackup), Toast.LENGTH_SHORT);
               MainApplication.sendException(result.getException());
            } else {
               // The balance update and result dialog need a live activity. The analytics event is
               // sent either way.
               final Activity activity = mActivity;
               if (activity != null && !activity.isFinishing()) {
                  new MainActivity.UpdateTotalBalanceTask(activity).executeSafe();
                  CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity);
                  builder.setTitle(R.string.result);
                  // The dialog has three lines, for inserted, duplicate and conflicting rows, each
                  // built from its own string resource.
                  builder.setMessage(mActivity.getString(R.string.successCount, insertedCount) + "\n" +
                                     mActivity.getString(R.string.duplicatesCount, duplicateCount) + "\n" +
                                     mActivity.getString(R.string.conflictingCount, conflictCount));
                  builder.setNeutralButton(R.string.close, null);
                  builder.show();
               }
               MainApplication.sendEvent("Backup", "Restore", insertedCount + " / " + duplicateCount + " / " +
                                                              conflictCount);
            }
         }
      }

      @Override
      protected void onProgressUpdate(Integer... progress) {
         setProgressValue(progress[0]);
      }

      private void setProgressTotal(int total) {
         setProgressIndeterminate(false);
         setProgressMax(total);
      }

      /**
       * Tries checkpointPattern first and falls back to specialCheckpointPattern only when that
       * pattern finds no match. Lines that carry the day-shift field keep it as written. Shorter
       * lines start as not day shift and may be switched by the weekday rule below. A stamp that
       * DateUtil can't parse gives null, the same as a line matching neither pattern.
       */
      private Checkpoint parseCheckpoint(String str) {
         Matcher matcher = checkpointPattern.matcher(str);
         if (matcher.find()) {
            try {
               Checkpoint checkpoint = new Checkpoint();
               checkpoint.setDate(DateUtil.parse(matcher.group(1), DateUtil.CustomStyle.DB_DATE_TIME), false);
               if (matcher.group(2) != null) {
                  // Day shift is true only for 1; any other number means false.
                  checkpoint.setDayShift(Integer.parseInt(matcher.group(2)) == 1);
                  checkpoint.setNSR(Integer.parseInt(matcher.group(3)));
                  checkpoint.setDescription(matcher.group(4));
               } else if (matcher.group(3) != null) {
                  needsDayShiftAdjust = true;
                  checkpoint.setDayShift(false);
                  checkpoint.setNSR(Integer.parseInt(matcher.group(3)));
                  checkpoint.setDescription(matcher.group(4));
               } else {
                  needsDayShiftAdjust = true;
                  checkpoint.setDayShift(false);
                  checkpoint.setNSR(0);
                  checkpoint.setDescription("");
               }
               if (needsDayShiftAdjust) {
                  needsDayShiftAdjust = false;
                  if (!settingsLoaded) {
                     settingsLoaded = true;
                     loadDayShiftSettings();
                  }
                  Calendar c = Calendar.getInstance();
                  c.setTime(checkpoint.getDate());
                  // Only lines without a day-shift field with an hour of 12 or less qualify, and
                  // 12:59 counts because HOUR_OF_DAY is still 12. For example, a Tuesday 06:30
                  // line becomes day shift when Monday is set as a day-shift day, but the same
                  // line at 13:00 does not change.
                  if (c.get(Calendar.HOUR_OF_DAY) <= 12 && !checkpoint.isDayShift()) {
                     // a morning checkpoint follows the setting of the previous weekday
                     if (saturdayDayShift && c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                         || sundayDayShift && c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
                         || mondayDayShift && c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY
                         || tuesdayDayShift && c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY
                         || wednesdayDayShift && c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY
                         || thursdayDayShift && c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
                         || fridayDayShift && c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                        checkpoint.setDayShift(true);
                     }
                  }
               }
               return checkpoint;
            } catch (ParseException e) {
            }
         } else {
            matcher = specialCheckpointPattern.matcher(str);
            if (matcher.find()) {
               try {
                  SpecialCheckpoint specialCheckpoint = new SpecialCheckpoint();
                  specialCheckpoint.setDate(DateUtil.parse(matcher.group(1), DateUtil.CustomStyle.DB_DATE));
                  specialCheckpoint.setType(Integer.parseInt(matcher.group(2)));
                  // The all-day flag uses the same rule: 1 means true.
                  specialCheckpoint.setAllDay(Integer.parseInt(matcher.group(3)) == 1);
                  // Minutes may be negative, as the optional minus sign in the pattern allows.
                  specialCheckpoint.setMinutes(Integer.parseInt(matcher.group(4)));
                  specialCheckpoint.setDescription(matcher.group(5));
                  return specialCheckpoint;
               } catch (ParseException e) {
               }
            }
         }
         // Reached for lines that match neither pattern and for lines whose date fails to parse.
         return null;
      }
   }


   /**
    * Writes a backup file named after the current date using the static execute method, which
    * UploadBackupTask also calls to build backup.txt. Because the class is static, it reaches the
    * activity through getActivity and finds the fragment to refresh through
    * MainActivity.getCurrentFragment.
    */
   public static class CreateBackupTask extends CustomAsyncTask<Void, Integer, TaskResult<File>> {


      /**
       * Set to false by onCancel. execute reads it through the listener's isRunning.
       */
      private volatile boolean running = true;

      public CreateBackupTask(Activity activity) {
         super(activity, 1, true);
      }

      @Override
      protected void onBeforeExecute() {
         Utility.enableKeepScreenOn(getActivity());
         setProgressMessage(R.string.creatingBackup);
         setProgressIndeterminate(true);
      }

      @Override
      protected void onCancel() {
         running = false;
      }

      @Override
      protected TaskResult<File> onBackgroundExecute(Void... args) {
         CheckpointDAO checkpointDao;
         SpecialCheckpointDAO specialCheckpointDao;
         int count;
         checkpointDao = new CheckpointDAO(getContext()).open();
         specialCheckpointDao = new SpecialCheckpointDAO(checkpointDao);
         try {
            // The row total sizes the bar because execute publishes one step per written row. This
            // DAO is closed before execute opens its own.
            count = checkpointDao.count() + specialCheckpointDao.count();
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
               activity.runOnUiThread(() -> setProgressTotal(count));
            }
         } catch (Exception e) {
            return new TaskResult<>(e);
         } finally {
            checkpointDao.close();
         }
         try {
            // The file name is the current date formatted with the DB_DATE style, followed by
            // '.txt'.
            File f = FileUtil.getNewFile(DateUtil.format(Calendar.getInstance().getTime(), DateUtil.CustomStyle.DB_DATE) + ".txt");
            execute(getContext(), f, new ProgressListener() {


               @Override
               public boolean isRunning() {
                  return running;
               }

               @Override
               public void setMax(int max) {
               }

               @Override
               public void publishProgress(int progress) {
                  CreateBackupTask.this.onProgressUpdate(progress);
               }



            });
            // Returned even after a cancel, when execute has already deleted the file.
            // onAfterExecute then does nothing because running is false.
            return new TaskResult<>(f);
         } catch (Exception e) {
            return new TaskResult<>(e);
         }
      }

      /**
       * Writes the preferences block, then every checkpoint and special checkpoint, to targetFile
       * with CRLF line ends, in the layout RestoreBackupTask reads. Rows are fetched in pages and
       * merged, writing one row and publishing one progress step per pass while
       * listener.isRunning() holds. A cancelled run deletes the file. On an exception, the finally
       * block closes the writer quietly and deletes the partial file, and the exception reaches
       * the caller.
       */
      @SuppressLint("DefaultLocale")
      public static void execute(Context context, File targetFile, ProgressListener listener) throws IOException {
         CheckpointDAO checkpointDao;
         SpecialCheckpointDAO specialCheckpointDao;
         List<Checkpoint> checkpoints;
         List<SpecialCheckpoint> specialCheckpoints;
         int totalCheckpoints, totalSpecialCheckpoints, checkpointIndex, specialCheckpointIndex, progress, pageSize;
         BufferedWriter writer = null;
         checkpointDao = new CheckpointDAO(context).open();
         specialCheckpointDao = new SpecialCheckpointDAO(checkpointDao);
         try {
            // These totals bound the paging below. Rows added while the file is being written,
            // beyond these counts, are not read.
            totalCheckpoints = checkpointDao.count();
            totalSpecialCheckpoints = specialCheckpointDao.count();
            progress = 0;
            {
               writer = new BufferedWriter(new FileWriter(targetFile));
               // Up to 500 rows of each kind are held in memory at a time.
               pageSize = 500;
               // Each setting is one 'Key value' line. RestoreBackupTask matches keys by exact
               // name, so a key renamed here must also be renamed in its parser.
               writer.write("###PREFERENCES_START\r\n");
               writer.write("VersionCode " + Settings.getVersionCode() + "\r\n");
               writer.write("ClockSync " + Settings.getClockSync() + "\r\n");
               writer.write("MaximumWorkShiftInMinutes " + Settings.getMaximumWorkShiftInMinutes() + "\r\n");
               writer.write(
                  "MaximumWorkShiftInconsistencyEnabled " + Settings.isMaximumWorkShiftInconsistencyEnabled() + "\r\n");
               writer.write("MaximumWorkloadInMinutes " + Settings.getMaximumWorkloadInMinutes() + "\r\n");
               writer.write(
                  "MaximumWorkloadInconsistencyEnabled " + Settings.isMaximumWorkloadInconsistencyEnabled() + "\r\n");
               writer.write("MinimumRestBetweenWorkdayInMinutes " + Settings.getMinimumRestBetweenWorkdayInMinutes() + "\r\n");
               writer.write("MinimumRestBetweenWorkdayInconsistencyEnabled " +
                            Settings.isMinimumRestBetweenWorkdayInconsistencyEnabled() + "\r\n");
               writer.write("FirstDayOfWeek " + Settings.getFirstDayOfWeek() + "\r\n");
               writer.write("FirstDayOfMonth " + Settings.getFirstDayOfMonth() + "\r\n");
               writer.write("FirstDayOfMonthPrevious " + Settings.isFirstDayOfMonthPrevious() + "\r\n");
               writer.write("ResetBalanceEveryBeginningOfWeek " + Settings.isResetBalanceEveryBeginningOfWeek() + "\r\n");
               writer.write("ResetBalanceEveryBeginningOfMonth " + Settings.isResetBalanceEveryBeginningOfMonth() + "\r\n");
               writer.write("UniqueTolerance " + Settings.isUniqueTolerance() + "\r\n");
               writer.write("ToleranceInMinutes " + Settings.getToleranceInMinutes() + "\r\n");
               writer.write(
                  "ToleranceEntranceCompanyForMoreInMinutes " + Settings.getToleranceEntranceCompanyForMoreInMinutes() +
                  "\r\n");
               writer.write(
                  "ToleranceEntranceCompanyForLessInMinutes " + Settings.getToleranceEntranceCompanyForLessInMinutes() +
                  "\r\n");
               writer.write("ToleranceIntervalOutputForMoreInMinutes " + Settings.getToleranceIntervalOutputForMoreInMinutes() +
                            "\r\n");
               writer.write("ToleranceIntervalOutputForLessInMinutes " + Settings.getToleranceIntervalOutputForLessInMinutes() +
                            "\r\n");
               writer.write("ToleranceIntervalReturnForMoreInMinutes " + Settings.getToleranceIntervalReturnForMoreInMinutes() +
                            "\r\n");
               writer.write("ToleranceIntervalReturnForLessInMinutes " + Settings.getToleranceIntervalReturnForLessInMinutes() +
                            "\r\n");
               writer.write(
                  "ToleranceLeavingCompanyForMoreInMinutes " + Settings.getToleranceLeavingCompanyForMoreInMinutes() + "\r\n");
               writer.write(
                  "ToleranceLeavingCompanyForLessInMinutes " + Settings.getToleranceLeavingCompanyForLessInMinutes() +
                  "\r\n");
               writer.write("ToleranceIntervalTimeForMoreInMinutes " + Settings.getToleranceIntervalTimeForMoreInMinutes() +
                            "\r\n");
               writer.write("ToleranceIntervalTimeForLessInMinutes " + Settings.getToleranceIntervalTimeForLessInMinutes() +
                            "\r\n");
               writer.write("ToleranceWorkloadForMoreInMinutes " + Settings.getToleranceWorkloadForMoreInMinutes() + "\r\n");
               writer.write("ToleranceWorkloadForLessInMinutes " + Settings.getToleranceWorkloadForLessInMinutes() + "\r\n");
               writer.write("SpecialTolerance " + Settings.isSpecialTolerance() + "\r\n");
               writer.write(
                  "DiscountOnFirstCheckpointInMinutes " + Settings.getDiscountOnFirstCheckpointInMinutes() + "\r\n");
               writer.write("AutomaticInterval " + Settings.isAutomaticInterval() + "\r\n");
               writer.write("AutomaticIntervalStatic " + Settings.isAutomaticIntervalStatic() + "\r\n");
               writer.write("RespectMinIntervalEnabled " + Settings.isRespectMinIntervalEnabled() + "\r\n");
               writer.write("MinIntervalInMinutes " + Settings.getMinIntervalInMinutes() + "\r\n");
               writer.write("ShowIntervalDuration " + Settings.isShowIntervalDuration() + "\r\n");
               writer.write("RequestConfirmation " + Settings.isRequestConfirmation() + "\r\n");
               writer.write("RequestNSR " + Settings.isRequestNSR() + "\r\n");
               writer.write("RequestDescription " + Settings.isRequestDescription() + "\r\n");
               writer.write("RequestPhoto " + Settings.isRequestPhoto() + "\r\n");
               writer.write("PhotoResolution " + Settings.getPhotoResolution() + "\r\n");
               writer.write("PhotoQuality " + Settings.getPhotoQuality() + "\r\n");
               writer.write("NewStorageDirectory " + Settings.getNewStorageDirectory() + "\r\n");
               writer.write("TimeToStartEnabled " + Settings.isTimeToStartEnabled() + "\r\n");
               writer.write("TimeToStartDiffInMinutes " + Settings.getTimeToStartDiffInMinutes() + "\r\n");
               writer.write("TimeToIntervalEnabled " + Settings.isTimeToIntervalEnabled() + "\r\n");
               writer.write("TimeToIntervalDiffInMinutes " + Settings.getTimeToIntervalDiffInMinutes() + "\r\n");
               writer.write("TimeToReturnEnabled " + Settings.isTimeToReturnEnabled() + "\r\n");
               writer.write("TimeToReturnDiffInMinutes " + Settings.getTimeToReturnDiffInMinutes() + "\r\n");
               writer.write("TimeToGoHomeEnabled " + Settings.isTimeToGoHomeEnabled() + "\r\n");
               writer.write("TimeToGoHomeDiffInMinutes " + Settings.getTimeToGoHomeDiffInMinutes() + "\r\n");
               writer.write("PositiveBalanceEnabled " + Settings.isPositiveBalanceEnabled() + "\r\n");
               writer.write("PositiveBalanceDiffInMinutes " + Settings.getPositiveBalanceDiffInMinutes() + "\r\n");
               writer.write(
                  "MaximumWorkShiftExceededEnabled " + Settings.isMaximumWorkShiftExceededEnabled() + "\r\n");
               writer.write("MaximumWorkShiftExceededDiffInMinutes " +
                            Settings.getMaximumWorkShiftExceededDiffInMinutes() + "\r\n");
               writer.write(
                  "MaximumWorkloadExceededEnabled " + Settings.isMaximumWorkloadExceededEnabled() + "\r\n");
               writer.write("MaximumWorkloadExceededDiffInMinutes " + Settings.getMaximumWorkloadExceededDiffInMinutes() +
                            "\r\n");
               writer.write("BackupNotificationEnabled " + Settings.isBackupNotificationEnabled() + "\r\n");
               writer.write("NotificationAsAlarm " + Settings.isNotificationAsAlarm() + "\r\n");
               writer.write("NotificationInsistent " + Settings.isNotificationInsistent() + "\r\n");
               writer.write("NotificationSound " + Settings.getNotificationSound() + "\r\n");
               writer.write("SundayWorkday " + Settings.isWorkday(Calendar.SUNDAY) + "\r\n");
               writer.write("SundayExpedients " + Settings.getNumberOfExpedients(Calendar.SUNDAY) + "\r\n");
               writer.write("SundayEntranceCompany " + Settings.getEntranceCompany(Calendar.SUNDAY) + "\r\n");
               writer.write("SundayIntervalOutput " + Settings.getIntervalOutput(Calendar.SUNDAY) + "\r\n");
               writer.write("SundayIntervalReturn " + Settings.getIntervalReturn(Calendar.SUNDAY) + "\r\n");
               writer.write("SundayLeavingCompany " + Settings.getLeavingCompany(Calendar.SUNDAY) + "\r\n");
               writer.write("MondayWorkday " + Settings.isWorkday(Calendar.MONDAY) + "\r\n");
               writer.write("MondayExpedients " + Settings.getNumberOfExpedients(Calendar.MONDAY) + "\r\n");
               writer.write("MondayEntranceCompany " + Settings.getEntranceCompany(Calendar.MONDAY) + "\r\n");
               writer.write("MondayIntervalOutput " + Settings.getIntervalOutput(Calendar.MONDAY) + "\r\n");
               writer.write("MondayIntervalReturn " + Settings.getIntervalReturn(Calendar.MONDAY) + "\r\n");
               writer.write("MondayLeavingCompany " + Settings.getLeavingCompany(Calendar.MONDAY) + "\r\n");
               writer.write("TuesdayWorkday " + Settings.isWorkday(Calendar.TUESDAY) + "\r\n");
               writer.write("TuesdayExpedients " + Settings.getNumberOfExpedients(Calendar.TUESDAY) + "\r\n");
               writer.write("TuesdayEntranceCompany " + Settings.getEntranceCompany(Calendar.TUESDAY) + "\r\n");
               writer.write("TuesdayIntervalOutput " + Settings.getIntervalOutput(Calendar.TUESDAY) + "\r\n");
               writer.write("TuesdayIntervalReturn " + Settings.getIntervalReturn(Calendar.TUESDAY) + "\r\n");
               writer.write("TuesdayLeavingCompany " + Settings.getLeavingCompany(Calendar.TUESDAY) + "\r\n");
               writer.write("WednesdayWorkday " + Settings.isWorkday(Calendar.WEDNESDAY) + "\r\n");
               writer.write("WednesdayExpedients " + Settings.getNumberOfExpedients(Calendar.WEDNESDAY) + "\r\n");
               writer.write("WednesdayEntranceCompany " + Settings.getEntranceCompany(Calendar.WEDNESDAY) + "\r\n");
               writer.write("WednesdayIntervalOutput " + Settings.getIntervalOutput(Calendar.WEDNESDAY) + "\r\n");
               writer.write("WednesdayIntervalReturn " + Settings.getIntervalReturn(Calendar.WEDNESDAY) + "\r\n");
               writer.write("WednesdayLeavingCompany " + Settings.getLeavingCompany(Calendar.WEDNESDAY) + "\r\n");
               writer.write("ThursdayWorkday " + Settings.isWorkday(Calendar.THURSDAY) + "\r\n");
               writer.write("ThursdayExpedients " + Settings.getNumberOfExpedients(Calendar.THURSDAY) + "\r\n");
               writer.write("ThursdayEntranceCompany " + Settings.getEntranceCompany(Calendar.THURSDAY) + "\r\n");
               writer.write("ThursdayIntervalOutput " + Settings.getIntervalOutput(Calendar.THURSDAY) + "\r\n");
               writer.write("ThursdayIntervalReturn " + Settings.getIntervalReturn(Calendar.THURSDAY) + "\r\n");
               writer.write("ThursdayLeavingCompany " + Settings.getLeavingCompany(Calendar.THURSDAY) + "\r\n");
               writer.write("FridayWorkday " + Settings.isWorkday(Calendar.FRIDAY) + "\r\n");
               writer.write("FridayExpedients " + Settings.getNumberOfExpedients(Calendar.FRIDAY) + "\r\n");
               writer.write("FridayEntranceCompany " + Settings.getEntranceCompany(Calendar.FRIDAY) + "\r\n");
               writer.write("FridayIntervalOutput " + Settings.getIntervalOutput(Calendar.FRIDAY) + "\r\n");
               writer.write("FridayIntervalReturn " + Settings.getIntervalReturn(Calendar.FRIDAY) + "\r\n");
               writer.write("FridayLeavingCompany " + Settings.getLeavingCompany(Calendar.FRIDAY) + "\r\n");
               writer.write("SaturdayWorkday " + Settings.isWorkday(Calendar.SATURDAY) + "\r\n");
               writer.write("SaturdayExpedients " + Settings.getNumberOfExpedients(Calendar.SATURDAY) + "\r\n");
               writer.write("SaturdayEntranceCompany " + Settings.getEntranceCompany(Calendar.SATURDAY) + "\r\n");
               writer.write("SaturdayIntervalOutput " + Settings.getIntervalOutput(Calendar.SATURDAY) + "\r\n");
               writer.write("SaturdayIntervalReturn " + Settings.getIntervalReturn(Calendar.SATURDAY) + "\r\n");
               writer.write("SaturdayLeavingCompany " + Settings.getLeavingCompany(Calendar.SATURDAY) + "\r\n");
               writer.write("AutomaticBackupEnabled " + Settings.isAutomaticBackupEnabled() + "\r\n");
               writer.write("AutomaticBackupTime " + Settings.getAutomaticBackupTime() + "\r\n");
               writer.write("AutomaticBackupSundayEnabled " + Settings.isAutomaticBackupSundayEnabled() + "\r\n");
               writer.write("AutomaticBackupMondayEnabled " + Settings.isAutomaticBackupMondayEnabled() + "\r\n");
               writer.write("AutomaticBackupTuesdayEnabled " + Settings.isAutomaticBackupTuesdayEnabled() + "\r\n");
               writer.write("AutomaticBackupWednesdayEnabled " + Settings.isAutomaticBackupWednesdayEnabled() + "\r\n");
               writer.write("AutomaticBackupThursdayEnabled " + Settings.isAutomaticBackupThursdayEnabled() + "\r\n");
               writer.write("AutomaticBackupFridayEnabled " + Settings.isAutomaticBackupFridayEnabled() + "\r\n");
               writer.write("AutomaticBackupSaturdayEnabled " + Settings.isAutomaticBackupSaturdayEnabled() + "\r\n");
               writer.write("WiFiAutoCheckpointEnabled " + Settings.isWiFiAutoCheckpointEnabled() + "\r\n");
               writer.write("WiFiSSID " + Settings.getWiFiSSID(false) + "\r\n");
               writer.write("WiFiToleranceToErase " + Settings.getWiFiToleranceToErase() + "\r\n");
               // Line breaks in the header are escaped as backslash-n to keep the value on one
               // line; the restore turns them back.
               writer.write("ExtractHeader " + Settings.getExtractHeader().replace("\n", "\\n") + "\r\n");
               writer.write("ExtractHiddenColumns " + Settings.getExtractHiddenColumns() + "\r\n");
               writer.write("LanguageDialogEnabled " + Settings.isLanguageDialogEnabled() + "\r\n");
               writer.write("Language " + Settings.getLanguage() + "\r\n");
               writer.write("Theme " + Settings.getTheme() + "\r\n");
               writer.write("SelectedChart " + Settings.getSelectedChart() + "\r\n");
               writer.write("MonthGridEnabled " + Settings.isMonthGridEnabled() + "\r\n");
               writer.write("MonthGridFontSize " + Settings.getMonthGridFontSize() + "\r\n");
               writer.write("MonthShowDescription " + Settings.isMonthShowDescription() + "\r\n");
               writer.write("MonthShowFooter " + Settings.isMonthShowFooter() + "\r\n");
               writer.write("###PREFERENCES_END\r\n");
               // Both lists start empty, so the first pass loads the first page of each.
               checkpoints = new ArrayList<>();
               specialCheckpoints = new ArrayList<>();
               checkpointIndex = 0;
               specialCheckpointIndex = 0;
               // both lists are read page by page and written merged by date
               while ((!checkpoints.isEmpty() || !specialCheckpoints.isEmpty() || checkpointIndex < totalCheckpoints ||
                       specialCheckpointIndex < totalSpecialCheckpoints) && listener.isRunning()) {
                  // A list is refilled only when it is empty and rows remain. The offset moves by
                  // the number of rows actually returned. For example, 1,200 checkpoints with
                  // pageSize 500 load at offsets 0, 500 and 1000, and the last page holds 200.
                  if (checkpoints.isEmpty() && checkpointIndex < totalCheckpoints) {
                     checkpoints = checkpointDao.selectPage(checkpointIndex, pageSize);
                     checkpointIndex += checkpoints.size();
                  }
                  if (specialCheckpoints.isEmpty() && specialCheckpointIndex < totalSpecialCheckpoints) {
                     specialCheckpoints = specialCheckpointDao.selectPage(specialCheckpointIndex, pageSize);
                     specialCheckpointIndex += specialCheckpoints.size();
                  }
                  // One progress step per row written, matching the count used as the bar's max.
                  listener.publishProgress(++progress);
                  if (!checkpoints.isEmpty() && specialCheckpoints.isEmpty()) {
                     writeCheckpoint(writer, checkpoints.remove(0));
                  } else if (checkpoints.isEmpty() && !specialCheckpoints.isEmpty()) {
                     writeSpecialCheckpoint(writer, specialCheckpoints.remove(0));
                  } else {
                     // The merge assumes each page arrives in date order. A regular checkpoint is
                     // written first only when strictly earlier, so on equal dates the special
                     // checkpoint comes first.
                     if (checkpoints.get(0).getDate().compareTo(specialCheckpoints.get(0).getDate()) < 0) {
                        writeCheckpoint(writer, checkpoints.remove(0));
                     } else {
                        writeSpecialCheckpoint(writer, specialCheckpoints.remove(0));
                     }
                  }
               }
               // The writer is set to null after a clean close, so the finally block does not
               // delete a complete file.
               writer.close();
               writer = null;
               // A cancel leaves a file cut short, which is deleted here.
               if (!listener.isRunning()) {
                  targetFile.delete();
               }
            }
         } finally {
            if (writer != null) {
               Utility.closeQuietly(writer);
               targetFile.delete();
            }
            checkpointDao.close();
         }
      }

      /**
       * Always writes four fields, with day shift as 1 or 0, so new backups take the first branch
       * of parseCheckpoint.
       */
      private static void writeCheckpoint(BufferedWriter writer, Checkpoint checkpoint) throws IOException {
         writer.write(DateUtil.format(checkpoint.getDate(), DateUtil.CustomStyle.DB_DATE_TIME) + ";" +
                      (checkpoint.isDayShift() ? "1" : "0") + ";" + checkpoint.getNSR() +
                      ";" + checkpoint.getDescription() + "\r\n");
      }

      /**
       * The field order matches specialCheckpointPattern: date, type, all-day as 1 or 0, minutes
       * and description.
       */
      private static void writeSpecialCheckpoint(BufferedWriter writer, SpecialCheckpoint specialCheckpoint) throws IOException {
         writer.write(DateUtil.format(specialCheckpoint.getDate(), DateUtil.CustomStyle.DB_DATE) + ";" +
                      specialCheckpoint.getType() + ";" + (specialCheckpoint.isAllDay() ? "1" : "0") + ";" +
                      specialCheckpoint.getMinutes() + ";" + specialCheckpoint.getDescription() + "\r\n");
      }

      @Override
      protected void onAfterExecute(TaskResult<File> result, boolean success) {
         Utility.disableKeepScreenOn(getActivity());
         if (success ) {
            if (running) {
               if (result.hasError()) {
                  // The error message names the configured storage directory from Settings.
                  ToastUtil.show(getContext(),
                                 getContext().getString(R.string.canNotSaveBackupInFolder, Settings.getNewStorageDirectory()), Toast.LENGTH_SHORT);
                  MainApplication.sendException(result.getException());
               } else {
                  final Activity activity = getActivity();
                  // The fragment is found only when the activity is a live MainActivity showing a
                  // BackupFragment. Otherwise the list isn't refreshed and the Send button does
                  // nothing beyond hiding the toast.
                  final BackupFragment fragment =
                     activity != null && !activity.isFinishing() && activity instanceof MainActivity &&
                     ((MainActivity) activity).getCurrentFragment() instanceof BackupFragment
                        ? (BackupFragment) ((MainActivity) activity).getCurrentFragment()
                        : null;
                  if (fragment != null) {
                     fragment.loadBackupList();
                  }
                  if (activity != null && !activity.isFinishing()) {
                     CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(activity);
                     builder.setTitle(R.string.send);
                     builder.setMessage(R.string.questionSendBackupNow);
                     // The dialog can't be dismissed with Back; the user has to choose Send or
                     // Cancel.
                     builder.setCancelable(false);
                     builder.setPositiveButton(R.string.send, (dialog, which) -> {
                        // Any visible toast is hidden before the share chooser opens.
                        ToastUtil.hide();
                        if (fragment != null) {
                           fragment.shareBackupFile(result.getValue());
                        }
                     });
                     builder.setNegativeButton(R.string.cancel, null);
                     builder.show();
                  }
                  MainApplication.sendEvent("Backup", "Create", result.getValue().length() + " bytes");
               }
            }
         }
      }

      @Override
      protected void onProgressUpdate(Integer... progress) {
         setProgressValue(progress[0]);
      }

      private void setProgressTotal(int total) {
         setProgressIndeterminate(false);
         setProgressMax(total);
      }

   }


   @Override
   public void onClick(View v) {
      // Each floating button closes the menu without animation before opening its confirmation
      // dialog.
      if (v == fabCreate) {
         fabMenu.close(false);
         showCreateBackupDialog();
      } else if (v == fabDownload) {
         fabMenu.close(false);
         showDownloadDialog();
      } else if (v == fabUpload) {
         fabMenu.close(false);
         showUploadDialog();
      }
   }

   @Override
   public void onItemClick(View view, int position) {
      // Plain taps only toggle selection once selection mode is active; otherwise they do nothing
      // here.
      if (actionMode != null) {
         toggleItemSelection(position);
      }
   }

   /**
    * A long press starts selection mode if needed and then toggles the row, so the first long
    * press both opens the bar and selects one item.
    */
   @Override
   public void onItemLongClick(View view, int position) {
      if (actionMode == null) {
         actionMode = mActivity.startSupportActionMode(selectionCallback);
      }
      toggleItemSelection(position);
   }

   @Override
   public void onContextMenuClick(View view, int position) {


      // The per-row popup inflates the same menu resource as the action mode but acts on the
      // tapped file alone.
      final File backupFile = adapter.getItem(position);
      PopupMenu popupMenu = new PopupMenu(mActivity, view);
      popupMenu.inflate(R.menu.cam_menu_backup);
      popupMenu.setOnMenuItemClickListener(item -> handleContextMenuItem(backupFile, item));
      popupMenu.show();

   }

   @Override
   public void onStart() {
      super.onStart();
      // The list is reloaded on every start. An 'importFile' extra on the activity's intent asks
      // for that file to be restored. The extra is removed before the question is shown, so it
      // isn't asked again on the next start.
      loadBackupList();
      final File importFile = (File) mActivity.getIntent().getSerializableExtra("importFile");
      if (importFile != null) {
         mActivity.getIntent().removeExtra("importFile");
         confirmRestoreImported(importFile);
      }
   }

   @Override
   public void onDialogPositiveClick(DialogFragment dialog) {
      // Only the rename dialog reports here. Empty names and names starting with a dot are
      // rejected. Otherwise the old file's extension from FileUtil.getFileExtension is appended to
      // the typed name, and the new file goes in the same folder.
      if (dialog == renameDialog) {
         String name = renameDialog.getNewFileName();
         if (name.startsWith(".")) {
            ToastUtil.show(getContext(), mActivity.getString(R.string.fileNameCanNotStartWithDot), Toast.LENGTH_SHORT);
         } else if (name.length() == 0) {
            ToastUtil.show(getContext(), mActivity.getString(R.string.invalidFileName), Toast.LENGTH_SHORT);
         } else {
            File oldFile = renameDialog.getOriginalFile();
            File newFile =
               new File(oldFile.getParentFile(), renameDialog.getNewFileName() + FileUtil.getFileExtension(oldFile));
            // An unchanged name does nothing, and an existing target is refused with a toast. If
            // renameTo returns false, the list is left as it is.
            if (oldFile.equals(newFile)) {
               return;
            }
            if (newFile.exists()) {
               ToastUtil.show(getContext(), mActivity.getString(R.string.fileAlreadyExists), Toast.LENGTH_SHORT);
            } else if (oldFile.renameTo(newFile)) {
               loadBackupList();
            }
         }
      }
   }

   /**
    * Cancel needs no action.
    */
   @Override
   public void onDialogNegativeClick(DialogFragment dialog) {
   }

   /**
    * The neutral button needs no action either.
    */
   @Override
   public void onDialogNeutralClick(DialogFragment dialog) {
   }

   @Override
   public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
      // The order matters: views are bound before the adapter and callback are created, listeners
      // need both, and setupRecyclerView attaches the adapter last.
      rootView = inflater.inflate(R.layout.fragment_backup, container, false);
      setHasOptionsMenu(true);
      bindViews();
      initAdapters();
      setupListeners();
      setupRecyclerView();
      return rootView;
   }

   @Override
   public String getScreenName() {
      return "Backup";
   }

   /**
    * The dialog arguments are unused; the task needs only the activity.
    */
   private void startUploadBackup(DialogInterface dialog, int which) {
      new UploadBackupTask(mActivity).executeSafe();
   }

   /**
    * Every refresh starts a new ListBackupsTask. It runs after create, upload, download, delete
    * and rename.
    */
   private void loadBackupList() {
      new ListBackupsTask(mActivity).executeSafe();
   }

   /**
    * Both directions animate. The menu is hidden while rows are selected, so it doesn't cover the
    * action mode.
    */
   private void setFabMenuHidden(boolean hidden) {
      if (hidden) {
         fabMenu.hideMenuButton(true);
      } else {
         fabMenu.showMenuButton(true);
      }
   }

   private void setupListeners() {
      // The adapter forwards row taps, long presses and menu taps to this fragment.
      adapter.setOnItemClickListener(this);
      adapter.setOnContextMenuClickListener(this);
      fabCreate.setOnClickListener(this);
      fabDownload.setOnClickListener(this);
      fabUpload.setOnClickListener(this);
   }

   private void showCreateBackupDialog() {
      CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
      builder.setTitle(R.string.save);
      builder.setMessage(R.string.questionSaveLocalBackupNow);
      // Save starts CreateBackupTask, which writes a dated file and then offers to share it.
      builder.setPositiveButton(R.string.save, this::createBackup);
      builder.setNegativeButton(R.string.cancel, null);
      builder.show();
   }

   private void showDownloadDialog() {
      CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
      builder.setTitle(getString(R.string.downloadBackup));
      builder.setMessage(R.string.questionChooseDownloadBackupCloudServer);
      // The positive button starts a DownloadBackupTask for Google Drive and the negative button
      // one for Dropbox.
      builder.setPositiveButton(R.string.googleDrive, this::downloadFromGoogleDrive);
      builder.setNeutralButton(R.string.cancel, null);
      builder.setNegativeButton(R.string.dropbox, this::downloadFromDropbox);
      builder.show();
   }

   /**
    * Selection mode ends first. The file opens as plain text through a Uri from FileUtil, and if
    * no app can view it a red toast appears.
    */
   private void openBackupFile(File backup) {
      finishActionMode();
      try {
         Intent intent = new Intent();
         intent.setAction(Intent.ACTION_VIEW);
         intent.setDataAndType(FileUtil.getUriFromFile(getContext(), backup, intent), "text/plain");
         startActivity(intent);
      } catch (ActivityNotFoundException e) {
         ToastUtil.show(mActivity, mActivity.getString(R.string.textNoApp), R.drawable.ic_cancel,
                        R.color.red, Toast.LENGTH_LONG);
      }
   }

   private void confirmDeleteBackups(List<File> backups) {
      CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
      builder.setTitle(R.string.erase);
      // Single and multiple selections get different wording; an empty list gets the single
      // wording.
      if (backups.size() <= 1) {
         builder.setMessage(R.string.questionDeleteSingleSelectedBackup);
      } else {
         builder.setMessage(R.string.questionDeleteMultipleSelectedBackup);
      }
      builder.setPositiveButton(R.string.erase, (dialog, which) -> deleteBackups(backups, dialog, which));
      builder.setNegativeButton(R.string.cancel, null);
      builder.show();
   }

   private void showRenameDialog(File backup) {
      finishActionMode();
      // The dialog keeps the file and reports back through onDialogPositiveClick, which compares
      // against this field to recognise it.
      renameDialog = RenameDialogFragment.newInstance(this);
      renameDialog.setFile(backup);
      renameDialog.show(mActivity.getSupportFragmentManager(), "RenameDialogFragment");
   }

   /**
    * Clean restores after emptying the tables, while Merge adds to the existing data. Both end
    * selection mode before the task starts.
    */
   private void showRestoreDialog(File backup) {
      CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
      builder.setTitle(R.string.restore);
      builder.setMessage(R.string.questionClearOrMergeBackup);
      builder.setPositiveButton(R.string.clean, (dialog, which) -> restoreClearing(backup, dialog, which));
      builder.setNeutralButton(R.string.cancel, null);
      builder.setNegativeButton(R.string.merge, (dialog, which) -> restoreMerging(backup, dialog, which));
      builder.show();
   }

   /**
    * Reached from onStart. Accepting leads to the same clean-or-merge choice as any other restore.
    */
   private void confirmRestoreImported(File importFile) {
      CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
      builder.setTitle(R.string.restore);
      builder.setMessage(R.string.questionRestoreNewlyImportedBackupNow);
      builder.setPositiveButton(R.string.restore, (dialog, which) -> onRestoreImportedConfirmed(importFile, dialog, which));
      builder.setNegativeButton(R.string.cancel, null);
      builder.show();
   }

   /**
    * Shares the file as a generic binary stream through the system chooser. The size is logged, or
    * the missing-app case when no app can receive it.
    */
   private void shareBackupFile(File backup) {
      finishActionMode();
      try {
         Intent intent = new Intent();
         intent.setAction(Intent.ACTION_SEND);
         intent.putExtra(Intent.EXTRA_STREAM, FileUtil.getUriFromFile(getContext(), backup, intent));
         intent.setType("application/octet-stream");
         startActivity(Intent.createChooser(intent, getResources().getText(R.string.send)));
         MainApplication.sendEvent("Backup", "Send", backup.length() + " bytes");
      } catch (ActivityNotFoundException e) {
         ToastUtil.show(mActivity, mActivity.getString(R.string.sendNoApp), R.drawable.ic_cancel, R.color.red,
                        Toast.LENGTH_LONG);
         MainApplication.sendEvent("Backup", "Send", "ActivityNotFoundException");
      }
   }

   private void showUploadDialog() {
      CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
      builder.setTitle(getString(R.string.uploadBackup));
      builder.setMessage(R.string.questionUploadBackup);
      // Confirming starts UploadBackupTask, which fails with an error unless at least one cloud is
      // logged in.
      builder.setPositiveButton(R.string.save, this::startUploadBackup);
      builder.setNegativeButton(R.string.cancel, null);
      builder.show();
   }

   private void toggleItemSelection(int position) {
      adapter.toggleSelection(position);
      int count = adapter.getSelectedItemCount();
      // With zero rows selected, selection mode ends and the floating menu comes back. Otherwise
      // the title shows the count, and invalidate makes onPrepareActionMode check which actions to
      // show.
      if (count == 0) {
         setFabMenuHidden(false);
         actionMode.finish();
      } else {
         setFabMenuHidden(true);
         actionMode.setTitle(getString(count <= 1 ? R.string.singleSelectedItem :
                                       R.string.multipleSelectedItem, count));
         actionMode.invalidate();
      }
   }

   private void initAdapters() {
      selectionCallback = new SelectionActionModeCallback();
      // The adapter starts empty and is filled by ListBackupsTask.
      adapter = new FileAdapter(mActivity, new ArrayList<>());
   }

   private void bindViews() {
      emptyView = rootView.findViewById(R.id.txvEmpty);
      recyclerView = rootView.findViewById(R.id.rvwItems);
      fabMenu = rootView.findViewById(R.id.fab);
      fabCreate = rootView.findViewById(R.id.fabCreateLocal);
      fabDownload = rootView.findViewById(R.id.fabCloudDownload);
      fabUpload = rootView.findViewById(R.id.fabCloudUpload);
   }

   private void finishActionMode() {
      if (actionMode != null) {
         actionMode.finish();
      }
   }

   private void setupRecyclerView() {
      recyclerView.addItemDecoration(new SimpleDividerItemDecoration(mActivity));
      recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
      recyclerView.setAdapter(adapter);
      // The empty view shows while the adapter has no items.
      recyclerView.setEmptyView(emptyView);
      recyclerView.setHasFixedSize(true);
      fabMenu.setClosedOnTouchOutside(true);
      ImageViewUtil.setImageResource(mActivity, fabCreate, R.drawable.ic_menu_save);
      ImageViewUtil.setImageResource(mActivity, fabDownload, R.drawable.ic_menu_cloud_download);
      ImageViewUtil.setImageResource(mActivity, fabUpload, R.drawable.ic_menu_cloud_upload);
      // The cloud download and upload buttons stay disabled unless automatic backup is enabled.
      // This is checked only when the view is created.
      if (!Settings.isAutomaticBackupEnabled()) {
         fabDownload.setEnabled(false);
         fabUpload.setEnabled(false);
      }
   }

   /**
    * Always reports the click as handled. Item ids not listed are ignored.
    */
   private boolean handleContextMenuItem(File backupFile, MenuItem item) {
      switch (item.getItemId()) {
         case R.id.menuItemOpen:
            openBackupFile(backupFile);
            break;
         case R.id.menuItemRemove:
            // Deletion takes a list, so the single file is wrapped in a one-element list.
            final List<File> list = new ArrayList<File>() {{
               add(backupFile);
            }};
            confirmDeleteBackups(list);
            break;
         case R.id.menuItemRestore:
            showRestoreDialog(backupFile);
            break;
         case R.id.menuItemSend:
            shareBackupFile(backupFile);
            break;
         case R.id.menuItemRename:
            showRenameDialog(backupFile);
            break;
      }
      return true;
   }

   private void createBackup(DialogInterface dialog, int which) {
      new CreateBackupTask(mActivity).executeSafe();
   }

   private void downloadFromGoogleDrive(DialogInterface dialog, int which) {
      new DownloadBackupTask(mActivity, new GoogleDriveBackupCloud()).executeSafe();
   }

   private void downloadFromDropbox(DialogInterface dialog, int which) {
      new DownloadBackupTask(mActivity, new DropboxBackupCloud()).executeSafe();
   }

   private void deleteBackups(List<File> backups, DialogInterface dialog, int which) {
      // Selection mode ends before the task runs, and onDestroyActionMode clears the adapter's
      // selections.
      finishActionMode();
      new DeleteBackupsTask(mActivity).executeSafe(backups);
   }

   private void restoreClearing(File backup, DialogInterface dialog, int which) {
      finishActionMode();
      new RestoreBackupTask(mActivity, true).executeSafe(backup);
   }

   private void restoreMerging(File backup, DialogInterface dialog, int which) {
      finishActionMode();
      new RestoreBackupTask(mActivity, false).executeSafe(backup);
   }

   private void onRestoreImportedConfirmed(File importFile, DialogInterface dialog, int which) {
      showRestoreDialog(importFile);
   }


   /**
    * The contextual action bar for multi-selection. It inflates the backup menu, shows the first
    * three actions only while at most one file is selected, and brings back the floating menu and
    * clears selections when closed.
    */
   private class SelectionActionModeCallback extends CustomActionModeCallback {


      public SelectionActionModeCallback() {
         super(mActivity);
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
         int count = adapter.getSelectedItemCount();
         // With two or more files selected, only the entries after the first three stay visible.
         menu.getItem(0).setVisible(count <= 1);
         menu.getItem(1).setVisible(count <= 1);
         menu.getItem(2).setVisible(count <= 1);
         return false;
      }

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
         super.onCreateActionMode(mode, menu);
         mode.getMenuInflater().inflate(R.menu.cam_menu_backup, menu);
         return true;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
         // Single-file actions use the first selected file. An empty selection makes every action
         // do nothing.
         List<File> backups = adapter.getSelectedItems();
         if (backups.isEmpty()) {
            return true;
         }
         switch (item.getItemId()) {
            case R.id.menuItemOpen:
               openBackupFile(backups.get(0));
               break;
            case R.id.menuItemRemove:
               confirmDeleteBackups(backups);
               break;
            case R.id.menuItemRestore:
               showRestoreDialog(backups.get(0));
               break;
            case R.id.menuItemSend:
               shareBackupFile(backups.get(0));
               break;
            case R.id.menuItemRename:
               showRenameDialog(backups.get(0));
               break;
         }
         return true;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode) {
         super.onDestroyActionMode(mode);
         setFabMenuHidden(false);
         adapter.clearSelections();
         // Clearing the field lets the next long press start a fresh mode.
         actionMode = null;
      }


   }


   /**
    * The floating menu holding the create, download and upload buttons. It is hidden while rows
    * are selected.
    */
   private FloatingActionMenu fabMenu;

   private TextView emptyView;

   private View rootView;

   private EmptyRecyclerView recyclerView;

   private FloatingActionButton fabCreate;

   private FloatingActionButton fabDownload;

   private FloatingActionButton fabUpload;

   /**
    * Non-null only while selection mode is active. Taps, finishActionMode and toggleItemSelection
    * rely on that.
    */
   private ActionMode actionMode;

   /**
    * The most recent rename dialog. onDialogPositiveClick compares against it and reads the new
    * name and original file from it.
    */
   private RenameDialogFragment renameDialog;

   /**
    * Shared with the nested tasks, which clear, fill and read it.
    */
   private FileAdapter adapter;

   private SelectionActionModeCallback selectionCallback;


}

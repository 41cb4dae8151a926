/*
 * Shows one checkpoint's photo full screen, with buttons to step to neighbouring checkpoints that
 * have photos, to delete the photo after a confirmation dialog, and to open it in an outside image
 * viewer. The checkpoint comes from the "checkpoint" intent extra. Three fields form a sliding
 * window (previous, current, next), and each move shifts the window and clears the far slot.
 * refreshView draws the current photo and then starts LoadNeighborsTask, which fills the empty
 * slots in the background from the same day and then from neighbouring day folders.
 * DeletePhotoTask removes the file, then moves to a known neighbour or closes the activity.
 */
package br.com.daldania.ponto.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dao.SpecialCheckpointDAO;
import br.com.daldania.ponto.dialog.CustomAlertDialogBuilder;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.model.TaskResult;
import br.com.daldania.ponto.task.CustomAsyncTask;
import br.com.daldania.ponto.util.FileUtil;
import br.com.daldania.ponto.util.ImageViewUtil;
import br.com.daldania.ponto.util.LocaleManager;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.ToastUtil;

import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class PhotoActivity extends PermissionActivity implements View.OnClickListener {

    /**
     * A null previous or next slot means no neighbour is known yet or none exists; the matching
     * button is shown only while its slot is set.
     */
    private Checkpoint previousCheckpoint, currentCheckpoint, nextCheckpoint;
    private TextView titleText, sizeText;
    private ImageView previewImage;
    private FloatingActionButton previousButton, nextButton, removeButton, openButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The order below matters: the views must be found before listeners are set and before
        // setupViews uses them, and the checkpoint must be loaded before setupViews, because
        // refreshView reads it and closes the activity when it is null.
        super.onCreate(savedInstanceState);

        LocaleManager.setLocale(this);
        setContentView(R.layout.activity_photo);

        // Initialize settings
        Settings.init(this);

        // Find views
        findViews();

        // Load checkpoint
        loadCheckpoint();

        // Setup click listeners
        setClickListeners();

        // Setup views
        setupViews();
    }

    @Override
    public void onClick(View view) {
        // The buttons are told apart by identity, since this activity is the one listener for all
        // four.
        if (view == previousButton) {
            showPrevious();
        }
        else if (view == nextButton) {
            showNext();
        }
        else if (view == removeButton) {
            confirmErase();
        }
        else if (view == openButton) {
            openPhoto();
        }
    }

    private void showNext() {
        // The window moves one step forward and the old previous is dropped, so (A, B, C) becomes
        // (B, C, null); refreshView then looks up a new next. The next button is visible only when
        // nextCheckpoint is set, and DeletePhotoTask checks it too, so current is never set to
        // null from here.
        this.previousCheckpoint = this.currentCheckpoint;
        this.currentCheckpoint = this.nextCheckpoint;
        this.nextCheckpoint = null;
        this.refreshView();
    }

    private void showPrevious() {
        // Mirror of showNext: (A, B, C) becomes (null, A, B), and the new previous is looked up
        // again by refreshView.
        this.nextCheckpoint = this.currentCheckpoint;
        this.currentCheckpoint = this.previousCheckpoint;
        this.previousCheckpoint = null;
        this.refreshView();
    }

    private void confirmErase() {
        CustomAlertDialogBuilder dialogBuilder = new CustomAlertDialogBuilder(this);
        dialogBuilder.setTitle(R.string.erase);
        dialogBuilder.setMessage(R.string.questionErasePhoto);
        // Only the positive button starts the delete; the negative button has no listener and just
        // dismisses the dialog.
        dialogBuilder.setPositiveButton(R.string.erase, (dialog, which) -> {
            erasePhoto(dialog, which);
        });
        dialogBuilder.setNegativeButton(R.string.cancel, null);
        dialogBuilder.show();
    }

    private void erasePhoto(DialogInterface dialog, int which) {
        // The checkpoint shown when Erase is pressed is the one deleted, since the field is read
        // at this moment.
        new DeletePhotoTask(this).executeSafe(this.currentCheckpoint);
    }

    private void refreshView() {

        // Current is null when the intent carried no "checkpoint" extra, so there is nothing to
        // show.
        if (this.currentCheckpoint == null) {
            finish();
            return;
        }

        // Show previous and next buttons?
        this.previousButton.setVisibility(this.previousCheckpoint == null ? View.GONE : View.VISIBLE);
        // Buttons are set here from the slots already known; LoadNeighborsTask may make them
        // visible later, but it never hides them.
        this.nextButton.setVisibility(this.nextCheckpoint == null ? View.GONE : View.VISIBLE);

        File photoFile = this.currentCheckpoint.getPhotoFile();

        this.titleText.setText(this.currentCheckpoint.getPhotoTitle(this));
        this.sizeText.setText(FileUtil.getFileSize(photoFile));
        // The preview URI is built without an intent, while openPhoto passes its intent to the
        // same helper.
        this.previewImage.setImageURI(FileUtil.getUriFromFile(getApplicationContext(), photoFile, null));

        // Load all relatives checkpoints with photo
        new LoadNeighborsTask(this).executeSafe(this.currentCheckpoint);
    }

    private void openPhoto() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUtil.getUriFromFile(getApplicationContext(), this.currentCheckpoint.getPhotoFile(), intent), "image/*");
        startActivity(intent);
    }

    @SuppressLint("DefaultLocale")
    private void setupViews() {
        // Full screen is set on every create, before the first refresh.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ImageViewUtil.setImageResource(this, this.previousButton, R.drawable.ic_menu_previous);
        ImageViewUtil.setImageResource(this, this.nextButton, R.drawable.ic_menu_next);
        ImageViewUtil.setImageResource(this, this.removeButton, R.drawable.ic_menu_remove);
        ImageViewUtil.setImageResource(this, this.openButton, R.drawable.ic_menu_open);

        refreshView();
    }

    private void findViews() {
        this.titleText = findViewById(R.id.txvTitle);
        this.sizeText = findViewById(R.id.txvSize);
        this.previewImage = findViewById(R.id.imageView);
        this.previousButton = findViewById(R.id.fabPrevious);
        this.nextButton = findViewById(R.id.fabNext);
        this.removeButton = findViewById(R.id.fabRemove);
        this.openButton = findViewById(R.id.fabOpen);
    }

    private void setClickListeners() {
        this.previousButton.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);
        this.removeButton.setOnClickListener(this);
        this.openButton.setOnClickListener(this);
    }

    private void loadCheckpoint() {
        // This may be null when the extra is missing; refreshView then finishes the activity.
        this.currentCheckpoint = this.getIntent().getParcelableExtra("checkpoint");
    }

    /**
     * Fills in only the neighbours that are still null, copying them into the activity's fields
     * when done if the same checkpoint is still shown. The same-day list is searched first; if
     * that finds nothing, the search moves through the photo folder tree.
     */
    private class LoadNeighborsTask extends CustomAsyncTask<Checkpoint, Void, Void> {

        /**
         * Both DAOs exist only inside one background run: they are opened in onBackgroundExecute
         * and closed in its finally block.
         */
        private CheckpointDAO checkpointDAO;
        private SpecialCheckpointDAO specialCheckpointDAO;
        private Checkpoint checkpoint;
        /**
         * These are working copies of the activity's slots, so the background thread never writes
         * the activity's fields directly.
         */
        private Checkpoint previous, next;

        public LoadNeighborsTask(Activity activity) {
            super(activity);
            // The slots are copied on the calling thread when the task is built; only those still
            // null are searched for.
            this.previous = previousCheckpoint;
            this.next = nextCheckpoint;
        }

        @Override
        protected Void onBackgroundExecute(Checkpoint... params) {

            try {
                this.checkpoint = params[0];

                // The special DAO is built from this one, so closing checkpointDAO in the finally
                // block is the single close, even when a query throws.
                this.checkpointDAO = new CheckpointDAO(getActivity()).open();
                this.specialCheckpointDAO = new SpecialCheckpointDAO(this.checkpointDAO);

                // Load all Checkpoints for this day
                List<Checkpoint> checkpoints = this.checkpointDAO.selectByDay(this.checkpoint.getDate());
                // Special checkpoints are appended after the regular ones and the list is not
                // re-sorted here, so "next" and "previous" follow this list order.
                checkpoints.addAll(this.specialCheckpointDAO.selectByDay(this.checkpoint.getDate(), null));

                // Find the position of the Checkpoint in the day
                int position = checkpoints.indexOf(this.checkpoint);

                if (position != -1) {

                    // Find nearest next checkpoint with photo
                    if (this.next == null) {
                        // Example: for [A no photo, B current, C no photo, D photo], position is
                        // 1, the loop checks C and then D, and next becomes D.
                        for (int i = position + 1; i < checkpoints.size(); i++) {
                            if (checkpoints.get(i).hasPhoto()) {
                                this.next = checkpoints.get(i);
                                break;
                            }
                        }
                    }

                    // Find nearest previous checkpoint with photo
                    if (this.previous == null) {
                        for (int i = position - 1; i >= 0; i--) {
                            if (checkpoints.get(i).hasPhoto()) {
                                this.previous = checkpoints.get(i);
                                break;
                            }
                        }
                    }
                }

                // The photo's parent folder is the day folder that the folder walk starts from;
                // only slots still empty after the same-day search are searched for.
                File photoFile = this.checkpoint.getPhotoFile();

                // Find next photo
                if (this.next == null) {
                    this.next = findNextPhoto(photoFile.getParentFile());
                }

                // Find previous photo
                if (this.previous == null) {
                    this.previous = findPreviousPhoto(photoFile.getParentFile());
                }

                return null;

            } finally {
                if (this.checkpointDAO != null)
                    this.checkpointDAO.close();
            }

        }

        /**
         * Walks back one day folder at a time and returns the last checkpoint with a photo in the
         * first folder that has one. An empty day or a failed query moves on to the folder before,
         * and the recursion ends when getPreviousFolder returns null.
         */
        private Checkpoint findPreviousPhoto(File currentFolder) {

            if (currentFolder != null) {
                File previousFolder = getPreviousFolder(currentFolder);

                if (previousFolder != null) {

                    // Load all checkpoints from this day
                    try {

                        Calendar previousDay = Calendar.getInstance();
                        // The day folder name is read as the day, its parent as the month and its
                        // grandparent as the year. The month is 1-based on disk, so 1 is
                        // subtracted for Calendar's 0-based months: a month folder "3" becomes
                        // Calendar month 2. A name that is not a number throws, and that is caught
                        // below.
                        previousDay.set(Integer.parseInt(previousFolder.getParentFile().getParentFile().getName()), Integer.parseInt(previousFolder.getParentFile().getName()) - 1, Integer.parseInt(previousFolder.getName()));

                        List<Checkpoint> previousCheckpoints = this.checkpointDAO.selectByDay(previousDay.getTime());
                        previousCheckpoints.addAll(this.specialCheckpointDAO.selectByDay(previousDay.getTime(), null));

                        // Scanning from the end gives the latest photo of that earlier day, which
                        // is the one closest to the current photo.
                        for (int i = previousCheckpoints.size() - 1; i >= 0; i--) {
                            if (previousCheckpoints.get(i).hasPhoto()) {
                                return previousCheckpoints.get(i);
                            }
                        }

                    } catch (Exception error) {
                        // The error is reported, and the search goes on to the earlier folder
                        // rather than stopping.
                        MainApplication.sendException(error);
                    }

                    // No photo found, let's try with a previous folder
                    return findPreviousPhoto(previousFolder);
                }
            }

            return null;
        }

        /**
         * Mirror of findPreviousPhoto: it walks forward through day folders and returns the first
         * checkpoint with a photo.
         */
        private Checkpoint findNextPhoto(File currentFolder) {

            if (currentFolder != null) {
                File nextFolder = getNextFolder(currentFolder);

                if (nextFolder != null) {

                    // Load all checkpoints from this day
                    try {

                        Calendar nextDay = Calendar.getInstance();
                        nextDay.set(Integer.parseInt(nextFolder.getParentFile().getParentFile().getName()), Integer.parseInt(nextFolder.getParentFile().getName()) - 1, Integer.parseInt(nextFolder.getName()));

                        List<Checkpoint> nextCheckpoints = this.checkpointDAO.selectByDay(nextDay.getTime());
                        nextCheckpoints.addAll(this.specialCheckpointDAO.selectByDay(nextDay.getTime(), null));

                        // Scanning from the start gives the earliest photo of that later day.
                        for (int i = 0; i < nextCheckpoints.size(); i++) {
                            if (nextCheckpoints.get(i).hasPhoto()) {
                                return nextCheckpoints.get(i);
                            }
                        }

                    } catch (Exception error) {
                        MainApplication.sendException(error);
                    }

                    // No photo found, let's try with a next folder
                    return findNextPhoto(nextFolder);
                }
            }

            return null;
        }

        /**
         * Returns the sibling after currentFolder in its parent's listing. If there is none, it
         * climbs one level, finds the parent's next sibling and descends to that folder's first
         * child. The folder named "photos" is the root where climbing stops. Example: the last day
         * folder in one month climbs to the next month folder, and getFirstFolder returns its
         * first day; at a year boundary the recursion descends twice.
         */
        private File getNextFolder(File currentFolder) {

            if (currentFolder != null && !currentFolder.getName().equals("photos")) {

                // List all folders from the current year or month
                File[] folders = FileUtil.listFolders(currentFolder.getParentFile());

                // Do we have folders?
                if (folders != null && folders.length > 0) {
                    for (int i = 0; i < folders.length; i++) {
                        // Which folder counts as "next" depends on the order FileUtil.listFolders
                        // returns.
                        if (folders[i].getName().equals(currentFolder.getName())) {
                            if (i + 1 < folders.length) {
                                return folders[i + 1];
                            }
                        }
                    }
                }

                // No next folder at this level, let's try one level up
                File parentFolder = getNextFolder(currentFolder.getParentFile());
                if (parentFolder != null) {
                    // The climb returns a folder one level up, so the first child brings the
                    // result back to the level of currentFolder.
                    return getFirstFolder(parentFolder);
                }
            }

            // No next folders
            return null;

        }

        /**
         * Returns the first entry of the folder's listing, or null when the folder is null,
         * unreadable or empty.
         */
        private File getFirstFolder(File currentFolder) {

            if (currentFolder != null) {

                // List all folders from current folder
                File[] folders = FileUtil.listFolders(currentFolder);

                if (folders != null && folders.length > 0) {
                    return folders[0];
                }
            }

            return null;
        }

        /**
         * Same as getFirstFolder but takes the last entry; it is used when stepping backwards.
         */
        private File getLastFolder(File currentFolder) {

            if (currentFolder != null) {

                // List all folders from current folder
                File[] folders = FileUtil.listFolders(currentFolder);

                if (folders != null && folders.length > 0) {
                    return folders[folders.length - 1];
                }
            }

            return null;
        }

        /**
         * Mirror of getNextFolder: the sibling before, or the previous parent's last child.
         */
        private File getPreviousFolder(File currentFolder) {

            if (currentFolder != null && !currentFolder.getName().equals("photos")) {

                // List all folders from the current year or month
                File[] folders = FileUtil.listFolders(currentFolder.getParentFile());

                // Do we have folders?
                if (folders != null && folders.length > 0) {
                    for (int i = folders.length - 1; i >= 0; i--) {
                        if (folders[i].getName().equals(currentFolder.getName())) {
                            if (i - 1 >= 0) {
                                return folders[i - 1];
                            }
                        }
                    }
                }

                // No previous folder at this level, let's try one level up
                File parentFolder = getPreviousFolder(currentFolder.getParentFile());
                if (parentFolder != null) {
                    return getLastFolder(parentFolder);
                }
            }

            // No previous folders
            return null;

        }

        @Override
        protected void onAfterExecute(Void result, boolean success) {
            // The identity check drops the result when the user moved on to another checkpoint
            // while the task ran. Only slots that are still null are filled, so a neighbour set by
            // navigation in the meantime is kept.
            if (success && this.checkpoint == currentCheckpoint) {
                if (previousCheckpoint == null) {
                    previousCheckpoint = this.previous;
                }
                if (nextCheckpoint == null) {
                    nextCheckpoint = this.next;
                }
                if (previousCheckpoint != null) {
                    // Buttons are only made visible here; refreshView is the place that hides
                    // them.
                    previousButton.setVisibility(View.VISIBLE);
                }
                if (nextCheckpoint != null) {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Deletes the current photo file off the UI thread; any exception is wrapped in the TaskResult
     * instead of being thrown.
     */
    private class DeletePhotoTask extends CustomAsyncTask<Checkpoint, Void, TaskResult<Checkpoint>> {

        public DeletePhotoTask(Activity activity) {
            super(activity);
        }

        @Override
        protected final TaskResult<Checkpoint> onBackgroundExecute(Checkpoint... parameters) {

            try {

                parameters[0].deletePhotoFile();

                return new TaskResult<>(parameters[0]);

            } catch (Exception error) {
                return new TaskResult<>(error);

            }

        }

        @Override
        protected void onAfterExecute(TaskResult<Checkpoint> result, boolean success) {

            if (success) {

                // On error the toast shows the message and the same checkpoint stays on screen.
                if (result.hasError()) {

                    ToastUtil.show(getContext(), result.getExceptionMessage(), Toast.LENGTH_LONG);

                    MainApplication.sendException(result.getException());

                } else {

                    // The event category is chosen by the runtime type: SpecialCheckpoint or plain
                    // Checkpoint.
                    MainApplication.sendEvent(result.getValue() instanceof SpecialCheckpoint ? "SpecialCheckpoint" : "Checkpoint", "RemovePhoto", result.getValue().getEventLog());

                    // Reset current Checkpoint
                    currentCheckpoint = null;

                    // Show another photo
                    if (nextCheckpoint != null) {
                        // Current was just set to null, so showNext moves null into the previous
                        // slot rather than the deleted checkpoint; refreshView then looks up a
                        // fresh previous.
                        showNext();
                    }
                    else if (previousCheckpoint != null) {
                        showPrevious();
                    }
                    // No photos to show, close activity
                    else {
                        // Only neighbours already loaded count here; if LoadNeighborsTask has not
                        // filled any slot yet, the activity closes.
                        finish();
                    }
                }

            }

        }

    }
}

/*
 * Android fragment for one day of time-clock records: the selected date, its checkpoints and
 * special entries, worked time, day balance, running total balance, and alerts for short rest,
 * long shifts and excess workload. While started, a Handler calls run() every second, which
 * redraws the clock and balances from cached minute totals. Full reloads go through
 * RefreshDayTask, which reads the DAOs in the background, refills the adapter and recomputes the
 * alerts. User actions open dialogs whose positive clicks return to onDialogPositiveClick, which
 * dispatches on the dialog type and on pendingCheckpoint. Writes run in CustomAsyncTask subclasses
 * that toggle the shared busy flag, and the photo flow keeps its target in pendingCheckpoint
 * between launching the camera or gallery and onNewPhoto.
 */
package br.com.daldania.ponto.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.activity.PhotoActivity;
import br.com.daldania.ponto.adapter.CheckpointAdapter;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.callback.CustomActionModeCallback;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dao.DayDAO;
import br.com.daldania.ponto.dao.SpecialCheckpointDAO;
import br.com.daldania.ponto.dialog.AddDialogFragment;
import br.com.daldania.ponto.dialog.CheckpointDialogFragment;
import br.com.daldania.ponto.dialog.CustomAlertDialogBuilder;
import br.com.daldania.ponto.dialog.DaysDialogFragment;
import br.com.daldania.ponto.dialog.ExtraDialogFragment;
import br.com.daldania.ponto.dialog.SpecialCheckpointDialogFragment;
import br.com.daldania.ponto.dialog.TimeWithSecondsDialogFragment;
import br.com.daldania.ponto.exception.DuplicatedException;
import br.com.daldania.ponto.listener.CheckpointChangedListener;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.listener.OnContextMenuClickListener;
import br.com.daldania.ponto.listener.OnItemClickListener;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.Day;
import br.com.daldania.ponto.model.PreviewCheckpoint;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.model.TaskResult;
import br.com.daldania.ponto.task.CustomAsyncTask;
import br.com.daldania.ponto.ui.DatePicker;
import br.com.daldania.ponto.ui.EmptyRecyclerView;
import br.com.daldania.ponto.ui.SimpleDividerItemDecoration;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.FileUtil;
import br.com.daldania.ponto.util.ImageViewUtil;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.ToastUtil;
import br.com.daldania.ponto.util.Utility;
import br.com.daldania.ponto.widget.CheckpointSmallWidget;
import br.com.daldania.ponto.widget.CheckpointWidget;
import br.com.daldania.ponto.widget.DayBalanceWidget;
import br.com.daldania.ponto.widget.TotalBalanceWidget;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Runnable is the per-second tick posted on handler; the click, item, context-menu and dialog
 * listener interfaces all route back into this one instance, so the fields below are the state
 * shared by every path.
 */
public class DayFragment extends TrackerFragment implements FragmentPhoto, Runnable, View.OnClickListener, View.OnLongClickListener, OnItemClickListener, OnContextMenuClickListener, NoticeDialogListener, CheckpointChangedListener {

    private View rootView;

    private ImageButton btnPrevious;
    private ImageButton btnNext;

    private TextView currentDateText;
    private TextView emptyText;

    private FloatingActionButton clockButton;

    private EmptyRecyclerView itemsView;
    private CheckpointAdapter adapter;

    private View alertLayout;
    private TextView alertText;

    private View timesLayout;

    private TextView workedLabel;
    private ImageView workedIcon;
    private TextView workedTime;

    private TextView workedSeconds;

    private TextView balanceLabel;
    private ImageView balanceIcon;
    private TextView balanceTime;

    private TextView balanceSeconds;

    private ImageView totalBalanceIcon;
    private TextView totalBalanceTime;

    private TextView totalBalanceSeconds;

    private View currentTimeView;
    private TextView currentTimeTitle;
    private TextView currentTimeText;

    private Handler handler;


    /**
     * Set by checkAlerts from the stored checkpoints and read by updateBalances, which also raises
     * shiftAlert from the live open entry.
     */
    private boolean restAlert;
    private boolean shiftAlert;

    /**
     * True once fitTimeTitle has finished shrinking or has found no overlap; while true,
     * postTitleFit schedules nothing more.
     */
    private boolean layoutSettled = false;

    /**
     * resumed keeps the one-second loop alive; busy is set by the background tasks while they
     * write, so onCheckpointChanged skips refreshes during that time.
     */
    private boolean resumed, busy;
    /**
     * The displayed day. It is moved in place by navigation, date picking and the save tasks, and
     * RefreshDayTask receives this same object.
     */
    private Calendar currentDate;
    /**
     * The current time shifted by clockSyncOffset; it is rewritten on each reloadDay and used as
     * the clock-in time.
     */
    private Calendar currentTime;
    /**
     * Recomputed on every reloadDay; it decides the clock button's icon and action, whether
     * previews are added and whether balances tick live.
     */
    private boolean isToday;
    /**
     * Seconds added to the system time; for example an offset of -90 shows and stamps times 90
     * seconds earlier than the device clock.
     */
    private int clockSyncOffset;
    /**
     * These three are minute totals cached by RefreshDayTask so the per-second tick can redraw
     * without a database read.
     */
    private int workedMinutes;
    private int balanceMinutes;
    private int totalBalanceMinutes;

    /**
     * Time of the last checkpoint when the day has an odd number of checkpoints, otherwise -1; it
     * is the base of the live seconds counter.
     */
    private long openClockInMillis = -1;

    /**
     * Chosen by the last copy or cut; PasteCheckpointsTask reads it to decide between inserting
     * copies and moving the same rows.
     */
    private boolean isCutMode;

    /**
     * A special type to open after a date pick; -1 means none, and every date-dialog button leaves
     * it at -1.
     */
    private int pendingDayType;
    /**
     * The entry being edited or photographed; dialogs and the camera or gallery result read it
     * back after the user returns.
     */
    private Checkpoint pendingCheckpoint;
    /**
     * Holds the same Checkpoint objects that were copied or cut, not copies of them; null or empty
     * hides the fourth options item.
     */
    private List<Checkpoint> clipboard;

    private DatePicker datePicker;
    private Dialog datePickerDialog;
    /**
     * Created lazily on the first long press of the clock and reused afterwards;
     * onDialogPositiveClick recognizes it by identity.
     */
    private TimeWithSecondsDialogFragment timeDialog;

    private SelectionModeCallback selectionCallback;
    /**
     * Non-null only while multi-selection is active; onDestroyActionMode sets it back to null.
     */
    private ActionMode actionMode;

    @Override
    public String getScreenName() {
        return "Day";
    }

    /**
     * Order matters: views are bound before listeners and setup use them, and createObjects must
     * build the adapter, the picker dialog and, if no argument set it, currentDate before
     * setupViews reads them.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_day_with_fab, container, false);

        setHasOptionsMenu(true);

        // The "date" argument is removed once read, so a later onCreateView with the same
        // arguments keeps the date the user navigated to instead of jumping back.
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("date")) {
            currentDate = Calendar.getInstance();
            currentDate.setTimeInMillis(bundle.getLong("date"));
            bundle.remove("date");
        }

        bindViews();
        createObjects();
        setListeners();
        setupViews();
        scheduleTutorial();

        return rootView;
    }

    private void bindViews() {
        btnPrevious = rootView.findViewById(R.id.btnPrevious);
        btnNext = rootView.findViewById(R.id.btnNext);
        currentDateText = rootView.findViewById(R.id.txvCurrentDate);
        emptyText = rootView.findViewById(R.id.txvEmpty);
        itemsView = rootView.findViewById(R.id.rvwItems);
        currentTimeView = rootView.findViewById(R.id.viewCurrentTime);
        currentTimeTitle = rootView.findViewById(R.id.txvCurrentTimeTitle);
        currentTimeText = rootView.findViewById(R.id.txvCurrentTime);
        clockButton = rootView.findViewById(R.id.fabCheckpoint);
        alertLayout = rootView.findViewById(R.id.vwgAlert);
        alertText = rootView.findViewById(R.id.txvAlert);
        timesLayout = rootView.findViewById(R.id.layoutTimes);
        workedLabel = rootView.findViewById(R.id.lblWorked);
        workedIcon = rootView.findViewById(R.id.imgWorked);
        workedTime = rootView.findViewById(R.id.txvWorked);
        workedSeconds = rootView.findViewById(R.id.txvWorkedSeconds);
        balanceLabel = rootView.findViewById(R.id.lblBalance);
        balanceIcon = rootView.findViewById(R.id.imgBalance);
        balanceTime = rootView.findViewById(R.id.txvBalance);
        balanceSeconds = rootView.findViewById(R.id.txvBalanceSeconds);
        totalBalanceIcon = rootView.findViewById(R.id.imgTotalBalance);
        totalBalanceTime = rootView.findViewById(R.id.txvTotalBalance);
        totalBalanceSeconds = rootView.findViewById(R.id.txvTotalBalanceSeconds);
    }

    private void createObjects() {
        handler = new Handler();
        selectionCallback = new SelectionModeCallback();
        adapter = new CheckpointAdapter(mActivity, new ArrayList<>());

        // Defaults to today as normalized by Settings.toBaseDay, the same normalization reloadDay
        // uses when it decides isToday.
        if (currentDate == null) {
            currentDate = DateUtil.now();
            currentDate.setTime(Settings.toBaseDay(currentDate.getTime()));
        }

        currentTime = DateUtil.now();

        datePicker = new DatePicker(mActivity);

        MaterialAlertDialogBuilder datePickerDialogBuilder = new CustomAlertDialogBuilder(mActivity);
        datePickerDialogBuilder.setView(datePicker);

        // Each button is routed to its own handler; OK reads the picker, Today jumps to the base
        // day of now, and Cancel only clears pendingDayType.
        datePickerDialogBuilder.setPositiveButton(R.string.ok, (DialogInterface dialog, int which) -> onDatePicked(dialog, which));
        datePickerDialogBuilder.setNeutralButton(R.string.today, (DialogInterface dialog, int which) -> onTodayPicked(dialog, which));
        datePickerDialogBuilder.setNegativeButton(R.string.cancel, (DialogInterface dialog, int which) -> onDatePickCancelled(dialog, which));

        datePickerDialog = datePickerDialogBuilder.create();
    }

    /**
     * Delays the tutorial by one second on a fresh Handler, giving the toolbar and menu time to
     * exist before showTutorial looks up its targets.
     */
    private void scheduleTutorial() {
        new Handler().postDelayed(this::showTutorial, 1000);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loads the clock offset and reloads the day before the tick loop starts, so the first
        // tick already shows the synchronized time.
        syncClock();

        resumed = true;
        handler.post(this);
        
        // First check fragment arguments for pendingPhotoCheckpoint
        Checkpoint pendingPhotoCheckpoint = null;
        // A checkpoint waiting for a photo may come from the fragment arguments or, failing that,
        // from the activity intent; each key is removed once read so the camera does not open
        // again on the next start.
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("addPhoto")) {
            pendingPhotoCheckpoint = bundle.getParcelable("addPhoto");
            bundle.remove("addPhoto");
        }

        // Then check activity intent as fallback
        Intent intent = mActivity.getIntent();
        if (pendingPhotoCheckpoint == null && intent != null && intent.hasExtra("addPhoto")) {
            pendingPhotoCheckpoint = intent.getParcelableExtra("addPhoto");
            intent.removeExtra("addPhoto");
        }

        if (pendingPhotoCheckpoint != null) {
            capturePhoto(pendingPhotoCheckpoint);
        }

        // The title fit runs again on each start because onStop clears layoutSettled.
        startTitleFit();
    }

    @Override
    public void onStop() {
        super.onStop();
        resumed = false;
        layoutSettled = false; // Reset so next start can re-trigger fit
    }

    /**
     * setCanceledOnTouchOutside(false) forces a choice through the three buttons, so the
     * pendingDayType cleanup in their handlers is never bypassed.
     */
    private void setupViews() {
        datePickerDialog.setCanceledOnTouchOutside(false);

        itemsView.addItemDecoration(new SimpleDividerItemDecoration(mActivity));
        itemsView.setLayoutManager(new LinearLayoutManager(mActivity));
        itemsView.setAdapter(adapter);
        itemsView.setEmptyView(emptyText);
        // The list's size does not depend on its content, which lets RecyclerView skip relayout of
        // the parent when items change.
        itemsView.setHasFixedSize(true);


        ImageViewUtil.setImageResource(mActivity, clockButton, R.drawable.ic_menu_fingerprint);
        workedLabel.setText(R.string.dayWorkedWithColon);
        balanceLabel.setText(R.string.dayBalanceWithColon);

        // -1 is the "nothing pending" marker tested in onDatePicked and onTodayPicked.
        pendingDayType = -1;
    }

    private void setListeners() {
        btnPrevious.setOnClickListener(this);
        btnPrevious.setOnLongClickListener(this);
        btnNext.setOnClickListener(this);
        btnNext.setOnLongClickListener(this);

        currentDateText.setOnClickListener(this);
        adapter.setOnItemClickListener(this);
        adapter.setOnContextMenuClickListener(this);
        currentTimeView.setOnLongClickListener(this);
        clockButton.setOnClickListener(this);
    }

    /**
     * Reruns after each invalidateOptionsMenu call from copy, cut and clearClipboard, which keeps
     * the fourth item's visibility in step with the clipboard.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_day, menu);

        if (clipboard == null || clipboard.isEmpty()) {
            menu.getItem(3).setVisible(false);
        }

    }

    /**
     * Each handled item still falls through to the super call, so the return value comes from the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menuItemShare) {
            AboutFragment.share(mActivity, "Day");
        } else if (item.getItemId() == R.id.menuItemAdd) {
            openAddDialog();
        } else if (item.getItemId() == R.id.menuItemResetBalance) {
            confirmResetBalance();
        } else if (item.getItemId() == R.id.menuItemPaste) {
            pasteCheckpoints();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Any open action mode is finished first, so selections are cleared before whatever the dialog
     * starts. Branches test the specific dialog classes, then the time dialog by identity; dialogs
     * not matched above fall to the last two branches, which save pendingCheckpoint according to
     * its runtime type.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {

        finishActionMode();

        // Clock-in dialogs carry their own checkpoint; the button path in onClick never sets
        // pendingCheckpoint, so it is read from the dialog.
        if (dialog instanceof CheckpointDialogFragment && ((CheckpointDialogFragment) dialog).getType() == CheckpointDialogFragment.Type.CLOCK_IN) {

            new ClockInTask(mActivity).executeSafe(((CheckpointDialogFragment) dialog).getCheckpoint());

        } else if (dialog instanceof AddDialogFragment) {

            // Maps each choice in the add dialog to the matching editor; CHECKPOINT opens the
            // plain entry dialog and the rest open special-entry dialogs.
            AddDialogFragment.Type type = ((AddDialogFragment) dialog).getSelectedType();

            if (type == AddDialogFragment.Type.CHECKPOINT) {
                openNewCheckpointDialog();
            } else if (type == AddDialogFragment.Type.ABSENSE) {
                openSpecialDialog(SpecialCheckpoint.Type.JUSTIFIED_ABSENCE);
            } else if (type == AddDialogFragment.Type.OFF_WORK) {
                openSpecialDialog(SpecialCheckpoint.Type.OFF_WORK);
            } else if (type == AddDialogFragment.Type.HOLIDAY) {
                openSpecialDialog(SpecialCheckpoint.Type.HOLIDAY);
            } else if (type == AddDialogFragment.Type.VACATION) {
                openSpecialDialog(SpecialCheckpoint.Type.VACATION);
            } else if (type == AddDialogFragment.Type.EXTRA) {
                openSpecialDialog(SpecialCheckpoint.Type.EXTRA);
            }

        } else if (dialog instanceof DaysDialogFragment) {

            // An id of 0 marks a new, unsaved entry, which is expanded into one all-day entry per
            // day starting at currentDate; for example days = 3 on the 10th gives entries for the
            // 10th, 11th and 12th. An existing entry is saved as it stands.
            if (pendingCheckpoint.getId() == 0) {

                DaysDialogFragment itemDialog = (DaysDialogFragment) dialog;
                SpecialCheckpoint pendingCheckpoint = (SpecialCheckpoint) this.pendingCheckpoint;
                int days = itemDialog.getDays();

                // This branch copies only description and type from the template; the time of day
                // is inherited from currentDate as it is.
                List<SpecialCheckpoint> checkpoints = new ArrayList<>();
                Calendar date = Calendar.getInstance();
                date.setTime(currentDate.getTime());

                for (int i = 0; i < days; i++) {
                    SpecialCheckpoint checkpoint = new SpecialCheckpoint();
                    checkpoint.setDescription(pendingCheckpoint.getDescription());
                    checkpoint.setType(pendingCheckpoint.getType());
                    checkpoint.setDate(date.getTime());
                    checkpoint.setAllDay(true);
                    checkpoints.add(checkpoint);
                    date.add(Calendar.DATE, 1);
                }

                // A days value of 0 or less builds an empty list, and nothing is saved.
                if (checkpoints.size() > 0) {
                    saveSpecialCheckpoints(checkpoints.toArray(new SpecialCheckpoint[0]));
                }

            } else {
                saveSpecialCheckpoint((SpecialCheckpoint) this.pendingCheckpoint);
            }

        } else if (dialog instanceof SpecialCheckpointDialogFragment) {

            // Same expansion as the days dialog, but each copy keeps minutes, the all-day flag and
            // the photo request from the template.
            if (pendingCheckpoint.getId() == 0) {

                SpecialCheckpointDialogFragment itemDialog = (SpecialCheckpointDialogFragment) dialog;
                SpecialCheckpoint pendingCheckpoint = (SpecialCheckpoint) this.pendingCheckpoint;
                int days = itemDialog.getDays();

                List<SpecialCheckpoint> checkpoints = new ArrayList<>();
                Calendar date = Calendar.getInstance();
                date.setTime(currentDate.getTime());
                // Only hour and minute are zeroed, so seconds and milliseconds come from
                // currentDate unchanged.
                date.set(Calendar.HOUR_OF_DAY, 0);
                date.set(Calendar.MINUTE, 0);

                for (int i = 0; i < days; i++) {
                    SpecialCheckpoint checkpoint = new SpecialCheckpoint();
                    checkpoint.setType(pendingCheckpoint.getType());
                    checkpoint.setMinutes(pendingCheckpoint.getMinutes());
                    checkpoint.setAllDay(pendingCheckpoint.isAllDay());
                    checkpoint.setPendingAddPhoto(pendingCheckpoint.isPendingAddPhoto());
                    checkpoint.setDescription(pendingCheckpoint.getDescription());
                    checkpoint.setDate(date.getTime());
                    checkpoints.add(checkpoint);
                    date.add(Calendar.DATE, 1);
                }

                if (checkpoints.size() > 0) {
                    saveSpecialCheckpoints(checkpoints.toArray(new SpecialCheckpoint[0]));
                }

            } else {
                saveSpecialCheckpoint((SpecialCheckpoint) this.pendingCheckpoint);
            }

        } else if (dialog == timeDialog) {

            // Keeps the date of currentTime and replaces its hour, minute and second with the ones
            // picked; setClockSyncTime turns this into a stored offset.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentTime.getTimeInMillis());
            calendar.set(Calendar.HOUR_OF_DAY, timeDialog.getHour());
            calendar.set(Calendar.MINUTE, timeDialog.getMinute());
            calendar.set(Calendar.SECOND, timeDialog.getSecond());

            setClockSyncTime(calendar);

        } else if (pendingCheckpoint instanceof SpecialCheckpoint) {

            // Reached by editors with no branch of their own: special entries go to the
            // special-checkpoint task, ordinary ones to SaveCheckpointTask.
            saveSpecialCheckpoint((SpecialCheckpoint) pendingCheckpoint);

        } else if (pendingCheckpoint != null) {

            saveCheckpoint(pendingCheckpoint);
        }
    }

    /**
     * Neutral on the time dialog drops the clock offset entirely; other dialogs ignore neutral.
     */
    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
        if (dialog == timeDialog) {
            resetClockSync();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Do nothing
    }

    /**
     * The request code is the camera's or the gallery's, as passed in capturePhoto and
     * pickGalleryPhoto. Both paths use pendingCheckpoint set there. Gallery content is first
     * copied into the checkpoint's photo file, then processed.
     */
    @Override
    public void onNewPhoto(Intent data, int requestCode) {

        // Clears any selection before the photo work starts.
        finishActionMode();

        // The camera app has already written the image into the file passed as EXTRA_OUTPUT in
        // capturePhoto, so processing can start from that file.
        if (requestCode == MainActivity.REQUEST_CODE_PHOTO_CAMERA) {

            new ProcessPhotoTask(mActivity, true).executeSafe(pendingCheckpoint);

        } else if (requestCode == MainActivity.REQUEST_CODE_PHOTO_GALLERY) {

            try {
                Uri uri = data.getData();
                if (uri != null) {
                    // Gallery content arrives as a content Uri; the stream is copied into the
                    // checkpoint's photo file by SavePhotoStreamTask, which then runs
                    // ProcessPhotoTask. A null Uri does nothing.
                    new SavePhotoStreamTask(mActivity).executeSafe(pendingCheckpoint, mActivity.getContentResolver().openInputStream(uri));
                }
            } catch (FileNotFoundException ex) {
                ToastUtil.show(getContext(), ex.getMessage(), Toast.LENGTH_LONG);
                MainApplication.sendException(ex);
            }
        }
    }

    @Override
    public void onCancelPhoto(Intent data, int requestCode) {
        if (requestCode == MainActivity.REQUEST_CODE_PHOTO_CAMERA && pendingCheckpoint != null) {

            // listFiles returns null if the folder cannot be listed, and the deletion is skipped
            // in that case; it runs only when the folder capturePhoto created lists no files.
            File[] files = pendingCheckpoint.getPhotoFile().getParentFile().listFiles();
            if (files != null && files.length == 0) {
                pendingCheckpoint.deletePhotoFile();
            }
        }
    }

    /**
     * Starts the polling with an attempt counter of 1.
     */
    private void startTitleFit() {
        postTitleFit(1);
    }

    /**
     * Every retry is a fresh 10 ms post; nothing is scheduled once layoutSettled is true.
     */
    private void postTitleFit(int count) {
        if (!layoutSettled) {
            new Handler().postDelayed(() -> fitTimeTitle(count), 10);
        }
    }

    /**
     * Polls until both views have a visible rectangle, counting up to 200 attempts, about two
     * seconds of 10 ms steps. When the clock overlaps the times block, both texts shrink by 10%
     * and the check repeats without counting; once the clock text is 15 px or less it is hidden
     * instead.
     */
    private void fitTimeTitle(int count) {
        try {
            Rect timeRect = new Rect();
            Rect leftRect = new Rect();
            if (currentTimeView.getGlobalVisibleRect(timeRect) && timesLayout.getGlobalVisibleRect(leftRect)) {
                // Overlap means the clock's left edge lies left of the times block's right edge.
                if (timeRect.left < leftRect.right) {
                    TextView titleTextView = currentTimeTitle;
                    TextView contentTextView = currentTimeText;
                    float textSize = contentTextView.getTextSize();
                    // For example 40 px reaches 36, 32.4 and so on, dropping under 15 px after ten
                    // shrinks (40 × 0.9^10 ≈ 13.9).
                    if (textSize > 15) {
                        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextView.getTextSize() * 0.9f);
                        contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 0.9f);
                        postTitleFit(count);
                    } else {
                        // The clock still cannot fit at the smallest size, so it is made invisible
                        // with alpha 0, keeping the space it occupies in the layout.
                        currentTimeView.setAlpha(0f);
                        layoutSettled = true;
                    }
                } else {
                    layoutSettled = true;
                }
            } else if (count < 200) {
                // The views are not laid out yet; only this waiting path advances the counter.
                postTitleFit(++count);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The popup uses the same menu resource as the action mode. Its first two items are shown in
     * opposite senses by hasPhoto and both hidden when the entry cannot have a photo; the third
     * follows isEditable.
     */
    @Override
    public void onContextMenuClick(View view, int position) {

        Checkpoint checkpoint = adapter.getItem(position);

        PopupMenu popupMenu = new PopupMenu(mActivity, view);
        popupMenu.inflate(R.menu.cam_menu_checkpoint);

        if (!checkpoint.canHavePhoto()) {
            popupMenu.getMenu().getItem(0).setVisible(false);
            popupMenu.getMenu().getItem(1).setVisible(false);
        } else {
            boolean hasPhoto = checkpoint.hasPhoto();
            popupMenu.getMenu().getItem(0).setVisible(hasPhoto);
            popupMenu.getMenu().getItem(1).setVisible(!hasPhoto);
        }

        popupMenu.getMenu().getItem(2).setVisible(checkpoint.isEditable());

        popupMenu.setOnMenuItemClickListener(menuItem -> {
            return onCheckpointMenuItem(checkpoint, menuItem);
        });

        popupMenu.show();
    }

    /**
     * Single items are wrapped in one-element lists so copy, cut and remove share the list-based
     * code used by multi-selection. The click is always reported as handled.
     */
    private boolean onCheckpointMenuItem(Checkpoint checkpoint, MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menuItemAddPhoto:
                showAddPhotoDialog(checkpoint);
                break;
            case R.id.menuItemCopy:
                copyCheckpoints(new ArrayList<Checkpoint>() {{
                    add(checkpoint);
                }});
                break;
            case R.id.menuItemCut:
                cutCheckpoints(new ArrayList<Checkpoint>() {{
                    add(checkpoint);
                }});
                break;
            case R.id.menuItemEdit:
                editCheckpoint(checkpoint);
                break;
            case R.id.menuItemRemove:
                confirmRemove(new ArrayList<Checkpoint>() {{
                    add(checkpoint);
                }});
                break;
            case R.id.menuItemViewPhoto:
                viewPhoto(checkpoint);
                break;
        }

        return true;
    }

    /**
     * The first long press starts the action mode; the same press also selects the pressed item.
     */
    @Override
    public void onItemLongClick(View v, int position) {

        if (actionMode == null) {
            actionMode = mActivity.startSupportActionMode(selectionCallback);
        }

        toggleItemSelection(position);
    }

    /**
     * A plain tap only changes the selection while an action mode is active; otherwise it does
     * nothing.
     */
    @Override
    public void onItemClick(View v, int position) {

        if (actionMode != null) {
            toggleItemSelection(position);
        }
    }

    /**
     * Previous and next move currentDate by one day and reload with the list scrolled to the top;
     * the date text opens the picker at currentDate; the floating button's action depends on
     * isToday.
     */
    @Override
    public void onClick(View view) {

        if (view == btnPrevious) {

            currentDate.add(Calendar.DATE, -1);
            reloadDay(true, true);

        } else if (view == btnNext) {

            currentDate.add(Calendar.DATE, 1);
            reloadDay(true, true);

        } else if (view == currentDateText) {

            datePicker.updateDate(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();

        } else if (view == clockButton) {

            // If selected today/now
            if (isToday) {

                // The clock-in time is currentTime, which includes the clock sync offset, not the
                // raw device time.
                Checkpoint checkpoint = new Checkpoint();
                checkpoint.setDate(currentTime.getTime(), true);
                checkpoint.setOrigin("Normal");
                checkpoint.setPendingAddPhoto(Settings.isRequestPhoto());

                // With confirmation enabled the dialog shows the checkpoint first, and its
                // positive click comes back as the CLOCK_IN branch of onDialogPositiveClick.
                if (Settings.isRequestConfirmation()) {
                    CheckpointDialogFragment dialog = CheckpointDialogFragment.newInstance(CheckpointDialogFragment.Type.CLOCK_IN, checkpoint, this);
                    dialog.show(mActivity.getSupportFragmentManager(), "CheckpointDialogFragment");
                } else {
                    new ClockInTask(mActivity).executeSafe(checkpoint);
                }
            } else {

                // On any other day the button shows the add icon set in reloadDay and opens the
                // add dialog.
                openAddDialog();
            }
        }
    }

    /**
     * Long press on a navigation arrow jumps to the nearest day with data in that direction; long
     * press on the clock opens the time dialog to set the sync offset.
     */
    @Override
    public boolean onLongClick(View view) {

        if (view == btnPrevious || view == btnNext) {

            // The pressed view is passed so the task can tell which direction to search.
            new LoadDayTask(mActivity).executeSafe(view);
            return true;

        } else if (view == currentTimeView) {

            // The dialog is created once and then reset to the current synchronized time before
            // each show.
            if (timeDialog == null) {
                timeDialog = TimeWithSecondsDialogFragment.newInstance(this);
            }

            timeDialog.setTime(currentTime.get(Calendar.HOUR_OF_DAY), currentTime.get(Calendar.MINUTE), currentTime.get(Calendar.SECOND));
            timeDialog.show(mActivity.getSupportFragmentManager(), "TimeWithSecondsDialogFragment");
            return true;
        }

        return false;
    }

    /* Events */

    private void onDatePicked(DialogInterface dialog, int which) {

        // Clearing focus commits a value still being typed in the picker before it is read.
        datePicker.clearFocus();

        // Only year, month and day change; currentDate keeps its time-of-day fields.
        currentDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

        reloadDay(true, true);

        if (pendingDayType != -1) {
            openSpecialDialog(pendingDayType);
            pendingDayType = -1;
        }
    }

    /**
     * Clears pendingDayType after opening the pending dialog, the same as onDatePicked.
     */
    private void onTodayPicked(DialogInterface dialog, int which) {

        goToToday(true);

        if (pendingDayType != -1) {
            openSpecialDialog(pendingDayType);
            pendingDayType = -1;
        }
    }

    private void onDatePickCancelled(DialogInterface dialog, int which) {
        pendingDayType = -1;
    }

    /* Events */

    /* DataSetChanged Listeners */

    @Override
    public void onCheckpointChanged(Checkpoint checkpoint) {

        try {

            // Skipped while a task is writing, since most write tasks start their own refresh in
            // onAfterExecute.
            if (!busy && mActivity != null && !mActivity.isFinishing()) {

                // The refresh touches views, so it is posted to the UI thread.
                mActivity.runOnUiThread(() -> {

                    refreshSafely();
                });
            }

        } catch (Exception ex) {
            MainApplication.sendException(ex);
        }
    }

    /* DataSetChanged Listeners */

    @Override
    public void run() {

        // A tick only updates the clock text and balances from cached values; errors are reported
        // instead of stopping the loop.
        try {
            reloadDay(false, false);
        } catch (Exception e) {
            MainApplication.sendException(e);
        }

        // The loop reschedules itself only while resumed, so after onStop at most one pending tick
        // still runs.
        if (resumed) {
            handler.postDelayed(this, 1000);
        }
    }

    /**
     * Full reload with the scroll position kept, reporting any exception.
     */
    private void refreshSafely() {

        try {
            reloadDay(true, false);
        } catch (Exception e) {
            MainApplication.sendException(e);
        }
    }

    /**
     * Today here is the base day of now, as Settings.toBaseDay defines it.
     */
    private void goToToday(boolean fixedScroll) {
        Calendar today = DateUtil.now();
        today.setTime(Settings.toBaseDay(today.getTime()));
        setDisplayedDate(today, fixedScroll);
    }

    /**
     * The date goes through the picker and is read back, so the picker and currentDate always
     * agree.
     */
    private void setDisplayedDate(Calendar date, boolean fixedScroll) {
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        currentDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        reloadDay(true, fixedScroll);
    }

    private void toggleItemSelection(int position) {

        // After the toggle, the new count decides between ending the mode and updating its title.
        adapter.toggleSelection(position);

        int count = adapter.getSelectedItemCount();

        // Deselecting the last item ends the action mode; onDestroyActionMode then restores the
        // screen and clears actionMode.
        if (count == 0) {

            setSelectionMode(false);
            actionMode.finish();
        } else {

            setSelectionMode(true);

            // The title uses the singular string for a count of one and the plural string
            // otherwise; invalidate reruns onPrepareActionMode so the menu reflects the new count.
            actionMode.setTitle(getString((count <= 1) ? R.string.singleSelectedItem : R.string.multipleSelectedItem, count));
            actionMode.invalidate();
        }
    }

    private void openAddDialog() {
        AddDialogFragment addDialog = AddDialogFragment.newInstance(this);
        addDialog.show(mActivity.getSupportFragmentManager(), "AddDialogFragment");
    }

    /**
     * Type 0 opens the plain checkpoint editor; any other type builds a new special entry at
     * midnight of currentDate and opens the editor for that type.
     */
    private void openSpecialDialog(int type) {

        if (type == 0) {

            openNewCheckpointDialog();

        } else {

            // Hour and minute are zeroed; seconds and milliseconds come from currentDate as they
            // are.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDate.getTime());
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);

            SpecialCheckpoint specialCheckpoint = new SpecialCheckpoint();
            specialCheckpoint.setType(type);
            specialCheckpoint.setDate(calendar.getTime());
            // These five types cover the whole day; others, such as EXTRA, keep the zeroed time
            // and are set by their dialog.
            specialCheckpoint.setAllDay(type == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE || type == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE || type == SpecialCheckpoint.Type.HOLIDAY || type == SpecialCheckpoint.Type.VACATION || type == SpecialCheckpoint.Type.OFF_WORK);

            // Stored before the dialog opens so the positive click can find the entry, whose id is
            // 0 because it is new.
            pendingCheckpoint = specialCheckpoint;

            // Vacation and off-work are entered as a span of days, starting with 1.
            if (type == SpecialCheckpoint.Type.VACATION || type == SpecialCheckpoint.Type.OFF_WORK) {

                DaysDialogFragment dialog = DaysDialogFragment.newInstance(specialCheckpoint, 1, this);
                dialog.show(mActivity.getSupportFragmentManager(), "DaysDialogFragment");

            } else if (specialCheckpoint.getType() == SpecialCheckpoint.Type.EXTRA) {

                ExtraDialogFragment dialog = ExtraDialogFragment.newInstance(specialCheckpoint, this);
                dialog.show(mActivity.getSupportFragmentManager(), "ExtraDialogFragment");

            } else {

                SpecialCheckpointDialogFragment dialog = SpecialCheckpointDialogFragment.newInstance(specialCheckpoint, this);
                dialog.show(mActivity.getSupportFragmentManager(), "SpecialCheckpointDialogFragment");
            }
        }
    }

    /**
     * refreshDay false is the per-second path and only redraws the clock and balances from cached
     * values; true also sets the clock button for today or another day and starts RefreshDayTask,
     * whose fixedScroll argument scrolls the list to the top.
     */
    private void reloadDay(boolean refreshDay, boolean fixedScroll) {

        // Set now formatted date
        currentDateText.setText(DateUtil.format(currentDate.getTime(), DateUtil.CustomStyle.EEE_DDMMMYYY));

        // Check if is today/now
        isToday = DateUtil.equals(currentDate.getTime(), Settings.toBaseDay(DateUtil.now().getTime()));

        // Set current time text
        currentTime.setTimeInMillis(System.currentTimeMillis() + (clockSyncOffset * 1000L));
        // The device time plus the offset in seconds, so the displayed clock and any clock-in
        // share one time source.
        currentTimeText.setText(DateUtil.format(currentTime.getTime(), DateUtil.CustomStyle.HHMMSS));

        if (refreshDay) {

            // If is today/now
            if (isToday) {

                currentTimeView.setVisibility(View.VISIBLE);

                // Set default button icon
                ImageViewUtil.setImageResource(mActivity, clockButton, R.drawable.ic_menu_fingerprint);
            } else {

                currentTimeView.setVisibility(View.INVISIBLE);

                // Set default button icon
                ImageViewUtil.setImageResource(mActivity, clockButton, R.drawable.fab_add);
            }

            // The task reads currentDate itself, so changes made to it before this call are picked
            // up.
            new RefreshDayTask(mActivity, currentDate, fixedScroll).executeSafe();
        } else {

            updateBalances();
        }
    }

    /**
     * Runs on the UI thread from RefreshDayTask.onAfterExecute and reads the database twice. Each
     * alert stays off when its setting is 0 or below.
     */
    private void checkAlerts() {

        // Get and check minimum time between workday alert
        int minimumRestBetweenWorkdayInMinutes = Settings.getMinimumRestBetweenWorkdayInMinutes();

        if (minimumRestBetweenWorkdayInMinutes > 0) {

            Calendar date = Calendar.getInstance();
            date.setTime(currentDate.getTime());

            int endToStartInMinutes = 0;

            CheckpointDAO checkpointDao = new CheckpointDAO(mActivity).open();

            // The first checkpoint of the displayed day starts the rest period being checked.
            List<Checkpoint> dayCheckpoints = checkpointDao.selectByDay(date.getTime());
            Checkpoint firstCheckpointOfDay = null;
            if (!dayCheckpoints.isEmpty()) {
                firstCheckpointOfDay = dayCheckpoints.get(0);
            }

            // The last entry of the list selectByDay returns for offset -1 ends the earlier work
            // period.
            List<Checkpoint> previousDayCheckpoints = checkpointDao.selectByDay(date.getTime(), -1);
            Checkpoint lastCheckpointOfPreviousDay = null;
            if (!previousDayCheckpoints.isEmpty()) {
                lastCheckpointOfPreviousDay = previousDayCheckpoints.get(previousDayCheckpoints.size() - 1);
            }

            checkpointDao.close();

            // With either side missing the gap stays 0, which never triggers the alert.
            if (lastCheckpointOfPreviousDay != null && firstCheckpointOfDay != null) {

                long fromEnd = lastCheckpointOfPreviousDay.getDateWithTolerance().getTime();
                long toStart = firstCheckpointOfDay.getDateWithTolerance().getTime();

                long endToStartInMilliseconds = toStart - fromEnd;
                // For example 22:00 before and 07:00 on this day give 540 minutes; with a minimum
                // of 660 the alert is raised.
                endToStartInMinutes = (int) (endToStartInMilliseconds / 60000);
            }

            // A gap of 0 or less does not count as short rest.
            restAlert = endToStartInMinutes > 0 && endToStartInMinutes < minimumRestBetweenWorkdayInMinutes;
        } else {
            restAlert = false;
        }

        // Get and check maximum work shift alert
        int maximumWorkShiftInMinutes = Settings.getMaximumWorkShiftInMinutes();

        // The largest span between paired checkpoints (1st–2nd, 3rd–4th and so on) is compared
        // with the maximum shift.
        if (maximumWorkShiftInMinutes > 0) {

            Calendar date = Calendar.getInstance();
            date.setTime(currentDate.getTime());

            // The biggest shift in minutes
            int shiftInMinutes = 0;

            CheckpointDAO checkpointDao = new CheckpointDAO(mActivity).open();

            List<Checkpoint> dayCheckpoints = checkpointDao.selectByDay(date.getTime());

            checkpointDao.close();

            // Only complete pairs are measured; a trailing open entry is left to updateBalances.
            // For example 08:00, 12:00, 13:00, 18:30 give 240 and 330 minutes; 330 exceeds a
            // 300-minute limit.
            for (int i = 1; i < dayCheckpoints.size(); i += 2) {

                int shift = (int) ((dayCheckpoints.get(i).getDateWithTolerance().getTime() - dayCheckpoints.get(i - 1).getDateWithTolerance().getTime()) / 60000);

                if (shift > shiftInMinutes) {
                    shiftInMinutes = shift;
                }
            }

            // Recomputed on each refresh, which clears the live-shift flag that updateBalances may
            // have set.
            shiftAlert = shiftInMinutes > maximumWorkShiftInMinutes;
        } else {
            shiftAlert = false;
        }
    }

    /**
     * Converts the cached minutes to seconds, adds the live open-entry seconds when realtime is
     * on, and draws each value as hours and minutes, plus seconds when realtime.
     */
    @SuppressLint("DefaultLocale")
    private void updateBalances() {

        try {
            // Realtime applies only to today, with an open entry and the fragment visible.
            boolean realtime = this.isVisible() && this.isToday && this.openClockInMillis != -1;

            // While either balance update is pending the cached values may be stale, so no live
            // seconds are added.
            if ((Settings.isPendingUpdateTotalBalance() || Settings.isPendingUpdateMonthBalance())) {
                realtime = false;
            }

            // Seconds since the open entry's time; this same amount is added to worked, day
            // balance and total balance.
            int realTimeWorked = realtime ? (int) ((DateUtil.now().getTimeInMillis() - this.openClockInMillis) / 1000) : 0;
            int intWorked = (workedMinutes * 60) + realTimeWorked;


            // Java division and remainder keep the sign, so each part is made positive and the
            // sign is shown only by icon and color; for example -5430 s gives 1 h, 30 min and 30 s
            // with the negative icon.
            int worked_calculations_hour = Math.abs(intWorked / 3600);
            int worked_calculations_min = Math.abs((intWorked % 3600) / 60);
            int worked_calculations_sec = Math.abs(intWorked % 60);

            //set icon according the value
            workedIcon.setImageDrawable(VectorDrawableCompat.create(mActivity.getResources(), intWorked >= 0 ? R.drawable.ic_positive : R.drawable.ic_negative, null));
            ImageViewCompat.setImageTintList(workedIcon, ColorStateList.valueOf(ContextCompat.getColor(mActivity, intWorked >= 0 ? R.color.green : R.color.red)));

            workedTime.setText(String.format("%02d:%02d", worked_calculations_hour, worked_calculations_min));

            workedSeconds.setVisibility(realtime ? View.VISIBLE : View.INVISIBLE);
            workedSeconds.setText(String.format(":%02d", worked_calculations_sec));


            // Live seconds raise the day balance as they raise worked time.
            int intBalance = (balanceMinutes * 60) + realTimeWorked;

            int balance_calculations_hour = Math.abs(intBalance / 3600);
            int balance_calculations_min = Math.abs((intBalance % 3600) / 60);
            int balance_calculations_sec = Math.abs(intBalance % 60);

            //set icon according the value
            balanceIcon.setImageDrawable(VectorDrawableCompat.create(mActivity.getResources(), intBalance >= 0 ? R.drawable.ic_positive : R.drawable.ic_negative, null));
            ImageViewCompat.setImageTintList(balanceIcon, ColorStateList.valueOf(ContextCompat.getColor(mActivity, intBalance >= 0 ? R.color.green : R.color.red)));


            balanceTime.setText(String.format("%02d:%02d", balance_calculations_hour, balance_calculations_min));

            balanceSeconds.setVisibility(realtime ? View.VISIBLE : View.INVISIBLE);
            balanceSeconds.setText(String.format(":%02d", balance_calculations_sec));

            // Check for alert
            int maximumWorkload = Settings.getMaximumWorkloadInMinutes();
            // The workload for currentDate, in minutes.
            int workload = Settings.getWorkload(currentDate);

            // Balance plus workload is compared with the maximum, both in seconds; for example a
            // workload of 480 and a balance of +150 minutes give 630, above a 600-minute maximum.
            boolean maximumWorkloadExceeded = maximumWorkload > 0 && intBalance + (workload * 60) > maximumWorkload * 60;

            // When the stored pairs raised no alert, the open entry's running time is checked
            // against the same maximum shift.
            if (!shiftAlert) {
                int maximumWorkShiftInMinutes = Settings.getMaximumWorkShiftInMinutes();
                shiftAlert = maximumWorkShiftInMinutes > 0 && realTimeWorked > maximumWorkShiftInMinutes * 60;
            }

            if (restAlert || maximumWorkloadExceeded || shiftAlert) {
                alertLayout.setVisibility(View.VISIBLE);
                // Each active alert adds one line; trim drops the trailing newline.
                alertText.setText(((restAlert ? mActivity.getString(R.string.minimumRestBetweenWorkdayAlert) + "\n" : "") + (maximumWorkloadExceeded ? mActivity.getString(R.string.maximumWorkloadExceeded) + "\n" : "") + (shiftAlert ? mActivity.getString(R.string.maximumWorkShiftExceeded) + "\n" : "")).trim());
            } else {
                alertLayout.setVisibility(View.GONE);
            }

            // The total balance also moves with the live seconds.
            int intTotalBalance = (totalBalanceMinutes * 60) + realTimeWorked;

            int totalBalance_hour = Math.abs(intTotalBalance / 3600);
            int totalBalance_min = Math.abs((intTotalBalance % 3600) / 60);
            int totalBalance_sec = Math.abs(intTotalBalance % 60);

            //set icon according the value
            totalBalanceIcon.setImageDrawable(VectorDrawableCompat.create(mActivity.getResources(), intTotalBalance >= 0 ? R.drawable.ic_positive : R.drawable.ic_negative, null));
            ImageViewCompat.setImageTintList(totalBalanceIcon, ColorStateList.valueOf(ContextCompat.getColor(mActivity, intTotalBalance >= 0 ? R.color.green : R.color.red)));

            totalBalanceTime.setText(String.format("%02d:%02d", totalBalance_hour, totalBalance_min));

            totalBalanceSeconds.setVisibility(realtime ? View.VISIBLE : View.INVISIBLE);
            totalBalanceSeconds.setText(String.format(":%02d", totalBalance_sec));

        } catch (Exception ex) {
            MainApplication.sendException(ex);
        }
    }

    /**
     * The message wording depends on how many entries are selected; only the erase button starts
     * the removal.
     */
    private void confirmRemove(List<Checkpoint> checkpoints) {
        CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(mActivity);
        dialog.setTitle(R.string.erase);
        if (checkpoints.size() <= 1) {
            dialog.setMessage(R.string.questionEraseSingleSelectedRegister);
        } else {
            dialog.setMessage(R.string.questionEraseMultipleSelectedRegister);
        }
        dialog.setPositiveButton(R.string.erase, (DialogInterface dialog1, int which) -> removeCheckpoints(checkpoints, dialog1, which));
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * The positive button opens the camera, the negative one the gallery, and the neutral one
     * cancels.
     */
    private void showAddPhotoDialog(Checkpoint checkpoint) {
        CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(mActivity);
        dialog.setTitle(R.string.addPhoto);
        dialog.setMessage(R.string.questionTakePictureOrGallery);
        // Both photo paths store the checkpoint in pendingCheckpoint before launching, and
        // onNewPhoto reads it back.
        dialog.setPositiveButton(R.string.camera, (DialogInterface dialog1, int which) -> takePhoto(checkpoint, dialog1, which));
        dialog.setNeutralButton(R.string.cancel, null);
        dialog.setNegativeButton(R.string.gallery, (DialogInterface dialog1, int which) -> pickPhoto(checkpoint, dialog1, which));
        dialog.show();
    }

    private void takePhoto(Checkpoint checkpoint, DialogInterface dialog, int which) {
        capturePhoto(checkpoint);
    }

    private void pickPhoto(Checkpoint checkpoint, DialogInterface dialog, int which) {
        pickGalleryPhoto(checkpoint);
    }

    /**
     * Only the reset button starts ResetBalanceTask; the task checks whether the day was already
     * reset.
     */
    private void confirmResetBalance() {
        CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(mActivity);
        dialog.setTitle(R.string.cleanTotalBalance);
        dialog.setMessage(R.string.questionCleanTotalBalance);
        dialog.setPositiveButton(R.string.resetToZero, (DialogInterface dialog1, int which) -> resetBalance(dialog1, which));
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * The checkpoint must be stored before the camera starts, because the result arrives later
     * through onNewPhoto or onCancelPhoto.
     */
    private void capturePhoto(Checkpoint checkpoint) {

        if (checkpoint != null) {

            pendingCheckpoint = checkpoint;
            // Records when capture began; ProcessPhotoTask uses this time to find the newest
            // gallery image taken after it.
            Settings.setPhotoTime();

            File photoFile = pendingCheckpoint.getPhotoFile();
            // The folder must exist because the camera app writes straight into photoFile.
            photoFile.getParentFile().mkdirs();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.getUriFromFile(getContext(), photoFile, intent));

            try {
                mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_PHOTO_CAMERA);
            } catch (ActivityNotFoundException e) {
                // Without a camera app only a toast is shown; pendingCheckpoint stays set.
                ToastUtil.show(mActivity, mActivity.getString(R.string.cameraNoApp), R.drawable.ic_cancel, R.color.red, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Same preparation as capturePhoto, so the recorded time and the folder exist for the gallery
     * path too.
     */
    private void pickGalleryPhoto(Checkpoint checkpoint) {
        if (checkpoint != null) {

            pendingCheckpoint = checkpoint;
            Settings.setPhotoTime();

            File photoFile = pendingCheckpoint.getPhotoFile();
            photoFile.getParentFile().mkdirs();

            // Picks from the shared external image collection; the chosen Uri is copied in
            // onNewPhoto.
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            try {
                mActivity.startActivityForResult(pickPhoto, MainActivity.REQUEST_CODE_PHOTO_GALLERY);
            } catch (ActivityNotFoundException e) {
                ToastUtil.show(mActivity, mActivity.getString(R.string.galleryNoApp), R.drawable.ic_cancel, R.color.red, Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Ends the selection before the removal runs.
     */
    private void removeCheckpoints(List<Checkpoint> checkpoints, DialogInterface dialog, int which) {
        finishActionMode();
        new RemoveCheckpointsTask(mActivity).executeSafe(checkpoints);
    }

    /**
     * Special entries open their type-specific editor; ordinary ones open the ADD_EDIT checkpoint
     * dialog, whose positive click saves pendingCheckpoint.
     */
    private void editCheckpoint(Checkpoint checkpoint) {

        if (checkpoint != null) {
            if (checkpoint instanceof SpecialCheckpoint) {
                editSpecialCheckpoint((SpecialCheckpoint) checkpoint);
            } else {

                pendingCheckpoint = checkpoint;
                CheckpointDialogFragment dialog = CheckpointDialogFragment.newInstance(CheckpointDialogFragment.Type.ADD_EDIT, checkpoint, this);
                dialog.show(mActivity.getSupportFragmentManager(), "CheckpointDialogFragment");
            }
        }
    }

    /**
     * The clipboard keeps references to the listed objects; isCutMode false makes the paste insert
     * new rows.
     */
    private void copyCheckpoints(List<Checkpoint> checkpoints) {

        isCutMode = false;
        clipboard = checkpoints;
        finishActionMode();
        // Rebuilds the options menu so the fourth item appears now that the clipboard is filled.
        mActivity.invalidateOptionsMenu();
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * isAdded guards startActivity, which needs the fragment attached to its activity.
     */
    private void viewPhoto(Checkpoint checkpoint) {

        if (isAdded()) {
            Intent intent = new Intent(mActivity, PhotoActivity.class);
            intent.putExtra("checkpoint", checkpoint);
            startActivity(intent);
        }
    }

    /**
     * Keeps the original ids, so the paste moves the same rows instead of duplicating them.
     */
    private void cutCheckpoints(List<Checkpoint> checkpoints) {

        isCutMode = true;
        clipboard = checkpoints;
        finishActionMode();
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Date navigation is disabled during selection, so the selected items always belong to the day
     * on screen.
     */
    private void setSelectionMode(boolean enable) {

        btnPrevious.setEnabled(!enable);
        btnNext.setEnabled(!enable);
        currentDateText.setEnabled(!enable);

        // The clock and floating button are hidden while selecting; on exit the clock returns only
        // when the day is today.
        if (enable) {
            currentTimeView.setVisibility(View.INVISIBLE);
            clockButton.setVisibility(View.GONE);
        } else {
            currentTimeView.setVisibility(isToday ? View.VISIBLE : View.INVISIBLE);
            clockButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the offset in memory and in Settings, then returns to today without forcing the list
     * to the top.
     */
    private void resetClockSync() {

        clockSyncOffset = 0;

        Settings.setClockSync(0);

        // Also reloads, so the clock text drops the offset at once.
        goToToday(false);
    }

    /**
     * The offset is read from Settings on each start; the reload then applies it.
     */
    private void syncClock() {

        clockSyncOffset = Settings.getClockSync();

        reloadDay(true, false);
    }

    private void resetBalance(DialogInterface dialog, int which) {

        finishActionMode();

        new ResetBalanceTask(mActivity).executeSafe();
    }

    /**
     * Does nothing when there is nothing to paste.
     */
    private void pasteCheckpoints() {

        if (clipboard != null && !clipboard.isEmpty()) {
            new PasteCheckpointsTask(mActivity).executeSafe();
        }
    }

    /**
     * Called after a cut is pasted, so the moved entries cannot be pasted again; the menu rebuild
     * hides the fourth item.
     */
    private void clearClipboard() {

        clipboard = null;
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Settings.setClockSync stores the chosen time and returns the offset in seconds kept here.
     */
    private void setClockSyncTime(Calendar calendar) {

        clockSyncOffset = Settings.setClockSync(calendar);

        reloadDay(true, false);
    }

    /**
     * Proposes a time for the new entry from the workday schedule and the number of ordinary
     * checkpoints already listed: none gives entrance, one gives interval output or exit, two
     * gives interval return or exit, three or more give exit.
     */
    private void openNewCheckpointDialog() {
        // Set default checkpoint time for newly checkpoints
        Calendar dateTime = Calendar.getInstance();
        dateTime.setTime(currentDate.getTime());
        dateTime.set(Calendar.HOUR_OF_DAY, 0);
        dateTime.set(Calendar.MINUTE, 0);

        // Stays false on non-workdays and for the first checkpoint, which then uses midnight or
        // the entrance time.
        boolean dayShift = false;
        int checkpointsInCurrentDay = 0;

        // Specials and previews share the adapter but are not real clock entries, so they are not
        // counted.
        for (int i = 0; i < adapter.getItemCount(); i++) {

            if (!(adapter.getItem(i) instanceof SpecialCheckpoint || adapter.getItem(i) instanceof PreviewCheckpoint)) {
                checkpointsInCurrentDay++;
            }
        }

        // Read from dateTime, which carries currentDate's date.
        int dayOfWeek = dateTime.get(Calendar.DAY_OF_WEEK);

        if (Settings.isWorkday(dayOfWeek)) {

            int entrance = Settings.toMinutes(Settings.getEntranceCompany(dayOfWeek));

            // The first checkpoint of the day defaults to the entrance time, in minutes from
            // midnight.
            if (checkpointsInCurrentDay == 0) {

                dateTime.add(Calendar.MINUTE, entrance);

            } else {

                int exit = Settings.toMinutes(Settings.getLeavingCompany(dayOfWeek));
                boolean isNextDay;

                if (checkpointsInCurrentDay == 1) {

                    int output = Settings.toMinutes(Settings.getIntervalOutput(dayOfWeek));

                    // With two work periods the second checkpoint is the interval output; with one
                    // it is the exit.
                    if (Settings.getNumberOfExpedients(dayOfWeek) == 2) {
                        isNextDay = output < entrance;
                        dateTime.add(Calendar.MINUTE, output + (isNextDay ? 1440 : 0));
                    } else {
                        isNextDay = exit < entrance;
                        dateTime.add(Calendar.MINUTE, exit + (isNextDay ? 1440 : 0));
                    }

                } else if (checkpointsInCurrentDay == 2) {

                    int _return = Settings.toMinutes(Settings.getIntervalReturn(dayOfWeek));

                    if (Settings.getNumberOfExpedients(dayOfWeek) == 2) {
                        isNextDay = _return < entrance;
                        dateTime.add(Calendar.MINUTE, _return + (isNextDay ? 1440 : 0));
                    } else {
                        isNextDay = exit < entrance;
                        dateTime.add(Calendar.MINUTE, exit + (isNextDay ? 1440 : 0));
                    }

                } else {
                    // A schedule time earlier than entrance belongs to the next day, so 1440
                    // minutes are added; for example entrance 22:00 (1320) and exit 06:00 (360)
                    // give 1800 minutes, 06:00 on the following day.
                    isNextDay = exit < entrance;
                    exit += (isNextDay ? 1440 : 0);
                    dateTime.add(Calendar.MINUTE, exit);
                }

                // Marks the entry as falling on the next calendar day; PasteCheckpointsTask reads
                // this flag later.
                dayShift = isNextDay;
            }
        }

        // The flag passed with the date differs from the clock-in path, which passes true.
        Checkpoint checkpoint = new Checkpoint();
        checkpoint.setDate(dateTime.getTime(), false);
        checkpoint.setDayShift(dayShift);
        checkpoint.setPendingAddPhoto(Settings.isRequestPhoto());

        pendingCheckpoint = checkpoint;

        CheckpointDialogFragment dialog = CheckpointDialogFragment.newInstance(CheckpointDialogFragment.Type.ADD_EDIT, checkpoint, this);
        dialog.show(mActivity.getSupportFragmentManager(), "CheckpointDialogFragment");
    }

    /**
     * Same routing as openSpecialDialog for new entries, except the days dialog receives -1 where
     * a new entry receives 1.
     */
    private void editSpecialCheckpoint(SpecialCheckpoint checkpoint) {

        if (checkpoint != null) {

            pendingCheckpoint = checkpoint;

            if (checkpoint.getType() == SpecialCheckpoint.Type.VACATION || checkpoint.getType() == SpecialCheckpoint.Type.OFF_WORK) {

                // The saved entry has a non-zero id, so its positive click saves this single entry
                // instead of expanding days.
                DaysDialogFragment dialog = DaysDialogFragment.newInstance(checkpoint, -1, this);
                dialog.show(mActivity.getSupportFragmentManager(), "DaysDialogFragment");

            } else if (checkpoint.getType() == SpecialCheckpoint.Type.EXTRA) {

                ExtraDialogFragment dialog = ExtraDialogFragment.newInstance(checkpoint, this);
                dialog.show(mActivity.getSupportFragmentManager(), "ExtraDialogFragment");

            } else {

                SpecialCheckpointDialogFragment dialog = SpecialCheckpointDialogFragment.newInstance(checkpoint, this);
                dialog.show(mActivity.getSupportFragmentManager(), "SpecialCheckpointDialogFragment");
            }
        }
    }

    /**
     * Thin wrappers that keep the task creation in one place for each save path.
     */
    private void saveCheckpoint(Checkpoint checkpoint) {

        new SaveCheckpointTask(mActivity).executeSafe(checkpoint);
    }

    private void saveSpecialCheckpoint(SpecialCheckpoint checkpoint) {

        new SaveSpecialCheckpointTask(mActivity).executeSafe(checkpoint);
    }

    /**
     * Several entries go through the task's multi-item branch, which skips entries that fail to
     * save.
     */
    private void saveSpecialCheckpoints(SpecialCheckpoint... checkpoints) {

        new SaveSpecialCheckpointTask(mActivity).executeSafe(checkpoints);
    }

    /**
     * Shows the clock button, the add menu item and toolbar child 1 in turn; any failure, such as
     * a target not yet present, just skips the tutorial.
     */
    private void showTutorial() {

        try {
            ShowcaseConfig config = new ShowcaseConfig();
            config.setDelay(200);

            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this.getActivity());
            // The key makes the library show the sequence only once.
            sequence.singleUse("dayFirstTutorial");
            sequence.setConfig(config);

            sequence.addSequenceItem(
                    new MaterialShowcaseView.Builder(mActivity)
                            .setTarget(clockButton)
                            .setTitleText(getString(R.string.clockin))
                            .setContentText(getString(R.string.dayFirstTutorial_Step_1))
                            .setDismissOnTouch(true)
                            .setSequence(true)
                            .build()
            );

            sequence.addSequenceItem(
                    new MaterialShowcaseView.Builder(mActivity)
                            .setTarget(this.getActivity().findViewById(R.id.menuItemAdd))
                            .setTitleText(getString(R.string.add))
                            .setContentText(getString(R.string.dayFirstTutorial_Step_2))
                            .setDismissOnTouch(true)
                            .setSequence(true)
                            .build()
            );

            sequence.addSequenceItem(
                    new MaterialShowcaseView.Builder(mActivity)
                            .setTarget(mActivity.getToolbar().getChildAt(1))
                            .setTitleText(getString(R.string.menu))
                            .setContentText(getString(R.string.dayFirstTutorial_Step_3))
                            .setDismissOnTouch(true)
                            .setSequence(true)
                            .build()
            );

            sequence.start();

        } catch (Exception ex) {
        }
    }

    /* Tasks */

    public static class SaveCheckpointStaticTask {

        /**
         * Runs synchronously on the calling thread; ClockInTask calls it in the background. The
         * day's checkpoints are read before the insert, so an empty list means this is the day's
         * first entry.
         */
        public static Checkpoint execute(Context context, Checkpoint checkpoint) {

            DayDAO dayDAO = new DayDAO(context).open();
            CheckpointDAO checkpointDAO = new CheckpointDAO(dayDAO);
            List<Checkpoint> checkpoints = checkpointDAO.selectByDay(checkpoint.getBaseDate());

            // Check for discount on first checkpoint
            int discountOnFirstCheckpointInMinutes = Settings.getDiscountOnFirstCheckpointInMinutes();

            // Only the day's first checkpoint is moved earlier by the configured minutes.
            if (discountOnFirstCheckpointInMinutes > 0 && checkpoints.isEmpty()) {

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(checkpoint.getDate());

                // For example a 10-minute discount moves 08:05 to 07:55, while 00:04 is clamped to
                // 00:00 instead of going to the previous day.
                if (((calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE)) >= discountOnFirstCheckpointInMinutes) {

                    calendar.add(Calendar.MINUTE, -discountOnFirstCheckpointInMinutes);

                } else {

                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                }

                checkpoint.setDate(calendar.getTime(), true);

            }

            // isInput is asked after the insert, so the new checkpoint is part of the day's
            // entries when it is checked.
            Checkpoint savedCheckpoint = checkpointDAO.insert(checkpoint);
            savedCheckpoint.setInput(checkpointDAO.isInput(checkpoint));

            // Check if an automatic output or return must be registered (only if the day is empty)
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(checkpoint.getBaseDate());

            // Automatic break entries are created only for a day that was empty before this
            // insert, on a two-period workday, with both automatic-interval settings on.
            if (checkpoints.isEmpty() &&
                    Settings.isAutomaticInterval() &&
                    Settings.isAutomaticIntervalStatic() &&
                    Settings.isWorkday(currentDate) &&
                    Settings.getNumberOfExpedients(currentDate) == 2) {

                Day day = dayDAO.selectByDay(currentDate.getTime());
                SpecialCheckpointDAO specialCheckpointDAO = new SpecialCheckpointDAO(dayDAO);
                List<SpecialCheckpoint> specialCheckpoints = specialCheckpointDAO.selectByDay(currentDate.getTime(), null);

                int workload = Settings.getWorkload(currentDate);
                // Without a Day row the balance starts at minus the full workload.
                int balance = (day != null ? day.getBalance(true, true) : -workload); // Force realtime balance

                // The new checkpoint is added so the previews are computed as if it is already on
                // the list.
                checkpoints.add(savedCheckpoint);

                Checkpoint intervalCheckpoint = null;
                Checkpoint returnCheckpoint = null;

                // Only the break output and break return previews are acted on; each stores its
                // time in Settings and is inserted as a real checkpoint.
                List<PreviewCheckpoint> previews = PreviewCheckpoint.getPreviews(workload, balance, checkpoints, specialCheckpoints);

                for (PreviewCheckpoint preview : previews) {

                    switch (preview.getType()) {

                        case BREAK_TIME_OUTPUT:

                            Settings.setTimeToIntervalStatic(DateUtil.format(preview.getDate(), DateUtil.CustomStyle.DB_DATE_TIME));

                            intervalCheckpoint = new Checkpoint();
                            intervalCheckpoint.setDate(preview.getDate(), true);
                            intervalCheckpoint.setDescription(context.getString(R.string.automaticallyRegistered));
                            checkpointDAO.insert(intervalCheckpoint);
                            break;

                        case BREAK_TIME_RETURN:

                            Settings.setTimeToReturnStatic(DateUtil.format(preview.getDate(), DateUtil.CustomStyle.DB_DATE_TIME));

                            returnCheckpoint = new Checkpoint();
                            returnCheckpoint.setDate(preview.getDate(), true);
                            returnCheckpoint.setDescription(context.getString(R.string.automaticallyRegistered));
                            checkpointDAO.insert(returnCheckpoint);
                            break;

                    }
                }

                // The event is sent only when both break entries were created.
                if (intervalCheckpoint != null && returnCheckpoint != null) {
                    MainApplication.sendEvent("Checkpoint", "Save_AutomaticInterval_Static", String.format("%s - %s", DateUtil.format(intervalCheckpoint.getDate(), DateUtil.CustomStyle.HHMM), DateUtil.format(returnCheckpoint.getDate(), DateUtil.CustomStyle.HHMM)));
                }
            }

            // The checkpoint and special DAOs were built from dayDAO and are not closed
            // separately; this single close ends the whole operation.
            dayDAO.close();

            // The event action gets the origin as a suffix, such as "Save_Normal" for button
            // clock-ins.
            String origin = savedCheckpoint.getOrigin();

            //CustomEvent
            MainApplication.sendEvent("Checkpoint", "Save" + (origin != null ? "_" + origin : ""), savedCheckpoint.getEventLog());

            return savedCheckpoint;
        }
    }

    /**
     * Saves a clock-in through SaveCheckpointStaticTask, then shows the saved entry's day, a toast
     * with an input or output icon, and either the photo capture or the ad.
     */
    private class ClockInTask extends CustomAsyncTask<Checkpoint, Void, TaskResult<Checkpoint>> {

        public ClockInTask(Activity activity) {
            super(activity);
        }

        /**
         * busy is cleared in finally, so a failed save also re-enables the change listener.
         */
        @Override
        protected TaskResult<Checkpoint> onBackgroundExecute(Checkpoint... items) {
            try {
                busy = true;
                return new TaskResult<>(SaveCheckpointStaticTask.execute(getContext(), items[0]));
            } catch (Exception ex) {
                return new TaskResult<>(ex);
            } finally {
                busy = false;
            }
        }

        /**
         * success is checked first; errors become a toast and a report, and the rest runs only
         * while the activity is alive.
         */
        @Override
        protected void onAfterExecute(TaskResult<Checkpoint> result, boolean success) {

            if (success) {

                //Handle exception
                if (result.hasError()) {

                    ToastUtil.show(getContext(), result.getExceptionMessage(), Toast.LENGTH_LONG);
                    MainApplication.sendException(result.getException());
                } else {

                    // If is not finishing
                    if (mActivity != null && !mActivity.isFinishing()) {

                        // Jumps to the saved entry's base day, which may differ from the day on
                        // screen.
                        Calendar date = Calendar.getInstance();
                        date.setTime(result.getValue().getBaseDate());

                        setDisplayedDate(date, false);

                        ToastUtil.show(mActivity, result.getValue().getDate(DateUtil.CustomStyle.DDMMYYYY_HHMM), (result.getValue().isInput() ? R.drawable.ic_input : R.drawable.ic_output), (result.getValue().isInput() ? R.color.green : R.color.red), Toast.LENGTH_LONG);

                        // A requested photo takes precedence; otherwise the ad shows only after an
                        // output entry.
                        if (result.getValue().isPendingAddPhoto()) {

                            capturePhoto(result.getValue());

                        } else if (!result.getValue().isInput()) {

                            mActivity.showInterstitialAd();
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserts or updates one ordinary checkpoint from the ADD_EDIT dialog and returns it with
     * isInput recomputed.
     */
    private class SaveCheckpointTask extends CustomAsyncTask<Checkpoint, Void, TaskResult<Checkpoint>> {

        public SaveCheckpointTask(Activity activity) {
            super(activity);
        }

        @Override
        protected TaskResult<Checkpoint> onBackgroundExecute(Checkpoint... items) {

            try {
                busy = true;

                CheckpointDAO checkpointDAO = new CheckpointDAO(getContext()).open();

                // Base checkpoint
                items[0].setIgnoreAutoDayShift(true);
                // insertOrUpdate returns the stored checkpoint, which is used from here on instead
                // of the dialog's object.
                Checkpoint checkpoint = checkpointDAO.insertOrUpdate(items[0]);

                // Set IsInput
                checkpoint.setInput(checkpointDAO.isInput(checkpoint));

                checkpointDAO.close();

                return new TaskResult<>(checkpoint);
            } catch (Exception ex) {
                return new TaskResult<>(ex);
            } finally {
                busy = false;
            }
        }

        /**
         * The day is reloaded even after an error; the toast is shown only for new entries, and
         * the ad only for new outputs without a pending photo.
         */
        @Override
        protected void onAfterExecute(TaskResult<Checkpoint> result, boolean success) {

            if (success) {

                //Handle exception
                if (result.hasError()) {

                    ToastUtil.show(getContext(), result.getExceptionMessage(), Toast.LENGTH_LONG);
                    MainApplication.sendException(result.getException());
                } else {

                    // Moves the view to the day the saved entry belongs to before reloadDay runs.
                    currentDate.setTime(result.getValue().getBaseDate());

                    //CustomEvent
                    MainApplication.sendEvent("Checkpoint", (result.getValue().isNewly() ? "Insert_Day" : "Update_Day"), result.getValue().getEventLog());
                }

                reloadDay(true, false);

                if (!result.hasError()) {

                    if (result.getValue().isNewly()) {
                        ToastUtil.show(mActivity, result.getValue().getDate(DateUtil.CustomStyle.DDMMYYYY_HHMM), (result.getValue().isInput() ? R.drawable.ic_input : R.drawable.ic_output), (result.getValue().isInput() ? R.color.green : R.color.red), Toast.LENGTH_LONG);
                    }

                    if (result.getValue().isPendingAddPhoto()) {
                        capturePhoto(result.getValue());
                    } else if (result.getValue().isNewly() && !result.getValue().isInput()) {
                        mActivity.showInterstitialAd();
                    }
                }
            }
        }
    }

    /**
     * Deletes each entry through the DAO of its runtime type, then refreshes and sends one event
     * per removed entry.
     */
    private class RemoveCheckpointsTask extends CustomAsyncTask<List<Checkpoint>, Void, List<Checkpoint>> {

        public RemoveCheckpointsTask(Activity activity) {
            super(activity);
        }

        /**
         * Entries are refreshed and logged only when the task reports success.
         */
        @Override
        protected void onAfterExecute(List<Checkpoint> result, boolean success) {

            if (success) {

                if (mActivity != null && !mActivity.isFinishing()) {
                    new RefreshDayTask(mActivity, currentDate, false).executeSafe();
                }

                for (Checkpoint checkpoint : result) {

                    //CustomEvent
                    if (checkpoint instanceof SpecialCheckpoint) {
                        MainApplication.sendEvent("SpecialCheckpoint", "Remove", checkpoint.getEventLog());
                    } else {
                        MainApplication.sendEvent("Checkpoint", "Remove_Day", checkpoint.getEventLog());
                    }
                }
            }
        }


        /**
         * Both DAOs are used for the same list: special entries are deleted by id through
         * SpecialCheckpointDAO, ordinary ones through CheckpointDAO.
         */
        @SafeVarargs
        @Override
        protected final List<Checkpoint> onBackgroundExecute(List<Checkpoint>... items) {

            try {
                busy = true;

                List<Checkpoint> checkpoints = items[0];

                CheckpointDAO checkpointDAO = new CheckpointDAO(getContext()).open();
                SpecialCheckpointDAO specialCheckpointDAO = new SpecialCheckpointDAO(checkpointDAO);

                for (Checkpoint checkpoint : checkpoints) {

                    if (checkpoint instanceof SpecialCheckpoint) {
                        specialCheckpointDAO.delete(checkpoint.getId());
                    } else {
                        checkpointDAO.delete(checkpoint.getId());
                    }
                }

                checkpointDAO.close();

                return checkpoints;
            } finally {
                busy = false;
            }
        }
    }

    /**
     * Saves one or several special entries and returns those actually stored, then refreshes and
     * opens the camera for the first one if it asked for a photo.
     */
    private class SaveSpecialCheckpointTask extends CustomAsyncTask<SpecialCheckpoint, Void, TaskResult<List<SpecialCheckpoint>>> {

        public SaveSpecialCheckpointTask(Activity activity) {
            super(activity);
        }

        @Override
        protected TaskResult<List<SpecialCheckpoint>> onBackgroundExecute(SpecialCheckpoint... items) {

            try {
                busy = true;

                List<SpecialCheckpoint> inserted = new ArrayList<>();

                SpecialCheckpointDAO checkpointDAO = new SpecialCheckpointDAO(getContext()).open();

                // A single entry fails as a whole, with its exception in the result; with several
                // entries each failure is skipped, so for example a 5-day vacation with one
                // failing day stores the other four.
                if (items.length == 1) {
                    inserted.add(checkpointDAO.insertOrUpdate(items[0]));
                } else {

                    for (SpecialCheckpoint checkpoint : items) {

                        try {
                            inserted.add(checkpointDAO.insertOrUpdate(checkpoint));
                        } catch (Exception ignored) {

                        }
                    }
                }

                checkpointDAO.close();

                return new TaskResult<>(inserted);
            } catch (Exception ex) {
                return new TaskResult<>(ex);
            } finally {
                busy = false;
            }
        }

        /**
         * The event uses the first stored entry and appends a count such as " (x3)" when several
         * were stored.
         */
        @Override
        protected void onAfterExecute(TaskResult<List<SpecialCheckpoint>> result, boolean success) {

            if (success) {

                //Handle exception
                if (result.hasError()) {

                    ToastUtil.show(getContext(), result.getExceptionMessage(), Toast.LENGTH_LONG);
                    MainApplication.sendException(result.getException());
                } else if (!result.getValue().isEmpty()) {

                    //CustomEvent
                    MainApplication.sendEvent("SpecialCheckpoint", (result.getValue().get(0).isNewly() ? "Insert_Day" : "Update_Day"), result.getValue().get(0).getEventLog() + (result.getValue().size() > 1 ? " (x" + result.getValue().size() + ")" : ""));
                }

                // The refresh runs whether or not the save failed.
                Activity activity = mActivity;
                if (activity != null && !activity.isFinishing()) {
                    new RefreshDayTask(mActivity, currentDate, false).executeSafe();
                }

                // Only the first stored entry's photo request is honored.
                if (!result.hasError() && !result.getValue().isEmpty() && result.getValue().get(0).isPendingAddPhoto()) {
                    capturePhoto(result.getValue().get(0));
                }
            }
        }
    }

    /**
     * Shrinks, rotates and recompresses the photo file in place for one checkpoint, removes the
     * newest gallery image taken after the recorded time, and opens the photo once done.
     */
    private class ProcessPhotoTask extends CustomAsyncTask<Checkpoint, Void, TaskResult<Checkpoint>> {

        /**
         * Only selects the event name reported after success.
         */
        private boolean fromCamera;

        public ProcessPhotoTask(Activity activity, boolean fromCamera) {
            super(activity);
            this.fromCamera = fromCamera;
        }

        /**
         * Looks up the newest image, by descending id, whose DATE_TAKEN is after the time recorded
         * in capturePhoto or pickGalleryPhoto, and deletes that one row; a recorded time of 0
         * skips the query.
         */
        private void removeLastPhotoEntry() {

            try {
                long photoTime = Settings.getPhotoTime();

                if (photoTime != 0) {

                    String[] projection = {MediaStore.Images.ImageColumns._ID};

                    // Match on the date the photo was taken
                    String selection = MediaStore.Images.ImageColumns.DATE_TAKEN + " > " + photoTime;

                    Uri queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    ContentResolver contentResolver = mActivity.getContentResolver();
                    Cursor c = contentResolver.query(queryUri, projection, selection, null, MediaStore.Images.ImageColumns._ID + " DESC");

                    try {
                        if (c != null && c.moveToFirst()) {
                            // The id comes from the cursor's first row, the newest match.
                            contentResolver.delete(queryUri, MediaStore.Images.ImageColumns._ID + " = " + c.getString(0), null);
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }
                }
            } catch (Exception ex) {
                // There is no need report it because is not mandatory for app functionality
            }
        }

        /**
         * Shown when the processed photo is wider than tall.
         */
        private void showPortraitTip() {

            try {
                ToastUtil.show(getContext(), mActivity.getString(R.string.tipsPhotoPortraitMode), Toast.LENGTH_LONG);
            } catch (IllegalStateException ignored) {
                // Activity is dead. No need to show this tip.
            }
        }

        /**
         * The filter flag smooths the resampled pixels; the returned bitmap is a new one.
         */
        private Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        /**
         * EXIF orientation is applied to the pixels here because the rewritten file carries no
         * orientation tag; other orientation values, including the mirrored ones, leave the bitmap
         * unchanged.
         */
        private Bitmap applyExifRotation(File photoFile, Bitmap bitmap) {

            try {
                ExifInterface exif = new ExifInterface(photoFile.getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return rotateBitmap(bitmap, 90);
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return rotateBitmap(bitmap, 180);
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return rotateBitmap(bitmap, 270);
                    default:
                        return bitmap;
                }
            } catch (Exception ex) {
                // Can't read EXIF - return original bitmap
                return bitmap;
            }
        }

        /**
         * The photo is decoded at a reduced size, rotated by EXIF, then written back over the same
         * file as JPEG at the configured quality.
         */
        @Override
        protected TaskResult<Checkpoint> onBackgroundExecute(Checkpoint... checkpoints) {

            try {

                // Runs before busy is set, and its failures are ignored.
                removeLastPhotoEntry();

                busy = true;

                File photoFile = checkpoints[0].getPhotoFile();

                // The first decode only fills outWidth and outHeight without loading pixels.
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(photoFile.getAbsolutePath(), opt);

                // Reset so the later decode with these options returns a bitmap.
                opt.inJustDecodeBounds = false;

                // Reads the photo file dimensions
                int photoWidth = opt.outWidth;
                int photoHeight = opt.outHeight;

                // This is true when the photo is taller than wide. It picks the order of the bounds
                // passed below, so the longer bound follows the longer side of the photo. With
                // resolution 2 (480x640), a 3000x4000 photo gets bounds 480 wide by 640 high, and
                // a 4000x3000 photo gets 640 wide by 480 high.
                boolean isPortrait = photoHeight > photoWidth;

                // Defines the max size
                int photoResolution = Settings.getPhotoResolution();
                int maxWidth = (photoResolution == 1 ? 240 : (photoResolution == 2 ? 480 : 960));
                int maxHeight = (photoResolution == 1 ? 320 : (photoResolution == 2 ? 640 : 1080));

                // Sets the sample size
                opt.inSampleSize = Utility.calculateInSampleSize(photoWidth, photoHeight, isPortrait ? maxWidth : maxHeight, isPortrait ? maxHeight : maxWidth);

                Bitmap bitmap;
                // A sample size of 1 or less needs no options, so the file is decoded plainly.
                if (opt.inSampleSize > 1) {
                    bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath(), opt);
                } else {
                    bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                }

                // A failed decode skips the rewrite and the checkpoint is still returned.
                if (bitmap != null && bitmap.getWidth() > 0) {

                    // Apply EXIF rotation so photo displays correctly
                    bitmap = applyExifRotation(photoFile, bitmap);

                    int photoQuality = Settings.getPhotoQuality();
                    // Photo quality 80, 90 and 100
                    photoQuality = (photoQuality == 1 ? 80 : (photoQuality == 2 ? 90 : 100));

                    // Sobrescreve o arquivo original
                    FileOutputStream fileOutputStream = new FileOutputStream(photoFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, photoQuality, fileOutputStream);
                    fileOutputStream.close();

                    // Checked after rotation, so a landscape photo triggers the portrait tip on
                    // the UI thread.
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        if (mActivity != null && !mActivity.isFinishing()) {
                            mActivity.runOnUiThread(() -> {
                                showPortraitTip();
                            });
                        }
                    }
                }

                // Creates a .nomedia file to not appear in gallery
                try {

                    // The Settings flag makes this check run once; an existing file also sets the
                    // flag.
                    if (!Settings.isNoMediaFileAlreadyCreated()) {

                        File noMediaFile = FileUtil.getFile("photos/.nomedia");

                        if (!noMediaFile.exists()) {

                            // The new file is scanned so the media index picks it up.
                            if (noMediaFile.createNewFile()) {
                                Settings.setNoMediaFileAlreadyCreated();
                                MediaScannerConnection.scanFile(mActivity, new String[]{noMediaFile.toString()}, new String[]{noMediaFile.getName()}, null);
                            }
                        } else {
                            Settings.setNoMediaFileAlreadyCreated();
                        }
                    }
                } catch (Exception ex) {
                    MainApplication.sendException(ex);
                }

                return new TaskResult<>(checkpoints[0]);
            } catch (Exception ex) {
                return new TaskResult<>(ex);
            } finally {
                busy = false;
            }
        }

        /**
         * On success the photo is opened at once; the ad follows only for an output entry.
         */
        @Override
        protected void onAfterExecute(TaskResult<Checkpoint> result, boolean success) {

            if (success) {

                //Handle exception
                if (result.hasError()) {

                    ToastUtil.show(getContext(), result.getExceptionMessage(), Toast.LENGTH_LONG);
                    MainApplication.sendException(result.getException());
                } else {

                    if (mActivity != null && !mActivity.isFinishing()) {

                        viewPhoto(result.getValue());

                        if (!result.getValue().isInput()) {

                            mActivity.showInterstitialAd();
                        }
                    }

                    //CustomEvent
                    MainApplication.sendEvent((result.getValue() instanceof SpecialCheckpoint ? "SpecialCheckpoint" : "Checkpoint"), (fromCamera ? "SavePhoto_Camera" : "SavePhoto_Gallery"), result.getValue().getEventLog());
                }
            }
        }
    }

    /**
     * Copies a gallery stream into the checkpoint's photo file and then chains ProcessPhotoTask
     * with fromCamera false.
     */
    private class SavePhotoStreamTask extends CustomAsyncTask<Object, Void, TaskResult<Checkpoint>> {

        public SavePhotoStreamTask(Activity activity) {
            super(activity);
        }

        /**
         * items[0] must be the Checkpoint and items[1] the InputStream, the order used in
         * onNewPhoto.
         */
        @Override
        protected final TaskResult<Checkpoint> onBackgroundExecute(Object... items) {

            try {

                Checkpoint checkpoint = (Checkpoint) items[0];
                InputStream stream = (InputStream) items[1];

                OutputStream file = new FileOutputStream(checkpoint.getPhotoFile());
                byte[] data = new byte[1024];
                int count;
                // read returns -1 at the end of the stream, which ends the copy; each pass writes
                // at most 1024 bytes.
                while ((count = stream.read(data)) > 0) {
                    file.write(data, 0, count);
                }

                // Closing is skipped if the copy throws.
                stream.close();
                file.close();

                return new TaskResult<>(checkpoint);
            } catch (Exception ex) {
                return new TaskResult<>(ex);
            } finally {
                busy = false;
            }
        }

        @Override
        protected void onAfterExecute(TaskResult<Checkpoint> result, boolean success) {

            if (success) {

                //Handle exception
                if (result.hasError()) {

                    ToastUtil.show(getContext(), result.getExceptionMessage(), Toast.LENGTH_LONG);
                    MainApplication.sendException(result.getException());
                } else {

                    // Processing starts only after the copy succeeded, reading the same file.
                    new ProcessPhotoTask(mActivity, false).executeSafe(result.getValue());
                }
            }
        }
    }

    /**
     * Writes every clipboard entry onto the displayed day in one database transaction, copying
     * photos for copies, then refreshes and logs each entry.
     */
    private class PasteCheckpointsTask extends CustomAsyncTask<Void, Void, TaskResult<List<Checkpoint>>> {

        public PasteCheckpointsTask(Activity activity) {
            super(activity);
        }

        /**
         * busy is set after the transaction begins and cleared in finally with the transaction's
         * end.
         */
        @SafeVarargs
        @Override
        protected final TaskResult<List<Checkpoint>> onBackgroundExecute(Void... items) {

            CheckpointDAO checkpointDAO = new CheckpointDAO(getContext()).open();

            try {
                // All inserts and updates run in this transaction, so a failure part-way leaves
                // none of them marked successful; photo files are copied outside it.
                checkpointDAO.beginTransaction();

                SpecialCheckpointDAO specialCheckpointDAO = new SpecialCheckpointDAO(checkpointDAO);

                busy = true;

                // The clipboard objects themselves are changed below, so their dates and, for
                // copies, ids stay changed afterwards.
                List<Checkpoint> checkpoints = clipboard;

                for (Checkpoint checkpoint : checkpoints) {

                    // Taken before the date and id change; targetPhoto is taken after.
                    File sourcePhoto = checkpoint.getPhotoFile();

                    // Updates the date
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(checkpoint.getDate());
                    calendar.set(Calendar.YEAR, currentDate.get(Calendar.YEAR));
                    calendar.set(Calendar.MONTH, currentDate.get(Calendar.MONTH));
                    calendar.set(Calendar.DAY_OF_MONTH, currentDate.get(Calendar.DAY_OF_MONTH));

                    // A day-shift entry keeps its time on the day after the target; for example
                    // 02:00 pasted onto the 10th is stored at 02:00 on the 11th.
                    if (checkpoint.isDayShift()) {

                        // Adds 1 day to future day
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }

                    checkpoint.setDate(calendar.getTime(), false);

                    // Cria uma cópia do registro
                    if (!isCutMode) {
                        // An id of 0 makes insertOrUpdate create a new row; in cut mode the
                        // original id is kept and the row is moved.
                        checkpoint.setId(0);
                    }

                    // Each entry is written through the DAO of its runtime type.
                    if (checkpoint instanceof SpecialCheckpoint) {

                        specialCheckpointDAO.insertOrUpdate((SpecialCheckpoint) checkpoint);

                    } else {

                        checkpointDAO.insertOrUpdate(checkpoint);
                    }

                    // Only copies the photo when copying
                    if (!isCutMode && sourcePhoto.exists()) {

                        // Reached only for copies whose source photo exists.
                        File targetPhoto = checkpoint.getPhotoFile();
                        FileUtil.copy(sourcePhoto, targetPhoto);
                    }
                }

                // Reached only when every entry was written.
                checkpointDAO.setTransactionSuccessful();

                return new TaskResult<>(checkpoints);
            } catch (Exception ex) {
                return new TaskResult<>(ex);
            } finally {
                busy = false;
                // After an exception, setTransactionSuccessful was never called before this
                // endTransaction.
                checkpointDAO.endTransaction();
                checkpointDAO.close();
            }
        }

        /**
         * Cut mode clears the clipboard after a successful paste; copy mode keeps it for further
         * pastes.
         */
        @Override
        protected void onAfterExecute(TaskResult<List<Checkpoint>> result, boolean success) {

            if (success) {

                //Handle exception
                if (result.hasError()) {

                    ToastUtil.show(getContext(), result.getExceptionMessage(), Toast.LENGTH_LONG);
                    MainApplication.sendException(result.getException());
                } else {

                    if (mActivity != null && !mActivity.isFinishing()) {

                        if (isCutMode) {

                            clearClipboard();
                        }

                        new RefreshDayTask(mActivity, currentDate, false).executeSafe();
                    }

                    // Events are sent for each pasted entry even when the activity is finishing.
                    for (Checkpoint checkpoint : result.getValue()) {

                        //CustomEvent
                        if (checkpoint instanceof SpecialCheckpoint) {
                            MainApplication.sendEvent("SpecialCheckpoint", "Copy_Paste", checkpoint.getEventLog());
                        } else {
                            MainApplication.sendEvent("Checkpoint", "Copy_Paste_Day", checkpoint.getEventLog());
                        }
                    }
                }
            }
        }
    }

    /**
     * Inserts a RESET_TOTAL_BALANCE special entry on the displayed day unless the day already has
     * one; the Boolean tells which toast to show.
     */
    private class ResetBalanceTask extends CustomAsyncTask<Void, Void, Boolean> {

        public ResetBalanceTask(Activity activity) {
            super(activity);
        }

        /**
         * Both the Day flag check and a DuplicatedException on insert lead to false.
         */
        @Override
        protected Boolean onBackgroundExecute(Void... items) {

            // Check if has already been reset
            DayDAO dayDAO = new DayDAO(getContext()).open();
            Day day = dayDAO.selectByDay(currentDate.getTime());
            dayDAO.close();

            // If already been reset
            if (day != null && day.isResetTotalBalance()) {
                return false;
            }

            // Create special reset balance checkpoint

            SpecialCheckpoint checkpoint = new SpecialCheckpoint();
            // The reset entry takes currentDate with its full time of day.
            checkpoint.setType(SpecialCheckpoint.Type.RESET_TOTAL_BALANCE);
            checkpoint.setDate((currentDate.getTime()));

            SpecialCheckpointDAO checkpointDAO = new SpecialCheckpointDAO(getContext()).open();

            try {

                checkpointDAO.insert(checkpoint);
                checkpointDAO.close();

                // Refresh widgets
                CheckpointWidget.CheckpointWidgetService.reset(getContext());
                // All four widget services are reset only after a new reset entry was inserted.
                CheckpointSmallWidget.CheckpointSmallWidgetService.reset(getContext());
                DayBalanceWidget.DayBalanceWidgetService.reset(getContext());
                TotalBalanceWidget.TotalBalanceWidgetService.reset(getContext());

            } catch (DuplicatedException ex) {

                // The DAO is closed on this path too before returning.
                checkpointDAO.close();

                // Balance already reset for this day
                return false;
            }

            return true;
        }

        /**
         * Shows "cleared" or "already cleared" and refreshes the day.
         */
        @Override
        protected void onAfterExecute(Boolean result, boolean success) {

            if (mActivity != null && !mActivity.isFinishing()) {

                ToastUtil.show(getContext(), mActivity.getString(result ? R.string.balanceCleared : R.string.balanceAlrearyCleared), Toast.LENGTH_LONG);

                new RefreshDayTask(mActivity, currentDate, false).executeSafe();
            }
        }
    }

    /**
     * Finds the nearest day with data before or after currentDate; a null result leaves the
     * displayed day as it is.
     */
    private class LoadDayTask extends CustomAsyncTask<View, Void, Day> {

        public LoadDayTask(Activity activity) {
            super(activity);
        }

        /**
         * Any view other than btnPrevious searches forward.
         */
        @Override
        protected Day onBackgroundExecute(View... views) {

            Day day = null;
            DayDAO dayDAO = new DayDAO(getContext()).open();

            if (views[0] == btnPrevious) {
                day = dayDAO.selectFirstBeforeDay(currentDate.getTime());
            } else {
                day = dayDAO.selectFirstAfterDay(currentDate.getTime());
            }

            dayDAO.close();

            return day;
        }

        @Override
        protected void onAfterExecute(Day result, boolean success) {

            if (success) {

                // The found Day's date replaces currentDate, and the list is scrolled to the top.
                if (result != null) {
                    currentDate.setTimeInMillis(result.getDate().getTime());

                    reloadDay(true, true);
                }
            }
        }
    }

    /**
     * Loads the Day row, the total balance, the day's checkpoints, previews and special entries in
     * the background, then caches the minute totals and refills the adapter.
     */
    private class RefreshDayTask extends CustomAsyncTask<Void, Void, Object[]> {

        /**
         * Used for the checkpoint and special lists; the Day row, workload and total balance are
         * read from currentDate, which callers pass as this same object.
         */
        private final Calendar date;
        private final boolean scrollToTop;

        public RefreshDayTask(Activity context, Calendar date, boolean scrollToTop) {
            super(context);
            this.date = date;
            this.scrollToTop = scrollToTop;
        }

        /**
         * checkpointDAO is built from dayDAO and opened; closing dayDAO in finally ends the work
         * even if a query throws.
         */
        @Override
        protected Object[] onBackgroundExecute(Void... voids) {

            DayDAO dayDAO = new DayDAO(getContext()).open();
            CheckpointDAO checkpointDAO = new CheckpointDAO(dayDAO).open();
            SpecialCheckpointDAO specialCheckpointDAO = new SpecialCheckpointDAO(checkpointDAO);

            try {
                Day day = dayDAO.selectByDay(currentDate.getTime());
                int workload = Settings.getWorkload(currentDate);

                // Balance and total balance
                int balance = (day != null ? day.getBalance(true, !isToday || openClockInMillis == -1 ? false : true) : -workload);
                // The total balance is read for currentDate.
                int totalBalance = dayDAO.getTotalBalance(currentDate.getTime());

                // Gets current date checkpoints
                List<Checkpoint> checkpoints = checkpointDAO.selectByDay(date.getTime());
                // null is passed as the second argument, as the other callers in this class do.
                List<SpecialCheckpoint> specialCheckpoints = specialCheckpointDAO.selectByDay(date.getTime(), null);

                checkpointDAO.close();

                // Last checkpoint, only when the day has an open entry
                Checkpoint lastCheckpoint = checkpoints.size() % 2 == 1 ? checkpoints.get(checkpoints.size() - 1) : null;

                // Time of the open entry, if any
                openClockInMillis = lastCheckpoint != null ? lastCheckpoint.getDateWithTolerance().getTime() : -1;

                // An odd number of checkpoints means the last one is still open, and its time
                // feeds the live counter; an even count sets openClockInMillis to -1.
                if (isToday && !checkpoints.isEmpty()) {

                    checkpoints.addAll(PreviewCheckpoint.getPreviews(workload, balance, checkpoints, specialCheckpoints));
                }

                // Previews, added only for today with at least one entry, follow the real
                // checkpoints; special entries go last.
                checkpoints.addAll(specialCheckpoints);

                // The array order, Day then Integer then List, must match the casts in
                // onAfterExecute.
                return new Object[]{day, totalBalance, checkpoints};

            } finally {
                dayDAO.close();
            }
        }

        /**
         * Values are cached for the per-second tick, the adapter is replaced in full, and the
         * alerts are recomputed.
         */
        @Override
        protected void onAfterExecute(Object[] result, boolean success) {

            if (success) {

                Day day = (Day) result[0];

                // Without a Day row worked and balance are shown as 0, while the preview
                // calculation used minus the workload.
                workedMinutes = day != null ? day.getWorked() : 0;
                balanceMinutes = day != null ? day.getBalance(true, isToday && openClockInMillis != -1) : 0;
                totalBalanceMinutes = (int) result[1];

                List<Checkpoint> checkpoints = (List<Checkpoint>) result[2];

                // clear then addAll replaces the whole list, removing rows deleted since the last
                // refresh.
                adapter.clear();
                adapter.addAll(checkpoints);

                if (scrollToTop) {
                    itemsView.scrollToPosition(0);
                }

                // Runs after the list is refilled, so the alert flags are in place before the next
                // tick draws them.
                checkAlerts();

            }
        }
    }

    /**
     * The contextual action bar for multi-selection; it uses the same menu resource and actions as
     * the single-item popup.
     */
    private class SelectionModeCallback extends CustomActionModeCallback {

        public SelectionModeCallback() {
            super(DayFragment.this.mActivity);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            super.onCreateActionMode(mode, menu);

            // The same menu resource as onContextMenuClick, so item positions match between the
            // two.
            mode.getMenuInflater().inflate(R.menu.cam_menu_checkpoint, menu);

            return true;
        }

        /**
         * The first three items apply to a single entry and hide when several are selected; for
         * one selected entry the first two follow hasPhoto, and both hide for holiday, vacation
         * and off-work entries.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            int selected = adapter.getSelectedItemCount();

            menu.getItem(0).setVisible(selected <= 1);
            menu.getItem(1).setVisible(selected <= 1);
            menu.getItem(2).setVisible(selected <= 1);

            if (selected == 1) {

                Checkpoint checkpoint = adapter.getSelectedItems().get(0);

                if (checkpoint instanceof SpecialCheckpoint && (((SpecialCheckpoint) checkpoint).getType() == SpecialCheckpoint.Type.HOLIDAY || ((SpecialCheckpoint) checkpoint).getType() == SpecialCheckpoint.Type.VACATION || ((SpecialCheckpoint) checkpoint).getType() == SpecialCheckpoint.Type.OFF_WORK)) {

                    menu.getItem(0).setVisible(false);
                    menu.getItem(1).setVisible(false);

                    return false;
                } else {

                    boolean hasPhoto = checkpoint.hasPhoto();
                    menu.getItem(0).setVisible(hasPhoto);
                    menu.getItem(1).setVisible(!hasPhoto);
                }
            }

            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Single-entry actions use the first selected entry; copy, cut and remove take the
            // whole selection.
            List<Checkpoint> checkpoints = adapter.getSelectedItems();

            if (!checkpoints.isEmpty()) {
                switch (item.getItemId()) {

                    case R.id.menuItemAddPhoto:
                        showAddPhotoDialog(checkpoints.get(0));
                        break;

                    case R.id.menuItemEdit:
                        editCheckpoint(checkpoints.get(0));
                        break;

                    case R.id.menuItemViewPhoto:
                        viewPhoto(checkpoints.get(0));
                        break;

                    case R.id.menuItemCopy:
                        copyCheckpoints(checkpoints);
                        break;

                    case R.id.menuItemCut:
                        cutCheckpoints(checkpoints);
                        break;

                    case R.id.menuItemRemove:
                        confirmRemove(checkpoints);
                        break;

                }
            }

            return true;
        }

        /**
         * The UI is restored, the selections cleared and actionMode nulled, so the next long press
         * starts a new mode.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);

            setSelectionMode(false);

            adapter.clearSelections();
            actionMode = null;
        }
    }

    /* Tasks */
}

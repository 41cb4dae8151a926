/*
 * Lists the spreadsheet (.xls) and HTML extracts found in storage, lets the user open, send,
 * rename or delete them from a per-row popup or a multi-selection action mode, and builds new .xls
 * extracts for a chosen date range. Lifecycle and dialog callbacks start background tasks:
 * ListTask refills the adapter, DeleteTask removes files and then lists them again, and
 * ExtractTask fills an Apache POI workbook, day by day, from a template asset chosen by language.
 * It then writes the workbook out and offers to open or send the file. Fields hold the views, the
 * last dialogs shown and the current action mode, so callbacks can tell which dialog answered and
 * whether selection is on.
 */
package br.com.daldania.ponto.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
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
import br.com.daldania.ponto.adapter.FileAdapter;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.callback.CustomActionModeCallback;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dao.DayDAO;
import br.com.daldania.ponto.dao.MonthDAO;
import br.com.daldania.ponto.dao.SpecialCheckpointDAO;
import br.com.daldania.ponto.dialog.CustomAlertDialogBuilder;
import br.com.daldania.ponto.dialog.ExtractDialogFragment;
import br.com.daldania.ponto.dialog.HtmlDialogFragment;
import br.com.daldania.ponto.dialog.RenameDialogFragment;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.listener.OnContextMenuClickListener;
import br.com.daldania.ponto.listener.OnItemClickListener;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.Day;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.model.TaskResult;
import br.com.daldania.ponto.task.CustomAsyncTask;
import br.com.daldania.ponto.ui.EmptyRecyclerView;
import br.com.daldania.ponto.ui.SimpleDividerItemDecoration;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.FileUtil;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.ToastUtil;

import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Acts as its own click, item, context-menu and dialog listener, so every callback lands back in
 * the private helpers below; mActivity comes from TrackerFragment and is used for views, dialogs
 * and tasks.
 */
public class ExtractFragment extends TrackerFragment implements View.OnClickListener,
                                                                OnItemClickListener, OnContextMenuClickListener, NoticeDialogListener {

    private FileAdapter adapter;

    private TextView emptyView;

    private EmptyRecyclerView recyclerView;

    private FloatingActionButton createButton;

    /**
     * Kept so onDialogPositiveClick can tell, by reference, which dialog was confirmed; it is
     * replaced each time the extract dialog is shown.
     */
    private ExtractDialogFragment extractDialog;

    /**
     * Same role as extractDialog: its reference identifies the rename dialog, and it also supplies
     * the original file and the new name.
     */
    private RenameDialogFragment renameDialog;

    private SelectionCallback actionModeCallback;

    /**
     * Non-null only while the selection action mode is active; onItemClick uses this to decide
     * whether a tap toggles selection, and SelectionCallback.onDestroyActionMode sets it back to
     * null.
     */
    private ActionMode actionMode;

    private View rootView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView must be set before findViews runs, because every lookup goes through it.
        rootView = inflater.inflate(R.layout.fragment_extract, container, false);

        setHasOptionsMenu(true);

        // Order matters: setListeners needs the adapter and createButton, and setUpRecyclerView
        // attaches the adapter, so views and adapter have to exist first.
        findViews();
        initAdapter();
        setListeners();
        setUpRecyclerView();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, not only on first creation, so files created, renamed or removed
        // while the screen was away appear; until then the adapter holds the empty list from
        // initAdapter.
        reloadFiles();
    }

    private void findViews() {
        emptyView = rootView.findViewById(R.id.txvEmpty);
        recyclerView = rootView.findViewById(R.id.rvwItems);
        createButton = rootView.findViewById(R.id.fabCreate);
    }

    private void initAdapter() {
        // A single callback instance is made here and reused for every action mode that
        // onItemLongClick starts.
        actionModeCallback = new SelectionCallback();
        adapter = new FileAdapter(mActivity, new ArrayList<>());
    }

    /**
     * Does nothing when no action mode is active; finishing one triggers onDestroyActionMode,
     * which shows the button again and clears the selection.
     */
    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void setUpRecyclerView() {
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(mActivity));
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setHasFixedSize(true);
        adapter.addDeprecated(".html");
    }

    /**
     * Handles one choice from a row's popup menu; it returns true for every item id, including
     * ones not matched below, so the popup treats the click as handled.
     */
    private boolean onContextMenuItemClicked(final File file, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuItemOpen:
                openFile(file);
                break;
            case R.id.menuItemRemove:
                // Wraps the single file in a list so the same confirmation and DeleteTask serve
                // both single and multiple deletion.
                confirmDelete(new ArrayList<File>() {{
                    add(file);
                }});
                break;
            case R.id.menuItemRename:
                showRenameDialog(file);
                break;
            case R.id.menuItemSend:
                sendFile(file);
                break;
        }

        return true;
    }

    /**
     * The dialog and which arguments are unused; the signature only matches the dialog button
     * callback. Selection ends first, then deletion runs on a DeleteTask, which reloads the list
     * when it succeeds.
     */
    private void deleteFiles(List files, DialogInterface dialog, int which) {
        finishActionMode();

        new DeleteTask(mActivity).executeSafe(files);
    }

    private void reloadFiles() {
        new ListTask(mActivity).executeSafe();
    }

    /**
     * Called with true while at least one item is selected, and with false when the selection
     * count drops to zero or the action mode ends.
     */
    private void setFabHidden(boolean hidden) {
        if (hidden) {
            createButton.hide(true);
        } else {
            createButton.show(true);
        }
    }

    private void setListeners() {
        adapter.setOnItemClickListener(this);
        adapter.setOnContextMenuClickListener(this);
        createButton.setOnClickListener(this);
    }

    /**
     * A new dialog is created on each press and stored, so the positive-click callback can match
     * it by reference.
     */
    private void showExtractDialog() {
        extractDialog = ExtractDialogFragment.newInstance(this);
        extractDialog.show(mActivity.getSupportFragmentManager(), "ExtractDialogFragment");
    }

    /**
     * Dispatches on the file extension; any name ending in neither .xls nor .html only ends the
     * action mode.
     */
    private void openFile(File file) {
        finishActionMode();

        if (file.getName().endsWith(".xls")) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The content URI comes from FileUtil and is paired with the Excel MIME type so a
                // spreadsheet app can claim the intent.
                intent.setDataAndType(FileUtil.getUriFromFile(getContext(), file, intent), "application/vnd.ms-excel");
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                ToastUtil.show(mActivity, mActivity.getString(R.string.excelNoApp), R.drawable.ic_cancel, R.color.red, Toast.LENGTH_LONG);

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.docs.editors.sheets"));
                    startActivity(intent);
                } catch (ActivityNotFoundException ex1) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.docs.editors.sheets"));
                    startActivity(intent);
                }
            }
        } else if (file.getName().endsWith(".html")) {
            // HTML extracts are shown inside the app in a dialog instead of through an external
            // viewer.
            HtmlDialogFragment.show(mActivity.getSupportFragmentManager(), file);
        }
    }

    private void confirmDelete(List<File> files) {
        final CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(mActivity);
        dialog.setTitle(R.string.erase);
        // A list of zero or one file gets the singular question; two or more get the plural one.
        if (files.size() <= 1) {
            dialog.setMessage(R.string.questionDeleteSingleSelectedExtract);
        } else {
            dialog.setMessage(R.string.questionDeleteMultipleSelectedExtract);
        }
        dialog.setPositiveButton(R.string.erase,
                (d, which) -> deleteFiles(files, d, which));
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    private void showRenameDialog(File file) {
        // Selection ends before the dialog opens, and the dialog receives the file so the original
        // name and folder are known when the rename is confirmed.
        finishActionMode();

        renameDialog = RenameDialogFragment.newInstance(this);
        renameDialog.setFile(file);
        renameDialog.show(mActivity.getSupportFragmentManager(), "RenameDialogFragment");
    }

    private void sendFile(File file) {
        finishActionMode();

        // Shares the file through a chooser with a generic binary MIME type; the analytics event
        // is sent only after startActivity returns without throwing.
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileUtil.getUriFromFile(getContext(), file, shareIntent));
            shareIntent.setType("application/octet-stream");
            shareIntent = Intent.createChooser(shareIntent, getResources().getText(R.string.send));
            startActivity(shareIntent);

            MainApplication.sendEvent("Extract", "Send", file.getName());
        } catch (ActivityNotFoundException ex) {
            ToastUtil.show(mActivity, mActivity.getString(R.string.sendNoApp), R.drawable.ic_cancel, R.color.red, Toast.LENGTH_LONG);

            MainApplication.sendEvent("Extract", "Send", "ActivityNotFoundException");
        }
    }

    /**
     * Callers must ensure actionMode is non-null: onItemClick checks it and onItemLongClick starts
     * it first. Example: toggling off the last selected row gives a count of 0, which finishes the
     * mode; selecting a third row gives 3 and the plural title formatted with 3.
     */
    private void toggleItemSelection(int position) {
        adapter.toggleSelection(position);

        int selectedItemCount = adapter.getSelectedItemCount();

        if (selectedItemCount == 0) {
            setFabHidden(false);
            actionMode.finish();
        } else {
            setFabHidden(true);
            actionMode.setTitle(getString(
                    (selectedItemCount <= 1) ? R.string.singleSelectedItem : R.string.multipleSelectedItem, selectedItemCount));
            // invalidate makes the framework call onPrepareActionMode again, which hides or shows
            // the first two menu entries for the new count.
            actionMode.invalidate();
        }
    }

    @Override
    public void onClick(View v) {
        // Only createButton is registered with this listener, so no other view reaches this
        // branch.
        if (v == createButton) {
            showExtractDialog();
        }
    }

    @Override
    public void onContextMenuClick(View view, int position) {
        // The file is looked up now, before the popup shows, so the later choice applies to the
        // row that was pressed.
        File file = adapter.getItem(position);

        PopupMenu popupMenu = new PopupMenu(mActivity, view);
        popupMenu.inflate(R.menu.cam_menu_extract);
        popupMenu.setOnMenuItemClickListener(item -> onContextMenuItemClicked(file, item));
        popupMenu.show();
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Dialogs are matched by identity with the stored fields, so only the most recently shown
        // extract or rename dialog is handled.
        if (dialog == extractDialog) {
            Date from = extractDialog.getFrom();
            Date to = extractDialog.getTo();
            List<Integer> hiddenColumns = extractDialog.getHiddenColumns();

            // A start after the end is rejected with an alert quoting both dates; equal dates pass
            // and produce a one-day extract.
            if (from.after(to)) {
                final CustomAlertDialogBuilder dialogBuilder = new CustomAlertDialogBuilder(mActivity);
                dialogBuilder.setTitle(R.string.wrongPeriod);
                dialogBuilder.setMessage(getString(R.string.startDateMustBeLessEndDate,
                        DateUtil.format(from, DateUtil.CustomStyle.DDMMMYYYY), DateUtil.format(to, DateUtil.CustomStyle.DDMMMYYYY)));

                dialogBuilder.setPositiveButton(R.string.ok, null);
                dialogBuilder.show();
            } else {
                new ExtractTask(mActivity, from, to, hiddenColumns).executeSafe();
            }
        } else if (dialog == renameDialog) {
            // Checks run in order: a leading dot, then an empty name, then an unchanged name, then
            // a name already taken; only after all of them is the file renamed.
            String fileName = renameDialog.getNewFileName();

            if (fileName.startsWith(".")) {
                ToastUtil.show(getContext(), mActivity.getString(R.string.fileNameCanNotStartWithDot), Toast.LENGTH_SHORT);
            } else if (fileName.length() == 0) {
                ToastUtil.show(getContext(), mActivity.getString(R.string.invalidFileName), Toast.LENGTH_SHORT);
            } else {
                File originalFile = renameDialog.getOriginalFile();
                // The original extension is always re-appended, so renaming "report.xls" to "week"
                // gives "week.xls" in the same folder.
                File newFile = new File(originalFile.getParentFile(),
                        renameDialog.getNewFileName() + FileUtil.getFileExtension(originalFile));

                // Saving an unchanged name does nothing, so no error about the file already
                // existing is shown.
                if (originalFile.equals(newFile)) {
                    return;
                }

                if (newFile.exists()) {
                    ToastUtil.show(getContext(), mActivity.getString(R.string.fileAlreadyExists), Toast.LENGTH_SHORT);
                    return;
                }

                // A failed renameTo returns false and leaves the list as it was; only a success
                // reloads the files.
                if (originalFile.renameTo(newFile)) {
                    reloadFiles();
                }
            }
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    @Override
    public void onItemClick(View v, int pos) {
        // Plain taps only matter while selection is active; outside it, a tap does nothing here.
        if (actionMode != null) {
            toggleItemSelection(pos);
        }
    }

    @Override
    public void onItemLongClick(View v, int pos) {
        // A long press starts the action mode once; later long presses just toggle the pressed row
        // like taps.
        if (actionMode == null) {
            actionMode = mActivity.startSupportActionMode(actionModeCallback);
        }

        toggleItemSelection(pos);
    }

    @Override
    public String getScreenName() {
        return "Extract";
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialogFragment) {

    }

    /**
     * Lists extract files on a background thread and swaps the adapter contents on completion.
     */
    @SuppressLint ("StaticFieldLeak")
    private class ListTask extends CustomAsyncTask<Void, Void, TaskResult<File[]>> {

        public ListTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onAfterExecute(TaskResult<File[]> result, boolean canContinue) {
            // Results are applied only when canContinue is true; on success the adapter is cleared
            // before the new array is added, so repeated reloads never duplicate rows.
            if (canContinue) {
                if (!result.hasError()) {
                    adapter.clear();
                    adapter.addAll(result.getValue());
                } else {
                    ToastUtil.show(getContext(), ExtractFragment.this.mActivity.getString(R.string.canNotListExtract), Toast.LENGTH_SHORT);
                    MainApplication.sendException(result.getException());
                }
            }
        }

        @Override
        protected TaskResult<File[]> onBackgroundExecute(Void... params) {
            try {
                // Any exception while listing is wrapped in the result instead of thrown, so
                // onAfterExecute can report it with a toast.
                return new TaskResult<>(FileUtil.listFilesFromAnyStorage(".xls", ".html"));
            } catch (Exception ex) {
                return new TaskResult<>(ex);
            }
        }

    }

    /**
     * Deletes the files passed to executeSafe, then reloads the list when nothing threw.
     */
    @SuppressLint ("StaticFieldLeak")
    private class DeleteTask extends CustomAsyncTask<List<File>, Void, TaskResult<Void>> {

        public DeleteTask(Activity activity) {
            super(activity);
        }

        @SafeVarargs
        @Override
        protected final TaskResult<Void> onBackgroundExecute(List<File>... params) {
            try {
                // Only the first vararg list is read, which matches the single list passed by
                // deleteFiles.
                for (File file : params[0]) {
                    file.delete();
                }

                // The cast makes the null go to the value-taking constructor rather than the
                // exception-taking one used in the catch block.
                return new TaskResult<>((Void) null);
            } catch (Exception ex) {
                return new TaskResult<>(ex);
            }
        }

        @Override
        protected void onAfterExecute(TaskResult<Void> result, boolean canContinue) {
            if (canContinue) {
                if (result.hasError()) {
                    ToastUtil.show(getContext(), ExtractFragment.this.mActivity.getString(R.string.canNotDeleteExtract), Toast.LENGTH_SHORT);
                    MainApplication.sendException(result.getException());
                } else {
                    reloadFiles();
                }
            }
        }

    }

    /**
     * Builds the .xls extract in the background. The writer methods share the sheet, template
     * rows, styles and currentRow, which always points at the next empty row: each writer fills
     * it, then creates the row below and moves currentRow there.
     */
    @SuppressLint ("StaticFieldLeak")
    private class ExtractTask extends CustomAsyncTask<Void, Integer, TaskResult<File>> {

        // True when the stored hidden-columns setting contains "#07"; then clock-in and clock-out
        // go into columns 2 and 3 separately, otherwise column 2 holds a combined "in - out" text
        // plus descriptions.
        private final boolean compactLayout;

        private final Date startDate;

        private final Date endDate;

        private final List<Integer> hiddenColumns;

        // Row numbers of every Last row written; if all value columns 4 to 9 end up hidden, these
        // rows are collapsed to zero height.
        private final List<Integer> mergedLastRows;

        // Set in onBackgroundExecute before any writer runs; writeHeader, writeMonthHeader and
        // writeDay all rely on it.
        private Sheet sheet;

        // These template rows all come from the second sheet, which is removed before the workbook
        // is written.
        private Row headerRow;

        private Row currentRow;

        private Row monthSeparatorRow;

        private Row monthTitleRow;

        private Row columnHeaderRow;

        private Row summaryHeaderRow;

        private Row firstEntryRow;

        private Row entryRow;

        private Row lastEntryRow;

        private Row dayFooterRow;

        // Volatile because onCancel sets it from another thread while the day loop in
        // onBackgroundExecute reads it.
        private volatile boolean running = true;

        // These styles are borrowed from template cells, so the template file decides how bold,
        // zero, positive and negative values look.
        private CellStyle boldStyle;

        private CellStyle zeroStyle;

        private CellStyle positiveStyle;

        private CellStyle negativeStyle;

        // When true, the next day written is preceded by a month header; it starts true and is set
        // again on each month-start day, then cleared once a header is written.
        private boolean newMonth;

        public ExtractTask(Activity activity, Date startDate, Date endDate, List<Integer> hiddenColumns) {
            super(activity, 1, true);

            this.startDate = startDate;
            this.endDate = endDate;
            this.hiddenColumns = hiddenColumns;

            mergedLastRows = new ArrayList<>();
            compactLayout = Settings.getExtractHiddenColumns().contains("#07");
        }

        // Copies each template cell's style and string value into a new cell at the same column,
        // then the row height. Later getCell calls on currentRow only find columns that the
        // template row defines.
        private void copyRow(Row sourceRow, Row targetRow) {
            for (Iterator<Cell> iterator = sourceRow.cellIterator(); iterator.hasNext();) {
                Cell sourceCell = iterator.next();
                Cell targetCell = targetRow.createCell(sourceCell.getColumnIndex());

                targetCell.setCellStyle(sourceCell.getCellStyle());
                targetCell.setCellValue(sourceCell.getStringCellValue());
            }

            targetRow.setHeight(sourceRow.getHeight());
        }

        // Writes one day: an optional month header, one sheet row per ExtractLine, then a footer
        // row. day.getDay() is the loop's shared Calendar, so this must run before the loop
        // advances it.
        private void writeDay(DayGroup day) {
            if (newMonth) {
                // Picks the month the header names. Example: with the first day of the month set
                // to 25 and the previous-month option off, a first written day on the 10th gives
                // 25 > 10, so the header names the month before.
                Calendar c = Calendar.getInstance();
                c.setTime(day.getDay().getTime());

                if (Settings.isFirstDayOfMonthPrevious()) {
                    c.add(Calendar.MONTH, 1);
                }

                if (Settings.getFirstDayOfMonth() > c.get(Calendar.DAY_OF_MONTH)) {
                    c.add(Calendar.MONTH, -1);
                }

                writeMonthHeader(DateUtil.format(c.getTime(), DateUtil.CustomStyle.MMMMYYYY));

                newMonth = false;
            }

            boolean first = true;

            for (ExtractLine line : day.getRows()) {
                if (first) {
                    // The date column (1) is merged down over all of the day's rows, e.g. three
                    // lines starting at row 10 merge rows 10 to 12.
                    sheet.addMergedRegion(new CellRangeAddress(currentRow.getRowNum(), currentRow.getRowNum() + day.getRows().size() - 1, 1, 1));
                }

                // Checkpoint rows merge columns 2–3 only in the non-compact layout, special rows
                // merge 2–5, and Last rows always merge 2–3 and are recorded for possible
                // collapsing.
                if (line.getType() == RowType.Checkpoint && !compactLayout) {
                    sheet.addMergedRegion(new CellRangeAddress(currentRow.getRowNum(), currentRow.getRowNum(), 2, 3));
                } else if (line.getType() == RowType.SpecialCheckpoint) {
                    sheet.addMergedRegion(new CellRangeAddress(currentRow.getRowNum(), currentRow.getRowNum(), 2, 5));
                } else if (line.getType() == RowType.Last) {
                    sheet.addMergedRegion(new CellRangeAddress(currentRow.getRowNum(), currentRow.getRowNum(), 2, 3));

                    mergedLastRows.add(currentRow.getRowNum());
                }

                // The first row of a day always uses firstEntryRow, even when that row is the Last
                // line; later Last rows use lastEntryRow and all others use entryRow.
                copyRow((first) ? firstEntryRow : (line.getType() == RowType.Last) ? lastEntryRow : entryRow, currentRow);

                if (first) {
                    // The date is written only on the first row; the merged region shows it for
                    // the whole day.
                    currentRow.getCell(1).setCellValue(
                            DateUtil.format(day.getDay().getTime(), DateUtil.CustomStyle.EEE_DDMMMYYY));
                }

                // In compact layout, times go into separate cells and descriptions are not written
                // at all.
                if (compactLayout) {
                    if (line.getClockInTime() != null) {
                        currentRow.getCell(2).setCellValue(line.getClockInTime());
                    }

                    if (line.getClockOutTime() != null) {
                        currentRow.getCell(3).setCellValue(line.getClockOutTime());
                    }
                } else {
                    if (line.getClockInTime() != null) {
                        String lineText = line.getClockInTime();

                        // Checkpoint rows read "08:00 - 12:00", with "???" when the clock-out is
                        // null or empty; special rows keep just their title text.
                        if (line.getType() == RowType.Checkpoint) {
                            lineText += " - " + ((line.getClockOutTime() != null && line.getClockOutTime().length() > 0) ? line.getClockOutTime()
                                : "???");
                        }

                        String clockInDescription = line.getClockInDescription();
                        String clockOutDescription = line.getClockOutDescription();

                        // Each non-blank description goes on its own line below the times; trim
                        // then strips surrounding whitespace from the whole text.
                        lineText +=
                            ((clockInDescription != null && clockInDescription.trim().length() > 0) ? "\n" + line.getClockInDescription() : "")
                                + ((clockOutDescription != null && clockOutDescription.trim().length() > 0) ? "\n" + line.getClockOutDescription()
                                : "");
                        lineText = lineText.trim();

                        currentRow.getCell(2).setCellValue(lineText);
                        // Column 3 is blanked because, for checkpoint and Last rows, it sits under
                        // the merged region started at column 2.
                        currentRow.getCell(3).setCellValue("");

                        String[] lines = lineText.split("\n");

                        if (lines.length > 1) {
                            // Estimates wrapped lines to size the row: 25 characters per line for
                            // the two-column checkpoint merge, 50 otherwise. Example: two lines,
                            // one 60 long, on a checkpoint row give 2 + 59/25 = 4, so the height
                            // is multiplied by 4.
                            int cols = (line.getType() == RowType.Checkpoint) ? 25 : 50;
                            int linesCount = lines.length;

                            for (String currentLine : lines) {
                                if (currentLine.length() > cols) {
                                    linesCount += (currentLine.length() - 1) / cols;
                                }
                            }

                            currentRow.setHeight((short) (currentRow.getHeight() * linesCount));
                        }
                    }
                }

                // Values are written only when set: checkpoint lines carry just their worked time,
                // Last lines carry all six, and special lines none, so those cells keep the
                // template text.
                if (line.getWorked() != null) {
                    currentRow.getCell(4).setCellValue(line.getWorked());
                }

                if (line.getTotalWorked() != null) {
                    currentRow.getCell(5).setCellValue(line.getTotalWorked());
                }

                if (line.getDayBalance() != null) {
                    currentRow.getCell(6).setCellValue(line.getDayBalance());
                }

                if (line.getAccumulatedBalance() != null) {
                    currentRow.getCell(7).setCellValue(line.getAccumulatedBalance());
                }

                if (line.getMonthBalance() != null) {
                    currentRow.getCell(8).setCellValue(line.getMonthBalance());
                }

                if (line.getTotalBalance() != null) {
                    currentRow.getCell(9).setCellValue(line.getTotalBalance());
                }

                if (line.getType() == RowType.Checkpoint) {
                    // In compact layout, a checkpoint with an empty clock-out shows "???" in the
                    // negative style; checkpoint lines always have a non-null clock-out, set to ""
                    // when missing.
                    if (line.getClockOutTime().length() == 0 && compactLayout) {
                        currentRow.getCell(3).setCellValue("???");
                        currentRow.getCell(3).setCellStyle(negativeStyle);
                    }
                } else if (line.getType() == RowType.SpecialCheckpoint) {
                    currentRow.getCell(2).setCellStyle(boldStyle);
                } else if (line.getType() == RowType.Last) {
                    // Colours the four balance cells: exactly "+ 00:00" takes the zero style, a
                    // leading "+" the positive style, anything else the negative style. Both ways
                    // of building a Last line set these four strings.
                    currentRow.getCell(6).setCellStyle(
                        ("+ 00:00".equals(line.getDayBalance())) ? zeroStyle : ((line.getDayBalance().startsWith("+")) ? positiveStyle : negativeStyle));
                    currentRow.getCell(7).setCellStyle(("+ 00:00".equals(line.getAccumulatedBalance())) ? zeroStyle : (
                        (line.getAccumulatedBalance().startsWith("+")) ? positiveStyle : negativeStyle));
                    currentRow.getCell(8).setCellStyle(
                        ("+ 00:00".equals(line.getMonthBalance())) ? zeroStyle : ((line.getMonthBalance().startsWith("+")) ? positiveStyle : negativeStyle));
                    currentRow.getCell(9).setCellStyle(("+ 00:00".equals(line.getTotalBalance())) ? zeroStyle : ((line.getTotalBalance().startsWith("+")) ? positiveStyle : negativeStyle));
                }

                // Advances after every line, so the footer lands directly below the day's last
                // row.
                currentRow = sheet.createRow(currentRow.getRowNum() + 1);

                first = false;
            }

            // The footer row separates days; currentRow then moves past it, ready for the next day
            // or month header.
            copyRow(dayFooterRow, currentRow);

            currentRow = sheet.createRow(currentRow.getRowNum() + 1);
        }

        // Writes four rows: a separator, the title merged across columns 1 to 9, the column
        // headings, and the summary headings below them.
        private void writeMonthHeader(String title) {
            copyRow(monthSeparatorRow, currentRow);

            currentRow = sheet.createRow(currentRow.getRowNum() + 1);

            sheet.addMergedRegion(new CellRangeAddress(currentRow.getRowNum(), currentRow.getRowNum(), 1, 9));

            copyRow(monthTitleRow, currentRow);

            currentRow.getCell(1).setCellValue(title);
            currentRow = sheet.createRow(currentRow.getRowNum() + 1);

            // These merges span the heading row and the summary row below it, so the date and time
            // headings are two rows tall.
            sheet.addMergedRegion(new CellRangeAddress(currentRow.getRowNum(), currentRow.getRowNum() + 1, 1, 1));
            sheet.addMergedRegion(new CellRangeAddress(currentRow.getRowNum(), currentRow.getRowNum() + 1, 2, (compactLayout) ? 2 : 3));
            sheet.addMergedRegion(new CellRangeAddress(currentRow.getRowNum(), currentRow.getRowNum(), 4, 5));
            sheet.addMergedRegion(new CellRangeAddress(currentRow.getRowNum(), currentRow.getRowNum(), 6, 9));

            copyRow(columnHeaderRow, currentRow);

            // Compact layout gives column 3 its own two-row heading; otherwise the merged time
            // heading is rewritten as the clock-in and clock-out labels joined by " - ".
            if (compactLayout) {
                sheet.addMergedRegion(new CellRangeAddress(currentRow.getRowNum(), currentRow.getRowNum() + 1, 3, 3));
            } else {
                currentRow.getCell(2).setCellValue(getString(R.string.statementClockIn) + " - " + getString(R.string.statementClockOut));
            }

            currentRow = sheet.createRow(currentRow.getRowNum() + 1);

            copyRow(summaryHeaderRow, currentRow);

            currentRow = sheet.createRow(currentRow.getRowNum() + 1);
        }

        // Writes the user's custom header text, if any, as one rich-text row merged across columns
        // 1 to 9; with blank or missing text nothing is written and currentRow stays where it was.
        private void writeHeader() {
            String extractHeader = Settings.getExtractHeader();

            if (extractHeader == null || extractHeader.trim().length() <= 0) {
                return;
            }

            // Text between '*' pairs gets the header font
            List<Pair<Integer, Integer>> bolds = new ArrayList<>();
            int index = 0;
            int boldStart = -1;

            // index counts only non-'*' characters, so positions match the text after the stars
            // are removed. Example: "a*bc*d" records (1, 3), and "bc" in "abcd" gets the font;
            // "**" is skipped, and an unclosed star only disappears.
            for (char c : extractHeader.toCharArray()) {
                if (c == '*') {
                    if (boldStart == -1) {
                        boldStart = index;
                    } else {
                        if (boldStart != index) {
                            bolds.add(Pair.create(boldStart, index));
                        }

                        boldStart = -1;
                    }
                } else {
                    index++;
                }
            }

            extractHeader = extractHeader.replace("*", "");

            // The emphasis font is the one used by column 1 of the column heading template row.
            Font headerFont = sheet.getWorkbook().getFontAt(columnHeaderRow.getCell(1).getCellStyle().getFontIndex());

            HSSFRichTextString rt = new HSSFRichTextString(extractHeader);

            for (Pair<Integer, Integer> bold : bolds) {
                rt.applyFont(bold.first, bold.second, headerFont);
            }

            copyRow(headerRow, currentRow);

            currentRow.getCell(1).setCellValue(rt);

            sheet.addMergedRegion(new CellRangeAddress(currentRow.getRowNum(), currentRow.getRowNum(), 1, 9));

            // The row grows by one template height per newline; long lines are not measured for
            // wrapping here.
            String[] lines = extractHeader.trim().split("\n");

            if (lines.length > 1) {
                currentRow.setHeight((short) (currentRow.getHeight() * lines.length));
            }

            currentRow = sheet.createRow(currentRow.getRowNum() + 1);
        }

        // dialog and which are unused; this only forwards the generated file to sendFile, as
        // onOpenClicked does with openFile.
        private void onSendClicked(TaskResult<File> result, DialogInterface dialog, int which) {
            sendFile(result.getValue());
        }

        private void onOpenClicked(TaskResult<File> result, DialogInterface dialog, int which) {
            openFile(result.getValue());
        }

        // Switches the progress display from indeterminate to a bounded bar; it is posted to the
        // UI thread from onBackgroundExecute.
        private void setMaxProgress(int maxValue) {
            setProgressIndeterminate(false);
            setProgressMax(maxValue);
        }

        @Override
        protected void onBeforeExecute() {
            setProgressMessage(R.string.generatingExtract);
            setProgressIndeterminate(true);
        }

        @Override
        protected void onCancel() {
            running = false;
        }

        @Override
        protected void onAfterExecute(TaskResult<File> result, boolean canContinue) {
            // The running check keeps a cancelled run, whose result is null, from being read here.
            if (canContinue && running) {
                if (result.hasError()) {
                    ToastUtil.show(getContext(), ExtractFragment.this.mActivity.getString(R.string.canNotSaveExtractInFolder, Settings.getNewStorageDirectory()), Toast.LENGTH_SHORT);
                    MainApplication.sendException(result.getException());
                } else {
                    reloadFiles();

                    Activity activity = ExtractFragment.this.mActivity;

                    if (activity != null && !activity.isFinishing()) {
                        final CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(activity);
                        dialog.setTitle(R.string.generatedExtract);
                        dialog.setMessage(R.string.questionOpenOrSendExtractNow);
                        // Not cancelable, so the user must pick send, open or cancel; cancel just
                        // closes the dialog.
                        dialog.setCancelable(false);
                        dialog.setPositiveButton(R.string.send,
                                (d, which) -> onSendClicked(result, d, which));
                        dialog.setNeutralButton(R.string.cancel, null);
                        dialog.setNegativeButton(R.string.open,
                                (d, which) -> onOpenClicked(result, d, which));
                        dialog.show();

                        ExtractFragment.this.mActivity.showInterstitialAd();
                    }

                    // The event is logged even when the activity is finishing and no dialog was
                    // shown.
                    MainApplication.sendEvent("Extract", "Create", result.getValue().getName());
                }
            }
        }

        @SuppressLint ("DefaultLocale")
        @Override
        protected TaskResult<File> onBackgroundExecute(Void... params) {
            // The checkpoint and special checkpoint DAOs are built on dayDAO, which is closed in
            // the finally block on every path, including errors and cancellation.
            DayDAO dayDAO = new DayDAO(getContext()).open();
            CheckpointDAO checkpointDAO = new CheckpointDAO(dayDAO);
            SpecialCheckpointDAO specialCheckpointDAO = new SpecialCheckpointDAO(dayDAO);

            try {
                // The range is widened to whole days: the start goes to midnight and the end to
                // the last millisecond of its day.
                Calendar startDate = Calendar.getInstance();
                startDate.setTime(this.startDate);
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                startDate.set(Calendar.MINUTE, 0);
                startDate.set(Calendar.SECOND, 0);
                startDate.set(Calendar.MILLISECOND, 0);

                Calendar endDate = Calendar.getInstance();
                endDate.setTime(this.endDate);
                endDate.set(Calendar.HOUR_OF_DAY, 23);
                endDate.set(Calendar.MINUTE, 59);
                endDate.set(Calendar.SECOND, 59);
                endDate.set(Calendar.MILLISECOND, 999);

                // Whole days between the bounds, truncated: a one-day range gives 0 and a
                // three-day range gives 2, which matches the last progress index published (0, 1,
                // 2).
                final int totalDays = (int) ((endDate.getTimeInMillis() - startDate.getTimeInMillis())
                    / (1000 * 60 * 60 * 24));

                Activity activity = ExtractFragment.this.mActivity;

                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(() -> setMaxProgress(totalDays));
                }

                Date startTime = startDate.getTime();
                Date endTime = endDate.getTime();

                // The template asset is chosen by the language setting; sheet 0 becomes the
                // extract and sheet 1 supplies template rows and styles.
                HSSFWorkbook workbook = new HSSFWorkbook(getContext().getAssets().open("extract/template-" + Settings.getLanguage() + ".xls"));

                sheet = workbook.getSheetAt(0);
                // Rows 0 to 2 belong to the template's title area; generated content starts at row
                // 3.
                currentRow = sheet.createRow(3);
                sheet.getRow(0).getCell(1).setCellValue(getString(R.string.generatedBy, "2.8.4"));

                Sheet templateSheet = workbook.getSheetAt(1);

                // Template sheet layout by row: 0 separator, 1 month title, 2 column headings, 3
                // summary headings, 4 first entry, 5 entry, 6 last entry, 7 day footer, 9 bold
                // sample, 11 custom header.
                monthSeparatorRow = templateSheet.getRow(0);
                monthTitleRow = templateSheet.getRow(1);
                columnHeaderRow = templateSheet.getRow(2);
                summaryHeaderRow = templateSheet.getRow(3);
                firstEntryRow = templateSheet.getRow(4);
                entryRow = templateSheet.getRow(5);
                lastEntryRow = templateSheet.getRow(6);
                dayFooterRow = templateSheet.getRow(7);
                headerRow = templateSheet.getRow(11);

                boldStyle = templateSheet.getRow(9).getCell(1).getCellStyle();
                zeroStyle = lastEntryRow.getCell(7).getCellStyle();
                positiveStyle = lastEntryRow.getCell(8).getCellStyle();
                negativeStyle = lastEntryRow.getCell(9).getCellStyle();

                writeHeader();

                List<Day> days = dayDAO.selectBetween(startDate.getTime(), endDate.getTime());
                int totalWorked = 0;
                int accumulatedBalance = 0;
                int monthBalance = 0;
                int totalBalance = 0;
                int i = 0;

                // Month and total balances are seeded from the day before the range, while
                // accumulatedBalance starts at 0 and covers only the extract period.
                startDate.add(Calendar.DAY_OF_MONTH, -1);

                monthBalance = dayDAO.getMonthBalance(startDate.getTime());
                totalBalance = dayDAO.getTotalBalance(startDate.getTime());

                startDate.add(Calendar.DAY_OF_MONTH, 1);

                newMonth = true;

                // Visits each calendar day, the last one included because its midnight is before
                // the end time; cancellation is checked once per day.
                while (running && startDate.before(endDate)) {
                    publishProgress(i++);

                    // On the configured month-start day the month balance restarts at 0 and a new
                    // month header is requested.
                    if (startDate.get(Calendar.DAY_OF_MONTH) == MonthDAO.getMonthStart(startDate.getTime()).get(Calendar.DAY_OF_MONTH)) {
                        newMonth = true;
                        monthBalance = 0;
                    }

                    // Records are taken from the head of the list; one is used only when its date
                    // is not after the day being visited, otherwise the day is treated as having
                    // no record.
                    if (!days.isEmpty() && !days.get(0).getDate().after(startDate.getTime())) {
                        Day day = days.remove(0);
                        List<Checkpoint> checkpoints = checkpointDAO.selectByDay(day.getDate());
                        List<SpecialCheckpoint> specialCheckpoints = specialCheckpointDAO.selectByDay(day.getDate(), null);
                        // DayGroup keeps a reference to startDate itself, so it is written by
                        // writeDay before the loop moves the calendar on.
                        DayGroup dayGroup = new DayGroup(startDate);

                        int worked = 0;

                        // Checkpoints are paired in order as in/out. With five checkpoints the
                        // last pair has no clock-out and counts 0 worked minutes.
                        for (int k = 0; k < checkpoints.size(); k += 2) {
                            Checkpoint inChk = checkpoints.get(k);
                            Checkpoint outChk = (k + 1 < checkpoints.size()) ? checkpoints.get(k + 1) : null;

                            // Each timestamp is cut to whole minutes before subtracting, e.g. in
                            // at 08:00 and out at 12:00 give 240.
                            int value = ((outChk != null) ? (int) (outChk.getDateWithTolerance().getTime() / 60000 - inChk.getDateWithTolerance()
                                .getTime() / 60000) : 0);

                            worked += value;

                            ExtractLine cpLine = new ExtractLine(RowType.Checkpoint);

                            // A "⁺¹" suffix marks times flagged by isDayShift.
                            cpLine.setClockInTime(
                                inChk.getDate(DateUtil.CustomStyle.HHMM) + ((inChk.isDayShift()) ? "⁺¹" : ""));
                            cpLine.setClockOutTime(((outChk != null) ? (outChk.getDate(DateUtil.CustomStyle.HHMM) + ((outChk.isDayShift()) ? "⁺¹" : ""))
                                : ""));
                            cpLine.setWorked(Settings.fromMinutes(value));
                            cpLine.setClockInDescription(inChk.getDescription(), inChk.getNSR());
                            cpLine.setClockOutDescription(((outChk != null) ? outChk.getDescription() : null), ((outChk != null) ? outChk.getNSR() : 0));

                            dayGroup.addRow(cpLine);
                        }

                        // Justified absences add the day's workload when all-day or their own
                        // minutes otherwise; EXTRA entries add minutes unless marked only-total;
                        // other types add nothing.
                        for (SpecialCheckpoint chk : specialCheckpoints) {
                            if (chk.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE) {
                                worked += (chk.isAllDay())
                                    ? Settings.getWorkload(chk.getDate()) : chk.getMinutes();
                            } else if (chk.getType() == SpecialCheckpoint.Type.EXTRA && !chk.isOnlyTotal()) {
                                worked += chk.getMinutes();
                            }

                            ExtractLine specialLine = new ExtractLine(RowType.SpecialCheckpoint);

                            // Vacation, off-work and reset-total-balance entries show only their
                            // type title; every other type appends " / " and its subtitle.
                            specialLine.setClockInTime(getString(chk.getTypeTitle()) + ((chk.getType() != SpecialCheckpoint.Type.VACATION && chk.getType() != SpecialCheckpoint.Type.OFF_WORK && chk.getType() != SpecialCheckpoint.Type.RESET_TOTAL_BALANCE) ? " / " + chk.getSubTitle(getContext()) : ""));
                            specialLine.setClockInDescription(chk.getDescription(), 0);

                            dayGroup.addRow(specialLine);
                        }

                        totalWorked += worked;

                        // Day, accumulated and month balances use getBalance(true), while the
                        // running total uses getBalance(false) and restarts from 0 on a reset day.
                        int dayBalance = day.getBalance(true);

                        accumulatedBalance += dayBalance;
                        monthBalance += day.getBalance(true);

                        totalBalance = (day.isResetTotalBalance() ? 0 : totalBalance) + day.getBalance(false);

                        ExtractLine lastLine = new ExtractLine(RowType.Last);

                        lastLine.setWorked(Settings.fromMinutes(worked));
                        lastLine.setTotalWorked(Settings.fromMinutes(totalWorked));
                        // Signs are written apart from magnitudes, e.g. a balance of -90 becomes
                        // "- " followed by fromMinutes(90); zero gets "+ ".
                        lastLine.setDayBalance(((dayBalance >= 0) ? "+ " : "- ") + Settings.fromMinutes(Math.abs(dayBalance)));
                        lastLine.setAccumulatedBalance(((accumulatedBalance >= 0) ? "+ " : "- ") + Settings.fromMinutes(Math.abs(accumulatedBalance)));
                        lastLine.setMonthBalance(((monthBalance >= 0) ? "+ " : "- ") + Settings.fromMinutes(Math.abs(monthBalance)));
                        lastLine.setTotalBalance(((totalBalance >= 0) ? "+ " : "- ") + Settings.fromMinutes(Math.abs(totalBalance)));

                        dayGroup.addRow(lastLine);

                        writeDay(dayGroup);
                    } else {
                        // Days with no record get a row only on workdays, with a placeholder line
                        // and a zero day balance; other days are skipped entirely, even if a month
                        // header is pending.
                        if (Settings.isWorkday(startDate)) {
                            DayGroup dayGroup = new DayGroup(startDate);

                            ExtractLine emptyCpLine = new ExtractLine(RowType.SpecialCheckpoint);

                            emptyCpLine.setClockInTime(getString(R.string.emptyCheckpoints));

                            dayGroup.addRow(emptyCpLine);

                            ExtractLine lastLine = new ExtractLine(RowType.Last);

                            lastLine.setWorked("00:00");
                            lastLine.setTotalWorked(Settings.fromMinutes(totalWorked));
                            lastLine.setDayBalance("+ 00:00");
                            lastLine.setAccumulatedBalance(((accumulatedBalance >= 0) ? "+ " : "- ") + Settings.fromMinutes(Math.abs(accumulatedBalance)));
                            lastLine.setMonthBalance(((monthBalance >= 0) ? "+ " : "- ") + Settings.fromMinutes(Math.abs(monthBalance)));
                            lastLine.setTotalBalance(((totalBalance >= 0) ? "+ " : "- ") + Settings.fromMinutes(Math.abs(totalBalance)));

                            dayGroup.addRow(lastLine);

                            writeDay(dayGroup);
                        }
                    }

                    startDate.add(Calendar.DAY_OF_MONTH, 1);
                }

                // Columns are hidden rather than removed, so merged regions and row numbers stay
                // valid.
                if (!hiddenColumns.isEmpty()) {
                    for (int column : hiddenColumns) {
                        sheet.setColumnHidden(column, true);
                    }

                    // When every value column 4 to 9 is hidden, the Last rows would be empty, so
                    // they are collapsed.
                    if (hiddenColumns.contains(4) && hiddenColumns.contains(5) && hiddenColumns.contains(6) && hiddenColumns.contains(7)
                        && hiddenColumns.contains(8) && hiddenColumns.contains(9)) {
                        for (int rowNumber : mergedLastRows) {
                            sheet.getRow(rowNumber).setZeroHeight(true);
                        }
                    }
                }

                // A cancelled run returns null before any file is written; onAfterExecute ignores
                // it because running is false.
                if (!running) {
                    return null;
                }

                // The visible title shows one date when start and end format the same, otherwise
                // "start - end".
                String start = DateUtil.format(startTime, DateUtil.CustomStyle.DDMMMYYYY);
                String end = DateUtil.format(endTime, DateUtil.CustomStyle.DDMMMYYYY);
                String title = start + ((!start.equals(end)) ? " - " + end : "");

                sheet.getRow(2).getCell(1).setCellValue(title);

                // Slashes are removed from the short dates because they cannot appear in a file
                // name.
                start = DateUtil.format(startTime, DateUtil.CustomStyle.DDMMMYY).replace("/", "");
                end = DateUtil.format(endTime, DateUtil.CustomStyle.DDMMMYY).replace("/", "");
                title = start + ((!start.equals(end)) ? " - " + end : "");

                File file = FileUtil.getFile(title + ".xls");

                // The template sheet is removed just before writing, and the workbook is closed
                // whether or not the write succeeds.
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    workbook.removeSheetAt(1);
                    workbook.write(fos);
                } finally {
                    workbook.close();
                }

                return new TaskResult<>(file);
            } catch (Exception ex) {
                // Any failure, including a missing template asset or a write error, becomes an
                // error result, reported with a toast naming the storage folder.
                return new TaskResult<>(ex);
            } finally {
                dayDAO.close();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Moves the bar to the index of the day just started.
            setProgressValue(values[0]);
        }

        // Texts for one worksheet row; fields left null are not written, so those cells keep their
        // template values.
        private class ExtractLine {

            private final RowType type;

            private String clockInTime;

            private String clockInDescription;

            private String clockOutTime;

            private String clockOutDescription;

            private String worked;

            private String dayBalance;

            private String accumulatedBalance;

            private String monthBalance;

            private String totalWorked;

            private String totalBalance;

            public ExtractLine(RowType type) {
                this.type = type;
            }

            public String getClockInTime() {
                return clockInTime;
            }

            public String getClockInDescription() {
                return clockInDescription;
            }

            public String getClockOutTime() {
                return clockOutTime;
            }

            public String getClockOutDescription() {
                return clockOutDescription;
            }

            public String getWorked() {
                return worked;
            }

            public String getDayBalance() {
                return dayBalance;
            }

            public String getMonthBalance() {
                return monthBalance;
            }

            public String getAccumulatedBalance() {
                return accumulatedBalance;
            }

            public String getTotalWorked() {
                return totalWorked;
            }

            public String getTotalBalance() {
                return totalBalance;
            }

            public RowType getType() {
                return type;
            }

            public ExtractLine setDayBalance(String dayBalance) {
                this.dayBalance = dayBalance;

                return this;
            }

            public ExtractLine setWorked(String worked) {
                this.worked = worked;

                return this;
            }

            public ExtractLine setClockInTime(String clockInTime) {
                this.clockInTime = clockInTime;

                return this;
            }

            @SuppressLint ("DefaultLocale")
            public ExtractLine setClockInDescription(String clockInDescription, int nsr) {
                if (clockInDescription != null && clockInDescription.length() > 0 && nsr > 0) {
                    this.clockInDescription = String.format("%s / NSR: %09d", clockInDescription, nsr);
                } else if (clockInDescription != null && clockInDescription.length() > 0) {
                    this.clockInDescription = clockInDescription;
                } else if (nsr > 0) {
                    this.clockInDescription = String.format("NSR: %09d", nsr);
                } else {
                    this.clockInDescription = "";
                }

                return this;
            }

            public ExtractLine setClockOutTime(String clockOutTime) {
                this.clockOutTime = clockOutTime;

                return this;
            }

            @SuppressLint ("DefaultLocale")
            public ExtractLine setClockOutDescription(String clockOutDescription, int nsr) {
                if (clockOutDescription != null && clockOutDescription.length() > 0 && nsr > 0) {
                    this.clockOutDescription = String.format("%s / NSR: %09d", clockOutDescription, nsr);
                } else if (clockOutDescription != null && clockOutDescription.length() > 0) {
                    this.clockOutDescription = clockOutDescription;
                } else if (nsr > 0) {
                    this.clockOutDescription = String.format("NSR: %09d", nsr);
                } else {
                    this.clockOutDescription = "";
                }

                return this;
            }

            public ExtractLine setMonthBalance(String monthBalance) {
                this.monthBalance = monthBalance;

                return this;
            }

            public ExtractLine setAccumulatedBalance(String accumulatedBalance) {
                this.accumulatedBalance = accumulatedBalance;

                return this;
            }

            public ExtractLine setTotalWorked(String totalWorked) {
                this.totalWorked = totalWorked;

                return this;
            }

            public ExtractLine setTotalBalance(String totalBalance) {
                this.totalBalance = totalBalance;

                return this;
            }
        }

        // One day's lines in write order; the Calendar is shared with the loop, not copied.
        private class DayGroup {

            private final Calendar day;

            private final List<ExtractLine> rows;

            public DayGroup(Calendar day) {
                this.day = day;

                rows = new ArrayList<>();
            }

            public DayGroup addRow(ExtractLine row) {
                rows.add(row);

                return this;
            }

            public Calendar getDay() {
                return day;
            }

            public List<ExtractLine> getRows() {
                return rows;
            }
        }

    }

    /**
     * Handles the multi-selection action bar; ending it restores the button, clears the selection
     * and nulls actionMode.
     */
    private class SelectionCallback extends CustomActionModeCallback {

        public SelectionCallback() {
            super(ExtractFragment.this.mActivity);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete acts on every selected file; open, rename and send use only the first
            // selected one.
            List<File> items = adapter.getSelectedItems();

            if (!items.isEmpty()) {
                switch (item.getItemId()) {
                    case R.id.menuItemRemove:
                        confirmDelete(items);
                        break;
                    case R.id.menuItemOpen:
                        openFile(items.get(0));
                        break;
                    case R.id.menuItemRename:
                        showRenameDialog(items.get(0));
                        break;
                    case R.id.menuItemSend:
                        sendFile(items.get(0));
                        break;
                }
            }

            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            super.onCreateActionMode(mode, menu);
            // Uses the same menu resource as the per-row popup, so the same item ids reach the
            // switch above.
            mode.getMenuInflater().inflate(R.menu.cam_menu_extract, menu);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);
            setFabHidden(false);
            adapter.clearSelections();
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // With more than one item selected, the first two menu entries are hidden; visibility
            // is set directly on the menu items.
            int count = adapter.getSelectedItemCount();

            menu.getItem(0).setVisible((count <= 1));
            menu.getItem(1).setVisible((count <= 1));

            return false;
        }

    }

    /**
     * The row kind decides merges, the template row used, the layout of column 2 and which cells
     * get special styles.
     */
    private enum RowType {
        Checkpoint, SpecialCheckpoint, Last
    }

}

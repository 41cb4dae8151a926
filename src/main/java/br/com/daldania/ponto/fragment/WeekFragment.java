/*
 * Shows one week of day records and the totals for that week, plus a running total balance up to
 * the end of that week. The shared field currentDate can be any day inside the displayed week.
 * getWeekStart and getWeekEnd derive the week's bounds from it, and every background task reads
 * it. Navigation (previous/next, long-press jump, date picker) changes currentDate and then calls
 * updateWeek. updateWeek starts LoadDaysTask, whose result refills the adapter, recomputes the
 * week totals and starts TotalBalanceTask. Long-pressing rows enters a selection action mode used
 * to remove days; removal deletes each day's special checkpoints and checkpoints in the background
 * and then reloads the week.
 */
package br.com.daldania.ponto.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.adapter.DayAdapter;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.callback.CustomActionModeCallback;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dao.DayDAO;
import br.com.daldania.ponto.dao.MonthDAO;
import br.com.daldania.ponto.dao.SpecialCheckpointDAO;
import br.com.daldania.ponto.dialog.CustomAlertDialogBuilder;
import br.com.daldania.ponto.listener.CheckpointChangedListener;
import br.com.daldania.ponto.listener.OnContextMenuClickListener;
import br.com.daldania.ponto.listener.OnItemClickListener;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.Day;
import br.com.daldania.ponto.model.Month;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.task.CustomAsyncTask;
import br.com.daldania.ponto.ui.DatePicker;
import br.com.daldania.ponto.ui.EmptyRecyclerView;
import br.com.daldania.ponto.ui.SimpleDividerItemDecoration;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.Settings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeekFragment extends TrackerFragment
        implements View.OnClickListener, View.OnLongClickListener, OnItemClickListener, OnContextMenuClickListener, CheckpointChangedListener {
    /**
     * Layout inflated in onCreateView; bindViews reads every view from it, so it must be set
     * first.
     */
    private View rootView;
    private Dialog datePickerDialog;
    /**
     * Non-null only while the selection action mode is active; onItemClick uses it to choose
     * between toggling a selection and opening the day, and onDestroyActionMode sets it back to
     * null.
     */
    private ActionMode actionMode;
    /**
     * Set by RemoveDaysTask for the whole background deletion so that onCheckpointChanged skips
     * reloading the week while the deletion runs.
     */
    private boolean isRemoving;

    /**
     * Any instant within the displayed week; it is initialized only when null, so the selected
     * week survives the view being recreated.
     */
    private Calendar currentDate;
    private DayAdapter adapter;
    private DatePicker datePicker;
    private SelectionActionModeCallback actionModeCallback;

    private ImageButton btnPrevious;
    private ImageButton btnNext;
    private TextView txvCurrentDate;
    private TextView txvEmpty;
    private EmptyRecyclerView rvwItems;

    private TextView lblWorked;
    private ImageView imgWorked;
    private TextView txvWorked;

    private TextView lblBalance;
    private ImageView imgBalance;
    private TextView txvBalance;

    private ImageView imgTotalBalance;
    private TextView txvTotalBalance;

    /**
     * Pass resetScroll true after navigating to another week, so the list starts at the top, and
     * false for a plain refresh of the same week.
     */
    private void updateWeek(boolean resetScroll) {
        txvCurrentDate.setText(DateUtil.format(getWeekStart().getTime(), DateUtil.CustomStyle.DDMMYY) + " - " + DateUtil.format(getWeekEnd().getTime(), DateUtil.CustomStyle.DDMMYY));
        new LoadDaysTask(mActivity, getWeekStart(), getWeekEnd(), resetScroll).executeSafe();
    }

    @SuppressLint("DefaultLocale")
    private void updateBalances() {
        // Sums over whatever LoadDaysTask last put into the adapter; the week balance calls
        // getBalance(true), while the running total in TotalBalanceTask uses getBalance(false).
        int totalWorked = 0;
        int totalBalance = 0;

        for (int i = 0; i < adapter.getItemCount(); i++) {
            totalWorked += adapter.getItem(i).getWorked();
            totalBalance += adapter.getItem(i).getBalance(true);
        }

        // The sign is shown only by icon and tint, and the text gets the absolute value: a week
        // total of -90 minutes shows the negative icon in red with the text of 90 minutes. Zero
        // counts as positive in both totals.
        imgWorked.setImageDrawable(VectorDrawableCompat.create(mActivity.getResources(), totalWorked >= 0 ? R.drawable.ic_positive : R.drawable.ic_negative, null));
        ImageViewCompat.setImageTintList(imgWorked, ColorStateList.valueOf(ContextCompat.getColor(mActivity, totalWorked >= 0 ? R.color.green : R.color.red)));
        txvWorked.setText(Settings.fromMinutes(Math.abs(totalWorked)));
        imgBalance.setImageDrawable(VectorDrawableCompat.create(mActivity.getResources(), totalBalance < 0 ? R.drawable.ic_negative : R.drawable.ic_positive, null));
        ImageViewCompat.setImageTintList(imgBalance, ColorStateList.valueOf(ContextCompat.getColor(mActivity, totalBalance < 0 ? R.color.red : R.color.green)));
        txvBalance.setText(Settings.fromMinutes(Math.abs(totalBalance)));

        // The running total is recomputed after every week load, so it follows changes in
        // currentDate and in stored data.
        new TotalBalanceTask(mActivity).executeSafe();
    }

    /**
     * Called with true while any row is selected, so the week cannot change under a selection, and
     * with false when the selection ends.
     */
    private void setControlsDisabled(boolean disabled) {
        btnPrevious.setEnabled(!disabled);
        btnNext.setEnabled(!disabled);
        txvCurrentDate.setEnabled(!disabled);
    }

    private void setListeners() {
        btnPrevious.setOnClickListener(this);
        btnPrevious.setOnLongClickListener(this);
        btnNext.setOnClickListener(this);
        btnNext.setOnLongClickListener(this);
        txvCurrentDate.setOnClickListener(this);
        adapter.setOnItemClickListener(this);
        adapter.setOnContextMenuClickListener(this);
    }

    private void confirmRemove(final List<Day> items) {
        CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(mActivity);
        alertDialog.setTitle(R.string.erase);
        // Any list of size 1 or less uses the singular question; the context menu always passes
        // exactly one day.
        if (items.size() <= 1) {
            alertDialog.setMessage(R.string.questionDeleteSingleSelectedDay);
        } else {
            alertDialog.setMessage(R.string.questionDeleteMultipleSelectedDay);
        }
        // Deletion starts only from the positive button; cancel just dismisses the dialog.
        alertDialog.setPositiveButton(R.string.erase, (dialog, which) -> onRemoveConfirmed(items, dialog, which));
        alertDialog.setNegativeButton(R.string.cancel, null);
        alertDialog.show();
    }

    /**
     * Requires actionMode to be non-null: onItemClick only calls this while the mode is active,
     * and onItemLongClick starts the mode first. Removing the last selection finishes the mode,
     * which clears the selection and nulls actionMode through the callback.
     */
    private void toggleItemSelection(int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedItemCount();

        if (count == 0) {
            setControlsDisabled(false);
            actionMode.finish();
        } else {
            setControlsDisabled(true);
            // Title is formatted with the count, e.g. 3 selected rows pass 3 to the plural string.
            actionMode.setTitle(getString(count <= 1 ? R.string.singleSelectedItem : R.string.multipleSelectedItem, count));
            actionMode.invalidate();
        }
    }

    /**
     * A new adapter and date-picker dialog are built for every view creation, but currentDate is
     * kept when already set.
     */
    private void setupData() {
        actionModeCallback = new SelectionActionModeCallback();
        adapter = new DayAdapter(mActivity, new ArrayList<>());

        if (currentDate == null) {
            // Initial week is the one containing today, after Settings.toBaseDay adjusts the time.
            currentDate = DateUtil.now();
            currentDate.setTime(Settings.toBaseDay(currentDate.getTime()));
        }

        datePicker = new DatePicker(mActivity);
        MaterialAlertDialogBuilder dialogBuilder = new CustomAlertDialogBuilder(mActivity);
        dialogBuilder.setView(datePicker);
        dialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> onDatePicked(dialog, which));
        dialogBuilder.setNeutralButton(R.string.today, (dialog, which) -> onTodayPicked(dialog, which));
        dialogBuilder.setNegativeButton(R.string.cancel, null);
        // The dialog is created once here and reused; onClick only updates the picker before
        // showing it.
        datePickerDialog = dialogBuilder.create();
    }

    private void bindViews() {
        btnPrevious = rootView.findViewById(R.id.btnPrevious);
        btnNext = rootView.findViewById(R.id.btnNext);
        txvCurrentDate = rootView.findViewById(R.id.txvCurrentDate);
        txvEmpty = rootView.findViewById(R.id.txvEmpty);
        rvwItems = rootView.findViewById(R.id.rvwItems);

        lblWorked = rootView.findViewById(R.id.lblWorked);
        imgWorked = rootView.findViewById(R.id.imgWorked);
        txvWorked = rootView.findViewById(R.id.txvWorked);

        lblBalance = rootView.findViewById(R.id.lblBalance);
        imgBalance = rootView.findViewById(R.id.imgBalance);
        txvBalance = rootView.findViewById(R.id.txvBalance);

        imgTotalBalance = rootView.findViewById(R.id.imgTotalBalance);
        txvTotalBalance = rootView.findViewById(R.id.txvTotalBalance);
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Builds on a fresh start calendar, so it never changes currentDate. Example: a week starting
     * Monday 00:00 ends the following Sunday at 23:59.
     */
    private Calendar getWeekEnd() {
        Calendar end = getWeekStart();
        end.add(Calendar.DATE, 6);
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        return end;
    }

    /**
     * Returns a new Calendar on each call so callers can change it freely. Setting the first day
     * of week before DAY_OF_WEEK makes the field resolve within the week that contains
     * currentDate. Example: with Monday first and currentDate a Thursday, the result is that
     * week's Monday at 00:00.
     */
    private Calendar getWeekStart() {
        Calendar start = Calendar.getInstance();
        start.setTime(currentDate.getTime());
        start.setFirstDayOfWeek(Settings.getFirstDayOfWeek());
        start.set(Calendar.DAY_OF_WEEK, Settings.getFirstDayOfWeek());
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        return start;
    }

    private void configureRecyclerView() {
        // Keeps the picker dialog from closing on an outside tap, so a date change needs an
        // explicit button.
        datePickerDialog.setCanceledOnTouchOutside(false);
        rvwItems.addItemDecoration(new SimpleDividerItemDecoration(mActivity));
        rvwItems.setLayoutManager(new LinearLayoutManager(mActivity));
        rvwItems.setAdapter(adapter);
        rvwItems.setEmptyView(txvEmpty);
        rvwItems.setHasFixedSize(true);

        // The summary labels in the shared day layout are replaced with week-specific wording.
        lblWorked.setText(R.string.weekWorkedWithColon);
        lblBalance.setText(R.string.weekBalanceWithColon);
    }

    private void onDatePicked(DialogInterface dialog, int which) {
        // Focus is cleared from the picker before year, month and day are read from it.
        datePicker.clearFocus();
        // Only the date changes; currentDate keeps its time of day.
        currentDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        updateWeek(true);
    }

    private void onTodayPicked(DialogInterface dialog, int which) {
        Calendar today = DateUtil.now();
        today.setTime(Settings.toBaseDay(today.getTime()));
        // Moves the picker to today and then reads it back, so currentDate and the picker hold the
        // same day.
        datePicker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
        currentDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        updateWeek(true);
    }

    /**
     * Runs via runOnUiThread, so failures are reported through MainApplication instead of being
     * thrown.
     */
    private void reloadWeek() {
        try {
            updateWeek(false);
        } catch (Exception e) {
            MainApplication.sendException(e);
        }
    }

    /**
     * Consumes every popup click by returning true; only the remove item acts, and it wraps the
     * single day in a list for confirmRemove.
     */
    private boolean onRemoveMenuItem(Day item, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menuItemRemove) {
            confirmRemove(new ArrayList<Day>() {{
                add(item);
            }});
        }
        return true;
    }

    /**
     * Ending the action mode first clears the selection and re-enables navigation before the
     * deletion task runs.
     */
    private void onRemoveConfirmed(List items, DialogInterface dialog, int which) {
        finishActionMode();
        new RemoveDaysTask(mActivity).executeSafe(items);
    }

    @Override
    public void onCheckpointChanged(Checkpoint checkpoint) {
        try {
            // Skips the reload during a removal and when the activity is missing or finishing.
            if (!isRemoving && mActivity != null && !mActivity.isFinishing()) {
                mActivity.runOnUiThread(this::reloadWeek);
            }
        } catch (Exception e) {
            MainApplication.sendException(e);
        }
    }

    @Override
    public void onClick(View v) {
        // Moving by seven days keeps currentDate inside the new week, so getWeekStart yields the
        // adjacent week.
        if (v == btnPrevious) {
            currentDate.add(Calendar.DATE, -7);
            updateWeek(true);
        } else if (v == btnNext) {
            currentDate.add(Calendar.DATE, 7);
            updateWeek(true);
        } else if (v == txvCurrentDate) {
            // Preset the picker to the displayed date each time the dialog opens.
            datePicker.updateDate(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DATE));
            datePickerDialog.show();
        }
    }

    @Override
    public void onContextMenuClick(View anchor, int position) {
        // The day is taken when the menu opens, so a later click still refers to the same row.
        final Day item = adapter.getItem(position);
        PopupMenu menu = new PopupMenu(mActivity, anchor);
        menu.inflate(R.menu.cam_menu_only_remove);
        menu.setOnMenuItemClickListener(menuItem -> onRemoveMenuItem(item, menuItem));
        menu.show();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_week, menu);
        // Exactly one of the first two menu items stays visible, chosen by the description
        // setting; this depends on their order in the menu resource.
        if (Settings.isMonthShowDescription()) {
            menu.getItem(1).setVisible(false);
        } else {
            menu.getItem(0).setVisible(false);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the day screen's layout, which has the same view ids this fragment binds.
        rootView = inflater.inflate(R.layout.fragment_day, container, false);

        // Order matters: views must be bound, and the adapter and dialog created, before listeners
        // are attached and the list is configured.
        setHasOptionsMenu(true);
        bindViews();
        setupData();
        setListeners();
        configureRecyclerView();

        return rootView;
    }

    @Override
    public void onItemClick(View anchor, int position) {
        // In selection mode a tap toggles the row. Otherwise it opens the day screen, passing the
        // day as epoch milliseconds under "date".
        if (actionMode != null) {
            toggleItemSelection(position);
        } else {
            Day item = adapter.getItem(position);
            Bundle bundle = new Bundle();
            bundle.putLong("date", item.getDate().getTime());
            mActivity.selectItem(R.id.nav_day, bundle);
        }
    }

    @Override
    public void onItemLongClick(View anchor, int position) {
        // The first long press starts the action mode; later long presses only toggle rows.
        if (actionMode == null) {
            actionMode = mActivity.startSupportActionMode(actionModeCallback);
        }
        toggleItemSelection(position);
    }

    @Override
    public boolean onLongClick(View view) {
        if (view == btnPrevious || view == btnNext) {
            new FindNeighbourDayTask(mActivity).executeSafe(view);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both branches store the setting, redraw the rows and rebuild the menu so that the
        // opposite item shows.
        if (item.getItemId() == R.id.menuItemHideDescription) {
            Settings.setMonthShowDescription(false);
            adapter.notifyDataSetChanged();
            mActivity.invalidateOptionsMenu();
        } else if (item.getItemId() == R.id.menuItemShowDescription) {
            Settings.setMonthShowDescription(true);
            adapter.notifyDataSetChanged();
            mActivity.invalidateOptionsMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start without resetting scroll, so data changed elsewhere is shown.
        updateWeek(false);
    }

    @Override
    public String getScreenName() {
        return "Week";
    }

    /**
     * Provides the remove action for selected rows and restores normal state when the mode ends.
     */
    private class SelectionActionModeCallback extends CustomActionModeCallback {
        public SelectionActionModeCallback() {
            super(WeekFragment.this.mActivity);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            List<Day> selected = adapter.getSelectedItems();
            // Does nothing with an empty selection; always reports the click as handled.
            if (!selected.isEmpty() && item.getItemId() == R.id.menuItemRemove) {
                confirmRemove(selected);
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            super.onCreateActionMode(mode, menu);
            mode.getMenuInflater().inflate(R.menu.cam_menu_only_remove, menu);
            return true;
        }

        /**
         * Runs on every end of the mode, including the close button, and resets selection,
         * controls and actionMode together.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);
            setControlsDisabled(false);
            adapter.clearSelections();
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false leaves the menu unchanged when toggleItemSelection invalidates the
            // mode.
            return false;
        }
    }

    /**
     * Jumps to the nearest stored day outside the displayed week. The view argument selects the
     * direction, and the found day's week becomes current. A null result leaves the week
     * unchanged.
     */
    private class FindNeighbourDayTask extends CustomAsyncTask<View, Void, Day> {
        public FindNeighbourDayTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onAfterExecute(Day day, boolean success) {
            if (success && day != null) {
                currentDate.setTimeInMillis(day.getDate().getTime());
                updateWeek(true);
            }
        }

        @Override
        protected Day onBackgroundExecute(View... view) {
            DayDAO dao = new DayDAO(getContext()).open();
            // Searches before the week start for the previous arrow and after the week end for the
            // next arrow, so the current week's own days are never found.
            Day day = view[0] == btnPrevious
                    ? dao.selectFirstBeforeDay(getWeekStart().getTime())
                    : dao.selectFirstAfterDay(getWeekEnd().getTime());
            dao.close();
            return day;
        }
    }

    /**
     * Deletes all checkpoints of the given days and returns the same list for reloading and event
     * reporting.
     */
    private class RemoveDaysTask extends CustomAsyncTask<List<Day>, Void, List<Day>> {
        public RemoveDaysTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onAfterExecute(List<Day> result, boolean success) {
            // Reloads without scrolling only while the activity is alive; one analytics event is
            // sent per removed day.
            if (success) {
                Activity activity = WeekFragment.this.mActivity;
                if (activity != null && !activity.isFinishing()) {
                    new LoadDaysTask(activity, getWeekStart(), getWeekEnd(), false).executeSafe();
                }
                for (Day day : result) {
                    MainApplication.sendEvent("Week", "Remove", day.getDate(DateUtil.CustomStyle.DDMMYYYY));
                }
            }
        }

        @Override
        @SafeVarargs
        protected final List<Day> onBackgroundExecute(List<Day>... params) {
            try {
                // Raised before any DAO work and lowered in finally, so a failed deletion does not
                // leave reloads suppressed.
                isRemoving = true;
                List<Day> items = params[0];
                // Two passes: special checkpoints of every day first, then regular checkpoints,
                // each opening its DAO once.
                SpecialCheckpointDAO specialCheckpointDAO = new SpecialCheckpointDAO(getContext()).open();
                for (Day day : items) {
                    List<SpecialCheckpoint> specialCheckpoints = specialCheckpointDAO.selectByDay(day.getDate(), null);
                    for (SpecialCheckpoint item : specialCheckpoints) {
                        specialCheckpointDAO.delete(item.getId());
                    }
                }
                specialCheckpointDAO.close();
                CheckpointDAO checkpointDao = new CheckpointDAO(getContext()).open();
                for (Day day : items) {
                    List<Checkpoint> checkpoints = checkpointDao.selectByDay(day.getDate());
                    for (Checkpoint item : checkpoints) {
                        checkpointDao.delete(item.getId());
                    }
                }
                checkpointDao.close();
                // Returns the input list unchanged so onAfterExecute knows which days were
                // removed.
                return items;
            } finally {
                isRemoving = false;
            }
        }
    }

    /**
     * The bounds are captured at construction, so later changes to currentDate do not affect a
     * load already started.
     */
    private class LoadDaysTask extends CustomAsyncTask<Void, Void, List<Day>> {
        private final Calendar startDate;
        private final Calendar endDate;
        private final boolean scrollToTop;

        public LoadDaysTask(Activity activity, Calendar startDate, Calendar endDate, boolean scrollToTop) {
            super(activity);
            this.startDate = startDate;
            this.endDate = endDate;
            this.scrollToTop = scrollToTop;
        }

        @Override
        protected void onAfterExecute(List<Day> result, boolean success) {
            if (success) {
                // Replaces the adapter contents rather than appending, then updateBalances
                // recomputes totals and starts TotalBalanceTask.
                adapter.clear();
                adapter.addAll(result);
                if (scrollToTop) {
                    rvwItems.scrollToPosition(0);
                }
                updateBalances();
            }
        }

        @Override
        protected List<Day> onBackgroundExecute(Void... params) {
            DayDAO dayDAO = new DayDAO(getContext()).open();
            // The finally block closes the DAO even when the query throws.
            try {
                return dayDAO.selectBetweenWithCheckpoints(startDate.getTime(), endDate.getTime());
            } finally {
                dayDAO.close();
            }
        }
    }

    /**
     * Computes the total balance up to the end of the displayed week: month balances before the
     * current period plus each day from the period start to the week end.
     */
    private class TotalBalanceTask extends CustomAsyncTask<Void, Void, Integer> {
        public TotalBalanceTask(Activity activity) {
            super(activity);
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected void onAfterExecute(Integer result, boolean success) {
            if (success) {
                imgTotalBalance.setImageDrawable(VectorDrawableCompat.create(mActivity.getResources(), result >= 0 ? R.drawable.ic_positive : R.drawable.ic_negative, null));
                ImageViewCompat.setImageTintList(imgTotalBalance, ColorStateList.valueOf(ContextCompat.getColor(mActivity, result >= 0 ? R.color.green : R.color.red)));
                txvTotalBalance.setText(Settings.fromMinutes(Math.abs(result)));
            }
        }

        @Override
        protected Integer onBackgroundExecute(Void... params) {
            // Finds the month in which currentDate's period starts. Example: with first day 15, no
            // previous-month setting and currentDate 10 March, 15 > 10 moves back to 1 February;
            // with the previous-month setting, 10 March first becomes 10 April and then moves back
            // to 1 March.
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(currentDate.getTime());
            if (Settings.isFirstDayOfMonthPrevious()) {
                startCalendar.add(Calendar.MONTH, 1);
            }
            if (Settings.getFirstDayOfMonth() > startCalendar.get(Calendar.DAY_OF_MONTH)) {
                startCalendar.add(Calendar.MONTH, -1);
            }
            startCalendar.set(Calendar.DAY_OF_MONTH, 1);

            MonthDAO monthDAO = new MonthDAO(getContext()).open();
            // Sums the balances of the month records that selectBefore returns for that period
            // start.
            final List<Month> months = monthDAO.selectBefore(startCalendar.getTime());
            monthDAO.close();

            int result = 0;
            for (Month month : months) {
                result += month.getBalance(false);
            }

            // Day-level balances cover the span from the period start given by
            // MonthDAO.getMonthStart through the end of the displayed week, so days after the week
            // are excluded.
            Calendar earliest = MonthDAO.getMonthStart(startCalendar.getTime());
            DayDAO dayDAO = new DayDAO(getContext()).open();
            List<Day> days = dayDAO.selectBetween(earliest.getTime(), getWeekEnd().getTime());
            dayDAO.close();
            for (Day day : days) {
                // A day flagged to reset the total drops everything accumulated so far, and its
                // own balance then starts the new total.
                if (day.isResetTotalBalance()) result = 0;
                result += day.getBalance(false);
            }

            return result;
        }
    }
}

/*
 * Shows one month of special checkpoints in a list and lets the user change month, jump to a date,
 * filter by type, and select and delete entries. The calendar field holds the shown date, and
 * reloadList writes the month title and starts LoadCheckpointsTask, which reads checkpoints
 * between the month's start and end for the types in selectedTypes and refills the adapter.
 * onCreateView calls findViews, initFields, setListeners and setupRecyclerView in that order,
 * because later steps use the views and the adapter that earlier steps create. A long press on an
 * item opens an action mode that locks month navigation until it ends, and deletion goes through a
 * confirm dialog and a background task that reloads the month afterwards.
 */
package br.com.daldania.ponto.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.adapter.SpecialDayAdapter;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.callback.CustomActionModeCallback;
import br.com.daldania.ponto.dao.MonthDAO;
import br.com.daldania.ponto.dao.SpecialCheckpointDAO;
import br.com.daldania.ponto.dialog.CustomAlertDialogBuilder;
import br.com.daldania.ponto.dialog.SpecialFilterDialogFragment;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.listener.OnContextMenuClickListener;
import br.com.daldania.ponto.listener.OnItemClickListener;
import br.com.daldania.ponto.model.Checkpoint;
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

public class SpecialFragment extends TrackerFragment implements View.OnClickListener, View.OnLongClickListener, OnItemClickListener, OnContextMenuClickListener, NoticeDialogListener {

    /**
     * Non-null only while selection mode is active: it is set in onItemLongClick and cleared in
     * onDestroyActionMode, and onItemClick uses that null check to choose between toggling a
     * selection and opening the day.
     */
    private ActionMode actionMode;
    private ArrayList<Integer> selectedTypes;
    /**
     * Only its month matters for loading; initFields keeps an existing value, so a date already
     * set here survives a new view being created for the same fragment instance.
     */
    private Calendar calendar;
    private DatePicker datePicker;
    private Dialog datePickerDialog;
    private SpecialDayAdapter adapter;
    private EmptyRecyclerView recyclerView;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private TextView currentDateText;
    private TextView emptyView;
    private SelectionActionModeCallback actionModeCallback;
    private SpecialFilterDialogFragment filterDialog;
    private View rootView;

    /**
     * Any list of size 0 or 1 gets the singular message, and the checkpoints are deleted only from
     * the positive button.
     */
    private void confirmErase(final List<SpecialCheckpoint> checkpoints) {
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
        builder.setTitle(R.string.erase);
        if (checkpoints.size() <= 1) {
            builder.setMessage(R.string.questionEraseSingleSelectedRegister);
        } else {
            builder.setMessage(R.string.questionEraseMultipleSelectedRegister);
        }
        builder.setPositiveButton(R.string.erase, (dialog, which) -> onEraseConfirmed(checkpoints, dialog, which));
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * After the toggle, a count of 0 ends the action mode, whose destroy callback also clears
     * selections; otherwise the title shows the count, e.g. 3 selects the multiple-item string
     * formatted with 3. actionMode must be non-null here.
     */
    private void toggleItemSelection(int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedItemCount();
        if (count == 0) {
            setNavigationDisabled(false);
            actionMode.finish();
        } else {
            setNavigationDisabled(true);
            String title = getString(count <= 1 ? R.string.singleSelectedItem : R.string.multipleSelectedItem, count);
            actionMode.setTitle(title);
            actionMode.invalidate();
        }
    }

    /**
     * Builds the date picker dialog once so every tap on the month text reuses it.
     */
    private void initFields() {
        actionModeCallback = new SelectionActionModeCallback();
        adapter = new SpecialDayAdapter(mActivity, new ArrayList<>());
        // Only when onCreateView did not take a date from the arguments: start at now, moved to
        // its base day by Settings.toBaseDay.
        if (calendar == null) {
            calendar = DateUtil.now();
            calendar.setTime(Settings.toBaseDay(calendar.getTime()));
        }
        datePicker = new DatePicker(mActivity);
        MaterialAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
        builder.setView(datePicker);
        builder.setPositiveButton(R.string.ok, (dialog, which) -> onDatePicked(dialog, which));
        builder.setNeutralButton(R.string.today, (dialog, which) -> onTodayClicked(dialog, which));
        builder.setNegativeButton(R.string.cancel, null);
        datePickerDialog = builder.create();
        // Holds each special-checkpoint type from 1 to 7 once, so at first no type is filtered out.
        // Every load and nearest-checkpoint query passes this list to the DAO, and the filter
        // dialog is built with it.
        selectedTypes = new ArrayList<>();
        selectedTypes.add(SpecialCheckpoint.Type.JUSTIFIED_ABSENCE);
        selectedTypes.add(SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE);
        selectedTypes.add(SpecialCheckpoint.Type.OFF_WORK);
        selectedTypes.add(SpecialCheckpoint.Type.HOLIDAY);
        selectedTypes.add(SpecialCheckpoint.Type.VACATION);
        selectedTypes.add(SpecialCheckpoint.Type.EXTRA);
        selectedTypes.add(SpecialCheckpoint.Type.RESET_TOTAL_BALANCE);
        filterDialog = SpecialFilterDialogFragment.newInstance(selectedTypes, this);
    }

    private void findViews() {
        previousButton = rootView.findViewById(R.id.btnPrevious);
        nextButton = rootView.findViewById(R.id.btnNext);
        currentDateText = rootView.findViewById(R.id.txvCurrentDate);
        emptyView = rootView.findViewById(R.id.txvEmpty);
        recyclerView = rootView.findViewById(R.id.rvwItems);
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * MonthDAO builds a new Calendar from the shown date on each call, so callers cannot change
     * the field through the result.
     */
    private Calendar getCurrentMonthEnd() {
        return MonthDAO.getMonthEnd(calendar.getTime());
    }

    private Calendar getCurrentMonthStart() {
        return MonthDAO.getMonthStart(calendar.getTime());
    }

    private void setupRecyclerView() {
        // Uses the dialog built in initFields, so this must run after it.
        datePickerDialog.setCanceledOnTouchOutside(false);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(mActivity));
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(adapter);
        // The empty view is what the user sees when a load returns no checkpoints.
        recyclerView.setEmptyView(emptyView);
        recyclerView.setHasFixedSize(true);
    }

    private void onDatePicked(DialogInterface dialog, int which) {
        datePicker.clearFocus();
        // Copies year, month and day from the picker; the load then covers that whole month and
        // scrolls to the top.
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        reloadList(true);
    }

    private void onTodayClicked(DialogInterface dialog, int which) {
        // The local calendar shadows the field; the picker is set first and the field is then
        // copied from the picker, so both hold the same day.
        Calendar calendar = DateUtil.now();
        calendar.setTime(Settings.toBaseDay(calendar.getTime()));
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        this.calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        reloadList(true);
    }

    private boolean onItemMenuClick(final SpecialCheckpoint checkpoint, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menuItemRemove) {
            // Wraps the one checkpoint in a list so a single delete goes through the same confirm
            // path as a multiple selection; the method returns true to consume the menu click.
            confirmErase(new ArrayList<SpecialCheckpoint>() {{
                add(checkpoint);
            }});
        }
        return true;
    }

    private void onEraseConfirmed(List checkpoints, DialogInterface dialog, int which) {
        // Ends selection mode before the delete task starts, which re-enables navigation and
        // clears the adapter's selections.
        finishActionMode();
        new DeleteCheckpointsTask(mActivity).executeSafe(checkpoints);
    }

    /**
     * onStart passes false so a reload does not move the list; every month change passes true.
     */
    private void reloadList(boolean scrollToTop) {
        currentDateText.setText(DateUtil.format(calendar.getTime(), DateUtil.CustomStyle.MMMMYYYY));
        new LoadCheckpointsTask(mActivity, getCurrentMonthStart(), getCurrentMonthEnd(), scrollToTop).executeSafe();
    }

    /**
     * Passing true disables previous, next and the date text, and false enables them. Selection
     * mode passes true so the month cannot change while items are selected.
     */
    private void setNavigationDisabled(boolean disabled) {
        previousButton.setEnabled(!disabled);
        nextButton.setEnabled(!disabled);
        currentDateText.setEnabled(!disabled);
    }

    /**
     * Long clicks are registered only on previous and next, for the nearest-checkpoint jump.
     */
    private void setListeners() {
        previousButton.setOnClickListener(this);
        previousButton.setOnLongClickListener(this);
        nextButton.setOnClickListener(this);
        nextButton.setOnLongClickListener(this);
        currentDateText.setOnClickListener(this);
        adapter.setOnItemClickListener(this);
        adapter.setOnContextMenuClickListener(this);
    }

    private void showFilterDialog() {
        filterDialog.show(mActivity.getSupportFragmentManager(), "SpecialFilterDialogFragment");
    }

    @Override
    public void onClick(View v) {
        if (v == previousButton) {
            // Calendar.add keeps the day in range: moving back from March 31 gives the last day of
            // February, and only the month is used for the next load.
            calendar.add(Calendar.MONTH, -1);
            reloadList(true);
        } else if (v == nextButton) {
            calendar.add(Calendar.MONTH, 1);
            reloadList(true);
        } else if (v == currentDateText) {
            // Presets the picker with the shown date before opening the dialog.
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
        }
    }

    @Override
    public void onContextMenuClick(View anchor, int position) {
        // The checkpoint is read at this position before the menu opens, and the removal works on
        // that object.
        SpecialCheckpoint checkpoint = adapter.getItem(position);
        PopupMenu menu = new PopupMenu(mActivity, anchor);
        menu.inflate(R.menu.cam_menu_only_remove);
        menu.setOnMenuItemClickListener(item -> onItemMenuClick(checkpoint, item));
        menu.show();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_special, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_special, container, false);
        // Lets the fragment add the filter menu in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        // A "date" argument takes precedence over the default in initFields; it is removed after
        // use so that a later onCreateView on the same instance keeps the month the user has moved
        // to.
        if (args != null && args.containsKey("date")) {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(args.getLong("date"));
            args.remove("date");
        }
        findViews();
        initFields();
        setListeners();
        setupRecyclerView();
        return rootView;
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Only the filter dialog's OK reloads; the load reads selectedTypes again and scrolls to
        // the top.
        if (dialog == filterDialog) {
            reloadList(true);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (actionMode != null) {
            toggleItemSelection(position);
        } else {
            // Opens the day screen under the same "date" key, holding milliseconds, that this
            // fragment reads from its own arguments.
            SpecialCheckpoint checkpoint = adapter.getItem(position);
            Bundle args = new Bundle();
            args.putLong("date", checkpoint.getDate().getTime());
            mActivity.selectItem(R.id.nav_day, args);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // The first long press starts selection mode; later ones only toggle the item.
        if (actionMode == null) {
            actionMode = mActivity.startSupportActionMode(actionModeCallback);
        }
        toggleItemSelection(position);
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == previousButton || v == nextButton) {
            // The button itself is passed so the task knows which direction to search.
            new NearestCheckpointTask(mActivity).executeSafe(v);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuItemFilter) {
            showFilterDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads each time the fragment starts, for example when coming back from the day screen,
        // keeping the scroll position.
        reloadList(false);
    }

    @Override
    public String getScreenName() {
        return "Special";
    }

    /**
     * The month bounds are fixed when the task is created, so changing calendar while it runs does
     * not change what it loads.
     */
    private class LoadCheckpointsTask extends CustomAsyncTask<Void, Void, List<SpecialCheckpoint>> {
        private final Calendar start;
        private final Calendar end;
        private final boolean scrollToTop;

        public LoadCheckpointsTask(Activity activity, Calendar start, Calendar end, boolean scrollToTop) {
            super(activity);
            this.start = start;
            this.end = end;
            this.scrollToTop = scrollToTop;
        }

        @Override
        protected void onAfterExecute(List<SpecialCheckpoint> checkpoints, boolean isSucceed) {
            if (isSucceed) {
                // The list is replaced only on success; on failure it keeps its earlier contents.
                adapter.clear();
                adapter.addAll(checkpoints);
                if (scrollToTop) {
                    recyclerView.scrollToPosition(0);
                }
            }
        }

        @Override
        protected List<SpecialCheckpoint> onBackgroundExecute(Void... params) {
            SpecialCheckpointDAO dao = new SpecialCheckpointDAO(getContext()).open();
            List<SpecialCheckpoint> list = dao.selectBetween(start.getTime(), end.getTime(), selectedTypes);
            dao.close();
            return list;
        }
    }

    private class DeleteCheckpointsTask extends CustomAsyncTask<List<SpecialCheckpoint>, Void, List<SpecialCheckpoint>> {

        public DeleteCheckpointsTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onAfterExecute(List<SpecialCheckpoint> checkpoints, boolean isSucceed) {
            if (isSucceed) {
                // Reloads only while the activity exists and is not finishing, then sends one
                // event for each deleted checkpoint.
                final Activity activity = SpecialFragment.this.mActivity;
                if (activity != null && !activity.isFinishing()) {
                    new LoadCheckpointsTask(activity, getCurrentMonthStart(), getCurrentMonthEnd(), false).executeSafe();
                }
                for (SpecialCheckpoint checkpoint : checkpoints) {
                    MainApplication.sendEvent("SpecialCheckpoint", "Remove", checkpoint.getEventLog());
                }
            }
        }

        @SafeVarargs
        @Override
        protected final List<SpecialCheckpoint> onBackgroundExecute(List<SpecialCheckpoint>... params) {
            // Only the first argument is used; every checkpoint in it is deleted by id through one
            // open DAO.
            List<SpecialCheckpoint> checkpoints = params[0];
            SpecialCheckpointDAO dao = new SpecialCheckpointDAO(getContext()).open();
            for (Checkpoint checkpoint : checkpoints) {
                dao.delete(checkpoint.getId());
            }
            dao.close();
            return checkpoints;
        }
    }

    private class NearestCheckpointTask extends CustomAsyncTask<View, Void, SpecialCheckpoint> {

        public NearestCheckpointTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onAfterExecute(SpecialCheckpoint result, boolean isSucceed) {
            // A null result, meaning no checkpoint was found in that direction, leaves the shown
            // month as it is.
            if (isSucceed && result != null) {
                // Moving calendar to the found checkpoint's date makes its month the one loaded
                // next.
                calendar.setTimeInMillis(result.getDate().getTime());
                reloadList(true);
            }
        }

        @Override
        protected SpecialCheckpoint onBackgroundExecute(View... params) {
            SpecialCheckpointDAO dao = new SpecialCheckpointDAO(getContext()).open();
            SpecialCheckpoint checkpoint;
            // Previous searches before the month's first day and any other view searches after its
            // last day, both with the current type filter.
            if (params[0] == previousButton) {
                checkpoint = dao.selectFirstBeforeDay(getCurrentMonthStart().getTime(), selectedTypes);
            } else {
                checkpoint = dao.selectFirstAfterDay(getCurrentMonthEnd().getTime(), selectedTypes);
            }
            dao.close();
            return checkpoint;
        }
    }

    private class SelectionActionModeCallback extends CustomActionModeCallback {

        public SelectionActionModeCallback() {
            super(SpecialFragment.this.mActivity);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            super.onCreateActionMode(mode, menu);
            mode.getMenuInflater().inflate(R.menu.cam_menu_only_remove, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that invalidate changed nothing in the menu;
            // only the title is updated.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);
            // Undoes everything selection mode set: navigation is enabled, selections cleared, and
            // actionMode reset so the next tap opens a day again.
            setNavigationDisabled(false);
            adapter.clearSelections();
            actionMode = null;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            List<SpecialCheckpoint> checkpoints = adapter.getSelectedItems();
            // An empty selection or any other menu item does nothing, yet the click is still
            // consumed.
            if (!checkpoints.isEmpty() && item.getItemId() == R.id.menuItemRemove) {
                confirmErase(checkpoints);
            }
            return true;
        }
    }

}

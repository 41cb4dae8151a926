/*
 * Lists the stored months, with each month's kinds of entries and the sum of their balances, and
 * lets the user delete whole months. LoadMonthsTask fills MonthAdapter from MonthDAO,
 * CheckpointDAO and SpecialCheckpointDAO; it runs on start, when a checkpoint changes and after a
 * deletion. Its onAfterExecute replaces the list and recomputes the total. A deletion starts from
 * a row's popup menu (one month) or from long-press multi-selection; both go through
 * confirmDelete, and DeleteMonthsTask then removes every special checkpoint and checkpoint in each
 * month's range. The isRemoving flag, shared by the delete task and onCheckpointChanged, stops
 * change-driven reloads while that task is running. The screen reuses the day layout and hides its
 * day-specific parts.
 */
package br.com.daldania.ponto.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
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
import br.com.daldania.ponto.adapter.MonthAdapter;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.callback.CustomActionModeCallback;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dao.MonthDAO;
import br.com.daldania.ponto.dao.SpecialCheckpointDAO;
import br.com.daldania.ponto.dialog.CustomAlertDialogBuilder;
import br.com.daldania.ponto.listener.CheckpointChangedListener;
import br.com.daldania.ponto.listener.OnContextMenuClickListener;
import br.com.daldania.ponto.listener.OnItemClickListener;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.Month;
import br.com.daldania.ponto.model.MonthDetails;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.task.CustomAsyncTask;
import br.com.daldania.ponto.ui.EmptyRecyclerView;
import br.com.daldania.ponto.ui.SimpleDividerItemDecoration;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class OverallFragment extends TrackerFragment implements OnItemClickListener, OnContextMenuClickListener, CheckpointChangedListener {

    private View rootView;
    private View headerLayout;
    private TextView emptyView;
    private EmptyRecyclerView recyclerView;
    private TableRow workedRow;
    private TableRow balanceRow;

    private ImageView totalBalanceIcon;
    private TextView totalBalanceText;

    private MonthAdapter monthAdapter;
    private SelectionCallback selectionCallback;
    /**
     * Non-null only while multi-selection is active: onItemLongClick sets it and
     * onDestroyActionMode clears it. onItemClick uses it to choose between toggling a row and
     * opening the month.
     */
    private ActionMode actionMode;

    /**
     * Set by DeleteMonthsTask while it deletes, so that the checkpoint-change notifications it may
     * cause do not start reloads of their own.
     */
    private boolean isRemoving;

    private void initAdapter() {
        selectionCallback = new SelectionCallback();
        monthAdapter = new MonthAdapter(mActivity, new ArrayList<>());
    }

    private void findViews() {
        headerLayout = rootView.findViewById(R.id.layoutHeader);
        emptyView = rootView.findViewById(R.id.txvEmpty);
        recyclerView = rootView.findViewById(R.id.rvwItems);

        workedRow = rootView.findViewById(R.id.tbrWorked);
        balanceRow = rootView.findViewById(R.id.tbrBalance);
        totalBalanceIcon = rootView.findViewById(R.id.imgTotalBalance);
        totalBalanceText = rootView.findViewById(R.id.txvTotalBalance);
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * The layout is shared with the day screen. The header and the worked and balance rows are
     * hidden, and the list and empty view are pinned to the parent's top so they fill the freed
     * space. The empty view shows whenever the adapter has no items.
     */
    private void setupRecyclerView() {
        headerLayout.setVisibility(View.GONE);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(mActivity));
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(monthAdapter);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setHasFixedSize(true);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        recyclerView.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        emptyView.setLayoutParams(layoutParams);

        workedRow.setVisibility(View.GONE);
        balanceRow.setVisibility(View.GONE);
    }

    /**
     * Used as the runOnUiThread callback, so a failure to start loading is reported rather than
     * thrown.
     */
    private void loadMonthsSafely() {
        try {
            loadMonths();
        } catch (Exception e) {
            MainApplication.sendException(e);
        }
    }

    /**
     * Returns true for every menu item, which marks the click as handled.
     */
    private boolean onMenuItemClicked(Month item, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menuItemRemove) {
            confirmDelete(new ArrayList<Month>() {{
                add(item);
            }});
        }
        return true;
    }

    /**
     * The action mode is finished before deleting so that the selection highlight is cleared. The
     * dialog and button arguments are not used.
     */
    private void onDeleteConfirmed(List<Month> items, DialogInterface dialog, int which) {
        finishActionMode();
        new DeleteMonthsTask(mActivity).executeSafe(items);
    }

    private void loadMonths() {
        new LoadMonthsTask(mActivity).executeSafe();
    }

    /**
     * Sums getBalance(false) over every listed month and shows the absolute value through
     * Settings.fromMinutes. For example, +90 and -120 give -30, shown with the negative icon
     * tinted red. A total of exactly 0 counts as positive.
     */
    @SuppressLint("DefaultLocale")
    private void updateTotalBalance() {
        int totalBalance = 0;

        for (int i = 0; i < monthAdapter.getItemCount(); i++) {
            totalBalance += monthAdapter.getItem(i).getBalance(false);
        }

        totalBalanceIcon.setImageDrawable(VectorDrawableCompat.create(mActivity.getResources(), totalBalance >= 0 ? R.drawable.ic_positive : R.drawable.ic_negative, null));
        ImageViewCompat.setImageTintList(totalBalanceIcon, ColorStateList.valueOf(ContextCompat.getColor(mActivity, totalBalance >= 0 ? R.color.green : R.color.red)));
        totalBalanceText.setText(Settings.fromMinutes(Math.abs(totalBalance)));
    }

    private void setupAdapterListeners() {
        monthAdapter.setOnItemClickListener(this);
        monthAdapter.setOnContextMenuClickListener(this);
    }

    private void confirmDelete(List<Month> items) {
        CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
        builder.setTitle(R.string.erase);

        // A single item, as always comes from the row popup, gets the singular question.
        if (items.size() <= 1) {
            builder.setMessage(R.string.questionDeleteSingleSelectedMonth);
        } else {
            builder.setMessage(R.string.questionDeleteMultipleSelectedMonth);
        }

        builder.setPositiveButton(R.string.erase, (dialog, which) -> onDeleteConfirmed(items, dialog, which));
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Assumes actionMode is non-null. When the count drops to 0 the mode is finished, and
     * onDestroyActionMode then clears the selection. For a count of 3, the title uses the plural
     * string formatted with 3.
     */
    private void toggleSelection(int position) {
        monthAdapter.toggleSelection(position);

        int count = monthAdapter.getSelectedItemCount();

        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(getString(count <= 1 ? R.string.singleSelectedItem : R.string.multipleSelectedItem, count));
            actionMode.invalidate();
        }
    }

    @Override
    public void onCheckpointChanged(@SuppressWarnings("unused") Checkpoint checkpoint) {
        try {
            if (!isRemoving) {
                Activity activity = mActivity;

                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(this::loadMonthsSafely);
                }
            }
        } catch (Exception e) {
            MainApplication.sendException(e);
        }
    }

    @Override
    public void onContextMenuClick(View view, int position) {
        Month item = monthAdapter.getItem(position);
        PopupMenu popupMenu = new PopupMenu(mActivity, view);
        popupMenu.inflate(R.menu.cam_menu_only_remove);
        popupMenu.setOnMenuItemClickListener(menuItem -> onMenuItemClicked(item, menuItem));
        popupMenu.show();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_day, container, false);

        setHasOptionsMenu(true);
        findViews();
        // The adapter has to exist before its listeners are set and before the RecyclerView is
        // given it.
        initAdapter();
        setupAdapterListeners();
        setupRecyclerView();

        return rootView;
    }

    @Override
    public void onItemClick(View view, int position) {
        // While selection mode is active, a tap toggles the row. Otherwise it opens the month
        // screen, passing the month's date in milliseconds under "date".
        if (actionMode != null) {
            toggleSelection(position);
        } else {
            Month month = monthAdapter.getItem(position);
            Bundle bundle = new Bundle();
            bundle.putLong("date", month.getDate().getTime());

            mActivity.selectItem(R.id.nav_moth, bundle);
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // The action mode is started only once; each later long press just toggles another row.
        if (actionMode == null) {
            actionMode = mActivity.startSupportActionMode(selectionCallback);
        }

        toggleSelection(position);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen shows changes made elsewhere.
        loadMonths();
    }

    @Override
    public String getScreenName() {
        return "Overall";
    }

    /**
     * Takes the list of months as its only parameter and returns that same list, so onAfterExecute
     * can log each removed month.
     */
    private class DeleteMonthsTask extends CustomAsyncTask<List<Month>, Void, List<Month>> {

        public DeleteMonthsTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onAfterExecute(List<Month> result, boolean success) {
            if (success) {
                // The reload runs only if the activity is still alive. Analytics events are sent
                // for each month either way, formatted as month and year.
                Activity activity = OverallFragment.this.mActivity;

                if (activity != null && !activity.isFinishing()) {
                    new LoadMonthsTask(activity).executeSafe();
                }

                for (Month month : result) {
                    MainApplication.sendEvent("Overall", "Remove", month.getDate(DateUtil.CustomStyle.MMMMYYYY));
                }
            }
        }

        @Override
        @SafeVarargs
        protected final List<Month> onBackgroundExecute(List<Month>... params) {
            CheckpointDAO checkpointDAO = null;

            try {
                // Set before the first delete. The finally block resets it even when a delete
                // throws.
                isRemoving = true;

                List<Month> months = params[0];
                checkpointDAO = new CheckpointDAO(getContext()).open();
                // Built from the open checkpointDAO; only checkpointDAO is closed in the finally
                // block.
                SpecialCheckpointDAO specialCheckpointDAO = new SpecialCheckpointDAO(checkpointDAO);

                for (Month month : months) {
                    // Each month's range runs from MonthDAO's month start to its month end, and
                    // both kinds of record are deleted one id at a time within that range.
                    Date start = MonthDAO.getMonthStart(month.getDate()).getTime();
                    Date end = MonthDAO.getMonthEnd(month.getDate()).getTime();

                    List<SpecialCheckpoint> specialCheckpoints = specialCheckpointDAO.selectBetween(start, end, null);

                    for (SpecialCheckpoint specialCheckpoint : specialCheckpoints) {
                        specialCheckpointDAO.delete(specialCheckpoint.getId());
                    }

                    List<Checkpoint> checkpoints = checkpointDAO.selectBetween(start, end);

                    for (Checkpoint checkpoint : checkpoints) {
                        checkpointDAO.delete(checkpoint.getId());
                    }
                }

                return months;
            } finally {
                isRemoving = false;

                if (checkpointDAO != null) {
                    checkpointDAO.close();
                }
            }
        }

    }

    private class LoadMonthsTask extends CustomAsyncTask<Void, Void, List<Month>> {

        public LoadMonthsTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onAfterExecute(List<Month> result, boolean success) {
            if (success) {
                monthAdapter.clear();
                monthAdapter.addAll(result);
                updateTotalBalance();
            }
        }

        @Override
        protected List<Month> onBackgroundExecute(Void... params) {
            // The checkpoint and special-checkpoint DAOs are built from monthDAO, so closing
            // monthDAO in finally is the only close here.
            MonthDAO monthDAO = new MonthDAO(getContext()).open();
            CheckpointDAO checkpointDAO = new CheckpointDAO(monthDAO);
            SpecialCheckpointDAO specialCheckpointDAO = new SpecialCheckpointDAO(monthDAO);

            try {
                List<Month> months = monthDAO.selectAll();
                // Shows the months in the reverse of the order selectAll returns them.
                Collections.reverse(months);

                for (Month month : months) {
                    MonthDetails monthDetails = new MonthDetails();

                    Calendar start = MonthDAO.getMonthStart(month.getDate());
                    Calendar end = MonthDAO.getMonthEnd(month.getDate());

                    List<Checkpoint> checkpoints = checkpointDAO.selectBetween(start.getTime(), end.getTime());
                    // A month has input when at least one checkpoint falls within its range.
                    monthDetails.setHasInput(checkpoints.size() > 0);

                    // A month has output when two adjacent checkpoints share exactly the same base
                    // date. For example, base dates D1, D2, D2 set the flag at the third entry and
                    // stop the loop, while D1, D2, D1 never set it because only neighbours are
                    // compared.
                    Date lastBaseDate = null;

                    for (Checkpoint checkpoint : checkpoints) {
                        Date baseDate = checkpoint.getBaseDate();

                        if (lastBaseDate != null && lastBaseDate.getTime() == baseDate.getTime()) {
                            monthDetails.setHasOutput(true);
                            break;
                        } else {
                            lastBaseDate = baseDate;
                        }
                    }

                    // One query per month fetches the distinct special types in the range, and
                    // each flag is true when its type appears.
                    List<Integer> uniqueTypes = specialCheckpointDAO.selectUniqueTypes(start.getTime(), end.getTime());
                    monthDetails.setHasJustifiedAbsence(uniqueTypes.contains(SpecialCheckpoint.Type.JUSTIFIED_ABSENCE));
                    monthDetails.setHasUnjustifiedAbsence(uniqueTypes.contains(SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE));
                    monthDetails.setHasHoliday(uniqueTypes.contains(SpecialCheckpoint.Type.HOLIDAY));
                    monthDetails.setHasOffWork(uniqueTypes.contains(SpecialCheckpoint.Type.OFF_WORK));
                    monthDetails.setHasVacation(uniqueTypes.contains(SpecialCheckpoint.Type.VACATION));
                    monthDetails.setHasExtra(uniqueTypes.contains(SpecialCheckpoint.Type.EXTRA));

                    month.setDetails(monthDetails);
                }

                return months;
            } finally {
                monthDAO.close();
            }
        }

    }

    private class SelectionCallback extends CustomActionModeCallback {

        public SelectionCallback() {
            super(OverallFragment.this.mActivity);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // A click with nothing selected is ignored, but it is still reported as handled.
            List<Month> selectedItems = monthAdapter.getSelectedItems();

            if (!selectedItems.isEmpty()) {
                if (item.getItemId() == R.id.menuItemRemove) {
                    confirmDelete(selectedItems);
                }
            }

            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            super.onCreateActionMode(mode, menu);
            mode.getMenuInflater().inflate(R.menu.cam_menu_only_remove, menu);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);

            // Clears the selection and resets actionMode, so the next long press starts a new
            // mode.
            monthAdapter.clearSelections();
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu never changes after creation; invalidate() in
            // toggleSelection therefore only refreshes the title.
            return false;
        }

    }

}

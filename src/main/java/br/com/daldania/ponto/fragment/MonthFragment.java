/*
 * Shows one month of recorded days, either as a list (DayAdapter inside an EmptyRecyclerView) or
 * as a calendar grid (MonthGridHelper), with a footer for worked time, month balance and
 * accumulated balance. currentCalendar is the shared state. The previous and next buttons, the
 * date dialog, the long-press jump and the arguments bundle all change it and then call loadMonth.
 * loadMonth starts LoadMonthTask, whose completion fills the adapter, redraws the grid and calls
 * updateTotals, which in turn starts TotalBalanceTask. A long press on a row opens a selection
 * action mode that locks navigation, and removal goes through confirmDeleteDays and then
 * RemoveDaysTask, which deletes each day's checkpoints and reloads the month.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.gridlayout.widget.GridLayout;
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
import br.com.daldania.ponto.helper.MonthGridHelper;
import br.com.daldania.ponto.listener.CheckpointChangedListener;
import br.com.daldania.ponto.listener.DayClickListener;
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
import java.util.Date;
import java.util.List;

/**
 * Acts as its own listener for buttons, list rows, row context menus, grid day taps and checkpoint
 * changes, so each handler compares the view or id to tell its sources apart.
 */
public class MonthFragment
    extends TrackerFragment
	implements View.OnClickListener, View.OnLongClickListener, OnItemClickListener, OnContextMenuClickListener, CheckpointChangedListener, DayClickListener {

	// Attributes

	private View rootView;
	/**
	 * Any instant inside the displayed month; month start and end are always derived from it
	 * through MonthDAO, so its day and time only matter to the date dialog.
	 */
	private Calendar currentCalendar;
	private EmptyRecyclerView recyclerView;
	private DayAdapter dayAdapter;
	private MonthGridHelper monthGridHelper;
	private ActionMode actionMode;
	private SelectionActionModeCallback actionModeCallback;
	private DatePicker datePicker;
	private Dialog datePickerDialog;

	private GridLayout gridLayout;

	private View footerLayout;
	private ImageView balanceIcon;
	private ImageView totalBalanceIcon;
	private ImageView workedIcon;
	private ImageButton previousButton;
	private ImageButton nextButton;
	private RelativeLayout listContainer;
	private TextView totalBalanceText;
	private TextView balanceText;
	private TextView workedText;
	private TextView currentDateText;
	private TextView emptyText;

	/**
	 * True only while RemoveDaysTask runs in the background; onCheckpointChanged skips its reload
	 * meanwhile, and the task reloads once itself when it finishes.
	 */
	private boolean isRemoving;

	// Functions


	@Override
	public String getScreenName() {
		return "Month";
	}

	/**
	 * Must run before setListeners and setupViews, which use dayAdapter and datePickerDialog
	 * created here.
	 */
	private void initObjects() {

		actionModeCallback = new SelectionActionModeCallback();
		dayAdapter = new DayAdapter(mActivity, new ArrayList<>());
		// Stays null only when no "date" argument was given and no earlier month is held, so
		// reopening the view keeps the last month shown.
		if (currentCalendar == null) {
			currentCalendar = DateUtil.now();
			currentCalendar.setTime(Settings.toBaseDay(currentCalendar.getTime()));
		}
		datePicker = new DatePicker(mActivity);
		MaterialAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
		builder.setView(datePicker);
		// OK reads the picker into currentCalendar, Today resets both to the base day of now, and
		// Cancel just closes.
		builder.setPositiveButton(R.string.ok, this::onDatePicked);
		builder.setNeutralButton(R.string.today, this::onTodayPicked);
		builder.setNegativeButton(R.string.cancel, null);
		datePickerDialog = builder.create();
	}

	private void findViews() {

		previousButton = rootView.findViewById(R.id.btnPrevious);
		nextButton = rootView.findViewById(R.id.btnNext);
		currentDateText = rootView.findViewById(R.id.txvCurrentDate);
		emptyText = rootView.findViewById(R.id.txvEmpty);
		recyclerView = rootView.findViewById(R.id.rvwItems);
		listContainer = rootView.findViewById(R.id.recyclerView);
		gridLayout = rootView.findViewById(R.id.gridLayout);
		footerLayout = rootView.findViewById(R.id.layoutFooter);
		workedIcon = rootView.findViewById(R.id.imgWorked);
		workedText = rootView.findViewById(R.id.txvWorked);
		balanceIcon = rootView.findViewById(R.id.imgBalance);
		balanceText = rootView.findViewById(R.id.txvBalance);
		totalBalanceIcon = rootView.findViewById(R.id.imgTotalBalance);
		totalBalanceText = rootView.findViewById(R.id.txvTotalBalance);
	}

	private void setListeners() {

		previousButton.setOnClickListener(this);
		previousButton.setOnLongClickListener(this);
		nextButton.setOnClickListener(this);
		nextButton.setOnLongClickListener(this);
		currentDateText.setOnClickListener(this);

		dayAdapter.setOnItemClickListener(this);
		dayAdapter.setOnContextMenuClickListener(this);
	}

	/**
	 * With the grid enabled the list is hidden and the grid shown, and the footer hides only when
	 * grid mode is on and the footer setting is off; list mode always keeps the footer.
	 */
	private void setupViews() {

		datePickerDialog.setCanceledOnTouchOutside(false);
		recyclerView.addItemDecoration(new SimpleDividerItemDecoration(mActivity));
		recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		recyclerView.setAdapter(dayAdapter);
		recyclerView.setEmptyView(emptyText);
		recyclerView.setHasFixedSize(true);
		listContainer.setVisibility(Settings.isMonthGridEnabled() ? View.GONE : View.VISIBLE);
		gridLayout.setVisibility(Settings.isMonthGridEnabled() ? View.VISIBLE : View.GONE);
		monthGridHelper = new MonthGridHelper(gridLayout, this);
		footerLayout.setVisibility(Settings.isMonthGridEnabled() && !Settings.isMonthShowFooter() ? View.GONE : View.VISIBLE);
	}

	private void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
		}
	}

	/**
	 * true disables the previous, next and date controls (used while a selection is active), false
	 * enables them.
	 */
	private void setNavigationDisabled(boolean disabled) {

		previousButton.setEnabled(!disabled);
		nextButton.setEnabled(!disabled);
		currentDateText.setEnabled(!disabled);
	}

	/**
	 * Expects actionMode to be non-null; both callers make sure of it (onItemClick checks it,
	 * onItemLongClick starts it first).
	 */
	private void toggleItemSelection(int position) {

		dayAdapter.toggleSelection(position);
		int itemCount = dayAdapter.getSelectedItemCount();

		if (itemCount == 0) {
			setNavigationDisabled(false);
			// Finishing leads to onDestroyActionMode, which clears selections, re-enables
			// navigation and nulls actionMode.
			actionMode.finish();
		} else {
			setNavigationDisabled(true);
			// The singular string is used for exactly one item, the plural one for two or more,
			// with the count passed as the format argument.
			actionMode.setTitle(getString(itemCount <= 1 ? R.string.singleSelectedItem : R.string.multipleSelectedItem, itemCount));
			actionMode.invalidate();
		}
	}

	private Calendar getMonthEnd() {
		return MonthDAO.getMonthEnd(currentCalendar.getTime());
	}

	private Calendar getMonthStart() {
		return MonthDAO.getMonthStart(currentCalendar.getTime());
	}

	/**
	 * Reports failures to MainApplication instead of letting them escape, since it runs from a
	 * posted runnable in onCheckpointChanged.
	 */
	private void reloadMonth() {
		try {
			loadMonth(false);
		} catch (Exception exception) {
			MainApplication.sendException(exception);
		}
	}

	/**
	 * The header text changes at once while the days load asynchronously, so the title can briefly
	 * show the new month over the old data.
	 */
	private void loadMonth(boolean scrollToTop) {

		currentDateText.setText(DateUtil.format(currentCalendar.getTime(), DateUtil.CustomStyle.MMMMYYYY));
		new LoadMonthTask(mActivity, getMonthStart(), getMonthEnd(), scrollToTop).executeSafe();
	}

	@SuppressLint("DefaultLocale")
	private void updateTotals() {

		// Sums over the rows currently in the adapter, so it must run after the adapter holds the
		// new month. Example: worked 480 and 420 give 900; balances +30 and -60 give -30, so the
		// balance icon turns red and negative and the text shows fromMinutes(30).
		int worked = 0, balance = 0;
		for (int i = 0; i < dayAdapter.getItemCount(); i++) {
			worked += dayAdapter.getItem(i).getWorked();
			balance += dayAdapter.getItem(i).getBalance(true);
		}
		// Zero counts as positive here and for the balance, so an empty month shows green positive
		// icons.
		workedIcon.setImageDrawable(VectorDrawableCompat.create(mActivity.getResources(), worked >= 0 ? R.drawable.ic_positive : R.drawable.ic_negative, null));
		ImageViewCompat.setImageTintList(workedIcon, ColorStateList.valueOf(ContextCompat.getColor(mActivity, worked >= 0 ? R.color.green : R.color.red)));
		workedText.setText(Settings.fromMinutes(Math.abs(worked)));
		balanceIcon.setImageDrawable(VectorDrawableCompat.create(mActivity.getResources(), balance < 0 ? R.drawable.ic_negative : R.drawable.ic_positive, null));
		ImageViewCompat.setImageTintList(balanceIcon, ColorStateList.valueOf(ContextCompat.getColor(mActivity, balance < 0 ? R.color.red : R.color.green)));
		balanceText.setText(Settings.fromMinutes(Math.abs(balance)));

		// The accumulated balance covers every month up to this one and is queried in the
		// background rather than from the adapter.
		new TotalBalanceTask(mActivity).executeSafe();
	}

	private void onDatePicked(DialogInterface dialog, int i) {
		datePicker.clearFocus();
		// Only the date fields are replaced; the time of day already in currentCalendar is kept.
		currentCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		loadMonth(true);
	}

	private void onTodayPicked(DialogInterface dialogInterface, int i) {
		Calendar today = DateUtil.now();
		today.setTime(Settings.toBaseDay(today.getTime()));
		// The picker is updated first and then read back, so the dialog and currentCalendar hold
		// the same date.
		datePicker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		currentCalendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		loadMonth(true);
	}

	/**
	 * Returns true for any item so the popup treats the click as handled.
	 */
	private boolean onRemoveMenuItem(Day day, MenuItem item) {

		if (item.getItemId() == R.id.menuItemRemove) {
			// Wraps the single day in a list so single and multiple removals share the same
			// confirmation path.
			confirmDeleteDays(new ArrayList<Day>() {{
				add(day);
			}});
		}

		return true;
	}

	private void confirmDeleteDays(List<Day> days) {

		CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
		builder.setTitle(R.string.erase);
		// The singular question is used for zero or one day, the plural one for two or more.
		builder.setMessage(days.size() <= 1 ? R.string.questionDeleteSingleSelectedDay : R.string.questionDeleteMultipleSelectedDay);
		builder.setPositiveButton(R.string.erase, (dialog, which) -> removeDays(days, dialog, which));
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	private void removeDays(List<Day> days, DialogInterface dialog, int which) {

		// Ends selection mode before the task starts, so navigation comes back and selections are
		// cleared before the list is reloaded.
		finishActionMode();
		new RemoveDaysTask(mActivity).executeSafe(days);
	}

	// Functions override methods

	@Override
	public boolean onLongClick(View view) {

		// A long press on previous or next jumps straight to the nearest month that has a recorded
		// day; returning true consumes the press so no normal click follows.
		if (view == previousButton || view == nextButton) {
			new NavigateToDayTask(mActivity).executeSafe(view);
		}
		return true;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_month, container, false);
		setHasOptionsMenu(true);

		Bundle bundle = getArguments();
		// A "date" argument overrides the month once and is then removed, so a later view
		// re-creation keeps whatever month the user moved to.
		if (bundle != null && bundle.containsKey("date")) {
			currentCalendar = Calendar.getInstance();
			currentCalendar.setTimeInMillis(bundle.getLong("date"));
			bundle.remove("date");
		}

		// findViews must come first, since setListeners and setupViews use the views, and
		// initObjects must precede both of them.
		findViews();
		initObjects();
		setListeners();
		setupViews();

		return rootView;
	}

	@Override
	public void onCheckpointChanged(Checkpoint checkpoint) {

		try {
			// Skipped while removal runs or the activity is going away; runOnUiThread makes the
			// reload touch views on the UI thread whichever thread reported the change.
			if (!isRemoving && mActivity != null && !mActivity.isFinishing()) {
				mActivity.runOnUiThread(this::reloadMonth);
			}
		} catch (Exception exception) {
			MainApplication.sendException(exception);
		}
	}

	/**
	 * Called by MonthGridHelper for grid taps; it opens the day screen the same way a list row tap
	 * does.
	 */
	@Override
	public void onDayClick(Date date) {

		Bundle bundle = new Bundle();
		bundle.putLong("date", date.getTime());
		mActivity.selectItem(R.id.nav_day, bundle);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_month, menu);
		// Visibility is chosen by position in menu_month, so reordering that menu breaks it. Grid
		// mode hides item 0 plus item 7 or 6 according to the footer setting; list mode hides
		// items 1, 2, 3, 6 and 7.
		if (Settings.isMonthGridEnabled()) {
			menu.getItem(0).setVisible(false);
			if (Settings.isMonthShowFooter()) {
				menu.getItem(7).setVisible(false);
			} else {
				menu.getItem(6).setVisible(false);
			}
		} else {
			menu.getItem(1).setVisible(false);
			menu.getItem(2).setVisible(false);
			menu.getItem(3).setVisible(false);
			menu.getItem(7).setVisible(false);
			menu.getItem(6).setVisible(false);
		}

		// Exactly one of items 4 and 5 stays visible, chosen by the description setting.
		if (Settings.isMonthShowDescription()) {
			menu.getItem(5).setVisible(false);
		} else {
			menu.getItem(4).setVisible(false);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each toggle stores the setting and invalidates the options menu so onCreateOptionsMenu
		// rebuilds the visible items from the new values.
		if (item.getItemId() == R.id.menuItemGrid) {

			listContainer.setVisibility(View.GONE);
			gridLayout.setVisibility(View.VISIBLE);
			footerLayout.setVisibility(Settings.isMonthShowFooter() ? View.VISIBLE : View.GONE);
			Settings.setMonthGridEnabled(true);
			mActivity.invalidateOptionsMenu();

		} else if (item.getItemId() == R.id.menuItemList) {

			listContainer.setVisibility(View.VISIBLE);
			gridLayout.setVisibility(View.GONE);
			// Switching to the list always shows the footer, matching the rule in setupViews.
			footerLayout.setVisibility(View.VISIBLE);
			Settings.setMonthGridEnabled(false);
			mActivity.invalidateOptionsMenu();

		} else if (item.getItemId() == R.id.menuItemIncreaseFontSize) {

			// Font size changes go only to the grid helper; the list rows are not touched.
			monthGridHelper.increaseFontSize();

		} else if (item.getItemId() == R.id.menuItemDecreaseFontSize) {

			monthGridHelper.decreaseFontSize();

		} else if (item.getItemId() == R.id.menuItemHideDescription) {

			Settings.setMonthShowDescription(false);
			// Both the grid and the list are redrawn, since either one may be showing
			// descriptions.
			monthGridHelper.redraw();
			dayAdapter.notifyDataSetChanged();
			mActivity.invalidateOptionsMenu();

		} else if (item.getItemId() == R.id.menuItemShowDescription) {

			Settings.setMonthShowDescription(true);
			monthGridHelper.redraw();
			dayAdapter.notifyDataSetChanged();
			mActivity.invalidateOptionsMenu();

		} else if (item.getItemId() == R.id.menuItemHideFooter) {

			footerLayout.setVisibility(View.GONE);
			Settings.setMonthShowFooter(false);
			mActivity.invalidateOptionsMenu();

		} else if (item.getItemId() == R.id.menuItemShowFooter) {

			footerLayout.setVisibility(View.VISIBLE);
			Settings.setMonthShowFooter(true);
			mActivity.invalidateOptionsMenu();

		}

		// Every item, handled or not, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {

		super.onStart();

		// Load all register
		loadMonth(false);
	}

	@Override
	public void onClick(View view) {

		if (view == previousButton) {
			// Calendar.add clamps the day to the target month's length, e.g. 31 March minus one
			// month gives 28 or 29 February; only the month matters for loading.
			currentCalendar.add(Calendar.MONTH, -1);
			loadMonth(true);
		} else if (view == nextButton) {
			currentCalendar.add(Calendar.MONTH, 1);
			loadMonth(true);
		} else if (view == currentDateText) {
			// The picker is seeded with the current date each time, so it never shows an earlier
			// unconfirmed choice.
			datePicker.updateDate(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH));
			datePickerDialog.show();
		}
	}

	@Override
	public void onItemClick(View view, int position) {

		// While selection mode is active a tap toggles the row; otherwise it opens that day on the
		// day screen.
		if (actionMode != null) {
			toggleItemSelection(position);
		} else {
			Day day = dayAdapter.getItem(position);
			Bundle bundle = new Bundle();
			bundle.putLong("date", day.getDate().getTime());
			mActivity.selectItem(R.id.nav_day, bundle);
		}
	}

	@Override
	public void onItemLongClick(View view, int position) {

		// The first long press starts selection mode and selects its row; a long press on a row
		// that is already selected deselects it and may end the mode.
		if (actionMode == null) {
			actionMode = mActivity.startSupportActionMode(actionModeCallback);
		}
		toggleItemSelection(position);
	}

	@Override
	public void onContextMenuClick(View view, final int position) {

		final Day day = dayAdapter.getItem(position);
		// Each row gets its own popup with a single remove action bound to that row's day.
		PopupMenu menu = new PopupMenu(mActivity, view);
		menu.inflate(R.menu.cam_menu_only_remove);
		menu.setOnMenuItemClickListener(item -> onRemoveMenuItem(day, item));
		menu.show();
	}

	// Classes

	// An asynchronous task for removing the checkpoints of the selected days
	private class RemoveDaysTask
			extends CustomAsyncTask<List<Day>, Void, List<Day>> {

		public RemoveDaysTask(Activity activity) {
			super(activity);
		}

		/**
		 * Deletes each day's special checkpoints first, then its regular checkpoints, each DAO
		 * opened once for all days; the finally block resets isRemoving even when a delete throws.
		 */
		@SafeVarargs
		@Override
		protected final List<Day> onBackgroundExecute(List<Day> ... items) {
		    
		    // Initialize
			isRemoving = true;

			try {
				// The list arrives as the single varargs element given to executeSafe in
				// removeDays.
				List<Day> days = items[0];
				List<SpecialCheckpoint> specialCheckpoints;
				SpecialCheckpointDAO specialCheckpointDao = new SpecialCheckpointDAO(getContext()).open();
				for (Day day : days) {
					specialCheckpoints = specialCheckpointDao.selectByDay(day.getDate(), null);
					for (SpecialCheckpoint specialCheckpoint : specialCheckpoints) {
						specialCheckpointDao.delete(specialCheckpoint.getId());
					}
				}
				specialCheckpointDao.close();

				List<Checkpoint> checkpoints;
				CheckpointDAO checkpointDao = new CheckpointDAO(getContext()).open();
				for (Day day : days) {
					checkpoints = checkpointDao.selectByDay(day.getDate());
					for (Checkpoint checkpoint : checkpoints) {
						checkpointDao.delete(checkpoint.getId());
					}
				}
				checkpointDao.close();

				return days;
			} finally {
				isRemoving = false;
			}
		}

		@Override
		protected void onAfterExecute(List<Day> days, boolean success) {
			
			if (success) {

				// Reloads only while the activity is alive, and sends one analytics event per
				// removed day with the date in DDMMYYYY style.
				if (mActivity != null && !mActivity.isFinishing()) {
					new LoadMonthTask(mActivity, getMonthStart(), getMonthEnd(), false).executeSafe();
				}

				for (Day day : days) {
					MainApplication.sendEvent("Month", "Remove", day.getDate(DateUtil.CustomStyle.DDMMYYYY));
				}

			}
		}
	}

	// An asynchronous task for loading the month
	private class LoadMonthTask
			extends CustomAsyncTask<Void, Void, List<Day>> {

		/**
		 * The range is fixed when the task is created, so later changes to currentCalendar do not
		 * change this query.
		 */
		private final Calendar startCalendar;
		private final Calendar endCalendar;

		private final boolean scrollToTop;

		public LoadMonthTask(Activity activity, Calendar startCalendar, Calendar endCalendar, boolean scrollToTop) {
			super(activity);
			this.startCalendar = startCalendar;
			this.endCalendar = endCalendar;
			this.scrollToTop = scrollToTop;
		}

		@Override
		protected List<Day> onBackgroundExecute(Void... items) {

			// Initialize
			DayDAO dayDao = new DayDAO(getContext()).open();

			try {
				return dayDao.selectBetweenWithCheckpoints(startCalendar.getTime(), endCalendar.getTime());
			} finally {
				// The DAO is closed in finally, whether the query returns or throws.
				dayDao.close();
			}
		}

		@Override
		protected void onAfterExecute(List<Day> days, boolean success) {
			if (success) {
				// Clearing before adding replaces the old month rather than appending to it;
				// updateTotals comes last because it reads the filled adapter.
				dayAdapter.clear();
				dayAdapter.addAll(days);
				if (scrollToTop) {
					recyclerView.scrollToPosition(0);
				}
				monthGridHelper.draw(currentCalendar, days);
				updateTotals();
			}
		}

	}

	private class TotalBalanceTask
			extends CustomAsyncTask<Void, Void, Integer> {
		
		public TotalBalanceTask(Activity activity) {
			super(activity);
		}
		
		@Override
		protected Integer onBackgroundExecute(Void ... items) {
		    
		    // Initialize
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(currentCalendar.getTime());
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.add(Calendar.MONTH, 1);

		    // Select all months up to and including the selected month
            MonthDAO monthDao = new MonthDAO(getContext()).open();
			List<Month> months = monthDao.selectBefore(calendar.getTime());
            monthDao.close();

			int balance = 0;

			for (Month month: months) {
				// Adds up each stored month's balance; rows loaded into the adapter are not used
				// here.
				balance += month.getBalance(false);
			}

			return balance;
		}

		@Override
		@SuppressLint("DefaultLocale")
		protected void onAfterExecute(Integer balance, boolean success) {
			
			if (success) {
				// Like the other totals, a zero balance shows the green positive icon.
				totalBalanceIcon.setImageDrawable(VectorDrawableCompat.create(mActivity.getResources(), balance >= 0 ? R.drawable.ic_positive : R.drawable.ic_negative, null));
				ImageViewCompat.setImageTintList(totalBalanceIcon, ColorStateList.valueOf(ContextCompat.getColor(mActivity, balance >= 0 ? R.color.green : R.color.red)));
				totalBalanceText.setText(Settings.fromMinutes(Math.abs(balance)));
			}
		}
	}

	// An asynchronous task for jumping to the nearest registered day before or after the month

	private class NavigateToDayTask
			extends CustomAsyncTask<View, Void, Day> {

		public NavigateToDayTask(Activity activity) {
			super(activity);
		}

		@Override
		protected Day onBackgroundExecute(View... view) {

			Day day;
			DayDAO dayDao = new DayDAO(getContext()).open();

			// The button passed to executeSafe picks the direction: previous looks before the
			// month start, anything else after the month end.
			if (view[0] == previousButton) {
				day = dayDao.selectFirstBeforeDay(getMonthStart().getTime());
			} else {
				day = dayDao.selectFirstAfterDay(getMonthEnd().getTime());
			}

			dayDao.close();
			return day;
		}

		@Override
		protected void onAfterExecute(Day day, boolean success) {

			// A null day means no recorded day exists in that direction, so the month stays as it
			// is.
			if (success && day != null) {
				currentCalendar.setTimeInMillis(day.getDate().getTime());
				loadMonth(true);
			}
		}
	}

	/**
	 * Drives the row selection mode; its menu has only the remove action, and destroying it
	 * restores the normal tap behaviour.
	 */
	private class SelectionActionModeCallback
			extends CustomActionModeCallback {

		public SelectionActionModeCallback() {
			super(mActivity);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			super.onCreateActionMode(mode, menu);

			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.cam_menu_only_remove, menu);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// Returning false tells the action mode the menu was not changed on invalidate.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

			List<Day> days = dayAdapter.getSelectedItems();
			// An empty selection ignores the click; otherwise only the remove item is acted on,
			// through confirmation.
			if (!days.isEmpty()) {
				if (item.getItemId() == R.id.menuItemRemove)
					confirmDeleteDays(days);
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			super.onDestroyActionMode(mode);

			setNavigationDisabled(false);
			dayAdapter.clearSelections();
			// Nulling the field lets the next long press start a new mode and makes taps open days
			// again.
			actionMode = null;
		}
	}
}

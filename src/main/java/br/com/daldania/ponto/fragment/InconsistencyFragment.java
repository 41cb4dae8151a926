/*
 * Scans each calendar day from the first day returned by the day store up to yesterday, flags days
 * whose clock-ins break attendance rules, and lists them with a count. onStart reuses the static
 * cache from the last successful scan, or starts an InconsistencyTask; the refresh menu item
 * always starts a new one. The task reads days and checkpoints on a background thread and builds a
 * new Day for each flagged date, holding its messages joined by newlines. On success it replaces
 * both the adapter contents and the cache. Tapping a row opens the day screen for that date.
 */
package br.com.daldania.ponto.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.adapter.InconsistencyAdapter;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dao.DayDAO;
import br.com.daldania.ponto.dao.SpecialCheckpointDAO;
import br.com.daldania.ponto.listener.OnItemClickListener;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.Day;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.task.CustomAsyncTask;
import br.com.daldania.ponto.ui.EmptyRecyclerView;
import br.com.daldania.ponto.ui.SimpleDividerItemDecoration;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class InconsistencyFragment extends TrackerFragment implements OnItemClickListener {

    /**
     * Cache em memória do último resultado da busca.
     */
    private static List<Day> cachedInconsistencies;
    /**
     * Recreated empty on every onCreateView, then filled either from the cache in onStart or by a
     * finished task.
     */
    private InconsistencyAdapter adapter;
    private View rootView;
    private TextView emptyView;
    private TextView quantityView;
    private EmptyRecyclerView recyclerView;

    private void createAdapter() {
        adapter = new InconsistencyAdapter(mActivity, new ArrayList<Day>());
    }

    private void bindViews() {
        emptyView = rootView.findViewById(R.id.txvEmpty);
        recyclerView = rootView.findViewById(R.id.rvwItems);
        quantityView = rootView.findViewById(R.id.txvQuantity);
    }

    /**
     * Uses recyclerView, emptyView and adapter, so it must run after bindViews and createAdapter.
     */
    private void setupRecyclerView() {
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(mActivity));
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(emptyView);
        recyclerView.setHasFixedSize(true);
    }

    /**
     * Each call starts a new task, even when an earlier one is still running.
     */
    private void runSearch() {
        new InconsistencyTask(mActivity).executeSafe();
    }

    private void bindItemClickListener() {
        adapter.setOnItemClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_inconsistency, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_inconsistency, container, false);
        setHasOptionsMenu(true);
        // Order matters: the click listener needs the adapter, and setupRecyclerView needs both
        // the views and the adapter.
        bindViews();
        createAdapter();
        bindItemClickListener();
        setupRecyclerView();
        return rootView;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Passes the row's date to the day screen as epoch milliseconds under the key "date".
        Day day = adapter.getItem(position);
        Bundle params = new Bundle();
        params.putLong("date", day.getDate().getTime());
        mActivity.selectItem(R.id.nav_day, params);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // EMPTY BODY
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh ignores the cache; a successful scan overwrites it.
        if (item.getItemId() == R.id.menuItemRefresh) {
            runSearch();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cache is static, so it outlives this fragment instance. Coming back to the screen
        // shows the last results without rescanning, and they stay as they are until a refresh.
        if (cachedInconsistencies != null) {
            adapter.clear();
            adapter.addAll(cachedInconsistencies);
            quantityView.setText(String.valueOf(adapter.getItemCount()));
        } else {
            runSearch();
        }
    }

    @Override
    public String getScreenName() {
        return "Inconsistency";
    }

    private class InconsistencyTask extends CustomAsyncTask<Void, Integer, List<Day>> {

        /**
         * Cleared by onCancel. It is volatile because the background loop reads it. It stops the
         * loop and keeps a cancelled scan's results out of the adapter and cache.
         */
        private volatile boolean running = true;

        public InconsistencyTask(Activity context) {
            super(context, 1, true);
        }

        /**
         * Switches the bar from indeterminate to determinate once the number of days to scan is
         * known.
         */
        private void initProgress(int max) {
            setProgressIndeterminate(false);
            setProgressMax(max);
        }

        @Override
        protected void onAfterExecute(List<Day> inconsistencies, boolean success) {
            // Skipping failed or cancelled runs keeps the previous cache and list in place.
            if (success && running) {
                cachedInconsistencies = inconsistencies;
                adapter.clear();
                adapter.addAll(inconsistencies);
                quantityView.setText(String.valueOf(inconsistencies.size()));
            }
        }

        @Override
        protected List<Day> onBackgroundExecute(Void... params) {
            // The day store is closed before the loop; only the checkpoint store stays open while
            // scanning.
            DayDAO dayDAO = new DayDAO(getContext()).open();
            List<Day> days = dayDAO.selectBefore(DateUtil.now().getTime());
            dayDAO.close();
            List<Day> inconsistencies = new ArrayList<>();
            // With no recorded days the result is an empty list and the progress bar never leaves
            // indeterminate mode.
            if (!days.isEmpty()) {
                // Truncating to midnight makes every step of the loop land on a midnight, matching
                // the truncated now.
                Calendar dayExamining = Calendar.getInstance();
                dayExamining.setTime(days.get(0).getDate());
                dayExamining.set(Calendar.HOUR_OF_DAY, 0);
                dayExamining.set(Calendar.MINUTE, 0);
                dayExamining.set(Calendar.SECOND, 0);
                dayExamining.set(Calendar.MILLISECOND, 0);

                Calendar now = DateUtil.now();
                now.set(Calendar.HOUR_OF_DAY, 0);
                now.set(Calendar.MINUTE, 0);
                now.set(Calendar.SECOND, 0);
                now.set(Calendar.MILLISECOND, 0);

                // Example: a first day of 3 Jan at 14:00 and today 10 Jan give midnights seven
                // days apart, so daysBetween is 7. That matches the loop's seven passes, 3 Jan
                // through 9 Jan.
                long daysBetween = (now.getTimeInMillis() - dayExamining.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS;
                Activity context = mActivity;
                // Progress views must be changed on the UI thread, and the change is skipped if
                // the activity is gone or finishing.
                if (context != null && !context.isFinishing()) {
                    context.runOnUiThread(() -> initProgress((int) daysBetween));
                }
                int progressValue = 0;
                CheckpointDAO checkpointDAO = new CheckpointDAO(getContext()).open();
                // Built on checkpointDAO, which stays open for the whole loop and is closed after
                // it.
                SpecialCheckpointDAO specialCheckpointDAO = new SpecialCheckpointDAO(checkpointDAO);
                // Faz o cache das configs antes do laço.
                int minimumRestBetweenWorkday = Settings.isMinimumRestBetweenWorkdayInconsistencyEnabled() ? Settings.getMinimumRestBetweenWorkdayInMinutes() : 0;
                // A disabled rule yields 0, and each check below runs only when its limit is above
                // 0.
                int maximumWorkload = Settings.isMaximumWorkloadInconsistencyEnabled() ? Settings.getMaximumWorkloadInMinutes() : 0;
                int maximumWorkShift = Settings.isMaximumWorkShiftInconsistencyEnabled() ? Settings.getMaximumWorkShiftInMinutes() : 0;
                // Stops at midnight today, so today is never examined. The loop consumes days from
                // the front, so it needs selectBefore to return them in ascending date order.
                while (running && dayExamining.before(now)) {
                    publishProgress(progressValue++);
                    String inconsistency = null;
                    // When no stored Day is at or before this date, the date has no record at all.
                    // It is flagged only if it is a workday.
                    if (days.isEmpty() || days.get(0).getDate().after(dayExamining.getTime())) {
                        if (Settings.isWorkday(dayExamining)) {
                            inconsistency = mActivity.getString(R.string.emptyCheckpoints);
                        }
                    } else {
                        Day day = days.remove(0);
                        List<Checkpoint> checkpoints = checkpointDAO.selectByDay(day.getDate());
                        // A stored day with no checkpoints is flagged on workdays. Any special
                        // checkpoint other than RESET_TOTAL_BALANCE clears the flag.
                        if (checkpoints.size() == 0) {
                            if (Settings.isWorkday(dayExamining)) {
                                inconsistency = mActivity.getString(R.string.emptyCheckpoints);
                                List<SpecialCheckpoint> specialCheckpoints = specialCheckpointDAO.selectByDay(day.getDate(), null);
                                // Qualquer registro especial de tipo diferente de 7 anula a inconsistência.
                                for (SpecialCheckpoint specialCheckpoint : specialCheckpoints) {
                                    if (specialCheckpoint.getType() != SpecialCheckpoint.Type.RESET_TOTAL_BALANCE) {
                                        inconsistency = null;
                                        break;
                                    }
                                }
                            }
                        } else if (checkpoints.size() % 2 == 1) {
                            inconsistency = mActivity.getString(R.string.openClockin);
                        } else if (checkpoints.size() == 2 &&
                                day.getBalance(true) < 0 && Settings.getNumberOfExpedients(dayExamining) == 2 && Settings.isWorkday(dayExamining)) {
                            inconsistency = mActivity.getString(R.string.missingClockin);
                            List<SpecialCheckpoint> specialCheckpoints = specialCheckpointDAO.selectByDay(day.getDate(), null);
                            // Qualquer registro especial de tipo diferente de 5 e 7 anula a inconsistência.
                            for (SpecialCheckpoint specialCheckpoint : specialCheckpoints) {
                                int type = specialCheckpoint.getType();
                                if (type != SpecialCheckpoint.Type.EXTRA && type != SpecialCheckpoint.Type.RESET_TOTAL_BALANCE) {
                                    inconsistency = null;
                                    break;
                                }
                            }
                        }
                        // Compares this day's first checkpoint with the last entry of
                        // selectByDay(date, -1). Example: with a limit of 660 minutes, a last
                        // checkpoint at 23:00 and a first at 07:00 eight hours later, the gap is
                        // 480 minutes and the day is flagged. A gap of 0 or less, or a missing
                        // side, is ignored.
                        if (minimumRestBetweenWorkday > 0) {
                            Checkpoint firstCheckpoint = null;
                            Checkpoint lastCheckpoint = null;
                            if (!checkpoints.isEmpty()) {
                                firstCheckpoint = checkpoints.get(0);
                            }
                            List<Checkpoint> previousCheckpoints = checkpointDAO.selectByDay(day.getDate(), -1);
                            if (!previousCheckpoints.isEmpty()) {
                                lastCheckpoint = previousCheckpoints.get(previousCheckpoints.size() - 1);
                            }
                            int timeBetween = 0;
                            if (lastCheckpoint != null && firstCheckpoint != null) {
                                timeBetween = (int) ((firstCheckpoint.getDateWithTolerance().getTime() - lastCheckpoint.getDateWithTolerance().getTime()) / DateUtils.MINUTE_IN_MILLIS);
                            }
                            if (timeBetween > 0 && timeBetween < minimumRestBetweenWorkday) {
                                // Messages from several rules are appended, one per line.
                                inconsistency = (inconsistency != null ? inconsistency + "\n" : "") + mActivity.getString(R.string.minimumRestBetweenWorkdayAlert);
                            }
                        }
                        // VALIDATE MAX WORKLOAD
                        if (maximumWorkload > 0 && day.getBalance(true) > maximumWorkload - Settings.getWorkload(day.getDate())) {
                            inconsistency = (inconsistency != null ? inconsistency + "\n" : "") + mActivity.getString(R.string.maximumWorkloadExceeded);
                        }
                        if (maximumWorkShift > 0) {
                            // Pairs checkpoints as (0,1), (2,3) and so on; an unpaired last
                            // checkpoint is ignored. Example: 08:00–12:00 and 13:00–19:00 give 240
                            // and 360, so maxShift is 360.
                            int maxShift = 0;
                            for (int i = 1; i < checkpoints.size(); i += 2) {
                                int shift = (int) ((checkpoints.get(i).getDateWithTolerance().getTime() - checkpoints.get(i - 1).getDateWithTolerance().getTime()) / DateUtils.MINUTE_IN_MILLIS);
                                if (shift > maxShift) {
                                    maxShift = shift;
                                }
                            }
                            if (maxShift > maximumWorkShift) {
                                inconsistency = (inconsistency != null ? inconsistency + "\n" : "") + mActivity.getString(R.string.maximumWorkShiftExceeded);
                            }
                        }
                    }
                    if (inconsistency != null) {
                        // A fresh Day holding only the date and message is listed, not the stored
                        // Day.
                        Day day = new Day();
                        day.setDate(dayExamining.getTime());
                        day.setInconsistency(inconsistency);
                        inconsistencies.add(day);
                    }
                    // Adding to DAY_OF_MONTH rolls over month and year ends.
                    dayExamining.add(Calendar.DAY_OF_MONTH, 1);
                }
                checkpointDAO.close();
            }
            return inconsistencies;
        }

        @Override
        protected void onBeforeExecute() {
            // Stays indeterminate until the background thread knows how many days to scan.
            setProgressMessage(R.string.lookingForInconsistencies);
            setProgressIndeterminate(true);
        }

        @Override
        protected void onCancel() {
            running = false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Receives the 0-based count of days already examined.
            setProgressValue(values[0]);
        }
    }
}

/*
 * Draws a line chart of one per-day metric, picked in a spinner, over a date range that starts as
 * the six months ending yesterday, and shows figures for the selected day. onCreateView builds
 * everything once, and choosing a chart type stores a new chartStrategy and calls loadChart.
 * ChartDataTask asks that strategy for entries off the UI thread and passes them to
 * onChartDataLoaded, which either draws them or shows a message. The selection state
 * (selectedEntry and selectedDate) is shared by highlightEntry, the previous and next buttons, the
 * day-picker dialog and the options menu, which all move or read it.
 */
package br.com.daldania.ponto.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.chart.ChartService;
import br.com.daldania.ponto.chart.ChartType;
import br.com.daldania.ponto.chart.ILineChart;
import br.com.daldania.ponto.dialog.CustomAlertDialogBuilder;
import br.com.daldania.ponto.listener.ProgressListener;
import br.com.daldania.ponto.model.Day;
import br.com.daldania.ponto.model.TaskResult;
import br.com.daldania.ponto.task.CustomAsyncTask;
import br.com.daldania.ponto.ui.DatePicker;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.Settings;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ChartFragment extends TrackerFragment implements View.OnClickListener,
        OnChartValueSelectedListener {

    private DatePicker datePicker;
    private Dialog datePickerDialog;
    private View rootView;

    private ImageButton previousButton;
    private ImageButton nextButton;
    private TextView currentDateText;

    private Spinner chartSpinner;
    private EditText fromEditText;
    private EditText toEditText;
    private LineChart chart;
    private TextView emptyText;
    private View minMaxView;
    private TextView minText;
    private TextView maxText;
    private TextView selectedText;
    private ImageView workedImage;
    private TextView workedText;
    private ImageView balanceImage;
    private TextView balanceText;
    private ImageView totalBalanceImage;
    private TextView totalBalanceText;

    private Calendar startDate;
    private Calendar endDate;

    /**
     * Null until the spinner's item-selected callback sets it, and nothing else at setup calls
     * loadChart, so the first load comes from that callback; the background task reads this
     * together with startDate and endDate.
     */
    private ILineChart chartStrategy;
    /**
     * Main series last handed to onChartDataLoaded; it is null after a failed load, which makes
     * previous, next and the day picker do nothing.
     */
    private List<Entry> entries;
    private Entry minEntry;
    private Entry maxEntry;

    /**
     * Entry shown in the detail row; showMessage resets it to null, which also hides the first
     * menu item.
     */
    private Entry selectedEntry;
    /**
     * Day shown in currentDateText; it seeds the day picker when that text is tapped.
     */
    private Calendar selectedDate;

    private void updateDateLabels() {
        fromEditText.setText(
                DateUtil.format(startDate.getTime(), DateUtil.CustomStyle.EEE_DDMMMYYY));
        toEditText.setText(
                DateUtil.format(endDate.getTime(), DateUtil.CustomStyle.EEE_DDMMMYYY));
    }

    /**
     * selectedDate starts as today passed through Settings.toBaseDay, so the picker opens there
     * before any data loads. The dialog is built once and reused, and confirming it routes to
     * onDatePickerConfirmed.
     */
    private void setupDatePicker() {
        selectedDate = DateUtil.now();
        selectedDate.setTime(Settings.toBaseDay(selectedDate.getTime()));
        datePicker = new DatePicker(mActivity);
        MaterialAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
        builder.setView(datePicker);
        builder.setPositiveButton(R.string.ok, this::onDatePickerConfirmed);
        builder.setNegativeButton(R.string.cancel, null);
        datePickerDialog = builder.create();
    }

    private void bindViews() {
        previousButton = rootView.findViewById(R.id.btnPrevious);
        nextButton = rootView.findViewById(R.id.btnNext);
        currentDateText = rootView.findViewById(R.id.txvCurrentDate);
        chartSpinner = rootView.findViewById(R.id.spnChart);
        fromEditText = rootView.findViewById(R.id.etxFrom);
        toEditText = rootView.findViewById(R.id.etxTo);
        emptyText = rootView.findViewById(R.id.txvChartEmpty);
        chart = rootView.findViewById(R.id.viewChart);
        minMaxView = rootView.findViewById(R.id.viewMinMax);
        minText = rootView.findViewById(R.id.txvMin);
        maxText = rootView.findViewById(R.id.txvMax);
        selectedText = rootView.findViewById(R.id.txvSelected);
        workedImage = rootView.findViewById(R.id.imgWorked);
        workedText = rootView.findViewById(R.id.txvWorked);
        balanceImage = rootView.findViewById(R.id.imgBalance);
        balanceText = rootView.findViewById(R.id.txvBalance);
        totalBalanceImage = rootView.findViewById(R.id.imgTotalBalance);
        totalBalanceText = rootView.findViewById(R.id.txvTotalBalance);
    }

    /**
     * entries is assigned before the error check, so a failure also clears the old list. Fewer
     * than five entries shows a message instead of a chart.
     */
    @SuppressLint("SetTextI18n")
    private void onChartDataLoaded(List<Entry> chartEntries, ILineDataSet[] dataSets,
                                   Exception exception) {
        entries = chartEntries;
        if (exception != null) {
            showMessage(exception.getMessage());
            return;
        }
        if (entries == null) {
            return;
        }
        MainApplication.sendEvent("Chart", chartStrategy.getKey(),
                String.valueOf(entries.size()));
        if (entries.size() < 5) {
            if (entries.isEmpty()) {
                showMessage(mActivity.getString(R.string.chartNoData));
            } else {
                showMessage(mActivity.getString(R.string.chartSmallData));
            }
            return;
        }
        XAxis xAxis = chart.getXAxis();
        xAxis.setValueFormatter(chartStrategy.getXAxisValueFormatter());
        YAxis yAxis = chart.getAxisLeft();
        yAxis.setValueFormatter(chartStrategy.getYAxisValueFormatter());
        // Old limit lines are removed first so that switching chart types does not pile up lines
        // from earlier strategies.
        yAxis.removeAllLimitLines();
        for (LimitLine limitLine : chartStrategy.getLimitLines()) {
            yAxis.addLimitLine(limitLine);
        }
        // Bounds left by the previous chart are cleared; adjustYAxisMinMax below sets them again
        // after the new data is in place.
        yAxis.resetAxisMinimum();
        yAxis.resetAxisMaximum();

        LineDataSet dataSet = new LineDataSet(entries, "");
        dataSet.setLineWidth(1.5f);
        dataSet.setFillAlpha(75);
        dataSet.setColor(ContextCompat.getColor(mActivity, R.color.primary));
        dataSet.setFillColor(ContextCompat.getColor(mActivity, R.color.primary));
        dataSet.setHighLightColor(ContextCompat.getColor(mActivity, R.color.red));
        dataSet.setValueTextColor(ContextCompat.getColor(mActivity, R.color.black_night_inverse));
        dataSet.setDrawFilled(true);
        dataSet.setDrawValues(false);
        dataSet.setDrawCircles(false);
        LineData lineData = new LineData(dataSet);

        // Extra strategy series are appended after the main one, so the main series stays data set
        // 0, the index highlightEntry highlights on.
        if (dataSets != null) {
            for (ILineDataSet extraDataSet : dataSets) {
                lineData.addDataSet(extraDataSet);
            }
        }

        chart.setData(lineData);
        chart.setVisibility(View.VISIBLE);
        minMaxView.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        // Asks the activity to rebuild the menu, whose first item depends on selectedEntry.
        mActivity.invalidateOptionsMenu();
        chartStrategy.adjustYAxisMinMax(yAxis);
        // Strict < keeps the first minimum, while >= moves the max to the last equal maximum. For
        // Y values 3,1,5,1,5 the min is the entry at index 1 and the max the one at index 4.
        minEntry = entries.get(0);
        maxEntry = entries.get(0);
        for (Entry entry : entries) {
            if (entry.getY() < minEntry.getY()) {
                minEntry = entry;
            } else if (entry.getY() >= maxEntry.getY()) {
                maxEntry = entry;
            }
        }
        // Labels use the axis formatters just installed from the strategy, so min and max read
        // like the axis ticks.
        minText.setText(xAxis.getValueFormatter().getFormattedValue(minEntry.getX()) +
                " " + yAxis.getValueFormatter().getFormattedValue(minEntry.getY()));
        maxText.setText(xAxis.getValueFormatter().getFormattedValue(maxEntry.getX()) +
                " " + yAxis.getValueFormatter().getFormattedValue(maxEntry.getY()));
        chart.animateX(1000);
        // After each load the latest entry is selected, which fills in the detail row and the date
        // text.
        highlightEntry(entries.get(entries.size() - 1));
    }

    /**
     * Only entries carrying a Day can open the day screen; the day's time in milliseconds travels
     * under the "date" key, and action names the analytics event.
     */
    private void openDayForEntry(Entry entry, String action) {
        if (entry != null && entry.getData() instanceof Day) {
            Day day = (Day) entry.getData();
            Bundle bundle = new Bundle();
            bundle.putLong("date", day.getDate().getTime());
            mActivity.selectItem(R.id.nav_day, bundle);
            MainApplication.sendEvent("Chart", action,
                    DateUtil.format(day.getDate(), DateUtil.CustomStyle.DB_DATE));
        }
    }

    /**
     * Needs datePickerDialog, so it must run after setupDatePicker. With the 15th as today,
     * endDate is the 14th and startDate the 14th six months earlier.
     */
    private void setupChart() {
        datePickerDialog.setCanceledOnTouchOutside(false);

        ChartType[] charts = new ChartType[] {
                ChartType.FIRST_CLOCK_IN,
                ChartType.LAST_CLOCK_OUT,
                ChartType.DAY_BALANCE,
                ChartType.TOTAL_BALANCE,
                ChartType.DAY_WORKED
        };
        // Types are ordered by their display text, not by declaration order.
        Arrays.sort(charts, (t1, t2) -> t1.toString().compareTo(t2.toString()));
        ArrayAdapter<ChartType> spinnerAdapter = new ArrayAdapter<>(mActivity,
                android.R.layout.simple_spinner_dropdown_item, charts
        );
        chartSpinner.setAdapter(spinnerAdapter);
        // Restores the saved chart type; the spinner callback then loads it.
        chartSpinner.setSelection(spinnerAdapter.getPosition(Settings.getSelectedChart()));

        startDate = DateUtil.now();
        startDate.add(Calendar.DATE, -1);
        startDate.add(Calendar.MONTH, -6);
        endDate = DateUtil.now();
        endDate.add(Calendar.DATE, -1);
        updateDateLabels();

        // Empty so the chart draws nothing of its own; emptyText carries every message.
        chart.setNoDataText("");
        chart.setDescription(null);
        chart.getLegend().setEnabled(false);
        chart.setScaleYEnabled(false);
        chart.getAxisRight().setEnabled(false);
        chart.setDoubleTapToZoomEnabled(false);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextColor(ContextCompat.getColor(mActivity, R.color.black_night_inverse));
        xAxis.setTextSize(8);
        // A step of 1 keeps X labels from repeating when zooming would give fractional steps.
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        YAxis yAxis = chart.getAxisLeft();
        yAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        yAxis.setTextColor(ContextCompat.getColor(mActivity, R.color.black_night_inverse));
        yAxis.setTextSize(8);
        // Y labels step by at least 5 units.
        yAxis.setGranularity(5f);
        yAxis.setGranularityEnabled(true);
        yAxis.setYOffset(-5);
        minMaxView.setVisibility(View.GONE);
    }

    private void onDatePickerConfirmed(DialogInterface dialog, int which) {
        datePicker.clearFocus();
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        // Without loaded data, confirming the picker does nothing.
        if (entries != null) {
            for (Entry entry : entries) {
                if (entry.getData() instanceof Day) {
                    Day day = (Day) entry.getData();
                    // Picks the first entry in list order dated on or after the picked day, at
                    // midnight. If no entry qualifies, the last entry is used.
                    if (day.getDate().compareTo(date.getTime()) >= 0) {
                        highlightEntry(entry);
                        return;
                    }
                }
            }
            if (!entries.isEmpty()) {
                highlightEntry(entries.get(entries.size() - 1));
            }
        }
    }

    /**
     * Only the date fields change, so startDate keeps its time of day. If the new start is after
     * the end, the end moves to six months after the start, so the range is never reversed; the
     * chart then reloads.
     */
    private void onStartDateSet(android.widget.DatePicker datePicker,
                                int year, int month, int day) {
        startDate.set(Calendar.YEAR, year);
        startDate.set(Calendar.MONTH, month);
        startDate.set(Calendar.DAY_OF_MONTH, day);
        if (startDate.after(endDate)) {
            endDate.setTime(startDate.getTime());
            endDate.add(Calendar.MONTH, 6);
        }
        updateDateLabels();
        loadChart();
    }

    /**
     * Mirrors onStartDateSet: an end before the start pulls the start back six months from the new
     * end, then the chart reloads.
     */
    private void onEndDateSet(android.widget.DatePicker datePicker, int year, int month, int day) {
        endDate.set(Calendar.YEAR, year);
        endDate.set(Calendar.MONTH, month);
        endDate.set(Calendar.DAY_OF_MONTH, day);
        if (endDate.before(startDate)) {
            startDate.setTime(endDate.getTime());
            startDate.add(Calendar.MONTH, -6);
        }
        updateDateLabels();
        loadChart();
    }

    /**
     * Runs on every global layout of the spinner and casts the selected view to TextView, which
     * holds for simple_spinner_dropdown_item.
     */
    private void adjustSpinnerTextSize() {
        TextView view = (TextView) chartSpinner.getSelectedView();
        view.setTextSize(12);
    }

    /**
     * The dialog opens on the current start date; the chosen date goes to onStartDateSet.
     */
    private void showStartDatePicker(View view) {
        new DatePickerDialog(mActivity, this::onStartDateSet,
                startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH),
                startDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showEndDatePicker(View view) {
        new DatePickerDialog(mActivity, this::onEndDateSet,
                endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH),
                endDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Each call starts a new task that reads the strategy and range as they are when it runs in
     * the background.
     */
    private void loadChart() {
        new ChartDataTask(this).executeSafe();
    }

    /**
     * Buttons, date text and the min, max and selected labels all share onClick, which tells them
     * apart by view identity.
     */
    private void setupListeners() {
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        currentDateText.setOnClickListener(this);
        chartSpinner.getViewTreeObserver().addOnGlobalLayoutListener(
                this::adjustSpinnerTextSize
        );
        chartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                Object item = chartSpinner.getSelectedItem();
                if (item instanceof ChartType) {
                    ChartType chartType = (ChartType) item;
                    // Reloads only when the type's key differs from the current strategy's key, so
                    // a callback repeating the same type starts no new load.
                    if (chartStrategy == null || !chartStrategy.getKey().equals(chartType.getKey())) {
                        Settings.setSelectedChart(chartType);
                        chartStrategy = ChartService.getLineChart(chartType);
                        loadChart();
                    }
                }
            }
            @Override public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        fromEditText.setOnClickListener(this::showStartDatePicker);
        toEditText.setOnClickListener(this::showEndDatePicker);
        chart.setOnChartValueSelectedListener(this);
        minText.setOnClickListener(this);
        maxText.setOnClickListener(this);
        selectedText.setOnClickListener(this);
    }

    /**
     * The identity check skips all work when the entry is already selected. Worked and balance
     * minutes are shown without sign, via Math.abs, and the green or red icon carries the sign;
     * zero counts as positive in all three checks. A balance of -90 shows a red negative icon
     * beside Settings.fromMinutes(90).
     */
    private void highlightEntry(Entry entry) {
        if (selectedEntry != entry) {
            selectedEntry = entry;
            // Highlights on data set 0, the main series built in onChartDataLoaded.
            chart.highlightValue(entry.getX(), 0);
            selectedText.setText(chart.getAxisLeft()
                    .getValueFormatter().getFormattedValue(entry.getY()));
            if (entry.getData() instanceof Day) {
                Day day = (Day) entry.getData();
                selectedDate.setTime(day.getDate());
                currentDateText.setText(
                        DateUtil.format(selectedDate.getTime(), DateUtil.CustomStyle.EEE_DDMMMYYY));
                int worked = day.getWorked();
                workedImage.setImageDrawable(VectorDrawableCompat.create(mActivity.getResources(), worked >= 0
                        ? R.drawable.ic_positive : R.drawable.ic_negative, null));
                ImageViewCompat.setImageTintList(workedImage, ColorStateList.valueOf(
                        ContextCompat.getColor(mActivity, worked >= 0
                                ? R.color.green : R.color.red)));
                workedText.setText(Settings.fromMinutes(Math.abs(worked)));
                int balance = day.getBalance(false);
                balanceImage.setImageDrawable(VectorDrawableCompat.create(mActivity.getResources(), balance >= 0
                        ? R.drawable.ic_positive : R.drawable.ic_negative, null));
                ImageViewCompat.setImageTintList(balanceImage, ColorStateList.valueOf(
                        ContextCompat.getColor(mActivity, balance >= 0
                                ? R.color.green : R.color.red)));
                balanceText.setText(Settings.fromMinutes(Math.abs(balance)));
                int totalBalance = day.getTotalBalanceAux();
                totalBalanceImage.setImageDrawable(VectorDrawableCompat.create(mActivity.getResources(), totalBalance < 0
                        ? R.drawable.ic_negative : R.drawable.ic_positive, null));
                ImageViewCompat.setImageTintList(totalBalanceImage, ColorStateList.valueOf(
                        ContextCompat.getColor(mActivity, totalBalance < 0
                                ? R.color.red : R.color.green)));
                totalBalanceText.setText(Settings.fromMinutes(Math.abs(totalBalance)));
            }
        }
    }

    /**
     * Clears chart data, hides the chart and min/max row and drops the selection, so the menu's
     * first item is hidden on rebuild.
     */
    private void showMessage(String message) {
        emptyText.setText(message);
        emptyText.setVisibility(View.VISIBLE);
        chart.invalidate();
        chart.clear();
        chart.setVisibility(View.GONE);
        minMaxView.setVisibility(View.GONE);
        selectedEntry = null;
        mActivity.invalidateOptionsMenu();
    }

    @Override
    public String getScreenName() {
        return "Chart";
    }

    /**
     * Previous and next step through entries by list position and stop at either end. An entry
     * tapped on an extra series is not in entries, so indexOf gives -1 and both buttons do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == previousButton) {
            if (entries != null && selectedEntry != null) {
                int i = entries.indexOf(selectedEntry);
                if (i > 0) {
                    highlightEntry(entries.get(i - 1));
                }
            }
        } else if (view == nextButton) {
            if (entries != null && selectedEntry != null) {
                int i = entries.indexOf(selectedEntry);
                if (i >= 0 && i < entries.size() - 1) {
                    highlightEntry(entries.get(i + 1));
                }
            }
        } else if (view == currentDateText) {
            // The picker opens on the selected day before the dialog is shown.
            datePicker.updateDate(
                    selectedDate.get(Calendar.YEAR),
                    selectedDate.get(Calendar.MONTH),
                    selectedDate.get(Calendar.DAY_OF_MONTH)
            );
            datePickerDialog.show();
        } else if (view == minText) {
            openDayForEntry(minEntry, "Min");
        } else if (view == maxText) {
            openDayForEntry(maxEntry, "Max");
        } else if (view == selectedText) {
            openDayForEntry(selectedEntry, "Selected");
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_chart, menu);
        // The first menu item, which opens the selected day, is hidden while nothing is selected.
        if (selectedEntry == null) {
            menu.getItem(0).setVisible(false);
        }
    }

    /**
     * rootView is kept, so setup runs once per fragment instance and later calls return the same
     * view. bindViews must run first, and setupDatePicker before setupChart.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_chart, container, false);
            setHasOptionsMenu(true);
            bindViews();
            setupDatePicker();
            setupListeners();
            setupChart();
        }
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the selected entry's day; nothing happens when no Day-backed entry is selected.
        if (item.getItemId() == R.id.menuItemSeeDay) {
            openDayForEntry(selectedEntry, "SeeDay");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Chart taps may pass entries from extra series; those still update the detail text, and
     * highlightEntry updates the day figures only for entries carrying a Day.
     */
    @Override
    public void onValueSelected(Entry entry, Highlight highlight) {
        highlightEntry(entry);
    }

    @Override
    public void onNothingSelected() { }

    /**
     * Loads chart data off the UI thread for one fragment and hands the result back to it. running
     * is volatile because cancellation writes it while the background work polls it through
     * ProgressListener.isRunning.
     */
    private static class ChartDataTask extends CustomAsyncTask<Void, Integer,
            TaskResult<Pair<List<Entry>, ILineDataSet[]>>> {
        private ChartFragment fragment;
        private volatile boolean running;

        /**
         * Progress stays indeterminate until the strategy reports a maximum through setMax.
         */
        @Override protected void onBeforeExecute() {
            setProgressMessage(R.string.generatingChart);
            setProgressIndeterminate(true);
        }

        @Override protected void onCancel() {
            running = false;
        }

        private ChartDataTask(ChartFragment fragment) {
            super(fragment.mActivity, 1, true);
            this.fragment = fragment;
            this.running = true;
        }

        /**
         * An error is reported to MainApplication and passed on as an exception with null data;
         * otherwise the pair is unpacked into the main entries and any extra series.
         */
        @Override
        protected void onAfterExecute(TaskResult<Pair<List<Entry>, ILineDataSet[]>> result,
                                      boolean success) {
            if (result.hasError()) {
                MainApplication.sendException(result.getException());
                fragment.onChartDataLoaded(null, null, result.getException());
            } else {
                fragment.onChartDataLoaded(
                        result.getValue().first,
                        result.getValue().second,
                        null
                );
            }
        }

        /**
         * Reads the fragment's strategy and both dates from the background thread. Any exception
         * is wrapped in a TaskResult instead of thrown, so onAfterExecute always gets a result.
         */
        @Override
        protected TaskResult<Pair<List<Entry>, ILineDataSet[]>>
                                onBackgroundExecute(Void... voids) {
            try {
                return new TaskResult<>(fragment.chartStrategy.getData(getContext(),
                        fragment.startDate.getTime(),
                        fragment.endDate.getTime(),
                        new ProgressListener() {
                            @Override public boolean isRunning() {
                                return running;
                            }
                            // The maximum is set on the UI thread and progress turns determinate;
                            // the update is skipped when the activity is gone or finishing.
                            @Override public void setMax(int max) {
                                Activity activity = getActivity();
                                if (activity != null && !activity.isFinishing()) {
                                    activity.runOnUiThread(() -> {
                                        setProgressMax(max);
                                        setProgressIndeterminate(false);
                                    });
                                }
                            }
                            // Forwards the value straight to onProgressUpdate, which sets the
                            // progress value.
                            @Override public void publishProgress(int value) {
                                ChartDataTask.this.onProgressUpdate(value);
                            }
                        }));
            } catch (Exception e) {
                return new TaskResult<>(e);
            }
        }

        /**
         * Only the first value is used.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            setProgressValue(values[0]);
        }
    }
}

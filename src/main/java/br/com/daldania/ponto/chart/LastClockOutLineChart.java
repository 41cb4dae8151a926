/*
 * Builds a chart of each day's last clock-out time against the company's configured leaving time
 * for that weekday. getData walks the days and the range's checkpoints together, skips to the
 * final checkpoint whose base date matches each day, and emits one measured point and one
 * reference point for every matched day. X values are whole local days since the epoch and Y
 * values are minutes after midnight. The formatters render these as a date and a time, with " +1d"
 * for day-shift times past midnight.
 */
package br.com.daldania.ponto.chart;

import android.content.Context;
import android.util.Pair;
import android.util.SparseIntArray;

import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dao.DayDAO;
import br.com.daldania.ponto.listener.ProgressListener;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.Day;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.Settings;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class LastClockOutLineChart implements ILineChart {

    @Override
    public String getKey() {
        return ChartType.LAST_CLOCK_OUT.getKey();
    }

    /**
     * No bounds are forced here, unlike the balance chart, which keeps zero in view.
     */
    @Override
    public void adjustYAxisMinMax(YAxis yAxis) {

    }

    @Override
    public LimitLine[] getLimitLines() {
        // The leaving time varies by weekday, so it is drawn as a reference data set rather than a
        // fixed limit line.
        return new LimitLine[0];
    }

    @Override
    public ValueFormatter getXAxisValueFormatter() {
        return new ValueFormatter(){
            @Override
            public String getFormattedValue(float value) {
                // X values are local day numbers since the epoch
                Calendar date = Calendar.getInstance();
                // The value is a day count and the date is that many days after 01/01/1970 in the
                // local calendar. For example, 19676 gives 15 Nov 2023.
                date.set(1970, Calendar.JANUARY, 1 + (int) value);
                // The lenient Calendar rolls a day of month in the thousands forward into the
                // right month and year. The time-of-day fields keep the current time, which the
                // day-only format does not show.
                return DateUtil.format(date.getTime(), DateUtil.CustomStyle.DDMMMYYYY);
            }
        };
    }

    @Override
    public ValueFormatter getYAxisValueFormatter() {
        return new ValueFormatter(){
            @Override
            public String getFormattedValue(float value) {
                // Times of 1440 and above are day-shift clock-outs shifted past midnight. For
                // example, 1530 prints as fromMinutes(90) plus " +1d".
                if(value<1440) {
                    return Settings.fromMinutes((int)value);
                } else {
                    return Settings.fromMinutes((int)value-1440)+" +1d";
                }
            }
        };
    }

    @Override
    public Pair<List<Entry>, ILineDataSet[]> getData(Context context, Date dateFrom, Date dateTo, ProgressListener listener) {
        // Keyed by Calendar weekday constants and looked up with the day's DAY_OF_WEEK.
        SparseIntArray companyHoursMap = new SparseIntArray();
        // Leaving times are converted to minutes once per call. All seven weekday keys are set, so
        // the per-day lookup always finds a value.
        companyHoursMap.put(Calendar.SUNDAY, Settings.toMinutes(Settings.getLeavingCompany(Calendar.SUNDAY)));
        companyHoursMap.put(Calendar.MONDAY, Settings.toMinutes(Settings.getLeavingCompany(Calendar.MONDAY)));
        companyHoursMap.put(Calendar.TUESDAY, Settings.toMinutes(Settings.getLeavingCompany(Calendar.TUESDAY)));
        companyHoursMap.put(Calendar.WEDNESDAY, Settings.toMinutes(Settings.getLeavingCompany(Calendar.WEDNESDAY)));
        companyHoursMap.put(Calendar.THURSDAY, Settings.toMinutes(Settings.getLeavingCompany(Calendar.THURSDAY)));
        companyHoursMap.put(Calendar.FRIDAY, Settings.toMinutes(Settings.getLeavingCompany(Calendar.FRIDAY)));
        companyHoursMap.put(Calendar.SATURDAY, Settings.toMinutes(Settings.getLeavingCompany(Calendar.SATURDAY)));

        List<Entry> entries = new ArrayList<>();
        List<Entry> referenceEntries = new ArrayList<>();
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(dateFrom);
        // The total is seeded with the balance up to the day before dateFrom, so the running sum
        // starts from the carried-over amount.
        startDate.add(Calendar.DAY_OF_MONTH, -1);
        // checkpointDAO is built from the opened dayDAO and used only inside the try, so the
        // finally closes dayDAO after all queries, including on cancelled returns.
        DayDAO dayDAO = new DayDAO(context).open();
        CheckpointDAO checkpointDAO = new CheckpointDAO(dayDAO);
        try {
            int totalBalance = dayDAO.getTotalBalance(startDate.getTime());
            List<Day> dayList = dayDAO.selectBetween(dateFrom, dateTo);
            List<Checkpoint> checkpointList = checkpointDAO.selectBetween(dateFrom, dateTo);
            int processed = 0;
            // Progress is measured in days and published once per day, even for days without a
            // point.
            listener.setMax(dayList.size());
            for (Day day : dayList) {
                if (!listener.isRunning()) {
                    // Cancellation yields an empty entry list and a null data-set array, so
                    // callers must handle null in the second slot.
                    return new Pair<>(new ArrayList<Entry>(), null);
                }
                // A reset day zeroes the running total before adding its own balance. The result
                // is stored on the Day attached to the Entry.
                if (day.isResetTotalBalance()) totalBalance = 0;
                totalBalance = totalBalance + day.getBalance(false);
                day.setTotalBalanceAux(totalBalance);
                // This merge step discards checkpoints dated before the current day. It depends on
                // both lists being sorted by ascending date.
                while (!checkpointList.isEmpty() && (checkpointList.get(0).getBaseDate().compareTo(day.getDate()) < 0)) {
                    if (!listener.isRunning()) {
                        return new Pair<>(new ArrayList<Entry>(), null);
                    }
                    checkpointList.remove(0);
                }
                // Skip to the last checkpoint of this day
                while(checkpointList.size() > 1 && checkpointList.get(1).getBaseDate().equals(day.getDate())) {
                    if (!listener.isRunning()) {
                        return new Pair<>(new ArrayList<Entry>(), null);
                    }
                    // Example: with this day's checkpoints at 08:00, 12:00, 13:00 and 17:30 at the
                    // head, three are removed and 17:30 stays at index 0. The loop stops as soon
                    // as index 1 belongs to another day, or only one checkpoint is left.
                    checkpointList.remove(0);
                }
                if (!checkpointList.isEmpty()) {
                    Checkpoint checkpoint = checkpointList.get(0);
                    // A head checkpoint dated later than this day produces no point and is kept
                    // for its own day.
                    if (checkpoint.getBaseDate().equals(day.getDate())) {

                        // Removing it keeps the head of the list pointing at the following days.
                        checkpointList.remove(0);
                        Calendar checkpointDate=Calendar.getInstance();
                        checkpointDate.setTime(checkpoint.getDate());

                        // Local whole days since the epoch, the same value as the reference line
                        // so the X values match.
                        float startOfDayAxis = (day.getDate().getTime() + TimeZone.getDefault().getOffset(day.getDate().getTime())) / 86400000L;
                        // Day-shift checkpoints belong to the next calendar day
                        float addDayAxis = checkpoint.isDayShift() ? 1440 : 0;
                        // Minutes after midnight: 17:30 gives 1050, and a day-shift checkpoint
                        // adds 1440, giving 2490, which the Y formatter shows with " +1d".
                        int timeAxis = (checkpointDate.get(Calendar.HOUR_OF_DAY) * 60) + checkpointDate.get(Calendar.MINUTE);
                        // At UTC-3, local midnight is 03:00 UTC, and adding the -3 h offset gives
                        // a UTC midnight, so the long division produces an exact day count for X.
                        entries.add(new Entry(startOfDayAxis, addDayAxis + timeAxis, day));

                        // Uses the day's weekday, not the checkpoint's.
                        Calendar dayDate = Calendar.getInstance();
                        dayDate.setTime(day.getDate());
                        // The reference point uses the same X as the measured point, so the two
                        // series align one-to-one.
                        referenceEntries.add(new Entry(startOfDayAxis, companyHoursMap.get(dayDate.get(Calendar.DAY_OF_WEEK))));
                    }
                }
                processed++;
                listener.publishProgress(processed);
            }

            // The reference series has an empty label, uses the default LimitLine colour so it
            // resembles a limit line, and hides its values and circles.
            LineDataSet lineDataSet = new LineDataSet(referenceEntries, "");
            lineDataSet.setLineWidth(1.5f);
            lineDataSet.setColor(new LimitLine(0).getLineColor());
            lineDataSet.setDrawFilled(false);
            lineDataSet.setDrawValues(false);
            lineDataSet.setDrawCircles(false);

            // The measured points are returned first, and the reference line is the single extra
            // data set.
            return new Pair<>(entries, new ILineDataSet[]{lineDataSet});
        } finally {
            dayDAO.close();
        }

    }

}

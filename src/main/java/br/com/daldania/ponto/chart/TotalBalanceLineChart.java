/*
 * Builds the running hour-balance chart. getData seeds the total with the balance up to the day
 * before dateFrom, then adds each day's balance in order, resetting to zero on days marked for it,
 * and plots one point for every day. A zero limit line plus the Y-axis adjustment keep the sign
 * change visible. The formatters show dates and signed times.
 */
package br.com.daldania.ponto.chart;

import android.content.Context;
import android.util.Pair;

import br.com.daldania.ponto.dao.DayDAO;
import br.com.daldania.ponto.listener.ProgressListener;
import br.com.daldania.ponto.model.Day;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.Settings;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TotalBalanceLineChart implements ILineChart {

    @Override
    public String getKey() {
        return ChartType.TOTAL_BALANCE.getKey();
    }

    @Override
    public void adjustYAxisMinMax(YAxis yAxis) {
        // Forces zero into view so the zero limit line always shows. Balances from 40 to 120 would
        // start the axis above zero, so the minimum drops to -30; an all-negative range gets a
        // maximum of 30.
        if(yAxis.getAxisMinimum()>0) yAxis.setAxisMinimum(-30);
        if(yAxis.getAxisMaximum()<0) yAxis.setAxisMaximum(30);
    }

    @Override
    public LimitLine[] getLimitLines() {
        return new LimitLine[]{new LimitLine(0)};
    }

    @Override
    public ValueFormatter getXAxisValueFormatter() {
        return new ValueFormatter(){
            @Override
            public String getFormattedValue(float value) {
                // X values are local day numbers since the epoch, counted from 01/01/1970
                Calendar date = Calendar.getInstance();
                date.set(1970, Calendar.JANUARY, 1 + (int) value);
                return DateUtil.format(date.getTime(), DateUtil.CustomStyle.DDMMMYYYY);
            }
        };
    }

    @Override
    public ValueFormatter getYAxisValueFormatter() {
        return new ValueFormatter(){
            @Override
            public String getFormattedValue(float value) {
                // The sign is written explicitly and only the magnitude is formatted, so -90
                // becomes "-" followed by fromMinutes(90), and zero gets "+". The int cast
                // truncates fractional axis values toward zero.
                return (value>=0?"+":"-")+Settings.fromMinutes(Math.abs((int) value));
            }
        };
    }

    @Override
    public Pair<List<Entry>, ILineDataSet[]> getData(Context context, Date dateFrom, Date dateTo, ProgressListener listener) {
        List<Entry> entries = new ArrayList<>();
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(dateFrom);
        // The day before dateFrom is used so that the seeded total excludes the first plotted day.
        startDate.add(Calendar.DAY_OF_MONTH, -1);
        DayDAO dayDAO = new DayDAO(context).open();
        try {
            int totalBalance = dayDAO.getTotalBalance(startDate.getTime());
            List<Day> dayList = dayDAO.selectBetween(dateFrom, dateTo);
            int processed = 0;
            listener.setMax(dayList.size());
            for (Day day : dayList) {
                if (!listener.isRunning()) {
                    // Cancellation returns an empty list and a null data-set array.
                    return new Pair<>(new ArrayList<Entry>(), null);
                }
                if (day.isResetTotalBalance()) totalBalance = 0;
                // The reset happens before the add, so a reset day's point shows only that day's
                // own balance.
                day.setTotalBalanceAux(totalBalance = totalBalance + day.getBalance(false));
                // X is whole days since the epoch in the local zone, which the X formatter
                // converts back to a date.
                entries.add(new Entry((day.getDate().getTime() + TimeZone.getDefault().getOffset(day.getDate().getTime())) / 86400000L, totalBalance, day));
                // Unlike the clock charts, every day yields exactly one point, so the entry count
                // equals the progress maximum.
                processed++;
                listener.publishProgress(processed);
            }
            // There are no extra data sets, so the second slot is null on success as well as on
            // cancellation.
            return new Pair<>(entries, null);
        } finally {
            dayDAO.close();
        }

    }

}

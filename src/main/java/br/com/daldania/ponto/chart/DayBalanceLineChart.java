/*
 * Produces the per-day balance line chart: getData reads the days in a range through DayDAO, keeps
 * a running total balance on each Day, and emits one entry per active day with its balance as Y
 * and a local day count as X. The formatters turn that count back into a date and minutes into
 * signed text, while the zero limit line and the axis adjustment keep zero in view.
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

public class DayBalanceLineChart implements ILineChart {
    @Override
    public void adjustYAxisMinMax(YAxis yAxis) {
        // If all data sits above zero, the minimum is pulled down to -30 minutes so the zero line
        // stays visible; the maximum check mirrors this for data below zero.
        if (yAxis.getAxisMinimum() > 0) {
            yAxis.setAxisMinimum(-30F);
        }
        if (yAxis.getAxisMaximum() < 0) {
            yAxis.setAxisMaximum(30F);
        }
    }

    @Override
    public Pair<List<Entry>, ILineDataSet[]> getData(Context context, Date firstDate, Date lastDate, ProgressListener progress) {
        List<Entry> entries = new ArrayList<>();

        // The running total starts from the stored total up to the day before firstDate, and the
        // balances inside the range are added on top of it.
        Calendar auxCal = Calendar.getInstance();
        auxCal.setTime(firstDate);
        auxCal.add(Calendar.DATE, -1);

        DayDAO dao = new DayDAO(context).open();
        try {
            int totalBalance = dao.getTotalBalance(auxCal.getTime());
            List<Day> dayList = dao.selectBetween(firstDate, lastDate);
            progress.setMax(dayList.size());

            int processed = 0;
            for (Day day : dayList) {
                // When the listener reports cancellation, an empty list is returned; the finally
                // block still closes the DAO.
                if (!progress.isRunning()) {
                    return new Pair<>(new ArrayList<>(), null);
                }

                // A reset day restarts the accumulation from zero before its own balance is added.
                if (day.isResetTotalBalance()) {
                    totalBalance = 0;
                }

                totalBalance += day.getBalance(false);

                day.setTotalBalanceAux(totalBalance);

                int worked = day.getWorked();
                int balance = day.getBalance(true);
                // Days with neither worked time nor balance are skipped, leaving a gap instead of
                // a zero point; the Day itself is attached as entry data.
                if (worked != 0 || balance != 0) {
                    // Dia no eixo X: millis locais (com o fuso) convertidos em dias
                    entries.add(new Entry((day.getDate().getTime() + TimeZone.getDefault().getOffset(day.getDate().getTime())) / 86400000L, balance, day));
                }

                progress.publishProgress(++processed);
            }
        } finally {
            dao.close();
        }

        return new Pair<>(entries, null);
    }

    @Override
    public String getKey() {
        return ChartType.DAY_BALANCE.getKey();
    }

    @Override
    public LimitLine[] getLimitLines() {
        LimitLine zeroLine = new LimitLine(0F);
        return new LimitLine[]{zeroLine};
    }

    @Override
    public ValueFormatter getXAxisValueFormatter() {
        return new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                Calendar cal = Calendar.getInstance();
                // Converter os dias (valor no gráfico) na data local: 01/01/1970 mais esses dias
                cal.set(1970, Calendar.JANUARY, 1 + (int) value);

                return DateUtil.format(cal.getTime(), DateUtil.CustomStyle.DDMMMYYYY);
            }
        };
    }

    @Override
    public ValueFormatter getYAxisValueFormatter() {
        return new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Values are minutes; the cast truncates, so -90.7 prints "-" plus
                // fromMinutes(90), and zero gets "+".
                return (value >= 0 ? "+" : "-") + Settings.fromMinutes(Math.abs((int) value));
            }
        };
    }
}

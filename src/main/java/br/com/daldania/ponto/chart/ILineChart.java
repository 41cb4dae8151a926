/*
 * Contract for one chart type. getData loads the entries and any extra data sets for a date range,
 * reports progress, and stops once the listener is no longer running. The other methods supply the
 * chart's key, axis formatters, Y-axis bounds and limit lines.
 */
package br.com.daldania.ponto.chart;

import android.content.Context;
import android.util.Pair;

import br.com.daldania.ponto.listener.ProgressListener;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Date;
import java.util.List;

public interface ILineChart {

    String getKey();

    ValueFormatter getXAxisValueFormatter();
    ValueFormatter getYAxisValueFormatter();

    void adjustYAxisMinMax(YAxis yAxis);

    LimitLine[] getLimitLines();

    Pair<List<Entry>, ILineDataSet[]> getData(Context context, Date dateFrom, Date dateTo, ProgressListener listener);

}

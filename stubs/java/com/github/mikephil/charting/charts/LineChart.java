// Stand-in for MPAndroidChart, which no registry here serves: a small line chart view. It draws
// the left axis labels and grid, the limit lines with their labels, each data set as a line
// (filled where asked), the highlight and the X labels, all through the axes' formatters. A tap
// selects the nearest entry of data set 0. It has no zoom, legend, description or animation.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private LineData data;
    private Highlight highlight;
    private OnChartValueSelectedListener listener;
    /**
     * Empty by default, so a chart without data shows nothing; the library shows "No chart data
     * available." until setNoDataText changes it.
     */
    private String noDataText = "";
    private float left, top, right, bottom;

    /**
     * Only the layout-inflation constructor exists here; the library's chart can also be built
     * from a Context alone or with a style attribute.
     */
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /** Never drawn. */
    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
    }

    public void setDescription(Description description) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** Takes the data and computes the axis ranges from all its data sets. */
    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (Entry entry : set.getValues()) {
                xMin = Math.min(xMin, entry.getX());
                xMax = Math.max(xMax, entry.getX());
                yMin = Math.min(yMin, entry.getY());
                yMax = Math.max(yMax, entry.getY());
            }
        }
        xAxis.calculate(xMin, xMax, 0f);
        axisLeft.calculate(yMin, yMax, 0.1f);
        invalidate();
    }

    public void clear() {
        data = null;
        highlight = null;
        invalidate();
    }

    /** Drawn at once. */
    public void animateX(int durationMillis) {
        invalidate();
    }

    public void highlightValue(float x, int dataSetIndex) {
        highlight = new Highlight(x, dataSetIndex);
        invalidate();
    }

    private static Entry nearest(List<Entry> entries, float x) {
        Entry nearest = null;
        for (Entry entry : entries) {
            if (nearest == null || Math.abs(entry.getX() - x) < Math.abs(nearest.getX() - x)) {
                nearest = entry;
            }
        }
        return nearest;
    }

    private void measureArea() {
        left = getPaddingLeft();
        right = getWidth() - getPaddingRight();
        top = getPaddingTop() + axisLeft.getTextSize() * density;
        bottom = getHeight() - getPaddingBottom() - (xAxis.isEnabled() ? xAxis.getTextSize() * density * 2 : 0);
    }

    private float toX(float x) {
        return left + (x - xAxis.getAxisMinimum()) / (xAxis.getAxisMaximum() - xAxis.getAxisMinimum()) * (right - left);
    }

    private float toY(float y) {
        return bottom - (y - axisLeft.getAxisMinimum()) / (axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum()) * (bottom - top);
    }

    private void setStroke(int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
    }

    private void setText(int color, float sizeDp, Paint.Align align) {
        text.setColor(color);
        text.setTextSize(sizeDp * density);
        text.setTextAlign(align);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            setText(Color.GRAY, 12, Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, text);
            return;
        }
        measureArea();
        if (right <= left || bottom <= top) {
            return;
        }
        float[] yLabels = axisLeft.isEnabled() ? axisLeft.getLabelValues(6) : new float[0];
        setStroke(Color.LTGRAY, density / 2);
        for (float value : yLabels) {
            canvas.drawLine(left, toY(value), right, toY(value), paint);
        }
        canvas.save();
        canvas.clipRect(left, 0, right, bottom);
        for (LimitLine line : axisLeft.getLimitLines()) {
            float y = toY(line.getLimit());
            setStroke(line.getLineColor(), 2 * density);
            canvas.drawLine(left, y, right, y, paint);
            setText(line.getLineColor(), line.getTextSize(), Paint.Align.RIGHT);
            boolean above = line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP;
            canvas.drawText(line.getLabel(), right - 2 * density, above ? y - 3 * density : y + 3 * density + text.getTextSize(), text);
        }
        canvas.clipRect(left, top, right, bottom);
        for (ILineDataSet set : data.getDataSets()) {
            List<Entry> entries = set.getValues();
            if (entries.isEmpty()) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                float x = toX(entries.get(i).getX()), y = toY(entries.get(i).getY());
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            if (set.isDrawFilledEnabled()) {
                // Filled towards zero, or towards the nearer bound when zero is out of range.
                float base = toY(Math.max(axisLeft.getAxisMinimum(), Math.min(axisLeft.getAxisMaximum(), 0f)));
                Path fill = new Path(path);
                fill.lineTo(toX(entries.get(entries.size() - 1).getX()), base);
                fill.lineTo(toX(entries.get(0).getX()), base);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            setStroke(set.getColor(), set.getLineWidth() * density);
            canvas.drawPath(path, paint);
        }
        if (highlight != null && highlight.getDataSetIndex() < data.getDataSets().size()) {
            ILineDataSet set = data.getDataSets().get(highlight.getDataSetIndex());
            Entry entry = nearest(set.getValues(), highlight.getX());
            if (entry != null) {
                float x = toX(entry.getX()), y = toY(entry.getY());
                setStroke(set.getHighLightColor(), density);
                canvas.drawLine(x, top, x, bottom, paint);
                canvas.drawLine(left, y, right, y, paint);
            }
        }
        canvas.restore();
        setText(axisLeft.getTextColor(), axisLeft.getTextSize(), Paint.Align.LEFT);
        for (float value : yLabels) {
            canvas.drawText(axisLeft.getFormattedLabel(value), left + 2 * density, toY(value) + axisLeft.getYOffset() * density, text);
        }
        if (xAxis.isEnabled()) {
            setText(xAxis.getTextColor(), xAxis.getTextSize(), Paint.Align.CENTER);
            for (float value : xAxis.getLabelValues(4)) {
                String label = xAxis.getFormattedLabel(value);
                float halfWidth = text.measureText(label) / 2;
                canvas.drawText(label, Math.max(left + halfWidth, Math.min(right - halfWidth, toX(value))),
                        bottom + text.getTextSize() * 1.5f, text);
            }
        }
    }

    /** A tap selects the entry of data set 0 nearest to it and tells the listener. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap always picks an entry when data set 0 has one, so onNothingSelected is never
        // called here; in the library a second tap on the highlighted entry deselects it and calls
        // onNothingSelected.
        if (event.getAction() == MotionEvent.ACTION_UP && data != null && !data.getDataSets().isEmpty()) {
            measureArea();
            float x = xAxis.getAxisMinimum() + (event.getX() - left) / (right - left) * (xAxis.getAxisMaximum() - xAxis.getAxisMinimum());
            Entry entry = nearest(data.getDataSets().get(0).getValues(), x);
            if (entry != null) {
                highlightValue(entry.getX(), 0);
                if (listener != null) {
                    listener.onValueSelected(entry, highlight);
                }
            }
        }
        return true;
    }
}

// Stand-in for MPAndroidChart: what both axes share: the label formatter, text, granularity,
// the enabled flag and the range, computed from the data unless set by hand.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class AxisBase {
    private ValueFormatter valueFormatter;
    private int textColor = Color.BLACK;
    private float textSize = 10f;
    private float granularity = 1f;
    private boolean granularityEnabled;
    private boolean enabled = true;
    private float axisMinimum;
    private float axisMaximum;
    private boolean customMinimum;
    private boolean customMaximum;

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /**
     * Gives null until a formatter is set, and labels then come from String.valueOf, such as
     * "2.0"; the library's getter gives its default formatter instead of null.
     */
    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public String getFormattedLabel(float value) {
        return valueFormatter == null ? String.valueOf(value) : valueFormatter.getFormattedValue(value);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    /** In dp. */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setGranularityEnabled(boolean granularityEnabled) {
        this.granularityEnabled = granularityEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public void setAxisMinimum(float min) {
        customMinimum = true;
        axisMinimum = min;
    }

    public void resetAxisMinimum() {
        customMinimum = false;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setAxisMaximum(float max) {
        customMaximum = true;
        axisMaximum = max;
    }

    public void resetAxisMaximum() {
        customMaximum = false;
    }

    /** Sets the range to the data's, widened by space (a share of it) each side; a bound set by hand stays. */
    public void calculate(float dataMin, float dataMax, float space) {
        float range = dataMax - dataMin;
        float pad = range == 0 ? 1 : range * space;
        if (!customMinimum) {
            axisMinimum = dataMin - pad;
        }
        if (!customMaximum) {
            axisMaximum = dataMax + pad;
        }
    }

    /** About count label values across the range, at round steps no finer than the granularity. */
    public float[] getLabelValues(int count) {
        double range = axisMaximum - axisMinimum;
        if (!(range > 0)) {
            return new float[0];
        }
        double raw = range / count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double normalized = raw / magnitude;
        double step = (normalized > 5 ? 10 : normalized > 2 ? 5 : normalized > 1 ? 2 : 1) * magnitude;
        if (granularityEnabled) {
            step = Math.max(step, granularity);
        }
        double first = Math.ceil(axisMinimum / step) * step;
        float[] values = new float[Math.max(0, (int) Math.floor((axisMaximum - first) / step) + 1)];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) (first + i * step);
        }
        return values;
    }
}

// Stand-in for MPAndroidChart: a horizontal line at a value, with an optional label at its right.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine {
    public enum LimitLabelPosition { RIGHT_TOP, RIGHT_BOTTOM }

    private final float limit;
    private final String label;
    private LimitLabelPosition labelPosition = LimitLabelPosition.RIGHT_TOP;
    private float textSize = 10f;

    public LimitLine(float limit) {
        this(limit, "");
    }

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Fixed here, with no setter; the library uses this same color by default but lets
     * setLineColor change it.
     */
    public int getLineColor() {
        return Color.rgb(237, 91, 91);
    }

    public void setLabelPosition(LimitLabelPosition labelPosition) {
        this.labelPosition = labelPosition;
    }

    public LimitLabelPosition getLabelPosition() {
        return labelPosition;
    }

    /** In dp. */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getTextSize() {
        return textSize;
    }
}

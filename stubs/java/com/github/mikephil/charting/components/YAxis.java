// Stand-in for MPAndroidChart: the Y axis with its limit lines; its labels are always drawn inside
// the chart, at the left, moved by the Y offset.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class YAxis extends AxisBase {
    public enum YAxisLabelPosition { INSIDE_CHART }

    private final List<LimitLine> limitLines = new ArrayList<>();
    private float yOffset;

    public void setPosition(YAxisLabelPosition position) {
    }

    /** In dp. */
    public void setYOffset(float yOffset) {
        this.yOffset = yOffset;
    }

    public float getYOffset() {
        return yOffset;
    }

    public void addLimitLine(LimitLine limitLine) {
        limitLines.add(limitLine);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }
}

// Stand-in for MPAndroidChart: the legend, which this chart never draws.
package com.github.mikephil.charting.components;

public class Legend {
    public void setEnabled(boolean enabled) {
    }
}

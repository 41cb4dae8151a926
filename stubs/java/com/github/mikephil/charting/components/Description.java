// Stand-in for MPAndroidChart: a chart description, which this chart never draws.
package com.github.mikephil.charting.components;

public class Description {
}

/*
 * Lists the selectable charts, each with a numeric id, a string key matching its chart's getKey,
 * and a label resource; fromInteger maps stored ids back to constants.
 */
package br.com.daldania.ponto.chart;

import androidx.annotation.StringRes;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.app.MainApplication;

public enum ChartType {
    FIRST_CLOCK_IN(1, "FirstClockIn", R.string.firstClockIn),
    LAST_CLOCK_OUT(2, "LastClockOut", R.string.lastClockOut),
    DAY_BALANCE(3, "DayBalance", R.string.dayBalance),
    TOTAL_BALANCE(4, "TotalBalance", R.string.totalBalance),
    DAY_WORKED(5, "DayWorked", R.string.dayWorked);

    /**
     * Ids outside 1 to 5 return TOTAL_BALANCE instead of null, so callers always get a constant.
     */
    public static ChartType fromInteger(int value) {
        switch (value) {
            case 1:
                return FIRST_CLOCK_IN;
            case 2:
                return LAST_CLOCK_OUT;
            case 3:
                return DAY_BALANCE;
            case 4:
                return TOTAL_BALANCE;
            case 5:
                return DAY_WORKED;
        }

        return TOTAL_BALANCE;
    }

    private int id;
    private String key;
    private int labelResId;

    ChartType(int id, String key, @StringRes int labelResId) {
        this.id = id;
        this.key = key;
        this.labelResId = labelResId;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    /**
     * Resolves the label through the application context on each call, so the text comes from the
     * current resources and needs that context to exist.
     */
    @Override
    public String toString() {
        return MainApplication.getAppContext().getString(labelResId);
    }
}

/*
 * A dialog preference that holds a day number as a persisted int. Its summary is the summary from
 * the layout followed by the day as two digits. The dialog fragment reads getDay, writes with
 * setDay and then calls save. setDay alone changes only memory and the summary, and save persists
 * the current day.
 */
package br.com.daldania.ponto.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import br.com.daldania.ponto.R;

public class DayPreference extends DialogPreference {
    private int day;
    /**
     * Captured once before setDay first overwrites the summary, so every rebuild starts from the
     * original text rather than appending to the previous summary.
     */
    private final CharSequence baseSummary;

    public DayPreference(Context context) {
        this(context, null);
    }

    public DayPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public DayPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, defStyle);
    }

    public DayPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Must run before setDay below, which replaces the summary with the composed one.
        baseSummary = getSummary();
        setDay(1);
    }

    public int getDay() {
        return day;
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.pref_dialog_day;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default arrives as a string and is parsed in onSetInitialValue, e.g. a default of
        // "15" becomes 15.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        String day = defaultValue == null ? String.valueOf(1) : defaultValue.toString();
        // A persisted int wins over the default; with no default the day falls back to 1, and a
        // non-numeric default throws NumberFormatException.
        setDay(getPersistedInt(Integer.parseInt(day)));
    }

    public void save() {
        persistInt(getDay());
    }

    @SuppressLint("DefaultLocale")
    public void setDay(int day) {
        this.day = day;

        StringBuilder summary = new StringBuilder();
        if (baseSummary != null && baseSummary.length() > 0)
            summary.append(baseSummary).append("\n");
        // Example: base summary "Day" and day 5 give "Day\n05"; with no base summary the text is
        // just "05".
        summary.append(String.format("%02d", day));

        setSummary(summary.toString());
    }
}

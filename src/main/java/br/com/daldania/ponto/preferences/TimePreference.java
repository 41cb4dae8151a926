/*
 * Abstract base for time-of-day preferences that persist an "HH:mm" string. Subclasses supply only
 * the dialog layout through getLayoutId. The summary is the summary from the layout followed by
 * the time. setTime changes only memory and the summary, and save persists the time. The dialog
 * fragment calls both after the change listener accepts.
 */
package br.com.daldania.ponto.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import br.com.daldania.ponto.R;

public abstract class TimePreference extends DialogPreference {
    private String time;
    /**
     * Captured before setTime first replaces the summary, so rebuilds start from the original
     * text.
     */
    private final CharSequence baseSummary;

    public TimePreference(Context context) {
        this(context, null);
    }

    public TimePreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, defStyle);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        baseSummary = getSummary();
        // Gives "00:00" until onSetInitialValue loads the persisted or default time.
        setTime("00:00");
    }

    @Override
    public int getDialogLayoutResource() {
        // Delegates to the subclass, so the dialog gets whichever layout that subclass picks.
        return getLayoutId();
    }

    public abstract int getLayoutId();

    public int getHour() {
        // Example: "18:45" gives 18 here and 45 from getMinute; a string without a colon makes
        // getMinute throw ArrayIndexOutOfBoundsException.
        return Integer.parseInt(time.split(":")[0]);
    }

    public int getMinute() {
        return Integer.parseInt(time.split(":")[1]);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        String time = defaultValue == null ? "00:00" : defaultValue.toString();
        // A persisted string wins; otherwise the default, or "00:00" when there is none.
        setTime(getPersistedString(time));
    }

    public void save() {
        persistString(time);
    }

    public void setTime(String time) {
        this.time = time;

        StringBuilder summary = new StringBuilder();
        if (baseSummary != null && baseSummary.length() > 0)
            summary.append(baseSummary).append("\n");
        summary.append(time);

        setSummary(summary.toString());
    }
}

/*
 * Dialog preference that holds a count of minutes as a persisted int. The summary is the summary
 * from the layout followed by a singular or plural minute text formatted with the count. setMinute
 * only updates memory and the summary, and save persists the current count. The dialog fragment
 * calls both after the change listener accepts a value.
 */
package br.com.daldania.ponto.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import br.com.daldania.ponto.R;

public class MinutePreference extends DialogPreference {
    private int minute;
    /**
     * Captured before setMinute first overwrites the summary, so rebuilds start from the original
     * text.
     */
    private final CharSequence baseSummary;

    public MinutePreference(Context context) {
        this(context, null);
    }

    public MinutePreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public MinutePreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, defStyle);
    }

    public MinutePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        baseSummary = getSummary();
        // Gives a starting value of 1 until onSetInitialValue loads the persisted or default
        // count.
        setMinute(1);
    }

    public int getMinute() {
        return minute;
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.pref_dialog_minute;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default is kept as a string here and parsed to int in onSetInitialValue.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        String minute = defaultValue == null ? String.valueOf(1) : defaultValue.toString();
        // A persisted int wins over the default; with no default the count becomes 1, and a
        // non-numeric default throws NumberFormatException.
        setMinute(getPersistedInt(Integer.parseInt(minute)));
    }

    public void save() {
        persistInt(getMinute());
    }

    @SuppressLint("DefaultLocale")
    public void setMinute(int minute) {
        this.minute = minute;

        StringBuilder summary = new StringBuilder();
        if (baseSummary != null && baseSummary.length() > 0)
            summary.append(baseSummary).append("\n");
        // The plural resource is used only above 1, so both 0 and 1 take the singular one; e.g. 5
        // formats multipleMinutes with 5 as its argument.
        summary.append(getContext().getString(minute > 1 ? R.string.multipleMinutes : R.string.singleMinute, minute));

        setSummary(summary.toString());
    }
}

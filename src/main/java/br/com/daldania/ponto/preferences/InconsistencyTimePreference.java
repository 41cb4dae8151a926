/*
 * Holds a time of day as an "HH:mm" string plus a yes/no inconsistency flag, saved under two keys.
 * The time goes under the preference key, and the flag goes as a boolean under a key derived from
 * it. The summary joins the summary from the layout, the time and the lower-cased label of the
 * flag. The dialog fragment reads getHour, getMinute and getType, then calls setTime, setType and
 * save. The setters only change memory and the summary.
 */
package br.com.daldania.ponto.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import br.com.daldania.ponto.R;

public class InconsistencyTimePreference extends DialogPreference {
    /**
     * The two type values; the stored boolean maps true to INCONSISTENCY_YES and false to
     * INCONSISTENCY_NO.
     */
    public static final int INCONSISTENCY_YES = 1;
    public static final int INCONSISTENCY_NO = 2;

    /**
     * Expected in "HH:mm" form, because getHour and getMinute split it on the colon.
     */
    private String time;
    private int type;
    private final CharSequence baseSummary;

    public InconsistencyTimePreference(Context context) {
        this(context, null);
    }

    public InconsistencyTimePreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public InconsistencyTimePreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, defStyle);
    }

    public InconsistencyTimePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Read before setTime replaces the summary, so each rebuild starts from the original text.
        baseSummary = getSummary();
        setTime("00:00");
    }

    /**
     * Example: key "breakInMinutes" loses its suffix and gives "breakInconsistencyEnabled", while
     * "exit" gives "exitInconsistencyEnabled"; a null key throws NullPointerException.
     */
    private String getInconsistencyEnabledKey() {
        String key = getKey();

        if (key.endsWith("InMinutes")) {
            key = key.substring(0, key.length() - "InMinutes".length());
        }

        return key + "InconsistencyEnabled";
    }

    private void updateSummary() {
        StringBuilder summary = new StringBuilder();
        if (baseSummary != null && baseSummary.length() > 0)
            summary.append(baseSummary).append("\n");
        summary.append(time);

        // Any type other than the two constants adds no label; during the constructor's setTime
        // the type is still 0, so that first summary has none.
        String type = "";
        if (this.type == INCONSISTENCY_YES) {
            type = " (" + getContext().getString(R.string.considerAsInconsistency).toLowerCase() + ")";
        } else if (this.type == INCONSISTENCY_NO) {
            type = " (" + getContext().getString(R.string.notConsiderAsInconsistency).toLowerCase() + ")";
        }
        summary.append(type);

        setSummary(summary.toString());
    }

    public int getHour() {
        // Example: "08:30" gives 8 here and 30 from getMinute; non-numeric parts throw
        // NumberFormatException.
        return Integer.parseInt(time.split(":")[0]);
    }

    public int getMinute() {
        return Integer.parseInt(time.split(":")[1]);
    }

    public int getType() {
        return type;
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.pref_dialog_inconsistency_time;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // Both values are read straight from SharedPreferences rather than through
        // getPersistedString, because the flag lives under a second key.
        SharedPreferences prefs = getSharedPreferences();
        String time = defaultValue == null ? "00:00" : defaultValue.toString();
        setTime(prefs.getString(getKey(), time));
        // A missing flag counts as true, so new preferences start as INCONSISTENCY_YES.
        setType(prefs.getBoolean(getInconsistencyEnabledKey(), true) ? INCONSISTENCY_YES : INCONSISTENCY_NO);
    }

    public void save() {
        // Both keys are written in one editor so they are applied together; apply commits to
        // memory at once and writes to disk asynchronously.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(getKey(), time);
        // Any type other than INCONSISTENCY_YES is stored as false.
        editor.putBoolean(getInconsistencyEnabledKey(), type == INCONSISTENCY_YES);
        editor.apply();
    }

    public void setTime(String time) {
        this.time = time;
        updateSummary();
    }

    public void setType(int type) {
        this.type = type;
        updateSummary();
    }
}

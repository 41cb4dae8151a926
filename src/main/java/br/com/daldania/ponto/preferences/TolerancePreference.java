/*
 * Holds two tolerance times as "HH:MM" strings, one for more and one for less. They are stored
 * under two preference keys derived from this preference's own key. The constructor captures the
 * XML summary once and seeds both times with "00:00". Each setter then rebuilds the summary from
 * that base plus a formatted tolerance line. onSetInitialValue loads the stored strings. The
 * dialog fragment reads the hour and minute parts through the getters, then writes back through
 * the setters followed by save().
 */
package br.com.daldania.ponto.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.preference.DialogPreference;

import br.com.daldania.ponto.R;

public class TolerancePreference extends DialogPreference {

    /**
     * Captured once so updateSummary can append to the original text instead of to its own earlier
     * output, which would stack lines on every change.
     */
    private final CharSequence baseSummary;
    private String timeForMore;
    private String timeForLess;

    public static final int TOLERANCE_MORE_AND_LESS = 1;
    public static final int TOLERANCE_ONLY_MORE = 2;
    public static final int TOLERANCE_ONLY_LESS = 3;

    public TolerancePreference(Context context) {
        this(context, null);
    }

    public TolerancePreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public TolerancePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public TolerancePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Must run before the setters below, because each setter calls updateSummary and replaces
        // the summary.
        this.baseSummary = getSummary();
        setTimeForMore("00:00");
        setTimeForLess("00:00");
    }

    private void updateSummary() {
        // Two different times use the two-value text, e.g. "00:10" and "00:05". Equal times, or a
        // null time, fall to the single-value text built from timeForMore.
        if(timeForMore != null && timeForLess != null && !timeForMore.equals(timeForLess)) {
            // An empty or missing base summary adds nothing; a non-empty one is followed by a
            // newline before the tolerance line.
            setSummary((baseSummary == null || baseSummary.length() == 0 ? "" : baseSummary + "\n")
                            + getContext().getString(R.string.someForMoreAndSomeForLess, timeForMore, timeForLess));
        }
        else {
            setSummary((baseSummary == null || baseSummary.length() == 0 ? "" : baseSummary + "\n")
                    + getContext().getString(R.string.someForMoreAndForLess, timeForMore));
        }
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.pref_dialog_tolerance;
    }

    public int getHourForLess() {
        // Expects "H:M" text and parses the part before the colon, so "01:30" gives 1. A value
        // without a colon or with non-digits throws.
        String[] split = timeForLess.split(":");
        return Integer.parseInt(split[0]);
    }

    public int getHourForMore() {
        String[] split = timeForMore.split(":");
        return Integer.parseInt(split[0]);
    }

    public String getKeyForLess() {
        String key = getKey();
        // Drops a trailing "InMinutes" (9 characters) so the suffix is not doubled.
        // "toleranceInMinutes" and "tolerance" both become "toleranceForLessInMinutes".
        if(key.endsWith("InMinutes")) {
            key = key.substring(0, key.length() - 9);
        }
        return key + "ForLessInMinutes";
    }

    public String getKeyForMore() {
        String key = getKey();
        if(key.endsWith("InMinutes")) {
            key = key.substring(0, key.length() - 9);
        }
        return key + "ForMoreInMinutes";
    }

    public int getMinuteForLess() {
        String[] split = timeForLess.split(":");
        // Part after the colon, so "01:30" gives 30.
        return Integer.parseInt(split[1]);
    }

    public int getMinuteForMore() {
        String[] split = timeForMore.split(":");
        return Integer.parseInt(split[1]);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is kept as a string, matching the "HH:MM" form the setters take.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(@Nullable Object defaultValue) {
        SharedPreferences prefs = getSharedPreferences();
        // When nothing is stored under a key, both times fall back to the same default, or "00:00"
        // if there is none.
        setTimeForMore(prefs.getString(getKeyForMore(), defaultValue != null ? defaultValue.toString() : "00:00"));
        setTimeForLess(prefs.getString(getKeyForLess(), defaultValue != null ? defaultValue.toString() : "00:00"));
    }

    public void save() {
        // Both keys go through one editor, so they are written together by a single apply().
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(getKeyForMore(), timeForMore);
        editor.putString(getKeyForLess(), timeForLess);
        editor.apply();
    }

    public void setTimeForLess(String timeForLess) {
        this.timeForLess = timeForLess;
        updateSummary();
    }

    public void setTimeForMore(String timeForMore) {
        this.timeForMore = timeForMore;
        updateSummary();
    }
}

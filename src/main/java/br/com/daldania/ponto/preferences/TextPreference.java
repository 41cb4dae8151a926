/*
 * Dialog preference that holds a persisted string shown below the summary from the layout.
 * setValue changes only memory and the summary, and save persists the current value. The dialog
 * fragment calls both once the change listener accepts new text.
 */
package br.com.daldania.ponto.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import br.com.daldania.ponto.R;

public class TextPreference extends DialogPreference {
    private String value;
    /**
     * Captured before setValue first replaces the summary, so rebuilds start from the original
     * text.
     */
    private final CharSequence baseSummary;

    public TextPreference(Context context) {
        this(context, null);
    }

    public TextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public TextPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, defStyle);
    }

    public TextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        baseSummary = getSummary();
        // Starts empty until onSetInitialValue loads the persisted or default string.
        setValue("");
    }

    public String getValue() {
        return value;
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.pref_dialog_text;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // With no default the fallback is the empty string; a persisted string wins when present.
        String value = defaultValue == null ? "" : defaultValue.toString();
        setValue(getPersistedString(value));
    }

    public void save() {
        persistString(getValue());
    }

    public void setValue(String value) {
        this.value = value;

        StringBuilder summary = new StringBuilder();
        if (baseSummary != null && baseSummary.length() > 0)
            summary.append(baseSummary).append("\n");
        // Example: base summary "Name" and an empty value give "Name\n"; without a base summary an
        // empty value gives an empty summary.
        summary.append(value);

        setSummary(summary.toString());
    }
}

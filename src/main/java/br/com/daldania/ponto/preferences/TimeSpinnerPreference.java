/*
 * Time preference that uses the number-picker spinner layout for its dialog and never tries the
 * clock layout.
 */
package br.com.daldania.ponto.preferences;

import android.content.Context;
import android.util.AttributeSet;

import br.com.daldania.ponto.R;

public class TimeSpinnerPreference extends TimePreference {
    public TimeSpinnerPreference(Context context) {
        this(context, null);
    }

    public TimeSpinnerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public TimeSpinnerPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, defStyle);
    }

    public TimeSpinnerPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int getLayoutId() {
        // Always the same layout, with no inflation test before returning it.
        return R.layout.pref_dialog_time_spinner;
    }
}

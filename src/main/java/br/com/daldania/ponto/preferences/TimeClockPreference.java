/*
 * Time preference that chooses its dialog layout at run time. It tries to inflate the clock layout
 * and returns it if that succeeds, or the spinner layout if inflation throws.
 */
package br.com.daldania.ponto.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import br.com.daldania.ponto.R;

public class TimeClockPreference extends TimePreference {
    public TimeClockPreference(Context context) {
        this(context, null);
    }

    public TimeClockPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public TimeClockPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, defStyle);
    }

    public TimeClockPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int getLayoutId() {
        // Uses the spinner layout when the clock layout cannot be inflated
        try {
            //noinspection ConstantConditions
            LayoutInflater.from(getContext()).inflate(R.layout.pref_dialog_time_clock, null);
            return R.layout.pref_dialog_time_clock;
        } catch (Exception ignored) {
            return R.layout.pref_dialog_time_spinner;
        }
    }
}

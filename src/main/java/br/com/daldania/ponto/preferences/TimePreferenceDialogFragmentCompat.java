/*
 * Dialog fragment that edits a TimePreference through either a TimePicker widget or a pair of hour
 * and minute number pickers, whichever the inflated layout holds. Binding copies the preference's
 * hour and minute into the widgets. On confirm, the chosen time becomes an "HH:mm" string and goes
 * to the change listener before setTime and save.
 */
package br.com.daldania.ponto.preferences;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.ui.TimePicker;

public class TimePreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    private TimePreference preference;
    private TimePicker timePicker;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;

    public static TimePreferenceDialogFragmentCompat newInstance(String key) {
        TimePreferenceDialogFragmentCompat fragment = new TimePreferenceDialogFragmentCompat();
        Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The cast works for any TimePreference subclass, so the clock and spinner preferences
        // share this fragment.
        preference = (TimePreference) getPreference();

        // findViewById returns null for views absent from the layout, so the null check below
        // tells which layout is in use.
        timePicker = view.findViewById(R.id.tpkTime);
        hourPicker = view.findViewById(R.id.npkHour);
        minutePicker = view.findViewById(R.id.npkMinute);

        if (timePicker != null) {
            timePicker.setTime(preference.getHour(), preference.getMinute());
        } else {
            // Without a TimePicker the layout must contain both number pickers, or these calls
            // throw NullPointerException.
            TimePicker.init(hourPicker, minutePicker);
            hourPicker.setValue(preference.getHour());
            minutePicker.setValue(preference.getMinute());
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            String time;
            if (timePicker != null) {
                timePicker.clearFocus();
                // The widget supplies the string that is stored, without reformatting here.
                time = timePicker.getStringTime();
            } else {
                hourPicker.clearFocus();
                minutePicker.clearFocus();
                // Example: hour 9 and minute 0 give "09:00".
                time = String.format("%02d:%02d", hourPicker.getValue(), minutePicker.getValue());
            }

            // A rejected time leaves both the preference and storage unchanged.
            if (preference.callChangeListener(time)) {
                preference.setTime(time);
                preference.save();
            }
        }
    }
}

/*
 * Dialog fragment that edits a MinutePreference through a number picker from 0 to 60, shown as two
 * digits. The confirmed value passes through the change listener before being set and persisted.
 */
package br.com.daldania.ponto.preferences;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import br.com.daldania.ponto.R;

public class MinutePreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    private MinutePreference preference;
    private NumberPicker picker;

    public static MinutePreferenceDialogFragmentCompat newInstance(String key) {
        MinutePreferenceDialogFragmentCompat fragment = new MinutePreferenceDialogFragmentCompat();
        Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The cast assumes the key belongs to a MinutePreference; another type throws
        // ClassCastException.
        preference = (MinutePreference) getPreference();

        picker = view.findViewById(R.id.npkMinute);
        picker.setMinValue(0);
        // The range is inclusive, giving 61 choices; choosing 0 leads to the singular summary
        // text.
        picker.setMaxValue(60);
        picker.setFocusable(false);
        picker.setFocusableInTouchMode(false);
        // Example: value 7 is displayed as "07".
        picker.setFormatter(value -> String.format("%02d", value));
        picker.setValue(preference.getMinute());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus makes the picker commit text still being typed before getValue reads
            // it.
            picker.clearFocus();
            int minute = picker.getValue();
            // A rejected value leaves both the preference and storage unchanged.
            if (preference.callChangeListener(minute)) {
                preference.setMinute(minute);
                preference.save();
            }
        }
    }
}

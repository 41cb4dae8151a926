/*
 * Dialog fragment that edits a DayPreference through a number picker limited to 1–31 and shown as
 * two digits. The confirmed value goes to the preference only when its change listener accepts it,
 * and is then set and persisted. newInstance stores the key under ARG_KEY so the base class can
 * find the preference.
 */
package br.com.daldania.ponto.preferences;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.PreferenceDialogFragmentCompat;

import br.com.daldania.ponto.R;

public class DayPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    private DayPreference preference;
    private NumberPicker picker;

    public static DayPreferenceDialogFragmentCompat newInstance(String key) {
        DayPreferenceDialogFragmentCompat fragment = new DayPreferenceDialogFragmentCompat();
        Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The cast assumes the key belongs to a DayPreference; any other preference type throws
        // ClassCastException here.
        preference = (DayPreference) getPreference();

        picker = view.findViewById(R.id.npkDay);
        picker.setMinValue(1);
        picker.setMaxValue(31);
        picker.setFocusable(false);
        picker.setFocusableInTouchMode(false);
        // Example: value 7 is displayed as "07".
        picker.setFormatter(value -> String.format("%02d", value));
        picker.setValue(preference.getDay());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus first makes the picker commit any text still being edited before
            // getValue reads it.
            picker.clearFocus();
            int day = picker.getValue();
            // If the listener rejects the day, neither the in-memory value nor storage changes.
            if (preference.callChangeListener(day)) {
                preference.setDay(day);
                preference.save();
            }
        }
    }
}

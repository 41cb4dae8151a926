/*
 * Dialog that edits a TolerancePreference with four number pickers, an hour and a minute picker
 * for each of the two times. Binding loads the preference's current parts into the pickers. On a
 * positive close, the picker values are formatted back into "HH:MM" and passed to the change
 * listener. The preference is updated and saved only if the listener accepts both values.
 */
package br.com.daldania.ponto.preferences;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceDialogFragmentCompat;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.ui.TimePicker;

public class TolerancePreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    private TolerancePreference preference;
    private NumberPicker hourForLessPicker;
    private NumberPicker hourForMorePicker;
    private NumberPicker minuteForLessPicker;
    private NumberPicker minuteForMorePicker;

    /**
     * The key goes into the arguments under ARG_KEY so the base class can look up the preference
     * through getPreference().
     */
    public static TolerancePreferenceDialogFragmentCompat newInstance(String key) {
        final TolerancePreferenceDialogFragmentCompat fragment = new TolerancePreferenceDialogFragmentCompat();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onBindDialogView(@NonNull View view) {
        super.onBindDialogView(view);

        // Assumes the dialog is shown for a TolerancePreference; any other type throws
        // ClassCastException here.
        preference = (TolerancePreference) getPreference();

        hourForMorePicker = view.findViewById(R.id.npkHourForMore);
        minuteForMorePicker = view.findViewById(R.id.npkMinuteForMore);

        hourForLessPicker = view.findViewById(R.id.npkHourForLess);
        minuteForLessPicker = view.findViewById(R.id.npkMinuteForLess);

        // Each hour/minute pair is set up by TimePicker.init before the stored values are assigned
        // to it.
        TimePicker.init(hourForMorePicker, minuteForMorePicker);
        TimePicker.init(hourForLessPicker, minuteForLessPicker);

        hourForMorePicker.setValue(preference.getHourForMore());
        minuteForMorePicker.setValue(preference.getMinuteForMore());

        hourForLessPicker.setValue(preference.getHourForLess());
        minuteForLessPicker.setValue(preference.getMinuteForLess());
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onDialogClosed(boolean positiveResult) {
        if(positiveResult) {
            // Clearing focus commits any value still being typed into a picker's text field before
            // getValue reads it.
            hourForMorePicker.clearFocus();
            minuteForMorePicker.clearFocus();

            hourForLessPicker.clearFocus();
            minuteForLessPicker.clearFocus();

            // Zero-padded to the format the preference's getters split on, e.g. hour 1 and minute
            // 5 give "01:05".
            String timeForMore = String.format("%02d:%02d", hourForMorePicker.getValue(), minuteForMorePicker.getValue());
            String timeForLess = String.format("%02d:%02d", hourForLessPicker.getValue(), minuteForLessPicker.getValue());
            // The non-short-circuit '&' makes both listener calls run. The values are stored only
            // if both calls accept.
            if (preference.callChangeListener(timeForMore) &
                    preference.callChangeListener(timeForLess)) {
                // Each setter refreshes the summary; save() then writes both values under their
                // derived keys.
                preference.setTimeForMore(timeForMore);
                preference.setTimeForLess(timeForLess);
                preference.save();
            }
        }
    }
}

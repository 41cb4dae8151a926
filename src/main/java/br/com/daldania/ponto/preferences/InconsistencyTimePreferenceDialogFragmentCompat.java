/*
 * Dialog fragment that edits an InconsistencyTimePreference with hour and minute number pickers
 * and a spinner offering the two inconsistency choices. Binding copies the preference's hour,
 * minute and type into the widgets. On confirm it formats the pickers as "HH:mm" and takes the
 * value of the selected option. It then asks the change listener and, if accepted, sets both
 * values on the preference and saves them.
 */
package br.com.daldania.ponto.preferences;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceDialogFragmentCompat;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.ui.TimePicker;

public class InconsistencyTimePreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    private InconsistencyTimePreference preference;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private Spinner typeSpinner;

    public static InconsistencyTimePreferenceDialogFragmentCompat newInstance(String key) {
        InconsistencyTimePreferenceDialogFragmentCompat fragment = new InconsistencyTimePreferenceDialogFragmentCompat();
        Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The cast assumes the key belongs to an InconsistencyTimePreference; another type throws
        // ClassCastException.
        preference = (InconsistencyTimePreference) getPreference();

        hourPicker = view.findViewById(R.id.npkHour);
        minutePicker = view.findViewById(R.id.npkMinute);
        // TimePicker.init prepares both pickers before their values are assigned below.
        TimePicker.init(hourPicker, minutePicker);

        typeSpinner = view.findViewById(R.id.spnType);
        // The array order fixes spinner positions: INCONSISTENCY_YES at 0 and INCONSISTENCY_NO at
        // 1, each shown through Option.toString.
        ArrayAdapter<Option> typeAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, new Option[]{
                new Option(InconsistencyTimePreference.INCONSISTENCY_YES, getContext().getString(R.string.considerAsInconsistency)),
                new Option(InconsistencyTimePreference.INCONSISTENCY_NO, getContext().getString(R.string.notConsiderAsInconsistency))
        });
        typeSpinner.setAdapter(typeAdapter);

        hourPicker.setValue(preference.getHour());
        minutePicker.setValue(preference.getMinute());
        // A label-less Option is enough for lookup because Option equality compares only value; a
        // type matching neither entry, such as 0, makes getPosition return -1.
        typeSpinner.setSelection(typeAdapter.getPosition(new Option(preference.getType())));
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            hourPicker.clearFocus();
            minutePicker.clearFocus();
            typeSpinner.clearFocus();

            // Example: hour 7 and minute 5 give "07:05".
            String time = String.format("%02d:%02d", hourPicker.getValue(), minutePicker.getValue());
            int type = ((Option) typeSpinner.getSelectedItem()).value;

            // The non-short-circuit | makes both listener calls run every time, and the change is
            // applied when at least one of them returns true.
            if (preference.callChangeListener(time) | preference.callChangeListener(type)) {
                preference.setTime(time);
                preference.setType(type);
                preference.save();
            }
        }
    }

    /**
     * Spinner item pairing a type constant with its display label; equality and hash depend only
     * on value, so a one-argument instance finds the labelled item.
     */
    private class Option {
        private final int value;
        private String label;

        public Option(int value) {
            this.value = value;
        }

        public Option(int value, String label) {
            this.value = value;
            this.label = label;
        }

        @Override
        public boolean equals(Object obj) {
            // Comparing hash codes compares value, since hashCode returns it directly.
            return obj instanceof Option && obj.hashCode() == hashCode();
        }

        @Override
        public int hashCode() {
            return value;
        }

        @NonNull
        @Override
        public String toString() {
            // Instances from the one-argument constructor return null here; in this class they
            // serve only for lookup and are never shown.
            return label;
        }
    }
}

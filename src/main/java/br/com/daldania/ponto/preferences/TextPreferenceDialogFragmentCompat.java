/*
 * Dialog fragment that edits a TextPreference through an EditText. The field is filled with the
 * current value. On confirm the typed text goes to the change listener and, if accepted, is set
 * and persisted.
 */
package br.com.daldania.ponto.preferences;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceDialogFragmentCompat;

import br.com.daldania.ponto.R;

public class TextPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    private TextPreference preference;
    private EditText editText;

    public static TextPreferenceDialogFragmentCompat newInstance(String key) {
        TextPreferenceDialogFragmentCompat fragment = new TextPreferenceDialogFragmentCompat();
        Bundle bundle = new Bundle(1);
        bundle.putString(ARG_KEY, key);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The cast assumes the key belongs to a TextPreference; another type throws
        // ClassCastException.
        preference = (TextPreference) getPreference();

        editText = view.findViewById(R.id.etxValue);
        editText.setText(preference.getValue());
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            editText.clearFocus();
            // The text is taken exactly as typed, without trimming, so empty or whitespace-only
            // input is stored as is.
            String value = editText.getText().toString();
            // A rejected value leaves both the preference and storage unchanged.
            if (preference.callChangeListener(value)) {
                preference.setValue(value);
                preference.save();
            }
        }
    }
}

/*
 * Extends a list preference so that the entry value "1" also disables dependent preferences.
 * Dependents are notified again each time the stored value actually changes.
 */
package br.com.daldania.ponto.preferences;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setValue(String value) {
        // The old value must be read before the superclass stores the new one, or the comparison
        // below would see the same value twice; TextUtils.equals treats two nulls as equal, so
        // null to null sends no notice.
        String oldValue = getValue();
        super.setValue(value);
        if (!TextUtils.equals(value, oldValue))
            notifyDependencyChange(shouldDisableDependents());
    }

    @Override
    public boolean shouldDisableDependents() {
        // The superclass rule still applies, so either condition alone is enough to disable
        // dependents.
        return super.shouldDisableDependents() || "1".equals(getValue());
    }
}

/*
 * A list preference whose choices are built in the constructor from StorageUtils.getStorageList.
 * Each pair is shown as its first and second parts on two lines, and its second part alone is the
 * stored value. The first pair's value is the default.
 */
package br.com.daldania.ponto.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;

import androidx.preference.ListPreference;

import br.com.daldania.ponto.util.StorageUtils;

import java.util.List;

public class StorageListPreference extends ListPreference {

    public StorageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        List<Pair<String, String>> storageList = StorageUtils.getStorageList();
        String[] entries = new String[storageList.size()];
        String[] values = new String[storageList.size()];
        for (int i = 0; i < storageList.size(); i++) {
            // Example: a pair ("A", "/b") gives the entry "A\n/b" and the stored value "/b".
            entries[i] = storageList.get(i).first + "\n" + storageList.get(i).second;
            values[i] = storageList.get(i).second;
        }
        setEntries(entries);
        setEntryValues(values);
        // An empty storage list makes values[0] throw ArrayIndexOutOfBoundsException during
        // construction.
        setDefaultValue(values[0]);
    }
}

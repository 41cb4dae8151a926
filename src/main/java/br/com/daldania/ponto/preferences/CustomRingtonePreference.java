/*
 * Shows the title of the persisted ringtone URI as the summary, computed each time the summary is
 * asked for. Nothing stored gives the "none" text, and a URI that RingtoneManager cannot resolve
 * gives the "unknown" text.
 */
package br.com.daldania.ponto.preferences;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.preference.Preference;

import br.com.daldania.ponto.R;

public class CustomRingtonePreference extends Preference {

    public CustomRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        // With an empty-string default, a missing key and an empty stored value both lead to the
        // "none" text.
        String uriString = getPersistedString("");
        if("".equals(uriString)) {
            return getContext().getString(R.string.none);
        }

        Uri uri = Uri.parse(uriString);
        Ringtone ringtone = RingtoneManager.getRingtone(getContext(), uri);

        if (ringtone != null) {
            return ringtone.getTitle(getContext());
        }

        return getContext().getString(R.string.unknown);
    }

    public void updateSummary() {
        // Passes the freshly computed summary through setSummary, so the displayed text is
        // refreshed after the stored URI changes.
        setSummary(getSummary());
    }
}

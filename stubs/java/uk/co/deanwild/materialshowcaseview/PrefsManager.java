// Stand-in for MaterialShowcaseView, which no registry here serves: remembers, per singleUse id,
// how many steps of a showcase sequence were already shown.
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("showcase_steps", Context.MODE_PRIVATE);
    }

    static int getShownSteps(Context context, String id) {
        return id == null ? 0 : prefs(context).getInt(id, 0);
    }

    static void setShownSteps(Context context, String id, int steps) {
        if (id != null) {
            prefs(context).edit().putInt(id, steps).apply();
        }
    }

    /** Forgets every sequence, so each shows again. */
    public static void resetAll(Context context) {
        prefs(context).edit().clear().apply();
    }
}

package br.com.daldania.ponto.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the language chosen in Settings ("pt", the default, or "en") to a context.
 */
public class LocaleManager {

    /**
     * Updates the context's resources in place, so callers that ignore the result also get the
     * language, and returns a context configured for it. Settings must be initialised.
     */
    @SuppressWarnings("deprecation")
    public static Context setLocale(Context context) {
        Locale locale = new Locale(Settings.getLanguage());
        Locale.setDefault(locale);
        // The date formats keep the month and weekday names of the Locale they were built with.
        DateUtil.initFormats();

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return context.createConfigurationContext(configuration);
    }

}

/*
 * Initialises Settings with the raw base context, then attaches a locale-adjusted context so the
 * service's resources follow the app locale.
 */
package br.com.daldania.ponto.receiver;

import android.app.Service;
import android.content.Context;

import br.com.daldania.ponto.util.LocaleManager;
import br.com.daldania.ponto.util.Settings;

public abstract class BaseService extends Service {

    @Override
    protected void attachBaseContext(Context base) {
        Settings.init(base);

        super.attachBaseContext(LocaleManager.setLocale(base));
    }
}

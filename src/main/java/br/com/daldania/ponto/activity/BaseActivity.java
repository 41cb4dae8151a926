package br.com.daldania.ponto.activity;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import br.com.daldania.ponto.util.LocaleManager;

/**
 * Classe que fará parte de todas as Activites
 * 
 * Métodos comuns a todas podem ir aqui. Actions comuns, também :-)
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Wrapping the base context with LocaleManager gives every subclass the locale chosen in the
     * app for its resources.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

}

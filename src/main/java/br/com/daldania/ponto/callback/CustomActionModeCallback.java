package br.com.daldania.ponto.callback;

import android.app.Activity;
import android.os.Build;
import android.view.Menu;
import android.view.Window;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import br.com.daldania.ponto.R;

/**
 * Acertamento da System Bar quando o Action Mode entra ou sai.
 */
public abstract class CustomActionModeCallback implements ActionMode.Callback {
    private final Activity activity;

    private int previousNavigationBarColor;
    private int previousStatusBarColor;

    public CustomActionModeCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Colore so a status bar e a navigation somente ha Android LOLLIPOP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

            // Salvar a cor anterior.
            previousStatusBarColor = window.getStatusBarColor();
            previousNavigationBarColor = window.getNavigationBarColor();

            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.action_primary_dark));
            window.setNavigationBarColor(ContextCompat.getColor(activity, R.color.action_primary_dark));
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Voltar a a cor anterior da System Bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();

            window.setStatusBarColor(previousStatusBarColor);
            window.setNavigationBarColor(previousNavigationBarColor);
        }
    }
}

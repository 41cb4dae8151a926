/*
 * Builds Material alert dialogs that pause the main activity's AdMob while shown and resume it
 * when canceled or dismissed; for any other activity these hooks do nothing. create attaches the
 * three listeners to each dialog it builds.
 */
package br.com.daldania.ponto.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import br.com.daldania.ponto.activity.MainActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class CustomAlertDialogBuilder extends MaterialAlertDialogBuilder {

    private Activity activity;

    public CustomAlertDialogBuilder(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    private void onDialogShown(DialogInterface dialog) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).pauseAdMob();
        }
    }

    private void onDialogCancelled(DialogInterface dialog) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).resumeAdMob();
        }
    }

    private void onDialogDismissed(DialogInterface dialog) {
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).resumeAdMob();
        }
    }

    @Override
    public AlertDialog create() {
        // The listeners are set on the created dialog, so they replace any show, cancel or dismiss
        // listener that was given to the builder.
        AlertDialog dialog = super.create();
        dialog.setOnShowListener(dialog1 -> onDialogShown(dialog1));
        dialog.setOnCancelListener(dialog1 -> onDialogCancelled(dialog1));
        dialog.setOnDismissListener(dialog1 -> onDialogDismissed(dialog1));
        return dialog;
    }
}

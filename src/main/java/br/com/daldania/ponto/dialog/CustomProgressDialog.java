/*
 * A progress dialog that pauses the main activity's AdMob while shown and resumes it when canceled
 * or dismissed, and does nothing extra for other activities.
 */
package br.com.daldania.ponto.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import br.com.daldania.ponto.activity.MainActivity;

public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Activity activity) {
        super(activity);
        // Set in the constructor, so a caller's own setOnShowListener, setOnCancelListener or
        // setOnDismissListener replaces these hooks.
        setOnShowListener(dialog -> {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).pauseAdMob();
            }
        });
        setOnCancelListener(dialog -> {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).resumeAdMob();
            }
        });
        setOnDismissListener(dialog -> {
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).resumeAdMob();
            }
        });
    }
}

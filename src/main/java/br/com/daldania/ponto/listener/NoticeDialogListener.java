/*
 * Three callbacks for a dialog's positive, neutral and negative buttons, each receiving the
 * DialogFragment.
 */
package br.com.daldania.ponto.listener;

import androidx.fragment.app.DialogFragment;

public interface NoticeDialogListener {
    void onDialogPositiveClick(DialogFragment dialog);
    void onDialogNeutralClick(DialogFragment dialog);
    void onDialogNegativeClick(DialogFragment dialog);
}

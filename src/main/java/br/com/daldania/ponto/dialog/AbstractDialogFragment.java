/*
 * Keeps the host activity when it is a BaseActivity and resumes the main activity's AdMob whenever
 * a dialog is canceled or dismissed, before handing the event to the superclass. show first runs
 * pending fragment transactions and then adds the dialog only if it is not already added; it
 * ignores IllegalStateException in both steps.
 */
package br.com.daldania.ponto.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import br.com.daldania.ponto.activity.BaseActivity;
import br.com.daldania.ponto.activity.MainActivity;

public class AbstractDialogFragment extends DialogFragment {

    /**
     * Stays null when the host context is not a BaseActivity; subclasses call methods on it in
     * onCreateDialog.
     */
    protected BaseActivity mActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            mActivity = (BaseActivity) context;
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).resumeAdMob();
        }
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).resumeAdMob();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Running queued transactions first makes isAdded reflect a show that was just
            // requested, so a second call does not add the dialog twice.
            manager.executePendingTransactions();
        } catch (IllegalStateException e) {
            // The manager is already executing transactions; pending ones cannot be run from here.
        }
        try {
            if (!isAdded()) {
                super.show(manager, tag);
            }
        } catch (IllegalStateException e) {
            // Dialog cannot be shown in the current state; ignore.
        }
    }

}

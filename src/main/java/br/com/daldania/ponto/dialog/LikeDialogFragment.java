package br.com.daldania.ponto.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.util.ListenerCastUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Diálogo que pergunta se o usuário gosta ou não do app com botões de ação para "curtir",
 * "mais tarde" ou "não curtir".
 *
 * @see NoticeDialogListener
 */
public class LikeDialogFragment extends AbstractDialogFragment {

    /**
     * A listener passed to newInstance lives only in this field, not in the arguments. After the
     * system recreates the fragment it starts as null, and onCreate falls back to the activity.
     */
    private NoticeDialogListener listener;

    /**
     * With no listener the click only gets the builder's default dismissal.
     */
    private void notifyPositiveClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDialogPositiveClick(this);
        }
    }

    private void notifyNeutralClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDialogNeutralClick(this);
        }
    }

    private void notifyNegativeClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDialogNegativeClick(this);
        }
    }

    /**
     * Cria uma instância do diálogo e associa-a a um {@link NoticeDialogListener}.
     *
     * @param listener Associado ao objeto criado e responsável por processar as ações do diálogo.
     * @return Instância criada.
     */
    public static LikeDialogFragment newInstance(NoticeDialogListener listener) {
        LikeDialogFragment fragment = new LikeDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // An explicit listener from newInstance takes precedence. The activity is asked only when
        // none was given.
        listener = listener == null ? ListenerCastUtil.getNoticeDialogListener(mActivity) : listener;
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = mActivity.getLayoutInflater();

        MaterialAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
        builder.setTitle(R.string.like);
        // The root is null because the view has no parent until the dialog attaches it, hence the
        // InflateParams suppression.
        builder.setView(inflater.inflate(R.layout.dialog_like, null));
        // The listener receives this fragment rather than the button index, so one listener can
        // tell this dialog apart from others.
        builder.setPositiveButton(R.string.like, (dialog, which) -> notifyPositiveClick(dialog, which));
        builder.setNeutralButton(R.string.later, (dialog, which) -> notifyNeutralClick(dialog, which));
        builder.setNegativeButton(R.string.no, (dialog, which) -> notifyNegativeClick(dialog, which));

        Dialog dialog = builder.create();
        // Outside touches no longer close the dialog, but the back key still cancels it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}

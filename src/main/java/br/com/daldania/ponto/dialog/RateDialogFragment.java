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
 * Diálogo que pergunta se o usuário avaliaria ou não o app com botões de ação para "avaliar",
 * "mais tarde" ou "não avaliar".
 *
 * @see NoticeDialogListener
 */
public class RateDialogFragment extends AbstractDialogFragment {

    /**
     * This field is kept only in memory, not in the arguments. A recreated fragment starts with
     * null here, and onCreate then takes the activity as listener.
     */
    private NoticeDialogListener listener;

    /**
     * Without a listener the button only closes the dialog.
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
    public static RateDialogFragment newInstance(NoticeDialogListener listener) {
        RateDialogFragment fragment = new RateDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener given to newInstance wins. The activity is consulted only when that is
        // null.
        listener = listener == null ? ListenerCastUtil.getNoticeDialogListener(mActivity) : listener;
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = mActivity.getLayoutInflater();

        MaterialAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
        builder.setTitle(R.string.rate);
        // The root is null because the dialog attaches the view itself, hence the InflateParams
        // suppression.
        builder.setView(inflater.inflate(R.layout.dialog_rate, null));
        builder.setPositiveButton(R.string.rate, (dialog, which) -> notifyPositiveClick(dialog, which));
        builder.setNeutralButton(R.string.later, (dialog, which) -> notifyNeutralClick(dialog, which));
        builder.setNegativeButton(R.string.no, (dialog, which) -> notifyNegativeClick(dialog, which));

        Dialog dialog = builder.create();
        // Only outside touches are blocked; the back key still cancels.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}

package br.com.daldania.ponto.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.util.FileUtil;
import br.com.daldania.ponto.util.ListenerCastUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;

/**
 * Dialog that edits a file name. setFile should run before showing so the field starts with the
 * current name. After a positive click, getNewFileName holds the trimmed text.
 */
public class RenameDialogFragment extends AbstractDialogFragment {

    private NoticeDialogListener listener;
    private View dialogView;
    private EditText fileNameInput;
    /**
     * originalFile and newFileName are not stored in the arguments, so both are null after the
     * fragment is recreated. The field then shows empty text.
     */
    private File originalFile;
    private String newFileName;

    private void bindViews() {
        fileNameInput = dialogView.findViewById(R.id.etxFileName);
    }

    private void fillFileName() {
        // A null name, such as when setFile was never called, shows as an empty field.
        fileNameInput.setText(newFileName == null ? "" : newFileName);
    }

    private void savePositiveClick(DialogInterface dialog, int which) {
        fileNameInput.clearFocus();
        readFileName();
        if (listener != null) {
            listener.onDialogPositiveClick(this);
        }
    }

    private void notifyNegativeClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDialogNegativeClick(this);
        }
    }

    private void readFileName() {
        // Surrounding spaces are dropped, so a name of only spaces becomes an empty string. No
        // further check happens here.
        newFileName = fileNameInput.getText().toString().trim();
    }

    /**
     * Cria uma instância do diálogo e associa-a a um {@link NoticeDialogListener}.
     *
     * @param listener Associado ao objeto criado e responsável por processar as ações do diálogo.
     * @return Instância criada.
     */
    public static RenameDialogFragment newInstance(NoticeDialogListener listener) {
        RenameDialogFragment fragment = new RenameDialogFragment();
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Retorna o novo nome do arquivo.
     *
     * @return Nome do arquivo.
     */
    public String getNewFileName() {
        return newFileName;
    }

    /**
     * Retorna o arquivo cujo nome será corrigido.
     *
     * @return Arquivo a corrigir.
     */
    public File getOriginalFile() {
        return originalFile;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Cancelling with the back key (outside touches are disabled) closes only the dialog and
        // keeps the file's name. The Cancel button is a negative click and notifies the listener.
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        listener = listener == null ? ListenerCastUtil.getNoticeDialogListener(mActivity) : listener;
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = mActivity.getLayoutInflater();

        MaterialAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
        builder.setTitle(R.string.rename);
        dialogView = inflater.inflate(R.layout.dialog_file_name, null);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.save, (dialog, which) -> savePositiveClick(dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> notifyNegativeClick(dialog, which));

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // dialogView is already set here because DialogFragment calls onCreateDialog while
        // building the layout inflater, before onCreateView.
        bindViews();
        fillFileName();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Altera o arquivo cujo nome será corrigido.
     *
     * @param originalFile Arquivo a corrigir.
     */
    public void setFile(File originalFile) {
        this.originalFile = originalFile;
        // The current name becomes the initial text shown in the field.
        newFileName = FileUtil.getFileName(originalFile);
    }

}

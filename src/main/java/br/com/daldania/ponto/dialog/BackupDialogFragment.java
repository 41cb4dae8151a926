/*
 * Asks the user about automatic backup and passes the answer to a NoticeDialogListener as a
 * positive, neutral or negative event. Both the message and the positive label depend on
 * Settings.isAutomaticBackupEnabled: when backup is enabled they offer to connect, and when it is
 * not they offer to enable it. The negative button appears only once Settings.getBackupDialogCount
 * reaches 5. onCreateDialog inflates the layout and onCreateView then fills in its message.
 */
package br.com.daldania.ponto.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.util.ListenerCastUtil;
import br.com.daldania.ponto.util.Settings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Display fragment to ask for automatic backup settings.
 */
public class BackupDialogFragment extends AbstractDialogFragment {

    private View dialogView;
    private TextView messageView;
    private NoticeDialogListener listener;

    private void initViews() {
        messageView = dialogView.findViewById(R.id.txvMessage);
    }

    private void setMessage() {
        messageView.setText(Settings.isAutomaticBackupEnabled() ?
                R.string.backupQuestionConnect : R.string.backupQuestionEnable);
    }


    /**
     * The dialog and which arguments are unused; the listener tells the buttons apart by which
     * callback fires.
     */
    private void onPositiveClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDialogPositiveClick(this);
        }
    }

    private void onNeutralClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDialogNeutralClick(this);
        }
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDialogNegativeClick(this);
        }
    }

    /**
     * Creates new instance of this fragment.
     * @param listener listener
     * @return fragment
     */
    public static BackupDialogFragment newInstance(NoticeDialogListener listener) {
        BackupDialogFragment frag = new BackupDialogFragment();
        // Kept only in a field; a recreated fragment falls back to the activity's listener in
        // onCreate.
        frag.listener = listener;
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A listener given to newInstance takes precedence over one derived from the activity.
        listener = listener != null ?
                listener : ListenerCastUtil.getNoticeDialogListener(mActivity);
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater i = mActivity.getLayoutInflater();
        MaterialAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
        builder.setTitle(R.string.backup);
        dialogView = i.inflate(R.layout.dialog_backup, null);
        builder.setView(dialogView);
        // The label matches setMessage: connectNow when backup is already on, enableNow when it is
        // off.
        builder.setPositiveButton(Settings.isAutomaticBackupEnabled()
                ? R.string.connectNow : R.string.enableNow,
                (dialog, which) -> onPositiveClick(dialog, which));
        builder.setNeutralButton(R.string.later, (dialog, which) ->
                onNeutralClick(dialog, which));
        /* Show 'NO' button only after 5 dialogs. */
        if (Settings.getBackupDialogCount() >= 5) {
            builder.setNegativeButton(R.string.no, (dialog, which) ->
                    onNegativeClick(dialog, which));
        }
        Dialog dialog = builder.create();
        // Outside taps do not close it, so the user has to answer with a button or back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initViews();
        // Runs after onCreateDialog, so the message view already exists inside dialogView.
        setMessage();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}

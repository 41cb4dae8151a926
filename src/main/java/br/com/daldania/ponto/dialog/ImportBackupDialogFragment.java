/*
 * Asks for a backup file name, pre-filled with any name given through setFileName, and reports the
 * choice to a NoticeDialogListener. Save clears focus and stores the trimmed text, then calls
 * onDialogPositiveClick so the listener can read getFileName. Cancel and Back both lead to
 * onDialogNegativeClick. setFileName must be called before the view is created for the name to
 * appear, because fillFileName runs only from onCreateView.
 */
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
import br.com.daldania.ponto.util.ListenerCastUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ImportBackupDialogFragment extends AbstractDialogFragment {

	private View dialogView;
	private NoticeDialogListener listener;
	private EditText fileNameInput;
	/**
	 * Holds the preset name before showing and the trimmed name after Save. It is a plain field
	 * and not an argument, so it is null again after the fragment is recreated.
	 */
	private String fileName;
	
	private void bindViews() {
		this.fileNameInput = dialogView.findViewById(R.id.etxFileName);
	}
	
	private void fillFileName() {
		// A missing name leaves the field empty.
		this.fileNameInput.setText(this.fileName == null ? "" : this.fileName);
	}
	
	private void onSaveClick(DialogInterface dialog, int idx) {
		// Focus is cleared first so editing has ended before the text is read.
		this.fileNameInput.clearFocus();
		this.readFileName();
			
		if (this.listener != null)
			this.listener.onDialogPositiveClick(this);
	}
	
	private void onCancelClick(DialogInterface dialog, int idx) {
		if (this.listener != null)
			this.listener.onDialogNegativeClick(this);
	}

	private void readFileName() {
		// Trimmed, so surrounding spaces are dropped and an all-blank entry becomes an empty
		// string rather than null.
		this.fileName = this.fileNameInput.getText().toString().trim();
	}
	
	public static ImportBackupDialogFragment newInstance(NoticeDialogListener listener) {
		ImportBackupDialogFragment f = new ImportBackupDialogFragment();
		f.listener = listener;
		return f;
	}
	
	public String getFileName() {
		return this.fileName;
	}
	
	/**
	 * Back cancels the dialog (outside touches are disabled) and, like the Cancel button, hands
	 * over to onDialogNegativeClick, which closes the opened stream and the whole host activity.
	 */
	@Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // onCancelClick does not read the index passed here; only its listener call matters.
        onCancelClick(dialog, DialogInterface.BUTTON_NEGATIVE);
    }
	
	@Override
	public void onCreate(Bundle savedState) {
		// A listener passed to newInstance takes priority; otherwise the activity lookup supplies
		// it.
		this.listener = this.listener == null ? 
				ListenerCastUtil.getNoticeDialogListener(this.mActivity) :
				this.listener;
		super.onCreate(savedState);
	}

	@SuppressLint("InflateParams")
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedState) {
		LayoutInflater inflater = this.mActivity.getLayoutInflater();
		MaterialAlertDialogBuilder builder = new CustomAlertDialogBuilder(this.mActivity);

		builder.setTitle(R.string.importt);
		
		this.dialogView = inflater.inflate(R.layout.dialog_file_name, null);
		builder.setView(this.dialogView);
		
		builder.setPositiveButton(R.string.save, this::onSaveClick);
		builder.setNegativeButton(R.string.cancel, this::onCancelClick);
	
		Dialog alert = builder.create();
				
		alert.setCanceledOnTouchOutside(false);
				
		return alert;
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		// dialogView already exists here, and the input must be bound before fillFileName writes
		// into it.
		this.bindViews();
		this.fillFileName();
		return super.onCreateView(inflater, container, savedState);
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}

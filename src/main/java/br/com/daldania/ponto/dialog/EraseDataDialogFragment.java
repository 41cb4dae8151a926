/*
 * Asks the user to type a confirmation text before erasing data and hands the result to a
 * NoticeDialogListener. On Confirm the typed text is copied into the confirmation field before the
 * listener runs, so getConfirmation returns it inside onDialogPositiveClick; Cancel only notifies.
 * onCreateDialog inflates the layout, then onCreateView binds the input from it. The listener
 * comes from newInstance or from the activity via ListenerCastUtil.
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

public class EraseDataDialogFragment extends AbstractDialogFragment {

	private View dialogView;
	private NoticeDialogListener listener;
	private EditText confirmationInput;
	/**
	 * Null until Confirm is pressed, and then holds the raw text without trimming.
	 */
	private String confirmation;
	
	private void bindViews() {
		// Relies on onCreateDialog having already inflated dialogView, which DialogFragment does
		// before onCreateView.
		this.confirmationInput = dialogView.findViewById(R.id.etxConfirmation);
	}
	
	private void onConfirmClick(DialogInterface dialog, int idx) {
		// Read before notifying so that getConfirmation already holds the current text when the
		// listener calls it.
		this.readConfirmation();
			
		if (this.listener != null)
			this.listener.onDialogPositiveClick(this);
	}
	
	private void onCancelClick(DialogInterface dialog, int idx) {
		if (this.listener != null)
			this.listener.onDialogNegativeClick(this);
	}

	private void readConfirmation() {
		// Not trimmed, so leading or trailing spaces reach the caller unchanged.
		this.confirmation = this.confirmationInput.getText().toString();
	}
	
	public static EraseDataDialogFragment newInstance(NoticeDialogListener listener) {
		EraseDataDialogFragment f = new EraseDataDialogFragment();
		f.listener = listener;
		return f;
	}
	
	public String getConfirmation() {
		return this.confirmation;
	}
	
	@Override
	public void onCreate(Bundle savedState) {
		// A listener passed to newInstance takes priority; after recreation the field is null and
		// the activity lookup supplies it.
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
		
		builder.setTitle(R.string.eraseData);
		
		this.dialogView = inflater.inflate(R.layout.dialog_erase_data, null);
		builder.setView(this.dialogView);
		
		builder.setPositiveButton(R.string.confirm, this::onConfirmClick);
		builder.setNegativeButton(R.string.cancel, this::onCancelClick);
	
		Dialog alert = builder.create();
				
		alert.setCanceledOnTouchOutside(false);
				
		return alert;
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		// dialogView exists at this point because the dialog is created before the view.
		this.bindViews();
		return super.onCreateView(inflater, container, savedState);
	}
}

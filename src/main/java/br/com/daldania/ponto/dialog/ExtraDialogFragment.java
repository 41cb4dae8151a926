/*
 * Edits a SpecialCheckpoint: an all-day flag shown as the only-total checkbox, a signed amount of
 * minutes entered as sign, hours and minutes, and a description. newInstance puts the checkpoint
 * in the arguments and onCreate reads it back. onCreateDialog inflates the layout, and
 * onCreateView then binds the widgets, chains their focus and fills them from the checkpoint. On
 * Save the widget values are written into that checkpoint before the listener's positive callback,
 * while Cancel leaves it untouched.
 */
package br.com.daldania.ponto.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.util.EditTextUtil;
import br.com.daldania.ponto.util.ListenerCastUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ExtraDialogFragment extends AbstractDialogFragment {

	private View dialogView;
	private NoticeDialogListener listener;
	private SpecialCheckpoint checkpoint;
	private CheckBox onlyTotalCheckBox;
	private NumberPicker signPicker;
	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private EditText descriptionInput;

	private void bindViews() {
		this.onlyTotalCheckBox = dialogView.findViewById(R.id.chkOnlyTotal);
		this.signPicker = dialogView.findViewById(R.id.npkSignal);
		this.hourPicker = dialogView.findViewById(R.id.npkHour);
		this.minutePicker = dialogView.findViewById(R.id.npkMinute);
		this.descriptionInput = dialogView.findViewById(R.id.etxDescription);
	}

	private String readDescription() {
		return descriptionInput.getText().toString().trim();
	}

	private int readMinutes() {
		// Sign index 0 is plus and 1 is minus. For example, index 1 with 2 hours and 30 minutes
		// gives -(2*60+30) = -150.
		return (signPicker.getValue() == 0 ? 1 : -1) * (hourPicker.getValue() * 60 + minutePicker.getValue());
	}

	@SuppressLint("DefaultLocale")
	private void populateFields() {
		// Ranges are set before the values below so each setValue works within its final bounds.
		signPicker.setMinValue(0);
		signPicker.setMaxValue(1);
		// Two labels match the 0..1 range: index 0 shows plus and index 1 shows minus.
		signPicker.setDisplayedValues(new String[] { "+", "-" });

		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(999);
		// Hours go up to 999 and are shown with at least two digits, so 7 appears as 07.
		hourPicker.setFormatter(i -> String.format("%02d", i));

		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);
		minutePicker.setFormatter(i -> String.format("%02d", i));

		onlyTotalCheckBox.setChecked(this.checkpoint.isAllDay());
		// Splits the stored minutes back into picker values, mirroring readMinutes. Java division
		// truncates toward zero, so -150 gives sign 1, hours abs(-2) = 2 and minutes abs(-30) =
		// 30.
		signPicker.setValue(this.checkpoint.getMinutes() < 0 ? 1 : 0);
		hourPicker.setValue(Math.abs(this.checkpoint.getMinutes() / 60));
		minutePicker.setValue(Math.abs(this.checkpoint.getMinutes() % 60));
		descriptionInput.setText(this.checkpoint.getDescription());
	}

	private boolean readAllDay() {
		return onlyTotalCheckBox.isChecked();
	}

	private void onSaveClick(DialogInterface dialog, int idx) {
		// Clearing focus makes each picker commit any text typed into its input field before the
		// values are read.
		signPicker.clearFocus();
		hourPicker.clearFocus();
		minutePicker.clearFocus();
		this.saveCheckpoint();
		if (listener != null)
			listener.onDialogPositiveClick(this);
	}

	private void onCancelClick(DialogInterface dialog, int idx) {
		if (listener != null)
			listener.onDialogNegativeClick(this);
	}

	private void setupFocusChain() {
		// Links the pickers' inner input fields, found by the framework id numberpicker_input,
		// through EditTextUtil. The minute picker is given no next view.
		EditTextUtil.setNextFocus(mActivity, hourPicker, minutePicker, "android:id/numberpicker_input", 3);
		EditTextUtil.setNextFocus(mActivity, minutePicker, (View) null, "android:id/numberpicker_input");
	}

	private void saveCheckpoint() {
		// Writes into the checkpoint held by this fragment, which is the one read from the
		// arguments in onCreate.
		this.checkpoint.setAllDay(readAllDay());
		this.checkpoint.setMinutes(readMinutes());
		this.checkpoint.setDescription(readDescription());
	}

	public static ExtraDialogFragment newInstance(SpecialCheckpoint checkpoint, NoticeDialogListener listener) {
		ExtraDialogFragment f = new ExtraDialogFragment();
		Bundle args = new Bundle(1);
		// The checkpoint is kept as a Parcelable argument so it survives recreation. The listener
		// is only a field, so onCreate looks it up again when it is missing.
		args.putParcelable("checkpoint", checkpoint);
		f.setArguments(args);
		f.listener = listener;
		return f;
	}

	@Override
	public void onCreate(Bundle savedState) {
		// requireArguments throws if the fragment was built without arguments, so it must come
		// from newInstance.
		this.checkpoint = requireArguments().getParcelable("checkpoint");
		this.listener = this.listener == null ? ListenerCastUtil.getNoticeDialogListener(this.mActivity)
				: this.listener;
		super.onCreate(savedState);
	}

	@SuppressLint("InflateParams")
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedState) {
		LayoutInflater inflater = this.mActivity.getLayoutInflater();
		MaterialAlertDialogBuilder builder = new CustomAlertDialogBuilder(this.mActivity);

		// The title comes from the checkpoint's type rather than from a fixed string resource.
		builder.setTitle(this.checkpoint.getTypeTitle());

		this.dialogView = inflater.inflate(R.layout.dialog_extra, null);
		builder.setView(this.dialogView);

		builder.setPositiveButton(R.string.save, this::onSaveClick);
		builder.setNegativeButton(R.string.cancel, this::onCancelClick);

		Dialog alert = builder.create();

		alert.setCanceledOnTouchOutside(false);

		return alert;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		this.bindViews();
		this.setupFocusChain();
		this.populateFields();
		return super.onCreateView(inflater, container, savedState);
	}
}

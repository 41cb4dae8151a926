/*
 * Edits the time and details of a Checkpoint taken from the fragment arguments and writes the
 * edits back into that object before notifying a NoticeDialogListener. onCreate reads the type,
 * the checkpoint and finishOnCancel from the arguments. onCreateDialog inflates the layout and
 * adds the positive and Cancel buttons. onCreateView then finds the views, wires the listeners and
 * fills the views from the checkpoint, in that order. On the positive button saveCheckpoint builds
 * the date from the checkpoint's base date plus the picked hour and minute, adding one day when
 * the day-shift box is ticked, and the listener reads the result through getCheckpoint.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.ui.TimePicker;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.EditTextUtil;
import br.com.daldania.ponto.util.ListenerCastUtil;
import br.com.daldania.ponto.util.Settings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Calendar;
import java.util.Date;

public class CheckpointDialogFragment extends AbstractDialogFragment {

    /** Type definition.*/
    public enum Type { CLOCK_IN, ADD_EDIT }

    /**
     * Picks the title and positive label, and whether Settings control the NSR and description
     * fields.
     */
    private Type type;
    private View dialogView;
    /**
     * Object from the arguments; saveCheckpoint changes it in place and getCheckpoint returns it
     * to the listener.
     */
    private Checkpoint checkpoint;
    private NoticeDialogListener listener;
    private TextView dateText;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private CheckBox dayShiftCheckBox;
    private CheckBox pendingPhotoCheckBox;
    private View nsrLayout;
    private EditText nsrEdit;
    private View descriptionLayout;
    private EditText descriptionEdit;
    /**
     * Read from the arguments; when true, canceling finishes the host activity.
     */
    private boolean finishOnCancel;

    private void initViews() {
        dateText = dialogView.findViewById(R.id.txvCurrentDate);
        hourPicker = dialogView.findViewById(R.id.npkHour);
        minutePicker = dialogView.findViewById(R.id.npkMinute);
        dayShiftCheckBox = dialogView.findViewById(R.id.chkDayShift);
        pendingPhotoCheckBox = dialogView.findViewById(R.id.chkRequestPhoto);
        nsrLayout = dialogView.findViewById(R.id.layoutNSR);
        nsrEdit = dialogView.findViewById(R.id.etxNSR);
        descriptionLayout = dialogView.findViewById(R.id.layoutDescription);
        descriptionEdit = dialogView.findViewById(R.id.etxDescription);
    }

    //region Getters

    private Date getSelectedDate() {
        // Starts from the base date, not the stored date, so the day comes from the base date and
        // the time from the pickers. Example: hour 23, minute 30 with day shift ticked gives 23:30
        // on the day after the base date.
        Calendar cal = Calendar.getInstance();
        cal.setTime(checkpoint.getBaseDate());
        cal.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        cal.set(Calendar.MINUTE, minutePicker.getValue());
        if (dayShiftCheckBox.isChecked()) {
            cal.add(Calendar.DATE, 1);
        }
        return cal.getTime();
    }

    private String getDescriptionText() {
        return descriptionEdit.getText().toString().trim();
    }

    private int getNsrValue() {
        int value = 0;
        String str = nsrEdit.getText().toString().trim();
        // Empty text maps to 0, the same value fillViews shows as an empty field.
        if (str.length() > 0) {
            value = Integer.parseInt(str);
        }
        return value;
    }

    //endregion

    private void fillViews() {
        // Set up hour and minute pickers.
        TimePicker.init(hourPicker, minutePicker);
        // The displayed date comes from the stored date, while getSelectedDate and
        // onDayShiftChanged start from the base date.
        Calendar cal = Calendar.getInstance();
        cal.setTime(checkpoint.getDate());
        dateText.setText(DateUtil.format(cal.getTime(), DateUtil.CustomStyle.EEE_DDMMMYYY));
        hourPicker.setValue(cal.get(Calendar.HOUR_OF_DAY));
        minutePicker.setValue(cal.get(Calendar.MINUTE));
        dayShiftCheckBox.setChecked(checkpoint.isDayShift());
        // Only a new checkpoint with id 0 can be marked for a pending photo; for a saved one the
        // box is hidden and unchecked, so saving writes false.
        pendingPhotoCheckBox.setChecked(checkpoint.getId() == 0 && checkpoint.isPendingAddPhoto());
        pendingPhotoCheckBox.setVisibility(checkpoint.getId() != 0 ? View.GONE : View.VISIBLE);
        // An NSR of 0 or less is shown as an empty field.
        nsrEdit.setText(checkpoint.getNSR() > 0 ? String.valueOf(checkpoint.getNSR()) : "");
        descriptionEdit.setText(checkpoint.getDescription());
        // Settings decide these two fields only when clocking in; ADD_EDIT keeps the visibility
        // set in the layout.
        if (type == Type.CLOCK_IN) {
            nsrLayout.setVisibility(Settings.isRequestNSR() ? View.VISIBLE : View.GONE);
            descriptionLayout.setVisibility(Settings.isRequestDescription() ?
                    View.VISIBLE : View.GONE);
        }
    }

    //region Event handlers

    private boolean isDayShift() {
        return dayShiftCheckBox.isChecked();
    }

    private boolean isPendingAddPhoto() {
        return pendingPhotoCheckBox.isChecked();
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        // Clear focus of focusable controls.
        hourPicker.clearFocus();
        minutePicker.clearFocus();
        nsrEdit.clearFocus();
        descriptionEdit.clearFocus();
        // Save chekpoint
        saveCheckpoint();
        // Fire dialog event.
        if (listener != null) {
            // saveCheckpoint has already run, so the listener sees the updated checkpoint.
            listener.onDialogPositiveClick(this);
        }
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDialogNegativeClick(this);
        }
    }

    //endregion

    private void onDayShiftChanged(CompoundButton buttonView, boolean isChecked) {
        Calendar cal = Calendar.getInstance();
        // Only the date label follows the box here; the checkpoint itself changes only on save.
        cal.setTime(checkpoint.getBaseDate());
        if (isChecked) {
            cal.add(Calendar.DATE, 1);
        }
        dateText.setText(DateUtil.format(cal.getTime(), DateUtil.CustomStyle.EEE_DDMMMYYY));
    }

    /** Set listeners. */
    private void setListeners() {
        // Registered before fillViews calls setChecked, so filling in a day-shift checkpoint fires
        // this and moves the date label to the day after the base date.
        dayShiftCheckBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                onDayShiftChanged(buttonView, isChecked));
        // The id names the text field inside each NumberPicker. The minute picker gets null as its
        // next target, and the null cast selects the matching overload.
        EditTextUtil.setNextFocus(mActivity, hourPicker, minutePicker,
                "android:id/numberpicker_input");
        EditTextUtil.setNextFocus(mActivity, minutePicker, (View) null,
                "android:id/numberpicker_input");
    }

    private void saveCheckpoint() {
        // Each value is written into the existing checkpoint object rather than a copy made here.
        checkpoint.setDate(getSelectedDate(), false);
        checkpoint.setDayShift(isDayShift());
        checkpoint.setPendingAddPhoto(isPendingAddPhoto());
        checkpoint.setNSR(getNsrValue());
        checkpoint.setDescription(getDescriptionText());
    }

    /**
     * Static constructor.
     * @param type dialog type
     * @param checkpoint checkpoint
     * @param listener listener
     * @return fragment
     */
    public static CheckpointDialogFragment newInstance(Type type, Checkpoint checkpoint,
                                                       NoticeDialogListener listener) {
        return newInstance(type, checkpoint, false, listener);
    }

    /**
     * Static constructor.
     * @param type dialog type
     * @param checkpoint checkpoint
     * @param finishOnCancel flag indicating that activity must be finished when dialog is canceled
     * @param listener listener
     * @return fragment
     */
    public static CheckpointDialogFragment newInstance(Type type, Checkpoint checkpoint,
                                                       boolean finishOnCancel,
                                                       NoticeDialogListener listener) {
        CheckpointDialogFragment fragment = new CheckpointDialogFragment();
        // Arguments outlive recreation, so onCreate reads all three back; the type is stored by
        // its enum name, which Type.valueOf reverses.
        Bundle args = new Bundle(3);
        args.putString("type", type.toString());
        args.putParcelable("checkpoint", checkpoint);
        args.putBoolean("finishActivityOnCancel", finishOnCancel);
        fragment.setArguments(args);
        // The listener is not in the bundle; after recreation onCreate falls back to the activity.
        fragment.listener = listener;
        return fragment;
    }

    public Checkpoint getCheckpoint() {
        return checkpoint;
    }

    public Type getType() {
        return type;
    }

    /**
     * Overrides the base handler without calling it, so cancelation only finishes the activity
     * when finishOnCancel is set.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Finishes activity when dialog fragment is canceled.
        if (finishOnCancel) {
            mActivity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requireArguments throws when the fragment was created without arguments, so instances
        // are meant to come from newInstance.
        type = Type.valueOf(requireArguments().getString("type"));
        checkpoint = requireArguments().getParcelable("checkpoint");
        finishOnCancel = requireArguments().getBoolean("finishActivityOnCancel");
        // A listener passed to newInstance takes precedence over one derived from the activity.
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
        // CLOCK_IN uses the clockin title and a register button; ADD_EDIT uses checkpoint and
        // save.
        builder.setTitle(type == Type.CLOCK_IN ? R.string.clockin : R.string.checkpoint);
        // Inflate the dialog layout.
        dialogView = i.inflate(R.layout.dialog_checkpoint, null);
        builder.setView(dialogView);
        builder.setPositiveButton(type == Type.CLOCK_IN ? R.string.register : R.string.save,
                (dialog, which) -> onPositiveClick(dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) ->
                onNegativeClick(dialog, which));
        Dialog dialog = builder.create();
        // Outside taps do not close it, so edits end through Register/Save, Cancel or back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are found first, then listeners are set, then the views are filled, so the
        // day-shift listener can react while the views are being filled.
        initViews();
        setListeners();
        fillViews();
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}

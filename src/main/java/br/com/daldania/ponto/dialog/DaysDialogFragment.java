/*
 * Lets the user pick a number of days from 1 to 30 and optionally edit the description of a
 * SpecialCheckpoint, then reports a positive or negative result to a NoticeDialogListener.
 * newInstance stores the title, the initial days and the checkpoint in the arguments, and onCreate
 * reads them back. onCreateDialog inflates the layout and onCreateView then finds and sets up the
 * views. On save the picked value goes into days, which getDays returns, and the description is
 * written into the checkpoint object.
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
import android.widget.NumberPicker;

import androidx.annotation.NonNull;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.util.ListenerCastUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Display fragment for registering days of checkpoint. Description is displayed when checkpoint
 * is specified.
 */
public class DaysDialogFragment extends AbstractDialogFragment {

    private NoticeDialogListener listener;
    private View dialogView;
    private View daysView;
    private NumberPicker daysPicker;
    /**
     * The initial value from the arguments, replaced by the picker value on save; 0 or less hides
     * the picker.
     */
    private int days;
    private View descriptionView;
    private EditText descriptionEdit;
    /**
     * Null when built from a title resource; the description field is then hidden and nothing is
     * saved to it.
     */
    private SpecialCheckpoint checkpoint;
    private int titleRes;

    private void initViews() {
        daysView = dialogView.findViewById(R.id.viewDays);
        daysPicker = dialogView.findViewById(R.id.npkDays);
        descriptionView = dialogView.findViewById(R.id.viewDescription);
        descriptionEdit = dialogView.findViewById(R.id.etxDescription);
    }

    private String getDescriptionText() {
        return descriptionEdit.getText().toString().trim();
    }

    @SuppressLint("DefaultLocale")
    private void setupViews() {
        // Example: days 5 shows a picker from 1 to 30 set to 05, while days 0 hides the whole days
        // view.
        if (days > 0) {
            daysPicker.setMinValue(1);
            daysPicker.setMaxValue(30);
            // Two-digit labels, so 7 is shown as 07.
            daysPicker.setFormatter(value -> String.format("%02d", value));
            daysPicker.setValue(days);
        } else {
            daysView.setVisibility(View.GONE);
        }
        if (checkpoint != null) {
            descriptionEdit.setText(checkpoint.getDescription());
        } else {
            descriptionView.setVisibility(View.GONE);
        }
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        // Clear focus of the picker before reading its value.
        daysPicker.clearFocus();
        days = daysPicker.getValue();
        saveDescription();
        if (listener != null) {
            listener.onDialogPositiveClick(this);
        }
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDialogNegativeClick(this);
        }
    }

    private void saveDescription() {
        // Skipped when the fragment was built without a checkpoint.
        if (checkpoint != null) {
            checkpoint.setDescription(getDescriptionText());
        }
    }

    /**
     * Static constructor.
     * @param titleRes string dependent title res
     * @param days initial days
     * @param listener listener
     * @return fragment
     */
    public static DaysDialogFragment newInstance(int titleRes, int days, NoticeDialogListener listener) {
        DaysDialogFragment fragment = new DaysDialogFragment();
        Bundle args = new Bundle(3);
        args.putInt("title", titleRes);
        args.putInt("days", days);
        // A null checkpoint is stored, so onCreate reads null and the description view is hidden.
        args.putParcelable("checkpoint", null);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    /**
     * Static constructor.
     * @param checkpoint checkpoint
     * @param days initial days
     * @param listener listener
     * @return fragment
     */
    public static DaysDialogFragment newInstance(SpecialCheckpoint checkpoint, int days,
                                                 NoticeDialogListener listener) {
        DaysDialogFragment fragment = new DaysDialogFragment();
        Bundle args = new Bundle(3);
        // The title comes from the checkpoint's own type title resource.
        args.putInt("title", checkpoint.getTypeTitle());
        args.putInt("days", days);
        args.putParcelable("checkpoint", checkpoint);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    public int getDays() {
        return days;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // State is rebuilt from the unchanged arguments, so a recreated fragment starts again from
        // the initial days, not from a value picked earlier.
        titleRes = requireArguments().getInt("title");
        days = requireArguments().getInt("days");
        checkpoint = requireArguments().getParcelable("checkpoint");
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
        builder.setTitle(titleRes);
        // Inflate the dialog layout.
        dialogView = i.inflate(R.layout.dialog_days, null);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.save, (dialog, which) ->
                onPositiveClick(dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) ->
                onNegativeClick(dialog, which));
        Dialog dialog = builder.create();
        // Outside taps do not close it, so it ends through Save, Cancel or back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initViews();
        // Runs after onCreateDialog, so the views already exist inside dialogView.
        setupViews();
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}

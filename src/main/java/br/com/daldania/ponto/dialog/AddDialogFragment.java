/*
 * Shows a dialog with six buttons for choosing what kind of entry to add, stores the choice as a
 * Type and reports it through a NoticeDialogListener. onCreateDialog inflates the layout and
 * builds the dialog. onCreateView then looks up the buttons in that layout and routes them to
 * onClick, so it depends on the dialog already existing. A click records selectedType, cancels the
 * dialog and calls onDialogPositiveClick with this fragment, and the listener then reads
 * getSelectedType.
 */
package br.com.daldania.ponto.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.util.ListenerCastUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Displays on screen a dialog fragment with checkpoint options.
 */
public class AddDialogFragment extends AbstractDialogFragment
        implements View.OnClickListener {

    /** Type definition of buttons.*/
    public enum Type { CHECKPOINT, ABSENSE, OFF_WORK, HOLIDAY, VACATION, EXTRA}

    private View dialogView;
    private NoticeDialogListener listener;
    private View checkpointButton;
    private View absenceButton;
    private View offWorkButton;
    private View holidayButton;
    private View vacationButton;
    private View extraButton;
    private Dialog dialog;
    /**
     * Null until a button is clicked; the neutral Cancel button leaves it unchanged.
     */
    private Type selectedType;

    private void initViews() {
        checkpointButton = dialogView.findViewById(R.id.btnCheckpoint);
        absenceButton = dialogView.findViewById(R.id.btnAbsence);
        offWorkButton = dialogView.findViewById(R.id.btnOffWork);
        holidayButton = dialogView.findViewById(R.id.btnHoliday);
        vacationButton = dialogView.findViewById(R.id.btnVacation);
        extraButton = dialogView.findViewById(R.id.btnExtra);
    }

    private void setClickListeners() {
        checkpointButton.setOnClickListener(this);
        absenceButton.setOnClickListener(this);
        offWorkButton.setOnClickListener(this);
        holidayButton.setOnClickListener(this);
        vacationButton.setOnClickListener(this);
        extraButton.setOnClickListener(this);
    }

    /**
     * Static constructor.
     * @return fragment
     */
    public static AddDialogFragment newInstance(NoticeDialogListener listener) {
        AddDialogFragment fragment = new AddDialogFragment();
        // The listener lives only in a field, not in arguments, so a fragment recreated by the
        // system gets one again from the activity in onCreate.
        fragment.listener = listener;
        return fragment;
    }

    public Type getSelectedType() {
        return selectedType;
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity against the views found in initViews; an unmatched view
        // keeps the previous selectedType but still cancels the dialog and fires the event.
        if (v == checkpointButton) {
            selectedType = Type.CHECKPOINT;
        } else if (v == absenceButton) {
            selectedType = Type.ABSENSE;
        } else if (v == offWorkButton) {
            selectedType = Type.OFF_WORK;
        } else if (v == holidayButton) {
            selectedType = Type.HOLIDAY;
        } else if (v == vacationButton) {
            selectedType = Type.VACATION;
        } else if (v == extraButton) {
            selectedType = Type.EXTRA;
        }
        // Dismiss dialog.
        dialog.cancel();
        // Fire dialog event.
        if (listener != null) {
            // The listener receives the fragment itself and reads getSelectedType to learn which
            // button was pressed.
            listener.onDialogPositiveClick(this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A listener passed to newInstance wins; otherwise one is derived from the activity, which
        // onAttach has already stored because attaching precedes creation.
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
        builder.setTitle(R.string.questionWhatDoYouWantToAdd);
        // The null parent is allowed because the builder supplies the container; the view is kept
        // so onCreateView can find the buttons in it.
        dialogView = i.inflate(R.layout.dialog_add, null);
        builder.setView(dialogView);
        builder.setNeutralButton(R.string.cancel, null);
        dialog = builder.create();
        // Outside taps do not close it, so it closes only through a button or back.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In a DialogFragment, onCreateDialog runs before onCreateView, so dialogView is already
        // inflated here.
        initViews();
        setClickListeners();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}

/*
 * Edits a SpecialCheckpoint in a dialog. The checkpoint arrives as a Parcelable argument and is
 * read in onCreate, and its fields seed the checkboxes, time, days and description views when
 * onCreateView binds them. Each change to the all-day or justified checkbox runs updateTimeState,
 * which enables or dims the time field and rewrites the time and days labels. The time and days
 * pickers update the hours, minutes and days fields and refresh the same labels. On Save,
 * applyChanges writes the view state back into the checkpoint before the listener is notified;
 * Cancel only notifies the listener.
 */
package br.com.daldania.ponto.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.util.ListenerCastUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class SpecialCheckpointDialogFragment extends AbstractDialogFragment
        implements CompoundButton.OnCheckedChangeListener {

    /**
     * Read from the arguments in onCreate and written back by applyChanges only when Save is
     * pressed.
     */
    private SpecialCheckpoint checkpoint;
    private NoticeDialogListener listener;
    private View dialogView;
    private CheckBox allDayCheck;
    private CheckBox justifiedCheck;
    private CheckBox requestPhotoCheck;
    private EditText timeInput;
    private EditText daysInput;
    private EditText descriptionInput;
    private View daysLayout;
    /**
     * Hours and minutes shown in the time field, kept non-negative; the sign of the stored minutes
     * is dropped on load and rebuilt from the type in computeMinutes.
     */
    private int hours;
    private int minutes;
    /**
     * Number of days in the checkpoint period; it starts at 1 and only the days picker changes it.
     */
    private int days;

    private void bindViews() {
        allDayCheck = dialogView.findViewById(R.id.chkAllDay);
        justifiedCheck = dialogView.findViewById(R.id.chkJustified);
        requestPhotoCheck = dialogView.findViewById(R.id.chkRequestPhoto);
        timeInput = dialogView.findViewById(R.id.etxTime);
        daysInput = dialogView.findViewById(R.id.etxDays);
        descriptionInput = dialogView.findViewById(R.id.etxDescription);
        daysLayout = dialogView.findViewById(R.id.layoutDays);
    }

    private String readDescription() {
        return descriptionInput.getText().toString().trim();
    }

    /**
     * Builds a minute total from the hours and minutes fields. The sign is -1 only for
     * UNJUSTIFIED_ABSENCE, and it multiplies just the hours term; for another type, 1 hour and 15
     * minutes gives 1*1*60+15 = 75.
     */
    private int computeMinutes() {
        int signal = checkpoint.getType() != SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE ? 1 : -1;
        return signal * hours * 60 + minutes;
    }

    /**
     * Both absence types share the generic absence title because the justified checkbox lets the
     * user switch between them.
     */
    private int getTitleId() {
        return !isJustifiableType() ? checkpoint.getTypeTitle() : R.string.absence;
    }

    private void populateViews() {
        allDayCheck.setChecked(checkpoint.isAllDay());
        // The justified checkbox, which picks between the two absence types, and the photo option
        // appear only for absence types; the photo option also needs an id of 0.
        justifiedCheck.setVisibility(isJustifiableType() ? View.VISIBLE : View.GONE);
        justifiedCheck.setChecked(checkpoint.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE);
        requestPhotoCheck.setVisibility(checkpoint.getId() == 0 && isJustifiableType() ?
                View.VISIBLE : View.GONE);
        requestPhotoCheck.setChecked(checkpoint.isPendingAddPhoto());
        // Splits the stored total into positive parts; a stored -150 gives -150/60 = -2 and
        // -150%60 = -30, which are shown as 02:30.
        hours = Math.abs(checkpoint.getMinutes() / 60);
        minutes = Math.abs(checkpoint.getMinutes() % 60);
        days = 1;
        // The days row is shown, like the photo option, only when the checkpoint id is 0.
        daysLayout.setVisibility(checkpoint.getId() == 0 ? View.VISIBLE : View.GONE);
        descriptionInput.setText(checkpoint.getDescription());
        // Runs last because it reads the checkbox states set above.
        updateTimeState();
    }

    // Tipos 1 (ausência justificada) e 2 (ausência não justificada)
    private boolean isJustifiableType() {
        return checkpoint.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE ||
                checkpoint.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE;
    }

    private boolean isAllDay() {
        return allDayCheck.isChecked();
    }

    private boolean isJustified() {
        return justifiedCheck.isChecked();
    }

    private boolean isPhotoRequested() {
        return requestPhotoCheck.isChecked();
    }

    private boolean isTimeEnabled() {
        // Time is editable unless the checkpoint is all day; for absence types it is editable only
        // when marked justified, and an unjustified absence shows the partial label instead.
        return !isAllDay() && (!isJustifiableType() || isJustified());
    }

    private void onTimeSet(TimePicker timePicker, int hours, int minutes) {
        this.hours = hours;
        this.minutes = minutes;
        updateTimeText();
    }

    /**
     * Cria uma instância do diálogo e associa-a a um {@link SpecialCheckpoint} e um
     * {@link NoticeDialogListener}.
     *
     * @param checkpoint O checkpoint associado ao diálogo.
     * @param listener   Associado ao objeto criado e responsável por processar as ações do diálogo.
     * @return Instância criada.
     */
    public static SpecialCheckpointDialogFragment newInstance(SpecialCheckpoint checkpoint,
                                                              NoticeDialogListener listener) {
        SpecialCheckpointDialogFragment fragment = new SpecialCheckpointDialogFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("checkpoint", checkpoint);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    private void savePositiveClick(DialogInterface dialog, int which) {
        applyChanges();
        if (listener != null) {
            listener.onDialogPositiveClick(this);
        }
    }

    private void notifyNegativeClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDialogNegativeClick(this);
        }
    }

    private void showTimePicker(View v) {
        // Opens in 24-hour mode, preset to the current hours and minutes; the callback stores the
        // picked values and refreshes the labels.
        new TimePickerDialog(mActivity, (view, hours, minutes) ->
                onTimeSet(view, hours, minutes), hours, minutes, true).show();
    }

    private void showDaysPicker(View v) {
        // The days dialog starts from the current count; only its positive button changes days,
        // while neutral and negative leave the count as it was.
        DaysDialogFragment.newInstance(R.string.repeatBy, days, new NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                days = ((DaysDialogFragment) dialog).getDays();
                updateTimeText();
            }

            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                // Nothing to do
            }

            @Override
            public void onDialogNeutralClick(DialogFragment dialog) {
                // Nothing to do
            }
        }).show(mActivity.getSupportFragmentManager(), "DaysDialogFragment");
    }

    private void updateTimeState() {
        boolean enable = isTimeEnabled();
        timeInput.setEnabled(enable);
        // Also halves the field's opacity so that the disabled state can be seen.
        timeInput.setAlpha(enable ? 1.0f : 0.5f);
        updateTimeText();
    }

    private void setListeners() {

        allDayCheck.setOnCheckedChangeListener(this);
        justifiedCheck.setOnCheckedChangeListener(this);
        timeInput.setOnClickListener(v -> showTimePicker(v));
        daysInput.setOnClickListener(v -> showDaysPicker(v));

    }

    private void applyChanges() {
        if (isJustifiableType()) {
            // The type is set before the minutes so that computeMinutes, which reads the type,
            // sees the absence kind the user chose.
            checkpoint.setType(isJustified() ? SpecialCheckpoint.Type.JUSTIFIED_ABSENCE : SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE);
            checkpoint.setPendingAddPhoto(isPhotoRequested());
        }
        checkpoint.setAllDay(isAllDay());
        // Zero is stored whenever the time field is disabled, which happens for all-day
        // checkpoints and for unjustified absences.
        checkpoint.setMinutes(isTimeEnabled() ? computeMinutes() : 0);
        checkpoint.setDescription(readDescription());
    }

    @SuppressLint("DefaultLocale")
    private void updateTimeText() {
        // An enabled field shows HH:mm, so 8 and 5 become 08:05. A disabled field shows the
        // all-day or the partial text, and these two cases cover every way isTimeEnabled returns
        // false.
        if (timeInput.isEnabled()) {
            timeInput.setText(String.format("%02d:%02d", hours, minutes));
        } else if (isAllDay()) {
            timeInput.setText(getString(R.string.allDay).toLowerCase());
        } else if (isJustifiableType() && !isJustified()) {
            timeInput.setText(getString(R.string.partial).toLowerCase());
        }
        // The label uses the fixed single-day text for a count of 1 and the formatted text with
        // the count otherwise.
        if (days == 1) {
            daysInput.setText(R.string.onlyOneDay);
        } else {
            daysInput.setText(getString(R.string.someDays, days));
        }
    }

    /**
     * Retorna a quantidade de dias do período associado ao checkpoint.
     *
     * @return Quantidade de dias do período.
     */
    public int getDays() {
        return days;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateTimeState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The checkpoint is read before super.onCreate. If the listener was not set, as after the
        // fragment is recreated without newInstance, it is looked up from mActivity.
        checkpoint = requireArguments().getParcelable("checkpoint");
        listener = listener == null ? ListenerCastUtil.getNoticeDialogListener(mActivity) : listener;
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = mActivity.getLayoutInflater();

        MaterialAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
        // dialogView is inflated here because the framework builds the dialog before it calls
        // onCreateView, which finds views inside it.
        builder.setTitle(getTitleId());
        dialogView = inflater.inflate(R.layout.dialog_special_checkpoint, null);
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

        // Views are bound first, and listeners are attached before populateViews sets the checked
        // states, so those initial changes also run updateTimeState.
        bindViews();
        setListeners();
        populateViews();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

}

/*
 * Shows one checkbox for each special checkpoint type and turns the user's choice into a list of
 * type values. The initial list arrives as a Serializable argument and is read in onCreate.
 * onCreateDialog inflates the layout, and onCreateView then binds the checkboxes and checks those
 * whose type is in the list. Pressing Filter rebuilds that same list from the checkboxes before
 * notifying the listener, while Cancel notifies the listener without touching the list.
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

import androidx.annotation.NonNull;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.util.ImageViewUtil;
import br.com.daldania.ponto.util.ListenerCastUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public class SpecialFilterDialogFragment extends AbstractDialogFragment {

    private NoticeDialogListener listener;
    /**
     * Holds type constants and must not be null, because populateCheckBoxes and
     * collectSelectedTypes use it directly. After Filter it holds exactly the checked types.
     */
    private ArrayList<Integer> selectedTypes;
    private CheckBox justifiedAbsenceCheck;
    private CheckBox unjustifiedAbsenceCheck;
    private CheckBox offWorkCheck;
    private CheckBox holidayCheck;
    private CheckBox vacationCheck;
    private CheckBox extraCheck;
    private CheckBox resetBalanceCheck;
    private View dialogView;

    private void bindViews() {
        justifiedAbsenceCheck = dialogView.findViewById(R.id.chkJustifiedAbsence);
        unjustifiedAbsenceCheck = dialogView.findViewById(R.id.chkUnjustifiedAbsence);
        offWorkCheck = dialogView.findViewById(R.id.chkOffWork);
        holidayCheck = dialogView.findViewById(R.id.chkHoliday);
        vacationCheck = dialogView.findViewById(R.id.chkVacation);
        extraCheck = dialogView.findViewById(R.id.chkExtra);
        resetBalanceCheck = dialogView.findViewById(R.id.chkResetTotalBalance);
    }

    /**
     * Each checkbox first gets its type's icon through ImageViewUtil and is then checked when its
     * type is in selectedTypes. Types in the list that have no checkbox are ignored here and
     * dropped when Filter rebuilds the list.
     */
    private void populateCheckBoxes() {
        ImageViewUtil.setCompoundDrawables(mActivity, justifiedAbsenceCheck, R.drawable.ic_menu_absence_justified, 0, 0, 0);
        ImageViewUtil.setCompoundDrawables(mActivity, unjustifiedAbsenceCheck, R.drawable.ic_menu_absence_unjustified, 0, 0, 0);
        ImageViewUtil.setCompoundDrawables(mActivity, offWorkCheck, R.drawable.ic_menu_off_work, 0, 0, 0);
        ImageViewUtil.setCompoundDrawables(mActivity, holidayCheck, R.drawable.ic_menu_holiday, 0, 0, 0);
        ImageViewUtil.setCompoundDrawables(mActivity, vacationCheck, R.drawable.ic_menu_vacation, 0, 0, 0);
        ImageViewUtil.setCompoundDrawables(mActivity, extraCheck, R.drawable.ic_menu_extra, 0, 0, 0);
        ImageViewUtil.setCompoundDrawables(mActivity, resetBalanceCheck, R.drawable.ic_menu_reset_total_balance, 0, 0, 0);
        justifiedAbsenceCheck.setChecked(selectedTypes.contains(SpecialCheckpoint.Type.JUSTIFIED_ABSENCE));
        unjustifiedAbsenceCheck.setChecked(selectedTypes.contains(SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE));
        offWorkCheck.setChecked(selectedTypes.contains(SpecialCheckpoint.Type.OFF_WORK));
        holidayCheck.setChecked(selectedTypes.contains(SpecialCheckpoint.Type.HOLIDAY));
        vacationCheck.setChecked(selectedTypes.contains(SpecialCheckpoint.Type.VACATION));
        extraCheck.setChecked(selectedTypes.contains(SpecialCheckpoint.Type.EXTRA));
        resetBalanceCheck.setChecked(selectedTypes.contains(SpecialCheckpoint.Type.RESET_TOTAL_BALANCE));
    }

    /**
     * The list is rebuilt before the listener is called, so it is already up to date during the
     * callback.
     */
    private void savePositiveClick(DialogInterface dialog, int which) {
        collectSelectedTypes();
        if (listener != null) {
            listener.onDialogPositiveClick(this);
        }
    }

    private void notifyNegativeClick(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onDialogNegativeClick(this);
        }
    }

    /**
     * Clears and refills the list in place in a fixed checkbox order, so no type appears twice.
     * With justified absence and holiday checked, the list becomes JUSTIFIED_ABSENCE then HOLIDAY,
     * whatever its order was before; with nothing checked, it ends up empty.
     */
    private void collectSelectedTypes() {
        selectedTypes.clear();
        if (justifiedAbsenceCheck.isChecked()) {
            selectedTypes.add(SpecialCheckpoint.Type.JUSTIFIED_ABSENCE);
        }
        if (unjustifiedAbsenceCheck.isChecked()) {
            selectedTypes.add(SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE);
        }
        if (offWorkCheck.isChecked()) {
            selectedTypes.add(SpecialCheckpoint.Type.OFF_WORK);
        }
        if (holidayCheck.isChecked()) {
            selectedTypes.add(SpecialCheckpoint.Type.HOLIDAY);
        }
        if (vacationCheck.isChecked()) {
            selectedTypes.add(SpecialCheckpoint.Type.VACATION);
        }
        if (extraCheck.isChecked()) {
            selectedTypes.add(SpecialCheckpoint.Type.EXTRA);
        }
        if (resetBalanceCheck.isChecked()) {
            selectedTypes.add(SpecialCheckpoint.Type.RESET_TOTAL_BALANCE);
        }
    }

    /**
     * Cria uma instância do diálogo e associa-a a um {@link NoticeDialogListener}.
     *
     * @param types    Os tipos de checkpoints iniciais do filtro.
     * @param listener Associado ao objeto criado e responsável por processar as ações do diálogo.
     * @return Instância criada.
     */
    public static SpecialFilterDialogFragment newInstance(ArrayList<Integer> types, NoticeDialogListener listener) {
        SpecialFilterDialogFragment fragment = new SpecialFilterDialogFragment();
        Bundle args = new Bundle(1);
        // The list is stored as a Serializable, which ArrayList is, so it stays in the arguments
        // when the fragment is recreated, unlike the listener field.
        args.putSerializable("types", types);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast is unchecked because the Bundle returns a plain Serializable. A listener that
        // is missing after recreation is looked up from mActivity.
        selectedTypes = (ArrayList<Integer>) requireArguments().getSerializable("types");
        listener = listener == null ? ListenerCastUtil.getNoticeDialogListener(mActivity) : listener;
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = mActivity.getLayoutInflater();

        MaterialAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
        builder.setTitle(R.string.filter);
        // dialogView must be inflated here because onCreateView, which the framework calls after
        // the dialog is built, binds the checkboxes from it.
        dialogView = inflater.inflate(R.layout.dialog_special_filter, null);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.filter, (dialog, which) -> savePositiveClick(dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> notifyNegativeClick(dialog, which));

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Binding must come first because populateCheckBoxes reads and sets the bound checkboxes.
        bindViews();
        populateCheckBoxes();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

}

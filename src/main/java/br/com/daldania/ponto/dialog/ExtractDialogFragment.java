/*
 * Collects the options for generating an extract: a date range, a header text and which columns to
 * show. The range starts as the current month from MonthDAO and changes through DatePickerDialogs
 * opened by tapping the two date fields. The header and hidden-column choices are read from
 * Settings on opening and written back to Settings: the header on Generate, the columns whenever
 * getHiddenColumns is called. The listener receives the fragment itself and can read getFrom,
 * getTo and getHiddenColumns from it.
 */
package br.com.daldania.ponto.dialog;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.annotation.NonNull;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.dao.MonthDAO;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.ListenerCastUtil;
import br.com.daldania.ponto.util.Settings;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ExtractDialogFragment extends AbstractDialogFragment {

    private View dialogView;
    private NoticeDialogListener listener;
    /**
     * fromInput and toInput show the formatted range and open a date picker when tapped, while
     * headerInput is saved on Generate.
     */
    private EditText fromInput, toInput, headerInput;
    private CheckBox
            dayWorkedCheckBox,
            periodWorkedCheckBox,
            dayBalanceCheckBox,
            periodBalanceCheckBox,
            monthBalanceCheckBox,
            totalBalanceCheckBox,
            descriptionsCheckBox;

    /**
     * Kept so that from is not after to: each date callback moves the other end when a pick would
     * break that order.
     */
    private Calendar from, to;

    private void bindViews() {
        this.fromInput = dialogView.findViewById(R.id.etxFrom);
        this.toInput = dialogView.findViewById(R.id.etxTo);
        this.headerInput = dialogView.findViewById(R.id.etxHeader);
        this.dayWorkedCheckBox = dialogView.findViewById(R.id.chkDayWorked);
        this.periodWorkedCheckBox = dialogView.findViewById(R.id.chkPeriodWorked);
        this.dayBalanceCheckBox = dialogView.findViewById(R.id.chkDayBalance);
        this.periodBalanceCheckBox = dialogView.findViewById(R.id.chkPeriodBalance);
        this.monthBalanceCheckBox = dialogView.findViewById(R.id.chkMonthBalance);
        this.totalBalanceCheckBox = dialogView.findViewById(R.id.chkTotalBalance);
        this.descriptionsCheckBox = dialogView.findViewById(R.id.chkDescriptions);
    }

    private void initDefaults() {
        Calendar now = Calendar.getInstance();
        // The default range runs from the first to the last day of the month containing now.
        this.from = MonthDAO.getMonthStart(now.getTime());
        this.to = MonthDAO.getMonthEnd(now.getTime());
        this.updateDateFields();
        this.headerInput.setText(Settings.getExtractHeader());
        // The stored value is a run of tokens #01 to #07, one for each unchecked column, in the
        // format getHiddenColumns writes; contains finds each token anywhere in it. An empty value
        // leaves every box as the layout set it.
        String hiddenColumns = Settings.getExtractHiddenColumns();
        if (!hiddenColumns.equals("")) {
            if (hiddenColumns.contains("#01")) {
                this.dayWorkedCheckBox.setChecked(false);
            }
            if (hiddenColumns.contains("#02")) {
                this.periodWorkedCheckBox.setChecked(false);
            }
            if (hiddenColumns.contains("#03")) {
                this.dayBalanceCheckBox.setChecked(false);
            }
            if (hiddenColumns.contains("#04")) {
                this.periodBalanceCheckBox.setChecked(false);
            }
            if (hiddenColumns.contains("#05")) {
                this.monthBalanceCheckBox.setChecked(false);
            }
            if (hiddenColumns.contains("#06")) {
                this.totalBalanceCheckBox.setChecked(false);
            }
            if (hiddenColumns.contains("#07")) {
                this.descriptionsCheckBox.setChecked(false);
            }
        }
    }

    /**
     * DatePickerDialog reports a zero-based month, the same base Calendar.MONTH uses, so it is set
     * directly.
     */
    private void onFromDateSet(DatePicker view, int year, int month, int day) {
        this.from.set(Calendar.YEAR, year);
        this.from.set(Calendar.MONTH, month);
        this.from.set(Calendar.DAY_OF_MONTH, day);
        // If the new start passes the end, the end becomes one month after the start minus one
        // day. For example, a start on the 20th with an end on the 10th moves the end to the 19th
        // of the next month.
        if (this.from.after(this.to)) {
            this.to.setTime(this.from.getTime());
            this.to.add(Calendar.MONTH, 1);
            this.to.add(Calendar.DAY_OF_MONTH, -1);
        }
        this.updateDateFields();
    }

    private void onToDateSet(DatePicker view, int year, int month, int day) {
        this.to.set(Calendar.YEAR, year);
        this.to.set(Calendar.MONTH, month);
        this.to.set(Calendar.DAY_OF_MONTH, day);
        // Mirror of onFromDateSet: an end on the 5th before a start on the 10th moves the start to
        // the 6th of the previous month.
        if (this.to.before(this.from)) {
            this.from.setTime(this.to.getTime());
            this.from.add(Calendar.MONTH, -1);
            this.from.add(Calendar.DAY_OF_MONTH, 1);
        }
        this.updateDateFields();
    }

    private void onGenerateClick(DialogInterface dialog, int idx) {
        // The header is saved before notifying, so Settings already holds the trimmed text when
        // the listener runs.
        Settings.setExtractHeader(this.headerInput.getText().toString().trim());

        if (this.listener != null)
            this.listener.onDialogPositiveClick(this);
    }

    private void onCancelClick(DialogInterface dialog, int idx) {
        if (this.listener != null)
            this.listener.onDialogNegativeClick(this);
    }

    private void showFromPicker(View view) {
        // Opens on the current start date. The pick goes through onFromDateSet, which keeps the
        // range ordered and refreshes both fields.
        new DatePickerDialog(
                this.mActivity,
                (v, y, m, d) -> this.onFromDateSet(v, y, m, d),
                this.from.get(Calendar.YEAR),
                this.from.get(Calendar.MONTH),
                this.from.get(Calendar.DAY_OF_MONTH))
                .show();
    }

    private void showToPicker(View view) {
        // Opens on the current end date and reports through onToDateSet.
        new DatePickerDialog(
                this.mActivity,
                (v, y, m, d) -> this.onToDateSet(v, y, m, d),
                this.to.get(Calendar.YEAR),
                this.to.get(Calendar.MONTH),
                this.to.get(Calendar.DAY_OF_MONTH))
                .show();
    }

    public static ExtractDialogFragment newInstance(NoticeDialogListener listener) {
        ExtractDialogFragment f = new ExtractDialogFragment();
        f.listener = listener;
        return f;
    }

    private void bindListeners() {
        this.fromInput.setOnClickListener(this::showFromPicker);
        this.toInput.setOnClickListener(this::showToPicker);
    }

    private void updateDateFields() {
        this.fromInput.setText(DateUtil.format(this.from.getTime(),
                DateUtil.CustomStyle.EEE_DDMMMYYY));
        this.toInput.setText(DateUtil.format(this.to.getTime(),
                DateUtil.CustomStyle.EEE_DDMMMYYY));
    }

    /**
     * Calendar.getTime returns a new Date, so callers cannot shift the range through the returned
     * value.
     */
    public Date getFrom() {
        return this.from.getTime();
    }

    /**
     * Builds two results in one pass over the checkboxes. The list holds column indexes 4 to 9 for
     * the first six boxes that are unchecked, and the token string is saved to Settings for the
     * next opening. The descriptions box adds #07 to the string only, with no index. For example,
     * unchecking day balance and descriptions stores #03#07 and returns [6]. Every call writes
     * Settings.
     */
    public List<Integer> getHiddenColumns() {
        List<Integer> hiddenColumns = new ArrayList<>();
        StringBuilder hiddenColumnsBuilder = new StringBuilder();
        if (!dayWorkedCheckBox.isChecked()) {
            hiddenColumnsBuilder.append("#01");
            hiddenColumns.add(4);
        }
        if (!periodWorkedCheckBox.isChecked()) {
            hiddenColumnsBuilder.append("#02");
            hiddenColumns.add(5);
        }
        if (!dayBalanceCheckBox.isChecked()) {
            hiddenColumnsBuilder.append("#03");
            hiddenColumns.add(6);
        }
        if (!periodBalanceCheckBox.isChecked()) {
            hiddenColumnsBuilder.append("#04");
            hiddenColumns.add(7);
        }
        if (!monthBalanceCheckBox.isChecked()) {
            hiddenColumnsBuilder.append("#05");
            hiddenColumns.add(8);
        }
        if (!totalBalanceCheckBox.isChecked()) {
            hiddenColumnsBuilder.append("#06");
            hiddenColumns.add(9);
        }
        if (!descriptionsCheckBox.isChecked()) {
            hiddenColumnsBuilder.append("#07");
        }
        Settings.setExtractHiddenColumns(hiddenColumnsBuilder.toString());
        return hiddenColumns;
    }

    public Date getTo() {
        return this.to.getTime();
    }

    @Override
    public void onCreate(Bundle savedState) {
        // A listener passed to newInstance wins; otherwise it is looked up from the activity, as
        // after recreation.
        this.listener = this.listener == null ? ListenerCastUtil
                .getNoticeDialogListener(this.mActivity) : this.listener;
        super.onCreate(savedState);
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        LayoutInflater inflater = this.mActivity.getLayoutInflater();
        MaterialAlertDialogBuilder builder = new CustomAlertDialogBuilder(
                this.mActivity);

        builder.setTitle(R.string.generateExtract);

        this.dialogView = inflater.inflate(R.layout.dialog_extract, null);
        builder.setView(this.dialogView);

        builder.setPositiveButton(R.string.generate, this::onGenerateClick);
        builder.setNegativeButton(R.string.cancel, this::onCancelClick);

        Dialog alert = builder.create();

        alert.setCanceledOnTouchOutside(false);

        return alert;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedState) {
        // The order matters: the listeners and defaults need bound views, and initDefaults writes
        // the range into fromInput and toInput through updateDateFields.
        this.bindViews();
        this.bindListeners();
        this.initDefaults();
        return super.onCreateView(inflater, container, savedState);
    }
}

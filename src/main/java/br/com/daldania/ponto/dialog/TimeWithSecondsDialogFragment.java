/*
 * Shows a dialog with three pickers for hours, minutes and seconds, and reports button presses to
 * a NoticeDialogListener, which then reads the chosen time back through the getters. A caller
 * creates it with newInstance, may preload the time with setTime, and then shows it.
 * onCreateDialog inflates the layout into dialogView. The framework calls onCreateView after that;
 * it finds the pickers inside that view, links their focus order and loads the stored time. Only
 * the positive button copies the picker values into the fields; neutral and negative leave them
 * unchanged.
 */
package br.com.daldania.ponto.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.ui.TimePicker;
import br.com.daldania.ponto.util.EditTextUtil;
import br.com.daldania.ponto.util.ListenerCastUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class TimeWithSecondsDialogFragment extends AbstractDialogFragment
{
    /**
     * Inflated in onCreateDialog; findViews reads the pickers out of it, so it must exist before
     * onCreateView runs.
     */
    private View dialogView;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private NumberPicker secondPicker;

    /**
     * Time loaded into the pickers when they are set up and returned by the getters; only setTime
     * and the positive button change it.
     */
    private int hour;
    private int minute;
    private int second;
    /**
     * Set by newInstance, or taken from the hosting activity in onCreate when none was passed.
     */
    private NoticeDialogListener listener;

    private void findViews()
    {
        hourPicker   = dialogView.findViewById(R.id.npkHour);
        minutePicker = dialogView.findViewById(R.id.npkMinute);
        secondPicker = dialogView.findViewById(R.id.npkSecond);
    }

    private void initPickers()
    {
        // Values are set after TimePicker.init so they land on pickers it has already configured.
        TimePicker.init(hourPicker, minutePicker, secondPicker);

        hourPicker.setValue(hour);
        minutePicker.setValue(minute);
        secondPicker.setValue(second);
    }

    private void onPositiveClicked(DialogInterface dialog, int which)
    {
        // Clearing focus makes a NumberPicker commit text still being typed in its input field, so
        // getValue below sees the typed value rather than the previous one.
        hourPicker.clearFocus();
        minutePicker.clearFocus();
        secondPicker.clearFocus();

        hour = hourPicker.getValue();
        minute = minutePicker.getValue();
        second = secondPicker.getValue();

        // Called after the fields are updated, so the listener can read the new time through
        // getHour, getMinute and getSecond.
        if(this.listener != null) this.listener.onDialogPositiveClick(this);
    }

    private void onNeutralClicked(DialogInterface dialog, int which)
    {
        if(this.listener != null) this.listener.onDialogNeutralClick(this);
    }

    private void onNegativeClicked(DialogInterface dialog, int which)
    {
        if(this.listener != null) this.listener.onDialogNegativeClick(this);
    }

    /**
     * Chains each picker's inner text field, found by its framework id, to the next picker: hours
     * to minutes, minutes to seconds, and seconds to nothing as the end of the chain.
     */
    private void setupFocusOrder()
    {
        EditTextUtil.setNextFocus(mActivity, hourPicker, minutePicker, "android:id/numberpicker_input");
        EditTextUtil.setNextFocus(mActivity, minutePicker, secondPicker, "android:id/numberpicker_input");
        EditTextUtil.setNextFocus(mActivity, secondPicker, (View) null, "android:id/numberpicker_input");
    }

    public static TimeWithSecondsDialogFragment newInstance(NoticeDialogListener listener)
    {
        TimeWithSecondsDialogFragment fragment = new TimeWithSecondsDialogFragment();
        fragment.listener = listener;

        return fragment;
    }

    public int getHour()
    {
        return hour;
    }

    public int getMinute()
    {
        return minute;
    }

    public int getSecond() { return second; }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // A fragment recreated by the framework has no listener from newInstance, so the hosting
        // activity is asked for one instead.
        this.listener = listener == null ? ListenerCastUtil.getNoticeDialogListener(mActivity) : listener;
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        MaterialAlertDialogBuilder builder = new CustomAlertDialogBuilder(mActivity);
        builder.setTitle(R.string.syncTime);

        dialogView = inflater.inflate(R.layout.dialog_time_with_seconds, null);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.save, this::onPositiveClicked);
        builder.setNeutralButton("Resetar", this::onNeutralClicked);
        builder.setNegativeButton(R.string.cancel, this::onNegativeClicked);

        Dialog dialog = builder.create();
        // Touching outside does not close the dialog; closing it that way would skip all three
        // listener callbacks.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        // Runs after onCreateDialog, which has already inflated dialogView, so the pickers are
        // configured here rather than there.
        findViews();
        setupFocusOrder();
        initPickers();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Must be called before the dialog's views are created for the values to appear in the
     * pickers; later calls only change what the getters return.
     */
    public void setTime(int hour, int minute, int second) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }
}

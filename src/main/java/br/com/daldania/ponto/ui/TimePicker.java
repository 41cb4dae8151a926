/*
 * Time picker always in 24-hour mode, with hour and minute accessors that call the newer getHour,
 * getMinute, setHour and setMinute from Android M and the older current-hour and current-minute
 * calls before that. Static init helpers set up separate NumberPickers with the same 24-hour
 * ranges and two-digit labels.
 */
package br.com.daldania.ponto.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;

public class TimePicker extends android.widget.TimePicker {

    public TimePicker(Context context) {
        super(context);
        // Every constructor forces the 24-hour view, whatever the attributes say.
        this.setIs24HourView(true);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setIs24HourView(true);
    }

    public TimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setIs24HourView(true);
    }

    @SuppressLint("NewApi")
    public TimePicker(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.setIs24HourView(true);
    }

    @SuppressLint("DefaultLocale")
    public static void init(NumberPicker npHour, NumberPicker npMinute) {
        npHour.setMinValue(0);
        npHour.setMaxValue(23);
        npHour.setFocusable(false);
        npHour.setFocusableInTouchMode(false);
        npHour.setFormatter(value -> String.format("%02d", value));

        npMinute.setMinValue(0);
        npMinute.setMaxValue(59);
        npMinute.setFocusable(false);
        npMinute.setFocusableInTouchMode(false);
        npMinute.setFormatter(value -> String.format("%02d", value));
    }

    @SuppressLint("DefaultLocale")
    public static void init(NumberPicker npHour, NumberPicker npMinute, NumberPicker npSecond) {
        // Reuses the hour and minute setup, then gives seconds the same 0 to 59 range and
        // two-digit format.
        init(npHour, npMinute);

        npSecond.setMinValue(0);
        npSecond.setMaxValue(59);
        npSecond.setFocusable(false);
        npSecond.setFocusableInTouchMode(false);
        npSecond.setFormatter(value -> String.format("%02d", value));
    }

    @Override
    @SuppressLint("NewApi")
    @NonNull
    public Integer getCurrentHour() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return super.getHour();
        } else {
            return super.getCurrentHour();
        }
    }

    @Override
    @SuppressLint("NewApi")
    @NonNull
    public Integer getCurrentMinute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return super.getMinute();
        } else {
            return super.getCurrentMinute();
        }
    }

    @SuppressLint("DefaultLocale")
    public String getStringTime() {
        // Pads both fields, so 9 hours and 5 minutes gives "09:05".
        return String.format("%02d:%02d", this.getCurrentHour(), this.getCurrentMinute());
    }

    @Override
    @SuppressLint("NewApi")
    public void setCurrentHour(@NonNull Integer currentHour) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            super.setHour(currentHour);
        } else {
            super.setCurrentHour(currentHour);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void setCurrentMinute(@NonNull Integer currentMinute) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            super.setMinute(currentMinute);
        } else {
            super.setCurrentMinute(currentMinute);
        }
    }

    /**
     * Sets the hour first, then the minute, through the version-aware setters.
     */
    public void setTime(int hour, int minute) {
        this.setCurrentHour(hour);
        this.setCurrentMinute(minute);
    }

}

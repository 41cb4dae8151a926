/*
 * Date picker that hides the calendar view below Android N and starts each week on the day set in
 * Settings, set on the picker itself from Lollipop and on its calendar view before that.
 */
package br.com.daldania.ponto.ui;

import android.content.Context;
import android.os.Build;

import br.com.daldania.ponto.util.Settings;

public class DatePicker extends android.widget.DatePicker {

    public DatePicker(Context context) {
        super(context);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            setCalendarViewShown(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //noinspection NewApi
            setFirstDayOfWeek(Settings.getFirstDayOfWeek());
        } else {
            getCalendarView().setFirstDayOfWeek(Settings.getFirstDayOfWeek());
        }
    }

}

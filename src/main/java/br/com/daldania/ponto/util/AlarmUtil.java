/*
 * Schedules and cancels a one-shot wake-up broadcast through AlarmManager. Both create and cancel
 * wrap the intent in a broadcast PendingIntent with request code 0, so cancel clears an alarm only
 * when given an intent matching the one passed to create. On Lollipop and newer, create sets
 * either an exact alarm or a user-visible alarm clock, depending on the caller's flag and a user
 * setting.
 */
package br.com.daldania.ponto.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.RequiresApi;

import br.com.daldania.ponto.activity.MainActivity;

public class AlarmUtil {

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static AlarmManager.AlarmClockInfo buildAlarmClockInfo(Context context, long triggerAtMillis) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), 0);

        return new AlarmManager.AlarmClockInfo(triggerAtMillis, pendingIntent);
    }

    public static void cancel(Context context, Intent intent) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // Get the AlarmManager service
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    public static void create(Context context, long triggerAtMillis, Intent intent, boolean noAlarmClock) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // Get the AlarmManager service
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The alarm-clock form is used only when the caller allows it and the setting asks
                // for notifications as alarms; otherwise an exact alarm that may still fire while
                // the device is idle.
                if (noAlarmClock || !Settings.isNotificationAsAlarm()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
                } else {
                    alarmManager.setAlarmClock(buildAlarmClockInfo(context, triggerAtMillis), pendingIntent);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (noAlarmClock || !Settings.isNotificationAsAlarm()) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
                } else {
                    alarmManager.setAlarmClock(buildAlarmClockInfo(context, triggerAtMillis), pendingIntent);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
            }
        }
    }

}

/*
 * Renders the extended home-screen widget with today's worked time, the day's balance, the total
 * balance and the estimated leaving time, all read from the widget SharedPreferences passed into
 * onUpdate. An open clock-in adds its elapsed minutes to all three counts, and an expired stamp
 * then zeroes the day values. The results are signed through signPrefix and coloured through
 * balanceColor. They are then pushed as one RemoteViews to every widget id.
 */
package br.com.daldania.ponto.widget;

import intents.ActivityIntents;
import intents.UriIntents;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.WelcomeActivity;

import es.antonborri.home_widget.HomeWidgetProvider;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GeneralWidget extends HomeWidgetProvider {

    /**
     * Serves both to parse the stored stamps and to format the last-update label, so that label
     * shows the date as well as the time.
     */
    DateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, SharedPreferences widgetData) {
        int dayWorked = widgetData.getInt("widget_day_worked", 0);
        int dayBalance = widgetData.getInt("widget_day_balance", 0);
        int totalBalance = widgetData.getInt("widget_total_balance", 0);
        String estimatedLeavingTime = widgetData.getString("widget_estimated_leaving_time", "--:--");

        // An open clock-in adds the minutes elapsed since it started
        String openClockIn = widgetData.getString("widget_open_clock_in", "");
        if (!openClockIn.isEmpty()) {
            try {
                Date clockInDate = dateTimeFormat.parse(openClockIn);
                if (clockInDate != null) {
                    // Dividing before the cast truncates to whole minutes: with a clock-in at
                    // 08:00 and a refresh at 08:45, 45 is added to each of the three counts.
                    int openClockInInMinutes = (int) ((System.currentTimeMillis() - clockInDate.getTime()) / 60000);
                    dayWorked += openClockInInMinutes;
                    dayBalance += openClockInInMinutes;
                    totalBalance += openClockInInMinutes;
                }
            } catch (ParseException ignored) {}
        }

        // Once the stored data has expired, the day's values are reset and the stored total is used
        String expiresAt = widgetData.getString("widget_expires_at", "");
        if (!expiresAt.isEmpty()) {
            try {
                Date expiresAtDate = dateTimeFormat.parse(expiresAt);
                // The extra 59999 ms lets the stamped minute itself run out before the reset, so
                // an 18:00 expiry takes effect from 18:01:00.
                if (expiresAtDate != null && System.currentTimeMillis() > expiresAtDate.getTime() + 59999) {
                    dayWorked = 0;
                    dayBalance = 0;
                    // Re-reading the stored total drops the open clock-in minutes added above,
                    // while the day values go to zero.
                    totalBalance = widgetData.getInt("widget_total_balance", 0);
                    estimatedLeavingTime = "--:--";
                }
            } catch (ParseException ignored) {}
        }

        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_extended);
        PendingIntent launchIntent = ActivityIntents.INSTANCE.create(context, WelcomeActivity.class, null);
        PendingIntent updateIntent = UriIntents.INSTANCE.create(context, Uri.parse("ponto-facil://update-widget"));

        views.setTextViewText(R.id.widget_today_worked,
                String.format("%02dh %02dm", Math.abs(dayWorked) / 60, Math.abs(dayWorked) % 60));

        views.setTextViewText(R.id.widget_day_balance,
                String.format("%s%02dh %02dm", signPrefix(dayBalance), Math.abs(dayBalance) / 60, Math.abs(dayBalance) % 60));
        views.setTextColor(R.id.widget_day_balance,
                ContextCompat.getColor(context.getApplicationContext(), balanceColor(dayBalance)));

        views.setTextViewText(R.id.widget_total_balance,
                String.format("%s%02dh %02dm", signPrefix(totalBalance), Math.abs(totalBalance) / 60, Math.abs(totalBalance) % 60));
        views.setTextColor(R.id.widget_total_balance,
                ContextCompat.getColor(context.getApplicationContext(), balanceColor(totalBalance)));

        views.setTextViewText(R.id.widget_estimated_leaving_time, estimatedLeavingTime);
        views.setTextViewText(R.id.widget_last_update_datetime, dateTimeFormat.format(Calendar.getInstance().getTime()));
        views.setInt(R.id.widget_refresh_button, "setColorFilter",
                ContextCompat.getColor(context.getApplicationContext(), R.color.color_primary));
        views.setOnClickPendingIntent(R.id.open_button, launchIntent);
        // Here the current-day view, not the worked total, opens the welcome screen; only the
        // refresh button sends the update URI.
        views.setOnClickPendingIntent(R.id.widget_current_day, launchIntent);
        views.setOnClickPendingIntent(R.id.widget_icon, launchIntent);
        views.setOnClickPendingIntent(R.id.widget_worked_title, launchIntent);
        views.setOnClickPendingIntent(R.id.widget_refresh_button, updateIntent);
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    /**
     * Maps the sign of a minute count to a colour resource id rather than a resolved colour, which
     * callers turn into a colour with ContextCompat.getColor.
     */
    int balanceColor(int minutes) {
        if (minutes > 0) return R.color.color_balance_positive;
        else if (minutes < 0) return R.color.color_balance_negative;
        else return R.color.color_balance_neutral;
    }

    /**
     * Returns a sign followed by a space for nonzero counts and nothing for zero, so a zero
     * balance shows no sign.
     */
    String signPrefix(int minutes) {
        if (minutes > 0) return "+ ";
        else if (minutes < 0) return "- ";
        else return "";
    }
}

/*
 * Renders a compact home-screen widget showing today's worked time and the estimated leaving time,
 * read from the widget SharedPreferences passed into onUpdate. The stored minutes are first
 * increased by any open clock-in, then zeroed if the stored day has expired. The results go into
 * one RemoteViews pushed to every widget id, where most taps open the welcome screen and the
 * refresh button fires an update URI.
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

public class DayWorkedWidget extends HomeWidgetProvider {

    /**
     * Parses the stored clock-in and expiry stamps in the device's default locale and time zone; a
     * stamp in another pattern fails to parse and is skipped.
     */
    DateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
    DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, SharedPreferences widgetData) {
        // Absent keys fall back to zero minutes and a placeholder time.
        int dayWorked = widgetData.getInt("widget_day_worked", 0);
        String estimatedLeavingTime = widgetData.getString("widget_estimated_leaving_time", "--:--");

        // An open clock-in adds the minutes elapsed since it started
        String openClockIn = widgetData.getString("widget_open_clock_in", "");
        if (!openClockIn.isEmpty()) {
            try {
                Date clockInDate = dateTimeFormat.parse(openClockIn);
                if (clockInDate != null) {
                    // Elapsed milliseconds divided by 60000 drop partial minutes, so a clock-in
                    // 150000 ms ago adds 2 minutes.
                    dayWorked += ((int) (System.currentTimeMillis() - clockInDate.getTime())) / 60000;
                }
            } catch (ParseException ignored) {}
        }

        // Once the stored data has expired, the day's values are reset
        String expiresAt = widgetData.getString("widget_expires_at", "");
        if (!expiresAt.isEmpty()) {
            try {
                Date expiresAtDate = dateTimeFormat.parse(expiresAt);
                // The extra 59999 ms lets the stamped minute itself run out, so an 18:00 expiry
                // resets only from 18:01:00. Checking after the clock-in step means expiry also
                // discards the minutes just added.
                if (expiresAtDate != null && System.currentTimeMillis() > expiresAtDate.getTime() + 59999) {
                    dayWorked = 0;
                    estimatedLeavingTime = "--:--";
                }
            } catch (ParseException ignored) {}
        }

        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        PendingIntent launchIntent = ActivityIntents.INSTANCE.create(context, WelcomeActivity.class, null);
        PendingIntent updateIntent = UriIntents.INSTANCE.create(context, Uri.parse("ponto-facil://update-widget"));

        views.setTextViewText(R.id.widget_today_worked,
                String.format("%02dh %02dm", Math.abs(dayWorked) / 60, Math.abs(dayWorked) % 60));
        views.setTextViewText(R.id.widget_estimated_leaving_time, estimatedLeavingTime);
        views.setTextViewText(R.id.widget_last_update_datetime, timeFormat.format(Calendar.getInstance().getTime()));
        // Tints the refresh icon with the primary colour through its setColorFilter method.
        views.setInt(R.id.widget_refresh_button, "setColorFilter",
                ContextCompat.getColor(context.getApplicationContext(), R.color.color_primary));
        views.setOnClickPendingIntent(R.id.open_button, launchIntent);
        views.setOnClickPendingIntent(R.id.widget_today_worked, launchIntent);
        views.setOnClickPendingIntent(R.id.widget_icon, launchIntent);
        views.setOnClickPendingIntent(R.id.widget_worked_title, launchIntent);
        views.setOnClickPendingIntent(R.id.widget_refresh_button, updateIntent);
        // Every widget id receives the same views, so all instances show identical values.
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}

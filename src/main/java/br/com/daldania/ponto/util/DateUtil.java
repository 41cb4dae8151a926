/*
 * Formats and parses dates in a fixed set of patterns using one cached SimpleDateFormat per
 * pattern, and supplies the app's current time. SimpleDateFormat keeps mutable state, so every
 * creation, use and time zone update of the cached formatters happens inside a block synchronized
 * on formatLock. The same CustomStyle selects the formatter in both format and parse, so text
 * written with one style reads back with that style. Formatters take the default locale and zone
 * when they are built, so refreshTimeZone has to be called after the device zone changes for
 * output to follow it.
 */
package br.com.daldania.ponto.util;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("WeakerAccess")
public class DateUtil {
    /**
     * FILE_ and DB_ styles are year-first numeric patterns, while MMM yields only a slash followed
     * by the abbreviated month name.
     */
    public enum CustomStyle {
        FILE_DATE_TIME,
        FILE_DATE,
        DB_DATE_TIME,
        DB_DATE,
        MMM,
        EEEE_DDMMMMYYY,
        EEE_DDMMMYYY,
        DDMMYYYY_HHMM,
        DDMMYYYY_HHMMSS,
        DDMMMYYYY,
        DDMMMYY,
        DDMMYYYY,
        DDMMYY,
        MMMMYYYY,
        HHMMSS,
        HHMM,
    }

    /**
     * One lock guards all fifteen formatters, since a SimpleDateFormat must not be used by two
     * threads at once.
     */
    private static final Object formatLock = new Object();
    private static SimpleDateFormat fileDateTimeFormat;
    private static SimpleDateFormat fileDateFormat;
    private static SimpleDateFormat dbDateTimeFormat;
    private static SimpleDateFormat dbDateFormat;
    private static SimpleDateFormat monthFormat;
    private static SimpleDateFormat fullDateFormat;
    private static SimpleDateFormat shortDateFormat;
    private static SimpleDateFormat dateTimeFormat;
    private static SimpleDateFormat shortYearDateFormat;
    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat monthNameDateFormat;
    private static SimpleDateFormat monthNameShortYearDateFormat;
    private static SimpleDateFormat monthYearFormat;
    private static SimpleDateFormat timeSecondsFormat;
    private static SimpleDateFormat timeFormat;

    static {
        initFormats();
    }

    /**
     * Rebuilding picks up the default locale and time zone current at that moment; the lock keeps
     * a concurrent format or parse from seeing a half-replaced set.
     */
    static void initFormats() {
        synchronized (formatLock) {
            fileDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.getDefault());
            fileDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            dbDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            dbDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            monthFormat = new SimpleDateFormat("/MMM", Locale.getDefault());
            fullDateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault());
            shortDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault());
            dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            shortYearDateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
            dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            monthNameDateFormat = new SimpleDateFormat("dd/MMM/yyyy", Locale.getDefault());
            monthNameShortYearDateFormat = new SimpleDateFormat("dd/MMM/yy", Locale.getDefault());
            monthYearFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            timeSecondsFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }
    }

    /**
     * Compares calendar days only: both dates are rendered as dd/MM/yyyy in the formatter's zone,
     * so two times on the same day are equal whatever their hours.
     */
    public static boolean equals(Date first, Date other) {
        return DateUtil.format(first, CustomStyle.DDMMYYYY).equals(DateUtil.format(other, CustomStyle.DDMMYYYY));
    }

    @NonNull
    public static String format(Date date, CustomStyle customStyle) {
        synchronized (formatLock) {
            // A null style throws NullPointerException at the switch; HHMM and any unlisted style
            // fall through to HH:mm.
            switch (customStyle) {
                case FILE_DATE_TIME:
                    return fileDateTimeFormat.format(date);
                case FILE_DATE:
                    return fileDateFormat.format(date);
                case DB_DATE_TIME:
                    return dbDateTimeFormat.format(date);
                case DB_DATE:
                    return dbDateFormat.format(date);
                case MMM:
                    return monthFormat.format(date);
                case EEEE_DDMMMMYYY:
                    return fullDateFormat.format(date);
                case EEE_DDMMMYYY:
                    return shortDateFormat.format(date);
                case DDMMYYYY_HHMM:
                    return dateTimeFormat.format(date);
                case DDMMMYYYY:
                    return monthNameDateFormat.format(date);
                case DDMMMYY:
                    return monthNameShortYearDateFormat.format(date);
                case DDMMYYYY:
                    return dateFormat.format(date);
                case DDMMYY:
                    return shortYearDateFormat.format(date);
                case MMMMYYYY:
                    return monthYearFormat.format(date);
                case HHMMSS:
                    return timeSecondsFormat.format(date);
                case HHMM:
                default:
                    return timeFormat.format(date);
            }
        }
    }

    public static Calendar now() {
        Calendar now = Calendar.getInstance();
        // Adds the user's clock offset, stored in seconds: an offset of 90 puts the result 90000
        // ms ahead of the system clock, and a negative offset moves it back.
        now.setTimeInMillis(System.currentTimeMillis() + Settings.getClockSync() * 1000L);
        return now;
    }

    @NonNull
    public static Date parse(String source, CustomStyle customStyle) throws ParseException {
        synchronized (formatLock) {
            // Text must match the pattern of the chosen style; SimpleDateFormat is lenient by
            // default and throws ParseException only when it cannot read the start of the text.
            switch (customStyle) {
                case FILE_DATE_TIME:
                    return fileDateTimeFormat.parse(source);
                case FILE_DATE:
                    return fileDateFormat.parse(source);
                case DB_DATE_TIME:
                    return dbDateTimeFormat.parse(source);
                case DB_DATE:
                    return dbDateFormat.parse(source);
                case MMM:
                    return monthFormat.parse(source);
                case EEEE_DDMMMMYYY:
                    return fullDateFormat.parse(source);
                case EEE_DDMMMYYY:
                    return shortDateFormat.parse(source);
                case DDMMYYYY_HHMM:
                    return dateTimeFormat.parse(source);
                case DDMMMYYYY:
                    return monthNameDateFormat.parse(source);
                case DDMMMYY:
                    return monthNameShortYearDateFormat.parse(source);
                case DDMMYYYY:
                    return dateFormat.parse(source);
                case DDMMYY:
                    return shortYearDateFormat.parse(source);
                case MMMMYYYY:
                    return monthYearFormat.parse(source);
                case HHMMSS:
                    return timeSecondsFormat.parse(source);
                case HHMM:
                default:
                    return timeFormat.parse(source);
            }
        }
    }

    public static void refreshTimeZone() {
        // The default zone is read once and applied to every formatter, so all styles agree on the
        // zone after the call.
        synchronized (formatLock) {
            TimeZone timeZone = TimeZone.getDefault();
            fileDateTimeFormat.setTimeZone(timeZone);
            fileDateFormat.setTimeZone(timeZone);
            dbDateTimeFormat.setTimeZone(timeZone);
            dbDateFormat.setTimeZone(timeZone);
            monthFormat.setTimeZone(timeZone);
            fullDateFormat.setTimeZone(timeZone);
            shortDateFormat.setTimeZone(timeZone);
            dateTimeFormat.setTimeZone(timeZone);
            shortYearDateFormat.setTimeZone(timeZone);
            dateFormat.setTimeZone(timeZone);
            monthNameDateFormat.setTimeZone(timeZone);
            monthNameShortYearDateFormat.setTimeZone(timeZone);
            monthYearFormat.setTimeZone(timeZone);
            timeSecondsFormat.setTimeZone(timeZone);
            timeFormat.setTimeZone(timeZone);
        }
    }

    @SuppressLint("DefaultLocale")
    public static String toStringTime(int workingTime) {
        // workingTime is in seconds and each part is made non-negative, so 3661 and -3661 both
        // give 01:01:01; hours are not capped at 24, so 90000 gives 25:00:00.
        int hours = Math.abs(workingTime / 3600);
        int minutes = Math.abs((workingTime % 3600) / 60);
        int seconds = Math.abs(workingTime % 60);
        return String.format("%02d:%02d:%02d", hours,
                minutes, seconds);
    }
}

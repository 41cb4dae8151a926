/*
 * Wraps the app's default SharedPreferences behind static accessors. init stores the instance
 * once, and most methods read or write through it, so init must run before any of them. Durations
 * and clock times are kept as "HH:MM" text; toMinutes turns that text into minutes and fromMinutes
 * turns minutes back into text, while per-day schedule values are picked by Calendar.DAY_OF_WEEK
 * constants. Some setters write at once with apply(). The setters that take an Editor only stage a
 * value parsed from text, so a caller gets an editor from startEditor, calls several of them and
 * then applies or commits once. The calendar helpers combine the weekly schedule with the
 * overnight-shift rule in isDayShift, so a moment before noon that follows a shift crossing
 * midnight counts toward the previous day.
 */
package br.com.daldania.ponto.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import br.com.daldania.ponto.chart.ChartType;

import java.util.Calendar;
import java.util.Date;

public class Settings {

    /**
     * Keys for the stored values; each key string equals its constant's name, so changing a string
     * would leave values saved under the old key unread. Being public, they can be compared with
     * the key a registered change listener receives, or passed to getString.
     */
    public static final String AutomaticBackupEnabled = "AutomaticBackupEnabled";
    public static final String AutomaticBackupErrorCount = "AutomaticBackupErrorCount";
    public static final String AutomaticBackupFridayEnabled = "AutomaticBackupFridayEnabled";
    public static final String AutomaticBackupMondayEnabled = "AutomaticBackupMondayEnabled";
    public static final String AutomaticBackupPendingGeneration = "AutomaticBackupPendingGeneration";
    public static final String AutomaticBackupPendingOnlyUpload = "AutomaticBackupPendingOnlyUpload";
    public static final String AutomaticBackupSaturdayEnabled = "AutomaticBackupSaturdayEnabled";
    public static final String AutomaticBackupSundayEnabled = "AutomaticBackupSundayEnabled";
    public static final String AutomaticBackupThursdayEnabled = "AutomaticBackupThursdayEnabled";
    /**
     * Holds the backup time as "HH:MM" text rather than minutes; getAutomaticBackupTime returns it
     * unconverted.
     */
    public static final String AutomaticBackupTime = "AutomaticBackupTime";
    public static final String AutomaticBackupTuesdayEnabled = "AutomaticBackupTuesdayEnabled";
    public static final String AutomaticBackupWednesdayEnabled = "AutomaticBackupWednesdayEnabled";
    /**
     * AutomaticInterval and AutomaticIntervalStatic are plain booleans that their setters stage
     * from text, and both read false when unset.
     */
    public static final String AutomaticInterval = "AutomaticInterval";
    public static final String AutomaticIntervalStatic = "AutomaticIntervalStatic";
    /**
     * The backup, donate, like and rate dialog keys each pair an Enabled boolean that defaults to
     * true with a Later long that defaults to 0; BackupDialogCount is a separate int counter.
     */
    public static final String BackupDialogCount = "BackupDialogCount";
    public static final String BackupDialogEnabled = "BackupDialogEnabled";
    public static final String BackupDialogLater = "BackupDialogLater";
    public static final String BackupNotificationEnabled = "BackupNotificationEnabled";
    /**
     * Holds a signed offset in whole seconds written by setClockSync; it reads 0 when never set.
     */
    public static final String ClockSync = "ClockSync";
    /**
     * Keys ending in InMinutes or DiffInMinutes hold durations as "HH:MM" text, not numbers. Their
     * Editor setters take a plain minute count and store fromMinutes of it, and their getters
     * return toMinutes of the text.
     */
    public static final String DiscountOnFirstCheckpointInMinutes = "DiscountOnFirstCheckpointInMinutes";
    public static final String DonateDialogEnabled = "DonateDialogEnabled";
    public static final String DonateDialogLater = "DonateDialogLater";
    /**
     * The two logged keys are booleans; the matching Last...Logged keys hold the
     * System.currentTimeMillis value written when a logged flag was last set to true.
     */
    public static final String DropboxLogged = "DropboxLogged";
    public static final String DropboxOAuth2AccessToken = "DropboxOAuth2AccessToken";
    /**
     * The extract keys hold free text that is empty when unset; it can be written at once or
     * staged through an editor.
     */
    public static final String ExtractHeader = "ExtractHeader";
    public static final String ExtractHiddenColumns = "ExtractHiddenColumns";
    /**
     * FirstDayOfMonth is stored as an int, while FirstDayOfWeek next to it is stored as text and
     * is parsed and range-checked on every read.
     */
    public static final String FirstDayOfMonth = "FirstDayOfMonth";
    public static final String FirstDayOfMonthPrevious = "FirstDayOfMonthPrevious";
    public static final String FirstDayOfWeek = "FirstDayOfWeek";
    /**
     * Each weekday has six keys: entrance, interval output, interval return and leaving times as
     * "HH:MM" text, the number of expedients as "1" or "2" text, and a workday boolean. The
     * getters and setters choose among them with a switch on Calendar.DAY_OF_WEEK.
     */
    public static final String FridayEntranceCompany = "FridayEntranceCompany";
    public static final String FridayExpedients = "FridayExpedients";
    public static final String FridayIntervalOutput = "FridayIntervalOutput";
    public static final String FridayIntervalReturn = "FridayIntervalReturn";
    public static final String FridayLeavingCompany = "FridayLeavingCompany";
    public static final String FridayWorkday = "FridayWorkday";
    public static final String GoogleDriveLogged = "GoogleDriveLogged";
    public static final String HiddenStorageEnabled = "HiddenStorageEnabled";
    /**
     * The interstitial counters are ints that start at 0; the add methods raise them by one and
     * the set methods overwrite them.
     */
    public static final String InterstitialCount = "InterstitialCount";
    public static final String InterstitialFrequencyCapReachedCount = "InterstitialFrequencyCapReachedCount";
    public static final String InterstitialLoadedCount = "InterstitialLoadedCount";
    public static final String InterstitialLoadingCount = "InterstitialLoadingCount";
    public static final String InterstitialNotLoadingCount = "InterstitialNotLoadingCount";
    /**
     * Language is text that defaults to "pt"; LanguageDialogEnabled is a boolean that defaults to
     * true.
     */
    public static final String Language = "Language";
    public static final String LanguageDialogEnabled = "LanguageDialogEnabled";
    public static final String LastDropboxLogged = "LastDropboxLogged";
    public static final String LastGoogleDriveLogged = "LastGoogleDriveLogged";
    /**
     * These hold free text and read back as null when never written.
     */
    public static final String LastOpenDay = "LastOpenDay";
    public static final String LastOpenTime = "LastOpenTime";
    public static final String LikeDialogEnabled = "LikeDialogEnabled";
    public static final String LikeDialogLater = "LikeDialogLater";
    /**
     * Work-shift and workload limits: each ...InMinutes key holds a limit and each
     * ...DiffInMinutes key holds a second duration, both as "HH:MM" text. The Exceeded flags
     * default to false and the Inconsistency flags default to true.
     */
    public static final String MaximumWorkShiftExceededDiffInMinutes = "MaximumWorkShiftExceededDiffInMinutes";
    public static final String MaximumWorkShiftExceededEnabled = "MaximumWorkShiftExceededEnabled";
    public static final String MaximumWorkShiftInMinutes = "MaximumWorkShiftInMinutes";
    public static final String MaximumWorkShiftInconsistencyEnabled = "MaximumWorkShiftInconsistencyEnabled";
    public static final String MaximumWorkloadExceededDiffInMinutes = "MaximumWorkloadExceededDiffInMinutes";
    public static final String MaximumWorkloadExceededEnabled = "MaximumWorkloadExceededEnabled";
    public static final String MaximumWorkloadInMinutes = "MaximumWorkloadInMinutes";
    public static final String MaximumWorkloadInconsistencyEnabled = "MaximumWorkloadInconsistencyEnabled";
    /**
     * MinIntervalInMinutes defaults to "01:00"; it is the only duration key whose getter falls
     * back to a non-zero value.
     */
    public static final String MinIntervalInMinutes = "MinIntervalInMinutes";
    /**
     * A duration as "HH:MM" text, paired with an inconsistency flag that defaults to true.
     */
    public static final String MinimumRestBetweenWorkdayInMinutes = "MinimumRestBetweenWorkdayInMinutes";
    public static final String MinimumRestBetweenWorkdayInconsistencyEnabled = "MinimumRestBetweenWorkdayInconsistencyEnabled";
    public static final String MondayEntranceCompany = "MondayEntranceCompany";
    public static final String MondayExpedients = "MondayExpedients";
    public static final String MondayIntervalOutput = "MondayIntervalOutput";
    public static final String MondayIntervalReturn = "MondayIntervalReturn";
    public static final String MondayLeavingCompany = "MondayLeavingCompany";
    public static final String MondayWorkday = "MondayWorkday";
    /**
     * The month view keys are booleans that default to true, plus an int font size that defaults
     * to 8.
     */
    public static final String MonthGridEnabled = "MonthGridEnabled";
    public static final String MonthGridFontSize = "MonthGridFontSize";
    public static final String MonthShowDescription = "MonthShowDescription";
    public static final String MonthShowFooter = "MonthShowFooter";
    /**
     * The storage directory keys hold text that defaults to "", even though their getters are
     * marked nullable.
     */
    public static final String NewStorageDirectory = "NewStorageDirectory";
    public static final String NoMediaFileAlreadyCreated = "NoMediaFileAlreadyCreated";
    /**
     * NotificationAsAlarm and NotificationInsistent default to false; NotificationSound holds Uri
     * text that getNotificationSound parses.
     */
    public static final String NotificationAsAlarm = "NotificationAsAlarm";
    public static final String NotificationInsistent = "NotificationInsistent";
    public static final String NotificationSound = "NotificationSound";
    /**
     * The pending flags default to false, and this class writes each of them at once with apply().
     */
    public static final String PendingDayShiftMigration = "PendingDayShiftMigration";
    public static final String PendingFilesMigration = "PendingFilesMigration";
    public static final String PendingFilesMigrationError = "PendingFilesMigrationError";
    public static final String PendingUpdateMonthBalance = "PendingUpdateMonthBalance";
    public static final String PendingUpdateTotalBalance = "PendingUpdateTotalBalance";
    /**
     * Stored as text and turned into an int from 1 to 3 when read.
     */
    public static final String PhotoQuality = "PhotoQuality";
    public static final String PhotoResolution = "PhotoResolution";
    public static final String PhotoTime = "PhotoTime";
    /**
     * A duration as "HH:MM" text, plus a boolean switch that defaults to false.
     */
    public static final String PositiveBalanceDiffInMinutes = "PositiveBalanceDiffInMinutes";
    public static final String PositiveBalanceEnabled = "PositiveBalanceEnabled";
    public static final String RateDialogEnabled = "RateDialogEnabled";
    public static final String RateDialogLater = "RateDialogLater";
    /**
     * RequestConfirmation and RequestDescription default to true; RequestNSR and RequestPhoto
     * default to false.
     */
    public static final String RequestConfirmation = "RequestConfirmation";
    public static final String RequestDescription = "RequestDescription";
    public static final String RequestNSR = "RequestNSR";
    public static final String RequestPhoto = "RequestPhoto";
    /**
     * Two reset switches that default to false, plus ResetBalanceLastRun, a long that defaults to
     * 0.
     */
    public static final String ResetBalanceEveryBeginningOfMonth = "ResetBalanceEveryBeginningOfMonth";
    public static final String ResetBalanceEveryBeginningOfWeek = "ResetBalanceEveryBeginningOfWeek";
    public static final String ResetBalanceLastRun = "ResetBalanceLastRun";
    public static final String RespectMinIntervalEnabled = "RespectMinIntervalEnabled";
    /**
     * RewardsPoints is clamped to 0..10 on write; RewardsCount is an int raised by
     * addRewardsCount; RewardsLastDay is text and the other two are longs.
     */
    public static final String RewardsCount = "RewardsCount";
    public static final String RewardsLastBigRemainingTime = "RewardsLastBigRemainingTime";
    public static final String RewardsLastDay = "RewardsLastDay";
    public static final String RewardsNextTime = "RewardsNextTime";
    public static final String RewardsPoints = "RewardsPoints";
    public static final String SaturdayEntranceCompany = "SaturdayEntranceCompany";
    public static final String SaturdayExpedients = "SaturdayExpedients";
    public static final String SaturdayIntervalOutput = "SaturdayIntervalOutput";
    public static final String SaturdayIntervalReturn = "SaturdayIntervalReturn";
    public static final String SaturdayLeavingCompany = "SaturdayLeavingCompany";
    public static final String SaturdayWorkday = "SaturdayWorkday";
    /**
     * Holds the int id of a ChartType, not its name.
     */
    public static final String SelectedChart = "SelectedChart";
    /**
     * Both are booleans that default to false.
     */
    public static final String ShowIntervalDuration = "ShowIntervalDuration";
    public static final String SpecialTolerance = "SpecialTolerance";
    public static final String StorageDirectory = "StorageDirectory";
    public static final String SundayEntranceCompany = "SundayEntranceCompany";
    public static final String SundayExpedients = "SundayExpedients";
    public static final String SundayIntervalOutput = "SundayIntervalOutput";
    public static final String SundayIntervalReturn = "SundayIntervalReturn";
    public static final String SundayLeavingCompany = "SundayLeavingCompany";
    public static final String SundayWorkday = "SundayWorkday";
    /**
     * Holds theme text; applyTheme recognises "dark" and "light" and treats anything else as
     * automatic.
     */
    public static final String Theme = "Theme";
    public static final String ThursdayEntranceCompany = "ThursdayEntranceCompany";
    public static final String ThursdayExpedients = "ThursdayExpedients";
    public static final String ThursdayIntervalOutput = "ThursdayIntervalOutput";
    public static final String ThursdayIntervalReturn = "ThursdayIntervalReturn";
    public static final String ThursdayLeavingCompany = "ThursdayLeavingCompany";
    public static final String ThursdayWorkday = "ThursdayWorkday";
    /**
     * For each TimeTo alert there is an Enabled boolean that defaults to true and a DiffInMinutes
     * duration; interval and return also have Preview and Static free text that defaults to "".
     */
    public static final String TimeToGoHomeDiffInMinutes = "TimeToGoHomeDiffInMinutes";
    public static final String TimeToGoHomeEnabled = "TimeToGoHomeEnabled";
    public static final String TimeToIntervalDiffInMinutes = "TimeToIntervalDiffInMinutes";
    public static final String TimeToIntervalEnabled = "TimeToIntervalEnabled";
    public static final String TimeToIntervalPreview = "TimeToIntervalPreview";
    public static final String TimeToIntervalStatic = "TimeToIntervalStatic";
    public static final String TimeToReturnDiffInMinutes = "TimeToReturnDiffInMinutes";
    public static final String TimeToReturnEnabled = "TimeToReturnEnabled";
    public static final String TimeToReturnPreview = "TimeToReturnPreview";
    public static final String TimeToReturnStatic = "TimeToReturnStatic";
    public static final String TimeToStartDiffInMinutes = "TimeToStartDiffInMinutes";
    public static final String TimeToStartEnabled = "TimeToStartEnabled";
    /**
     * Each tolerance target (entrance, interval output, interval return, interval time, leaving
     * and workload) has a general, a ForLess and a ForMore duration as "HH:MM" text. Each also has
     * an int Type that defaults to 1 and is parsed from text by its setter.
     */
    public static final String ToleranceEntranceCompanyForLessInMinutes = "ToleranceEntranceCompanyForLessInMinutes";
    public static final String ToleranceEntranceCompanyForMoreInMinutes = "ToleranceEntranceCompanyForMoreInMinutes";
    public static final String ToleranceEntranceCompanyInMinutes = "ToleranceEntranceCompanyInMinutes";
    public static final String ToleranceEntranceCompanyType = "ToleranceEntranceCompanyType";
    public static final String ToleranceInMinutes = "ToleranceInMinutes";
    public static final String ToleranceIntervalOutputForLessInMinutes = "ToleranceIntervalOutputForLessInMinutes";
    public static final String ToleranceIntervalOutputForMoreInMinutes = "ToleranceIntervalOutputForMoreInMinutes";
    public static final String ToleranceIntervalOutputInMinutes = "ToleranceIntervalOutputInMinutes";
    public static final String ToleranceIntervalOutputType = "ToleranceIntervalOutputType";
    public static final String ToleranceIntervalReturnForLessInMinutes = "ToleranceIntervalReturnForLessInMinutes";
    public static final String ToleranceIntervalReturnForMoreInMinutes = "ToleranceIntervalReturnForMoreInMinutes";
    public static final String ToleranceIntervalReturnInMinutes = "ToleranceIntervalReturnInMinutes";
    public static final String ToleranceIntervalReturnType = "ToleranceIntervalReturnType";
    public static final String ToleranceIntervalTimeForLessInMinutes = "ToleranceIntervalTimeForLessInMinutes";
    public static final String ToleranceIntervalTimeForMoreInMinutes = "ToleranceIntervalTimeForMoreInMinutes";
    public static final String ToleranceIntervalTimeInMinutes = "ToleranceIntervalTimeInMinutes";
    public static final String ToleranceIntervalTimeType = "ToleranceIntervalTimeType";
    public static final String ToleranceLeavingCompanyForLessInMinutes = "ToleranceLeavingCompanyForLessInMinutes";
    public static final String ToleranceLeavingCompanyForMoreInMinutes = "ToleranceLeavingCompanyForMoreInMinutes";
    public static final String ToleranceLeavingCompanyInMinutes = "ToleranceLeavingCompanyInMinutes";
    public static final String ToleranceLeavingCompanyType = "ToleranceLeavingCompanyType";
    public static final String ToleranceWorkloadForLessInMinutes = "ToleranceWorkloadForLessInMinutes";
    public static final String ToleranceWorkloadForMoreInMinutes = "ToleranceWorkloadForMoreInMinutes";
    public static final String ToleranceWorkloadInMinutes = "ToleranceWorkloadInMinutes";
    public static final String ToleranceWorkloadType = "ToleranceWorkloadType";
    public static final String TuesdayEntranceCompany = "TuesdayEntranceCompany";
    public static final String TuesdayExpedients = "TuesdayExpedients";
    public static final String TuesdayIntervalOutput = "TuesdayIntervalOutput";
    public static final String TuesdayIntervalReturn = "TuesdayIntervalReturn";
    public static final String TuesdayLeavingCompany = "TuesdayLeavingCompany";
    public static final String TuesdayWorkday = "TuesdayWorkday";
    /**
     * UniqueTolerance defaults to true, while SpecialTolerance defaults to false.
     */
    public static final String UniqueTolerance = "UniqueTolerance";
    /**
     * An int that defaults to 0 and is written at once by setVersionCode.
     */
    public static final String VersionCode = "VersionCode";
    public static final String WednesdayEntranceCompany = "WednesdayEntranceCompany";
    public static final String WednesdayExpedients = "WednesdayExpedients";
    public static final String WednesdayIntervalOutput = "WednesdayIntervalOutput";
    public static final String WednesdayIntervalReturn = "WednesdayIntervalReturn";
    public static final String WednesdayLeavingCompany = "WednesdayLeavingCompany";
    public static final String WednesdayWorkday = "WednesdayWorkday";
    /**
     * WiFiSSID and WiFiLastConnectedSSID are text, WiFiLastTime is a long, WiFiToleranceToErase is
     * an int parsed from text, and the auto-checkpoint switch defaults to false.
     */
    public static final String WiFiAutoCheckpointEnabled = "WiFiAutoCheckpointEnabled";
    public static final String WiFiLastConnectedSSID = "WiFiLastConnectedSSID";
    public static final String WiFiLastTime = "WiFiLastTime";
    public static final String WiFiSSID = "WiFiSSID";
    public static final String WiFiToleranceToErase = "WiFiToleranceToErase";

    /**
     * The shared instance set by init. It is null until then, so any accessor that uses it throws
     * NullPointerException if init has not run. The Editor-taking setters and the pure helpers
     * (fromMinutes, toMinutes, previousDayOfWeek) do not touch it.
     */
    private static SharedPreferences preferences;

    /**
     * Read-modify-write: reads the current count (0 when unset) and stores that count plus one
     * with apply(). apply() updates the in-memory value at once and writes to disk in the
     * background, so an immediate getInterstitialCount already sees the new value.
     */
    public static void addInterstitialCount() {
        preferences.edit().putInt(InterstitialCount, getInterstitialCount() + 1).apply();
    }

    /**
     * Uses the same read-then-write increment as addInterstitialCount, on the frequency-cap
     * counter.
     */
    public static void addInterstitialFrequencyCapReachedCount() {
        preferences.edit().putInt(InterstitialFrequencyCapReachedCount, getInterstitialFrequencyCapReachedCount() + 1).apply();
    }

    /**
     * Uses the same increment on the loaded counter.
     */
    public static void addInterstitialLoadedCount() {
        preferences.edit().putInt(InterstitialLoadedCount, getInterstitialLoadedCount() + 1).apply();
    }

    /**
     * Uses the same increment on the loading counter.
     */
    public static void addInterstitialLoadingCount() {
        preferences.edit().putInt(InterstitialLoadingCount, getInterstitialLoadingCount() + 1).apply();
    }

    /**
     * Uses the same increment on the not-loading counter.
     */
    public static void addInterstitialNotLoadingCount() {
        preferences.edit().putInt(InterstitialNotLoadingCount, getInterstitialNotLoadingCount() + 1).apply();
    }

    /**
     * Computes the new count once and returns it, so the caller does not read it back; with 4
     * stored, it writes and returns 5, and with nothing stored, it writes and returns 1.
     */
    public static int addRewardsCount() {
        int rewardsCount = getRewardsCount() + 1;

        preferences.edit().putInt(RewardsCount, rewardsCount).apply();

        return rewardsCount;
    }

    /**
     * Turns the stored theme text into an AppCompat night mode. The match is exact and
     * case-sensitive, so "Dark" falls into the automatic branch just like the default "auto".
     */
    public static void applyTheme() {
        String theme = getTheme();

        if ("dark".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if ("light".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            // The system-wide dark setting exists from Android 10 (Q), so following the system is
            // used only there; older releases fall back to the battery-saver based mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
            }
        }
    }

    /**
     * Removes every key at once, so each getter then returns its default: counters read 0, per-day
     * workdays read their weekday defaults, and the stored token and logged flags are gone.
     */
    public static void clear() {
        preferences.edit().clear().apply();
    }

    /**
     * Formats minutes as hours and minutes with at least two digits each, without wrapping hours
     * at 24: 90 gives "01:30" and 1500 gives "25:00". For negative input the hours keep their sign
     * and the minute part is made positive, so -90 gives "-1:30".
     */
    @SuppressLint("DefaultLocale")
    public static String fromMinutes(int minutes) {
        return String.format("%02d:%02d", minutes / 60, Math.abs(minutes % 60));
    }

    public static int getAutomaticBackupErrorCount() {
        return preferences.getInt(AutomaticBackupErrorCount, 0);
    }

    /**
     * Returns the text as stored rather than minutes; setAutomaticBackupTime accepts only two
     * digits, a colon and two digits, so a caller can split it without further checks.
     */
    public static String getAutomaticBackupTime() {
        return preferences.getString(AutomaticBackupTime, "18:00");
    }

    /**
     * An int counter that defaults to 0 and is overwritten by setBackupDialogCount.
     */
    public static int getBackupDialogCount() {
        return preferences.getInt(BackupDialogCount, 0);
    }

    /**
     * Returns the long last passed to setBackupDialogLater, or 0 when none was.
     */
    public static long getBackupDialogLater() {
        return preferences.getLong(BackupDialogLater, 0);
    }

    /**
     * Returns the offset saved by setClockSync: reference time minus device time in whole seconds.
     * It is positive when the reference was ahead of the device and 0 when never set.
     */
    public static int getClockSync() {
        return preferences.getInt(ClockSync, 0);
    }

    /**
     * Returns a fixed Uri for the system notification sound setting; getNotificationSound uses the
     * same text as its fallback.
     */
    public static Uri getDefaultNotificationSound() {
        return Uri.parse("content://settings/system/notification_sound");
    }

    /**
     * The setter stores this as "HH:MM" text; for example, "00:15" reads back as 15, and an unset
     * key reads as 0.
     */
    public static int getDiscountOnFirstCheckpointInMinutes() {
        return toMinutes(preferences.getString(DiscountOnFirstCheckpointInMinutes, "00:00"));
    }

    public static long getDonateDialogLater() {
        return preferences.getLong(DonateDialogLater, 0);
    }

    /**
     * Returns null, not an empty string, when no token was ever saved or after clear().
     */
    @Nullable
    public static String getDropboxOAuth2AccessToken() {
        return preferences.getString(DropboxOAuth2AccessToken, null);
    }

    /**
     * Returns the configured entrance time for a Calendar.DAY_OF_WEEK value as text. Monday to
     * Friday default to "08:00" and the weekend to "00:00"; a value outside the seven constants,
     * such as 0, returns "00:00" without reading preferences.
     */
    public static String getEntranceCompany(int idxDay) {
        switch (idxDay) {
            case Calendar.MONDAY:
                return preferences.getString(MondayEntranceCompany, "08:00");

            case Calendar.TUESDAY:
                return preferences.getString(TuesdayEntranceCompany, "08:00");

            case Calendar.WEDNESDAY:
                return preferences.getString(WednesdayEntranceCompany, "08:00");

            case Calendar.THURSDAY:
                return preferences.getString(ThursdayEntranceCompany, "08:00");

            case Calendar.FRIDAY:
                return preferences.getString(FridayEntranceCompany, "08:00");

            case Calendar.SATURDAY:
                return preferences.getString(SaturdayEntranceCompany, "00:00");

            case Calendar.SUNDAY:
                return preferences.getString(SundayEntranceCompany, "00:00");

            default:
                return "00:00";
        }
    }

    /**
     * Builds the expected entrance moment for the work day that the given moment belongs to,
     * leaving the argument unchanged. The result is a copy from Calendar.getInstance(), so it uses
     * the default time zone even when the argument uses another. A null argument returns null.
     */
    public static Calendar getEntranceCompanyCalendar(Calendar calendar) {
        if (calendar == null) {
            return null;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(calendar.getTime());

        int idxDay = calendar.get(Calendar.DAY_OF_WEEK);

        // Before noon, a moment still belongs to the previous day when that day is an overnight
        // shift (its entrance is later than its leaving). Example: with Monday set to 22:00–06:00,
        // a Tuesday 03:00 moment switches to Monday's schedule and the copy moves back to Monday,
        // which gives Monday 22:00.
        if (calendar.get(Calendar.HOUR_OF_DAY) < 12 && isDayShift(calendar, true)) {
            idxDay = Settings.previousDayOfWeek(idxDay);
            c.add(Calendar.DATE, -1);
        }

        int entranceCompanyInMinutes = toMinutes(getEntranceCompany(idxDay));
        // Only the time fields are replaced, so the date, possibly moved back a day, is kept;
        // "08:00" gives 480 minutes, which becomes hour 8 and minute 0.
        c.set(Calendar.HOUR_OF_DAY, entranceCompanyInMinutes / 60);
        c.set(Calendar.MINUTE, entranceCompanyInMinutes % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c;
    }

    /**
     * Free text that defaults to ""; it is written at once here or staged by the Editor overload.
     */
    public static String getExtractHeader() {
        return preferences.getString(ExtractHeader, "");
    }

    public static String getExtractHiddenColumns() {
        return preferences.getString(ExtractHiddenColumns, "");
    }

    /**
     * Returns the int staged by setFirstDayOfMonth, or 1 when unset; nothing here checks that it
     * falls within a month's days.
     */
    public static int getFirstDayOfMonth() {
        return preferences.getInt(FirstDayOfMonth, 1);
    }

    /**
     * Stored as text and accepted only from 1 to 7, the range of Calendar's DAY_OF_WEEK constants,
     * where SUNDAY is 1. Non-numeric text, out-of-range numbers and null all return 1; for
     * example, "2" gives 2, while "9" and "x" give 1.
     */
    public static int getFirstDayOfWeek() {
        String firstDayOfWeek = preferences.getString(FirstDayOfWeek, "1");

        if (firstDayOfWeek != null) {
            try {
                int firstDayOfWeekInt = Integer.parseInt(firstDayOfWeek);

                if (firstDayOfWeekInt >= 1 && firstDayOfWeekInt <= 7) return firstDayOfWeekInt;
            } catch (NumberFormatException e) {
                return 1;
            }
        }

        return 1;
    }

    /**
     * Returns the counter raised by addInterstitialCount; 0 when unset or after clear().
     */
    public static int getInterstitialCount() {
        return preferences.getInt(InterstitialCount, 0);
    }

    public static int getInterstitialFrequencyCapReachedCount() {
        return preferences.getInt(InterstitialFrequencyCapReachedCount, 0);
    }

    public static int getInterstitialLoadedCount() {
        return preferences.getInt(InterstitialLoadedCount, 0);
    }

    public static int getInterstitialLoadingCount() {
        return preferences.getInt(InterstitialLoadingCount, 0);
    }

    public static int getInterstitialNotLoadingCount() {
        return preferences.getInt(InterstitialNotLoadingCount, 0);
    }

    /**
     * Returns the interval output time for a Calendar.DAY_OF_WEEK value as text; weekdays default
     * to "12:00", the weekend to "00:00", and any other value returns "00:00".
     */
    public static String getIntervalOutput(int idxDay) {
        switch (idxDay) {
            case Calendar.MONDAY:
                return preferences.getString(MondayIntervalOutput, "12:00");

            case Calendar.TUESDAY:
                return preferences.getString(TuesdayIntervalOutput, "12:00");

            case Calendar.WEDNESDAY:
                return preferences.getString(WednesdayIntervalOutput, "12:00");

            case Calendar.THURSDAY:
                return preferences.getString(ThursdayIntervalOutput, "12:00");

            case Calendar.FRIDAY:
                return preferences.getString(FridayIntervalOutput, "12:00");

            case Calendar.SATURDAY:
                return preferences.getString(SaturdayIntervalOutput, "00:00");

            case Calendar.SUNDAY:
                return preferences.getString(SundayIntervalOutput, "00:00");

            default:
                return "00:00";
        }
    }

    /**
     * Picks the work day with the same before-noon overnight rule as getEntranceCompanyCalendar.
     * It then places the interval output on the following date when its time of day is earlier
     * than that day's entrance, because such a time falls after midnight within the shift.
     */
    public static Calendar getIntervalOutputCalendar(Calendar calendar) {
        if (calendar == null) {
            return null;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(calendar.getTime());

        int idxDay = calendar.get(Calendar.DAY_OF_WEEK);

        if (calendar.get(Calendar.HOUR_OF_DAY) < 12 && isDayShift(calendar, true)) {
            idxDay = Settings.previousDayOfWeek(idxDay);
            c.add(Calendar.DATE, -1);
        }

        int intervalOutputInMinutes = toMinutes(getIntervalOutput(idxDay));

        // Example: entrance 22:00 (1320) and output 02:00 (120): 120 < 1320, so the copy moves one
        // day forward before the hour is set, which gives the next morning at 02:00. An output
        // equal to the entrance stays on the same date.
        if (intervalOutputInMinutes < toMinutes(getEntranceCompany(idxDay))) {
            c.add(Calendar.DATE, 1);
        }

        c.set(Calendar.HOUR_OF_DAY, intervalOutputInMinutes / 60);
        c.set(Calendar.MINUTE, intervalOutputInMinutes % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c;
    }

    /**
     * Returns the interval return time for a Calendar.DAY_OF_WEEK value as text; weekdays default
     * to "13:00", the weekend to "00:00", and any other value returns "00:00".
     */
    public static String getIntervalReturn(int idxDay) {
        switch (idxDay) {
            case Calendar.MONDAY:
                return preferences.getString(MondayIntervalReturn, "13:00");

            case Calendar.TUESDAY:
                return preferences.getString(TuesdayIntervalReturn, "13:00");

            case Calendar.WEDNESDAY:
                return preferences.getString(WednesdayIntervalReturn, "13:00");

            case Calendar.THURSDAY:
                return preferences.getString(ThursdayIntervalReturn, "13:00");

            case Calendar.FRIDAY:
                return preferences.getString(FridayIntervalReturn, "13:00");

            case Calendar.SATURDAY:
                return preferences.getString(SaturdayIntervalReturn, "00:00");

            case Calendar.SUNDAY:
                return preferences.getString(SundayIntervalReturn, "00:00");

            default:
                return "00:00";
        }
    }

    /**
     * Mirrors getIntervalOutputCalendar for the interval return time: same work-day choice, same
     * comparison against the entrance, same zeroed seconds.
     */
    public static Calendar getIntervalReturnCalendar(Calendar calendar) {
        if (calendar == null) {
            return null;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(calendar.getTime());

        int idxDay = calendar.get(Calendar.DAY_OF_WEEK);

        if (calendar.get(Calendar.HOUR_OF_DAY) < 12 && isDayShift(calendar, true)) {
            idxDay = Settings.previousDayOfWeek(idxDay);
            c.add(Calendar.DATE, -1);
        }

        int intervalReturnInMinutes = toMinutes(getIntervalReturn(idxDay));

        // The comparison is against the entrance, not the interval output, so for a 22:00 entrance
        // a return at 03:00 moves to the next date, while a return at 23:00 stays on the shift's
        // first date.
        if (intervalReturnInMinutes < toMinutes(getEntranceCompany(idxDay))) {
            c.add(Calendar.DATE, 1);
        }

        c.set(Calendar.HOUR_OF_DAY, intervalReturnInMinutes / 60);
        c.set(Calendar.MINUTE, intervalReturnInMinutes % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c;
    }

    /**
     * Returns language text that defaults to "pt"; it can be written at once or staged through an
     * editor.
     */
    public static String getLanguage() {
        return preferences.getString(Language, "pt");
    }

    /**
     * Returns milliseconds since the epoch, stamped whenever the logged flag is set to true; 0
     * means never logged.
     */
    public static long getLastDropboxLogged() {
        return preferences.getLong(LastDropboxLogged, 0);
    }

    public static long getLastGoogleDriveLogged() {
        return preferences.getLong(LastGoogleDriveLogged, 0);
    }

    /**
     * Returns null rather than an empty string when setLastOpenDay was never called.
     */
    @Nullable
    public static String getLastOpenDay() {
        return preferences.getString(LastOpenDay, null);
    }

    @Nullable
    public static String getLastOpenTime() {
        return preferences.getString(LastOpenTime, null);
    }

    /**
     * Returns the leaving time for a Calendar.DAY_OF_WEEK value as text; weekdays default to
     * "17:00", the weekend to "00:00", and any other value returns "00:00".
     */
    public static String getLeavingCompany(int idxDay) {
        switch (idxDay) {
            case Calendar.MONDAY:
                return preferences.getString(MondayLeavingCompany, "17:00");

            case Calendar.TUESDAY:
                return preferences.getString(TuesdayLeavingCompany, "17:00");

            case Calendar.WEDNESDAY:
                return preferences.getString(WednesdayLeavingCompany, "17:00");

            case Calendar.THURSDAY:
                return preferences.getString(ThursdayLeavingCompany, "17:00");

            case Calendar.FRIDAY:
                return preferences.getString(FridayLeavingCompany, "17:00");

            case Calendar.SATURDAY:
                return preferences.getString(SaturdayLeavingCompany, "00:00");

            case Calendar.SUNDAY:
                return preferences.getString(SundayLeavingCompany, "00:00");

            default:
                return "00:00";
        }
    }

    /**
     * Builds the expected leaving moment for the work day that the given moment belongs to, with
     * the same copy, before-noon rule and next-date rule as the interval calendars.
     */
    public static Calendar getLeavingCompanyCalendar(Calendar calendar) {
        if (calendar == null) {
            return null;
        }

        Calendar c = Calendar.getInstance();
        c.setTime(calendar.getTime());

        int idxDay = calendar.get(Calendar.DAY_OF_WEEK);

        if (calendar.get(Calendar.HOUR_OF_DAY) < 12 && isDayShift(calendar, true)) {
            idxDay = Settings.previousDayOfWeek(idxDay);
            c.add(Calendar.DATE, -1);
        }

        int leavingCompanyInMinutes = toMinutes(getLeavingCompany(idxDay));

        // Example with a 22:00–06:00 Monday: 360 < 1320, so a Monday 23:00 moment gives Tuesday
        // 06:00. A Tuesday 03:00 moment first moves back to Monday and then forward again, also
        // giving Tuesday 06:00.
        if (leavingCompanyInMinutes < toMinutes(getEntranceCompany(idxDay))) {
            c.add(Calendar.DATE, 1);
        }

        c.set(Calendar.HOUR_OF_DAY, leavingCompanyInMinutes / 60);
        c.set(Calendar.MINUTE, leavingCompanyInMinutes % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c;
    }

    public static long getLikeDialogLater() {
        return preferences.getLong(LikeDialogLater, 0);
    }

    /**
     * Like the other duration getters, returns 0 both when unset and when the stored text is not
     * digits, a colon and two digits.
     */
    public static int getMaximumWorkShiftExceededDiffInMinutes() {
        return toMinutes(preferences.getString(MaximumWorkShiftExceededDiffInMinutes, "00:00"));
    }

    /**
     * Stored by setMaximumWorkShiftInMinutes as "HH:MM"; "10:00" reads back as 600.
     */
    public static int getMaximumWorkShiftInMinutes() {
        return toMinutes(preferences.getString(MaximumWorkShiftInMinutes, "00:00"));
    }

    public static int getMaximumWorkloadExceededDiffInMinutes() {
        return toMinutes(preferences.getString(MaximumWorkloadExceededDiffInMinutes, "00:00"));
    }

    /**
     * Stored by setMaximumWorkloadInMinutes as "HH:MM"; because fromMinutes does not wrap hours, a
     * limit of 1500 minutes round-trips as "25:00".
     */
    public static int getMaximumWorkloadInMinutes() {
        return toMinutes(preferences.getString(MaximumWorkloadInMinutes, "00:00"));
    }

    /**
     * Falls back to "01:00", which is 60 minutes, when the key is unset.
     */
    public static int getMinIntervalInMinutes() {
        return toMinutes(preferences.getString(MinIntervalInMinutes, "01:00"));
    }

    public static int getMinimumRestBetweenWorkdayInMinutes() {
        return toMinutes(preferences.getString(MinimumRestBetweenWorkdayInMinutes, "00:00"));
    }

    /**
     * An int that defaults to 8; it can be set directly as an int or parsed from text by the
     * Editor overload, and neither path checks a range.
     */
    public static int getMonthGridFontSize() {
        return preferences.getInt(MonthGridFontSize, 8);
    }

    /**
     * Despite the annotation, falls back to "" rather than null when unset.
     */
    @Nullable
    public static String getNewStorageDirectory() {
        return preferences.getString(NewStorageDirectory, "");
    }

    /**
     * Parses the stored text into a Uri and defaults to the system notification sound. Stored
     * empty text returns null instead of a Uri built from "", so an empty selection reaches the
     * caller as null.
     */
    @Nullable
    public static Uri getNotificationSound() {
        String notificationSound = preferences.getString(NotificationSound, "content://settings/system/notification_sound");

        if (notificationSound != null && notificationSound.length() > 0) {
            return Uri.parse(notificationSound);
        }

        return null;
    }

    /**
     * A null calendar returns 0. Otherwise it uses the calendar's own weekday with no before-noon
     * adjustment; the int overload returns 2 for unknown days.
     */
    public static int getNumberOfExpedients(Calendar calendar) {
        if (calendar == null) {
            return 0;
        }

        return getNumberOfExpedients(calendar.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Stored as text by setPhotoQuality without checks and validated here: "3" gives 3, while "4",
     * "0" or non-numeric text give 1.
     */
    public static int getPhotoQuality() {
        String photoQuality = preferences.getString(PhotoQuality, "1");

        if (photoQuality != null) {
            try {
                int photoQualityInt = Integer.parseInt(photoQuality);

                if (photoQualityInt >= 1 && photoQualityInt <= 3) return photoQualityInt;
            } catch (NumberFormatException e) {
                return 1;
            }
        }

        return 1;
    }

    /**
     * Validated the same way as getPhotoQuality: stored text outside 1..3 or not numeric gives 1.
     */
    public static int getPhotoResolution() {
        String photoResolution = preferences.getString(PhotoResolution, "1");

        if (photoResolution != null) {
            try {
                int photoResolutionInt = Integer.parseInt(photoResolution);

                if (photoResolutionInt >= 1 && photoResolutionInt <= 3) return photoResolutionInt;
            } catch (NumberFormatException e) {
                return 1;
            }
        }

        return 1;
    }

    /**
     * Returns the System.currentTimeMillis value stamped by setPhotoTime, or 0 when no photo time
     * was recorded.
     */
    public static long getPhotoTime() {
        return preferences.getLong(PhotoTime, 0);
    }

    /**
     * A duration read through toMinutes, staged by setPositiveBalanceDiffInMinutes.
     */
    public static int getPositiveBalanceDiffInMinutes() {
        return toMinutes(preferences.getString(PositiveBalanceDiffInMinutes, "00:00"));
    }

    public static long getRateDialogLater() {
        return preferences.getLong(RateDialogLater, 0);
    }

    /**
     * Returns the long passed to setResetBalanceLastRun; 0 when the reset has never been recorded.
     */
    public static long getResetBalanceLastRun() {
        return preferences.getLong(ResetBalanceLastRun, 0);
    }

    /**
     * Returns the count kept by addRewardsCount and setRewardsCount; 0 when unset.
     */
    public static int getRewardsCount() {
        return preferences.getInt(RewardsCount, 0);
    }

    public static long getRewardsLastBigRemainingTime() {
        return preferences.getLong(RewardsLastBigRemainingTime, 0);
    }

    /**
     * Free text that defaults to ""; this class neither parses nor checks it.
     */
    public static String getRewardsLastDay() {
        return preferences.getString(RewardsLastDay, "");
    }

    public static long getRewardsNextTime() {
        return preferences.getLong(RewardsNextTime, 0);
    }

    /**
     * Lies between 0 and 10 when written through setRewardsPoints, because that setter clamps; 0
     * when unset.
     */
    public static int getRewardsPoints() {
        return preferences.getInt(RewardsPoints, 0);
    }

    /**
     * Only the chart's int id is stored, and ChartType.fromInteger maps it back; an unset key uses
     * the id of TOTAL_BALANCE.
     */
    public static ChartType getSelectedChart() {
        return ChartType.fromInteger(preferences.getInt(SelectedChart, ChartType.TOTAL_BALANCE.getId()));
    }

    /**
     * Despite the annotation, falls back to "" rather than null when unset.
     */
    @Nullable
    public static String getStorageDirectory() {
        return preferences.getString(StorageDirectory, "");
    }

    /**
     * Raw access by any key, returning the caller's default when it is absent, with no "HH:MM"
     * conversion or validation.
     */
    @Nullable
    public static String getString(String key, @Nullable String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * Defaults to "auto", which applyTheme treats like any other unrecognised text: follow the
     * system or battery saver.
     */
    public static String getTheme() {
        return preferences.getString(Theme, "auto");
    }

    public static int getTimeToGoHomeDiffInMinutes() {
        return toMinutes(preferences.getString(TimeToGoHomeDiffInMinutes, "00:00"));
    }

    public static int getTimeToIntervalDiffInMinutes() {
        return toMinutes(preferences.getString(TimeToIntervalDiffInMinutes, "00:00"));
    }

    /**
     * Free text written at once by setTimeToIntervalPreview; "" when unset.
     */
    public static String getTimeToIntervalPreview() {
        return preferences.getString(TimeToIntervalPreview, "");
    }

    /**
     * Free text written at once by setTimeToIntervalStatic; "" when unset.
     */
    public static String getTimeToIntervalStatic() {
        return preferences.getString(TimeToIntervalStatic, "");
    }

    public static int getTimeToReturnDiffInMinutes() {
        return toMinutes(preferences.getString(TimeToReturnDiffInMinutes, "00:00"));
    }

    /**
     * Free text written at once by setTimeToReturnPreview; "" when unset.
     */
    public static String getTimeToReturnPreview() {
        return preferences.getString(TimeToReturnPreview, "");
    }

    /**
     * Free text written at once by setTimeToReturnStatic; "" when unset.
     */
    public static String getTimeToReturnStatic() {
        return preferences.getString(TimeToReturnStatic, "");
    }

    /**
     * Staged by setTimeToStartDiffInMinutes as "HH:MM"; "00:10" reads back as 10.
     */
    public static int getTimeToStartDiffInMinutes() {
        return toMinutes(preferences.getString(TimeToStartDiffInMinutes, "00:00"));
    }

    public static int getToleranceEntranceCompanyForLessInMinutes() {
        return toMinutes(preferences.getString(ToleranceEntranceCompanyForLessInMinutes, "00:00"));
    }

    public static int getToleranceEntranceCompanyForMoreInMinutes() {
        return toMinutes(preferences.getString(ToleranceEntranceCompanyForMoreInMinutes, "00:00"));
    }

    /**
     * The general entrance tolerance, used alongside the ForLess and ForMore values above; all
     * three read 0 when unset.
     */
    public static int getToleranceEntranceCompanyInMinutes() {
        return toMinutes(preferences.getString(ToleranceEntranceCompanyInMinutes, "00:00"));
    }

    /**
     * An int type that defaults to 1, staged from text by setToleranceEntranceCompanyType; values
     * are not range-checked here.
     */
    public static int getToleranceEntranceCompanyType() {
        return preferences.getInt(ToleranceEntranceCompanyType, 1);
    }

    /**
     * The single tolerance duration; stored as "HH:MM" text like the per-target ones.
     */
    public static int getToleranceInMinutes() {
        return toMinutes(preferences.getString(ToleranceInMinutes, "00:00"));
    }

    public static int getToleranceIntervalOutputForLessInMinutes() {
        return toMinutes(preferences.getString(ToleranceIntervalOutputForLessInMinutes, "00:00"));
    }

    public static int getToleranceIntervalOutputForMoreInMinutes() {
        return toMinutes(preferences.getString(ToleranceIntervalOutputForMoreInMinutes, "00:00"));
    }

    public static int getToleranceIntervalOutputInMinutes() {
        return toMinutes(preferences.getString(ToleranceIntervalOutputInMinutes, "00:00"));
    }

    /**
     * An int type that defaults to 1 and is parsed from text on write.
     */
    public static int getToleranceIntervalOutputType() {
        return preferences.getInt(ToleranceIntervalOutputType, 1);
    }

    public static int getToleranceIntervalReturnForLessInMinutes() {
        return toMinutes(preferences.getString(ToleranceIntervalReturnForLessInMinutes, "00:00"));
    }

    public static int getToleranceIntervalReturnForMoreInMinutes() {
        return toMinutes(preferences.getString(ToleranceIntervalReturnForMoreInMinutes, "00:00"));
    }

    public static int getToleranceIntervalReturnInMinutes() {
        return toMinutes(preferences.getString(ToleranceIntervalReturnInMinutes, "00:00"));
    }

    /**
     * An int type that defaults to 1 and is parsed from text on write.
     */
    public static int getToleranceIntervalReturnType() {
        return preferences.getInt(ToleranceIntervalReturnType, 1);
    }

    public static int getToleranceIntervalTimeForLessInMinutes() {
        return toMinutes(preferences.getString(ToleranceIntervalTimeForLessInMinutes, "00:00"));
    }

    public static int getToleranceIntervalTimeForMoreInMinutes() {
        return toMinutes(preferences.getString(ToleranceIntervalTimeForMoreInMinutes, "00:00"));
    }

    public static int getToleranceIntervalTimeInMinutes() {
        return toMinutes(preferences.getString(ToleranceIntervalTimeInMinutes, "00:00"));
    }

    /**
     * An int type that defaults to 1 and is parsed from text on write.
     */
    public static int getToleranceIntervalTimeType() {
        return preferences.getInt(ToleranceIntervalTimeType, 1);
    }

    public static int getToleranceLeavingCompanyForLessInMinutes() {
        return toMinutes(preferences.getString(ToleranceLeavingCompanyForLessInMinutes, "00:00"));
    }

    public static int getToleranceLeavingCompanyForMoreInMinutes() {
        return toMinutes(preferences.getString(ToleranceLeavingCompanyForMoreInMinutes, "00:00"));
    }

    public static int getToleranceLeavingCompanyInMinutes() {
        return toMinutes(preferences.getString(ToleranceLeavingCompanyInMinutes, "00:00"));
    }

    /**
     * An int type that defaults to 1 and is parsed from text on write.
     */
    public static int getToleranceLeavingCompanyType() {
        return preferences.getInt(ToleranceLeavingCompanyType, 1);
    }

    public static int getToleranceWorkloadForLessInMinutes() {
        return toMinutes(preferences.getString(ToleranceWorkloadForLessInMinutes, "00:00"));
    }

    public static int getToleranceWorkloadForMoreInMinutes() {
        return toMinutes(preferences.getString(ToleranceWorkloadForMoreInMinutes, "00:00"));
    }

    public static int getToleranceWorkloadInMinutes() {
        return toMinutes(preferences.getString(ToleranceWorkloadInMinutes, "00:00"));
    }

    /**
     * An int type that defaults to 1 and is parsed from text on write.
     */
    public static int getToleranceWorkloadType() {
        return preferences.getInt(ToleranceWorkloadType, 1);
    }

    /**
     * Returns the int saved by setVersionCode; 0 when never saved or after clear().
     */
    public static int getVersionCode() {
        return preferences.getInt(VersionCode, 0);
    }

    /**
     * Despite the annotation, falls back to "" when unset.
     */
    @Nullable
    public static String getWiFiLastConnectedSSID() {
        return preferences.getString(WiFiLastConnectedSSID, "");
    }

    public static long getWiFiLastTime() {
        return preferences.getLong(WiFiLastTime, 0);
    }

    /**
     * Optionally wraps the stored name in double quotes: Office with quotes=true gives "Office"
     * including the quote marks. An unset name gives "" or a pair of quote marks.
     */
    public static String getWiFiSSID(boolean quotes) {
        String ssid = preferences.getString(WiFiSSID, "");

        return quotes ? "\"" + ssid + "\"" : ssid;
    }

    /**
     * An int staged from text by setWiFiToleranceToErase; 0 when unset or when the text was not a
     * number.
     */
    public static int getWiFiToleranceToErase() {
        return preferences.getInt(WiFiToleranceToErase, 0);
    }

    /**
     * A null date returns 0. Otherwise the date is converted to a Calendar in the default time
     * zone, and its own weekday is used without the before-noon overnight rule.
     */
    public static int getWorkload(Date date) {
        if (date == null) {
            return 0;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return getWorkload(calendar);
    }

    /**
     * Must run before any accessor that reads or writes preferences. A later call replaces the
     * shared instance with the default preferences obtained from the new context.
     */
    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The overall backup switch, which defaults to false; the per-day switches read by the int
     * overload default to true and are separate from it.
     */
    public static boolean isAutomaticBackupEnabled() {
        return preferences.getBoolean(AutomaticBackupEnabled, false);
    }

    public static boolean isAutomaticBackupFridayEnabled() {
        return preferences.getBoolean(AutomaticBackupFridayEnabled, true);
    }

    public static boolean isAutomaticBackupMondayEnabled() {
        return preferences.getBoolean(AutomaticBackupMondayEnabled, true);
    }

    public static boolean isAutomaticBackupPendingGeneration() {
        return preferences.getBoolean(AutomaticBackupPendingGeneration, false);
    }

    public static boolean isAutomaticBackupPendingOnlyUpload() {
        return preferences.getBoolean(AutomaticBackupPendingOnlyUpload, false);
    }

    public static boolean isAutomaticBackupSaturdayEnabled() {
        return preferences.getBoolean(AutomaticBackupSaturdayEnabled, true);
    }

    public static boolean isAutomaticBackupSundayEnabled() {
        return preferences.getBoolean(AutomaticBackupSundayEnabled, true);
    }

    public static boolean isAutomaticBackupThursdayEnabled() {
        return preferences.getBoolean(AutomaticBackupThursdayEnabled, true);
    }

    public static boolean isAutomaticBackupTuesdayEnabled() {
        return preferences.getBoolean(AutomaticBackupTuesdayEnabled, true);
    }

    public static boolean isAutomaticBackupWednesdayEnabled() {
        return preferences.getBoolean(AutomaticBackupWednesdayEnabled, true);
    }

    /**
     * Returns false when unset; staged from text by setAutomaticInterval.
     */
    public static boolean isAutomaticInterval() {
        return preferences.getBoolean(AutomaticInterval, false);
    }

    public static boolean isAutomaticIntervalStatic() {
        return preferences.getBoolean(AutomaticIntervalStatic, false);
    }

    public static boolean isBackupDialogEnabled() {
        return preferences.getBoolean(BackupDialogEnabled, true);
    }

    public static boolean isBackupNotificationEnabled() {
        return preferences.getBoolean(BackupNotificationEnabled, false);
    }

    /**
     * Reads the night bits of the context's current configuration rather than the stored theme
     * text. A null context returns false.
     */
    public static boolean isDarkMode(Context context) {
        if (context == null) {
            return false;
        }

        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * With considerStartOfDay true, it checks the day before the calendar's weekday, which answers
     * whether an early-morning moment may belong to an overnight shift begun the day before. With
     * false, it checks the calendar's own weekday. A null calendar returns false.
     */
    public static boolean isDayShift(Calendar calendar, boolean considerStartOfDay) {
        if (calendar == null) {
            return false;
        }

        int idxDay = calendar.get(Calendar.DAY_OF_WEEK);

        if (considerStartOfDay) {
            idxDay = Settings.previousDayOfWeek(idxDay);
        }

        return isDayShift(idxDay);
    }

    public static boolean isDonateDialogEnabled() {
        return preferences.getBoolean(DonateDialogEnabled, true);
    }

    /**
     * Reads only the stored flag; the int overload also accepts a recent last login.
     */
    public static boolean isDropboxLogged() {
        return preferences.getBoolean(DropboxLogged, false);
    }

    /**
     * Returns false when unset; staged from text by setFirstDayOfMonthPrevious.
     */
    public static boolean isFirstDayOfMonthPrevious() {
        return preferences.getBoolean(FirstDayOfMonthPrevious, false);
    }

    public static boolean isGoogleDriveLogged() {
        return preferences.getBoolean(GoogleDriveLogged, false);
    }

    public static boolean isHiddenStorageEnabled() {
        return preferences.getBoolean(HiddenStorageEnabled, false);
    }

    public static boolean isLanguageDialogEnabled() {
        return preferences.getBoolean(LanguageDialogEnabled, true);
    }

    public static boolean isLikeDialogEnabled() {
        return preferences.getBoolean(LikeDialogEnabled, true);
    }

    public static boolean isMaximumWorkShiftExceededEnabled() {
        return preferences.getBoolean(MaximumWorkShiftExceededEnabled, false);
    }

    /**
     * Defaults to true, unlike the Exceeded switch just above, which defaults to false.
     */
    public static boolean isMaximumWorkShiftInconsistencyEnabled() {
        return preferences.getBoolean(MaximumWorkShiftInconsistencyEnabled, true);
    }

    public static boolean isMaximumWorkloadExceededEnabled() {
        return preferences.getBoolean(MaximumWorkloadExceededEnabled, false);
    }

    public static boolean isMaximumWorkloadInconsistencyEnabled() {
        return preferences.getBoolean(MaximumWorkloadInconsistencyEnabled, true);
    }

    public static boolean isMinimumRestBetweenWorkdayInconsistencyEnabled() {
        return preferences.getBoolean(MinimumRestBetweenWorkdayInconsistencyEnabled, true);
    }

    public static boolean isMonthGridEnabled() {
        return preferences.getBoolean(MonthGridEnabled, true);
    }

    public static boolean isMonthShowDescription() {
        return preferences.getBoolean(MonthShowDescription, true);
    }

    public static boolean isMonthShowFooter() {
        return preferences.getBoolean(MonthShowFooter, true);
    }

    /**
     * Set to true by setNoMediaFileAlreadyCreated; this class never writes false, and clear()
     * removes the key.
     */
    public static boolean isNoMediaFileAlreadyCreated() {
        return preferences.getBoolean(NoMediaFileAlreadyCreated, false);
    }

    public static boolean isNotificationAsAlarm() {
        return preferences.getBoolean(NotificationAsAlarm, false);
    }

    public static boolean isNotificationInsistent() {
        return preferences.getBoolean(NotificationInsistent, false);
    }

    /**
     * The pending flags read false when unset and are set with apply() by their setters.
     */
    public static boolean isPendingDayShiftMigration() {
        return preferences.getBoolean(PendingDayShiftMigration, false);
    }

    public static boolean isPendingFilesMigration() {
        return preferences.getBoolean(PendingFilesMigration, false);
    }

    public static boolean isPendingFilesMigrationError() {
        return preferences.getBoolean(PendingFilesMigrationError, false);
    }

    public static boolean isPendingUpdateMonthBalance() {
        return preferences.getBoolean(PendingUpdateMonthBalance, false);
    }

    public static boolean isPendingUpdateTotalBalance() {
        return preferences.getBoolean(PendingUpdateTotalBalance, false);
    }

    public static boolean isPositiveBalanceEnabled() {
        return preferences.getBoolean(PositiveBalanceEnabled, false);
    }

    public static boolean isRateDialogEnabled() {
        return preferences.getBoolean(RateDialogEnabled, true);
    }

    /**
     * Defaults to true, as does RequestDescription; the NSR and photo requests default to false.
     */
    public static boolean isRequestConfirmation() {
        return preferences.getBoolean(RequestConfirmation, true);
    }

    public static boolean isRequestDescription() {
        return preferences.getBoolean(RequestDescription, true);
    }

    public static boolean isRequestNSR() {
        return preferences.getBoolean(RequestNSR, false);
    }

    public static boolean isRequestPhoto() {
        return preferences.getBoolean(RequestPhoto, false);
    }

    public static boolean isResetBalanceEveryBeginningOfMonth() {
        return preferences.getBoolean(ResetBalanceEveryBeginningOfMonth, false);
    }

    public static boolean isResetBalanceEveryBeginningOfWeek() {
        return preferences.getBoolean(ResetBalanceEveryBeginningOfWeek, false);
    }

    public static boolean isRespectMinIntervalEnabled() {
        return preferences.getBoolean(RespectMinIntervalEnabled, false);
    }

    public static boolean isShowIntervalDuration() {
        return preferences.getBoolean(ShowIntervalDuration, false);
    }

    /**
     * Defaults to false, while isUniqueTolerance defaults to true.
     */
    public static boolean isSpecialTolerance() {
        return preferences.getBoolean(SpecialTolerance, false);
    }

    public static boolean isTimeToGoHomeEnabled() {
        return preferences.getBoolean(TimeToGoHomeEnabled, true);
    }

    public static boolean isTimeToIntervalEnabled() {
        return preferences.getBoolean(TimeToIntervalEnabled, true);
    }

    public static boolean isTimeToReturnEnabled() {
        return preferences.getBoolean(TimeToReturnEnabled, true);
    }

    public static boolean isTimeToStartEnabled() {
        return preferences.getBoolean(TimeToStartEnabled, true);
    }

    public static boolean isUniqueTolerance() {
        return preferences.getBoolean(UniqueTolerance, true);
    }

    public static boolean isWiFiAutoCheckpointEnabled() {
        return preferences.getBoolean(WiFiAutoCheckpointEnabled, false);
    }

    /**
     * A null calendar returns false; otherwise it uses the calendar's own weekday without the
     * before-noon adjustment.
     */
    public static boolean isWorkday(Calendar calendar) {
        return calendar != null && isWorkday(calendar.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Android's SharedPreferences does not keep a strong reference to the listener, so the caller
     * must hold one for the listener to keep firing. Requires init.
     */
    public static void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Editor-taking setters like this one stage a value on the caller's editor and write nothing
     * until the caller applies or commits it. Boolean.parseBoolean is true only for "true" in any
     * letter case, so null, "1" or "yes" stage false.
     */
    public static void setAutomaticBackupEnabled(String automaticBackupEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(AutomaticBackupEnabled, Boolean.parseBoolean(automaticBackupEnabled));
    }

    /**
     * Written at once with apply(), unlike the Editor-based backup setters around it.
     */
    public static void setAutomaticBackupErrorCount(int count) {
        preferences.edit().putInt(AutomaticBackupErrorCount, count).apply();
    }

    public static void setAutomaticBackupFridayEnabled(String automaticBackupFridayEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(AutomaticBackupFridayEnabled, Boolean.parseBoolean(automaticBackupFridayEnabled));
    }

    public static void setAutomaticBackupMondayEnabled(String automaticBackupMondayEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(AutomaticBackupMondayEnabled, Boolean.parseBoolean(automaticBackupMondayEnabled));
    }

    /**
     * Written at once; isAutomaticBackupPendingGeneration reads it back with a default of false.
     */
    public static void setAutomaticBackupPendingGeneration(boolean generation) {
        preferences.edit().putBoolean(AutomaticBackupPendingGeneration, generation).apply();
    }

    public static void setAutomaticBackupPendingOnlyUpload(boolean onlyUpload) {
        preferences.edit().putBoolean(AutomaticBackupPendingOnlyUpload, onlyUpload).apply();
    }

    public static void setAutomaticBackupSaturdayEnabled(String automaticBackupSaturdayEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(AutomaticBackupSaturdayEnabled, Boolean.parseBoolean(automaticBackupSaturdayEnabled));
    }

    public static void setAutomaticBackupSundayEnabled(String automaticBackupSundayEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(AutomaticBackupSundayEnabled, Boolean.parseBoolean(automaticBackupSundayEnabled));
    }

    public static void setAutomaticBackupThursdayEnabled(String automaticBackupThursdayEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(AutomaticBackupThursdayEnabled, Boolean.parseBoolean(automaticBackupThursdayEnabled));
    }

    /**
     * Stages only text of exactly two digits, a colon and two digits, so "9:30" or "09:30:00" are
     * silently dropped and any earlier value stays. A null argument throws NullPointerException
     * from matches.
     */
    public static void setAutomaticBackupTime(String automaticBackupTime, SharedPreferences.Editor editor) {
        if (automaticBackupTime.matches("\\d\\d:\\d\\d")) {
            editor.putString(AutomaticBackupTime, automaticBackupTime);
        }
    }

    public static void setAutomaticBackupTuesdayEnabled(String automaticBackupTuesdayEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(AutomaticBackupTuesdayEnabled, Boolean.parseBoolean(automaticBackupTuesdayEnabled));
    }

    public static void setAutomaticBackupWednesdayEnabled(String automaticBackupWednesdayEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(AutomaticBackupWednesdayEnabled, Boolean.parseBoolean(automaticBackupWednesdayEnabled));
    }

    public static void setAutomaticInterval(String automaticInterval, SharedPreferences.Editor editor) {
        editor.putBoolean(AutomaticInterval, Boolean.parseBoolean(automaticInterval));
    }

    public static void setAutomaticIntervalStatic(String automaticIntervalStatic, SharedPreferences.Editor editor) {
        editor.putBoolean(AutomaticIntervalStatic, Boolean.parseBoolean(automaticIntervalStatic));
    }

    /**
     * Overwrites the counter at once with apply().
     */
    public static void setBackupDialogCount(int count) {
        preferences.edit().putInt(BackupDialogCount, count).apply();
    }

    public static void setBackupDialogEnabled(boolean enabled) {
        preferences.edit().putBoolean(BackupDialogEnabled, enabled).apply();
    }

    /**
     * Stores the caller's long as given; getBackupDialogLater returns it unchanged.
     */
    public static void setBackupDialogLater(long time) {
        preferences.edit().putLong(BackupDialogLater, time).apply();
    }

    /**
     * Staged from text; anything other than "true" in some letter case stages false.
     */
    public static void setBackupNotificationEnabled(String backupNotificationEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(BackupNotificationEnabled, Boolean.parseBoolean(backupNotificationEnabled));
    }

    /**
     * Truncates both times to whole seconds before subtracting, then casts to int. A reference of
     * 1,000,065,400 ms against a device clock of 1,000,000,000 ms gives 1,000,065 − 1,000,000 = 65
     * seconds, which is stored and returned. A null calendar throws NullPointerException.
     */
    public static int setClockSync(Calendar clockSync) {
        int clockSyncInSeconds = (int) ((clockSync.getTimeInMillis() / 1000) - (System.currentTimeMillis() / 1000));

        setClockSync(clockSyncInSeconds);

        return clockSyncInSeconds;
    }

    /**
     * Takes a plain minute count as text and stages its "HH:MM" form, so "75" becomes "01:15".
     * Text such as "1:15", "" or null makes Integer.parseInt throw NumberFormatException, which is
     * swallowed, so nothing is staged and the old value stays.
     */
    public static void setDiscountOnFirstCheckpointInMinutes(String discountOnFirstCheckpointInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(DiscountOnFirstCheckpointInMinutes, fromMinutes(Integer.parseInt(discountOnFirstCheckpointInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Written at once; the donate dialog reads true when unset.
     */
    public static void setDonateDialogEnabled(boolean enabled) {
        preferences.edit().putBoolean(DonateDialogEnabled, enabled).apply();
    }

    public static void setDonateDialogLater(long time) {
        preferences.edit().putLong(DonateDialogLater, time).apply();
    }

    /**
     * Setting true also stamps the current time as the last login. Setting false leaves that stamp
     * in place, which lets isDropboxLogged(int) still report true for a number of days after
     * logging out.
     */
    public static void setDropboxLogged(boolean logged) {
        preferences.edit().putBoolean(DropboxLogged, logged).apply();

        if (logged) {
            setLastDropboxLogged(System.currentTimeMillis());
        }
    }

    /**
     * Written at once with apply(); getDropboxOAuth2AccessToken returns null when the key is
     * absent.
     */
    public static void setDropboxOAuth2AccessToken(String dropboxOAuth2AccessToken) {
        preferences.edit().putString(DropboxOAuth2AccessToken, dropboxOAuth2AccessToken).apply();
    }

    /**
     * Stages the time for one weekday only if it is exactly two digits, a colon and two digits. An
     * unknown idxDay matches no case and stages nothing, and a null time throws
     * NullPointerException.
     */
    public static void setEntranceCompany(int idxDay, String entranceCompany, SharedPreferences.Editor editor) {
        if (entranceCompany.matches("\\d\\d:\\d\\d")) {
            switch (idxDay) {
                case Calendar.MONDAY:
                    editor.putString(MondayEntranceCompany, entranceCompany);
                    break;

                case Calendar.TUESDAY:
                    editor.putString(TuesdayEntranceCompany, entranceCompany);
                    break;

                case Calendar.WEDNESDAY:
                    editor.putString(WednesdayEntranceCompany, entranceCompany);
                    break;

                case Calendar.THURSDAY:
                    editor.putString(ThursdayEntranceCompany, entranceCompany);
                    break;

                case Calendar.FRIDAY:
                    editor.putString(FridayEntranceCompany, entranceCompany);
                    break;

                case Calendar.SATURDAY:
                    editor.putString(SaturdayEntranceCompany, entranceCompany);
                    break;

                case Calendar.SUNDAY:
                    editor.putString(SundayEntranceCompany, entranceCompany);
                    break;
            }
        }
    }

    /**
     * Written at once; the Editor overload further down stages the same key instead.
     */
    public static void setExtractHeader(String extractHeader) {
        preferences.edit().putString(ExtractHeader, extractHeader).apply();
    }

    public static void setExtractHiddenColumns(String extractHiddenColumns) {
        preferences.edit().putString(ExtractHiddenColumns, extractHiddenColumns).apply();
    }

    /**
     * Parses the day number and stages it as an int without a range check; non-numeric text is
     * ignored.
     */
    public static void setFirstDayOfMonth(String firstDayOfMonth, SharedPreferences.Editor editor) {
        try {
            editor.putInt(FirstDayOfMonth, Integer.parseInt(firstDayOfMonth));
        } catch (NumberFormatException e) {
        }
    }

    public static void setFirstDayOfMonthPrevious(String firstDayOfMonthPrevious, SharedPreferences.Editor editor) {
        editor.putBoolean(FirstDayOfMonthPrevious, Boolean.parseBoolean(firstDayOfMonthPrevious));
    }

    /**
     * Stages the raw text without checking it; getFirstDayOfWeek validates on every read and turns
     * bad values into 1.
     */
    public static void setFirstDayOfWeek(String firstDayOfWeek, SharedPreferences.Editor editor) {
        editor.putString(FirstDayOfWeek, firstDayOfWeek);
    }

    /**
     * Mirrors setDropboxLogged: true also stamps the last login time, and false keeps the old
     * stamp for isGoogleDriveLogged(int).
     */
    public static void setGoogleDriveLogged(boolean logged) {
        preferences.edit().putBoolean(GoogleDriveLogged, logged).apply();

        if (logged) {
            setLastGoogleDriveLogged(System.currentTimeMillis());
        }
    }

    public static void setHiddenStorageEnabled(boolean hiddenStorageEnabled) {
        preferences.edit().putBoolean(HiddenStorageEnabled, hiddenStorageEnabled).apply();
    }

    /**
     * Overwrites the counter at once, which can reset it, for example to 0.
     */
    public static void setInterstitialCount(int count) {
        preferences.edit().putInt(InterstitialCount, count).apply();
    }

    public static void setInterstitialFrequencyCapReachedCount(int count) {
        preferences.edit().putInt(InterstitialFrequencyCapReachedCount, count).apply();
    }

    public static void setInterstitialLoadedCount(int count) {
        preferences.edit().putInt(InterstitialLoadedCount, count).apply();
    }

    public static void setInterstitialLoadingCount(int count) {
        preferences.edit().putInt(InterstitialLoadingCount, count).apply();
    }

    public static void setInterstitialNotLoadingCount(int count) {
        preferences.edit().putInt(InterstitialNotLoadingCount, count).apply();
    }

    /**
     * Stages the interval output for one weekday when the text is exactly "dd:dd"; other text or
     * an unknown day stages nothing.
     */
    public static void setIntervalOutput(int idxDay, String intervalOutput, SharedPreferences.Editor editor) {
        if (intervalOutput.matches("\\d\\d:\\d\\d")) {
            switch (idxDay) {
                case Calendar.MONDAY:
                    editor.putString(MondayIntervalOutput, intervalOutput);
                    break;

                case Calendar.TUESDAY:
                    editor.putString(TuesdayIntervalOutput, intervalOutput);
                    break;

                case Calendar.WEDNESDAY:
                    editor.putString(WednesdayIntervalOutput, intervalOutput);
                    break;

                case Calendar.THURSDAY:
                    editor.putString(ThursdayIntervalOutput, intervalOutput);
                    break;

                case Calendar.FRIDAY:
                    editor.putString(FridayIntervalOutput, intervalOutput);
                    break;

                case Calendar.SATURDAY:
                    editor.putString(SaturdayIntervalOutput, intervalOutput);
                    break;

                case Calendar.SUNDAY:
                    editor.putString(SundayIntervalOutput, intervalOutput);
                    break;
            }
        }
    }

    /**
     * Stages the interval return for one weekday when the text is exactly "dd:dd"; other text or
     * an unknown day stages nothing.
     */
    public static void setIntervalReturn(int idxDay, String intervalReturn, SharedPreferences.Editor editor) {
        if (intervalReturn.matches("\\d\\d:\\d\\d")) {
            switch (idxDay) {
                case Calendar.MONDAY:
                    editor.putString(MondayIntervalReturn, intervalReturn);
                    break;

                case Calendar.TUESDAY:
                    editor.putString(TuesdayIntervalReturn, intervalReturn);
                    break;

                case Calendar.WEDNESDAY:
                    editor.putString(WednesdayIntervalReturn, intervalReturn);
                    break;

                case Calendar.THURSDAY:
                    editor.putString(ThursdayIntervalReturn, intervalReturn);
                    break;

                case Calendar.FRIDAY:
                    editor.putString(FridayIntervalReturn, intervalReturn);
                    break;

                case Calendar.SATURDAY:
                    editor.putString(SaturdayIntervalReturn, intervalReturn);
                    break;

                case Calendar.SUNDAY:
                    editor.putString(SundayIntervalReturn, intervalReturn);
                    break;
            }
        }
    }

    /**
     * Written at once with apply(), while the overload below only stages on an editor.
     */
    public static void setLanguage(@Nullable String language) {
        preferences.edit().putString(Language, language).apply();
    }

    public static void setLanguage(String language, SharedPreferences.Editor editor) {
        editor.putString(Language, language);
    }

    /**
     * Written at once, while the String overload below stages a parsed boolean on an editor.
     */
    public static void setLanguageDialogEnabled(boolean enabled) {
        preferences.edit().putBoolean(LanguageDialogEnabled, enabled).apply();
    }

    public static void setLanguageDialogEnabled(String languageDialogEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(LanguageDialogEnabled, Boolean.parseBoolean(languageDialogEnabled));
    }

    /**
     * Called by setDropboxLogged with the current time; it can also be set directly.
     */
    public static void setLastDropboxLogged(long time) {
        preferences.edit().putLong(LastDropboxLogged, time).apply();
    }

    public static void setLastGoogleDriveLogged(long time) {
        preferences.edit().putLong(LastGoogleDriveLogged, time).apply();
    }

    /**
     * Stores the free text at once; getLastOpenDay returns it or null.
     */
    public static void setLastOpenDay(String day) {
        preferences.edit().putString(LastOpenDay, day).apply();;
    }

    public static void setLastOpenTime(String time) {
        preferences.edit().putString(LastOpenTime, time).apply();;
    }

    /**
     * Stages the leaving time for one weekday under the same "dd:dd" check as the other schedule
     * setters; isDayShift compares it with the entrance, so a leaving time earlier than the
     * entrance marks an overnight shift.
     */
    public static void setLeavingCompany(int idxDay, String leavingCompany, SharedPreferences.Editor editor) {
        if (leavingCompany.matches("\\d\\d:\\d\\d")) {
            switch (idxDay) {
                case Calendar.MONDAY:
                    editor.putString(MondayLeavingCompany, leavingCompany);
                    break;

                case Calendar.TUESDAY:
                    editor.putString(TuesdayLeavingCompany, leavingCompany);
                    break;

                case Calendar.WEDNESDAY:
                    editor.putString(WednesdayLeavingCompany, leavingCompany);
                    break;

                case Calendar.THURSDAY:
                    editor.putString(ThursdayLeavingCompany, leavingCompany);
                    break;

                case Calendar.FRIDAY:
                    editor.putString(FridayLeavingCompany, leavingCompany);
                    break;

                case Calendar.SATURDAY:
                    editor.putString(SaturdayLeavingCompany, leavingCompany);
                    break;

                case Calendar.SUNDAY:
                    editor.putString(SundayLeavingCompany, leavingCompany);
                    break;
            }
        }
    }

    /**
     * Written at once; the like dialog reads true when unset.
     */
    public static void setLikeDialogEnabled(boolean enabled) {
        preferences.edit().putBoolean(LikeDialogEnabled, enabled).apply();
    }

    public static void setLikeDialogLater(long time) {
        preferences.edit().putLong(LikeDialogLater, time).apply();
    }

    /**
     * Turns minute text into "HH:MM" before staging; "30" becomes "00:30", and non-numeric text is
     * ignored.
     */
    public static void setMaximumWorkShiftExceededDiffInMinutes(String maximumWorkShiftExceededDiffInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(MaximumWorkShiftExceededDiffInMinutes, fromMinutes(Integer.parseInt(maximumWorkShiftExceededDiffInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    public static void setMaximumWorkShiftExceededEnabled(String maximumWorkShiftExceededEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(MaximumWorkShiftExceededEnabled, Boolean.parseBoolean(maximumWorkShiftExceededEnabled));
    }

    /**
     * Turns minute text into "HH:MM" before staging; "600" becomes "10:00".
     */
    public static void setMaximumWorkShiftInMinutes(String maximumWorkShiftInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(MaximumWorkShiftInMinutes, fromMinutes(Integer.parseInt(maximumWorkShiftInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    public static void setMaximumWorkShiftInconsistencyEnabled(String maximumWorkShiftInconsistencyEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(MaximumWorkShiftInconsistencyEnabled, Boolean.parseBoolean(maximumWorkShiftInconsistencyEnabled));
    }

    /**
     * Turns minute text into "HH:MM" before staging; non-numeric text leaves the old value.
     */
    public static void setMaximumWorkloadExceededDiffInMinutes(String maximumWorkloadExceededDiffInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(MaximumWorkloadExceededDiffInMinutes, fromMinutes(Integer.parseInt(maximumWorkloadExceededDiffInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    public static void setMaximumWorkloadExceededEnabled(String maximumWorkloadExceededEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(MaximumWorkloadExceededEnabled, Boolean.parseBoolean(maximumWorkloadExceededEnabled));
    }

    /**
     * Turns minute text into "HH:MM" before staging; "480" becomes "08:00".
     */
    public static void setMaximumWorkloadInMinutes(String maximumWorkloadInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(MaximumWorkloadInMinutes, fromMinutes(Integer.parseInt(maximumWorkloadInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    public static void setMaximumWorkloadInconsistencyEnabled(String maximumWorkloadInconsistencyEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(MaximumWorkloadInconsistencyEnabled, Boolean.parseBoolean(maximumWorkloadInconsistencyEnabled));
    }

    /**
     * Turns minute text into "HH:MM" before staging; "60" becomes "01:00", matching the getter's
     * default.
     */
    public static void setMinIntervalInMinutes(String minIntervalInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(MinIntervalInMinutes, fromMinutes(Integer.parseInt(minIntervalInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Turns minute text into "HH:MM" before staging; "660" becomes "11:00".
     */
    public static void setMinimumRestBetweenWorkdayInMinutes(String minimumRestBetweenWorkdayInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(MinimumRestBetweenWorkdayInMinutes, fromMinutes(Integer.parseInt(minimumRestBetweenWorkdayInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    public static void setMinimumRestBetweenWorkdayInconsistencyEnabled(String minimumRestBetweenWorkdayInconsistencyEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(MinimumRestBetweenWorkdayInconsistencyEnabled, Boolean.parseBoolean(minimumRestBetweenWorkdayInconsistencyEnabled));
    }

    /**
     * Written at once; the String overload further down stages the same key on an editor.
     */
    public static void setMonthGridEnabled(boolean enabled) {
        preferences.edit().putBoolean(MonthGridEnabled, enabled).apply();
    }

    /**
     * Written at once with no range check; the String overload parses text instead.
     */
    public static void setMonthGridFontSize(int size) {
        preferences.edit().putInt(MonthGridFontSize, size).apply();
    }

    public static void setMonthShowDescription(boolean enabled) {
        preferences.edit().putBoolean(MonthShowDescription, enabled).apply();
    }

    public static void setMonthShowFooter(boolean enabled) {
        preferences.edit().putBoolean(MonthShowFooter, enabled).apply();
    }

    /**
     * Stages the directory text as given, with no path check.
     */
    public static void setNewStorageDirectory(String newStorageDirectory, SharedPreferences.Editor editor) {
        editor.putString(NewStorageDirectory, newStorageDirectory);
    }

    /**
     * Takes no argument and sets the flag to true at once.
     */
    public static void setNoMediaFileAlreadyCreated() {
        preferences.edit().putBoolean(NoMediaFileAlreadyCreated, true).apply();
    }

    public static void setNotificationAsAlarm(String notificationAsAlarm, SharedPreferences.Editor editor) {
        editor.putBoolean(NotificationAsAlarm, Boolean.parseBoolean(notificationAsAlarm));
    }

    public static void setNotificationInsistent(String notificationInsistent, SharedPreferences.Editor editor) {
        editor.putBoolean(NotificationInsistent, Boolean.parseBoolean(notificationInsistent));
    }

    /**
     * Written at once; storing "" makes getNotificationSound return null rather than the default
     * sound.
     */
    public static void setNotificationSound(String notificationSound) {
        preferences.edit().putString(NotificationSound, notificationSound).apply();
    }

    /**
     * Normalises to "1" or "2": only the exact text "1" stores "1", and anything else, including
     * "3", "" or null, stores "2". The int overload of getNumberOfExpedients therefore parses one
     * of these two values. An unknown idxDay stages nothing.
     */
    public static void setNumberOfExpedients(int idxDay, String numberOfExpedients, SharedPreferences.Editor editor) {
        switch (idxDay) {
            case Calendar.MONDAY:
                editor.putString(MondayExpedients,
                        "1".equals(numberOfExpedients) ? "1" : "2");
                break;

            case Calendar.TUESDAY:
                editor.putString(TuesdayExpedients,
                        "1".equals(numberOfExpedients) ? "1" : "2");
                break;

            case Calendar.WEDNESDAY:
                editor.putString(WednesdayExpedients,
                        "1".equals(numberOfExpedients) ? "1" : "2");
                break;

            case Calendar.THURSDAY:
                editor.putString(ThursdayExpedients,
                        "1".equals(numberOfExpedients) ? "1" : "2");
                break;

            case Calendar.FRIDAY:
                editor.putString(FridayExpedients,
                        "1".equals(numberOfExpedients) ? "1" : "2");
                break;

            case Calendar.SATURDAY:
                editor.putString(SaturdayExpedients,
                        "1".equals(numberOfExpedients) ? "1" : "2");
                break;

            case Calendar.SUNDAY:
                editor.putString(SundayExpedients,
                        "1".equals(numberOfExpedients) ? "1" : "2");
                break;
        }
    }

    public static void setPendingDayShiftMigration(boolean pendingDayShiftMigration) {
        preferences.edit().putBoolean(PendingDayShiftMigration, pendingDayShiftMigration).apply();
    }

    public static void setPendingFilesMigration(boolean pendingFilesMigration) {
        preferences.edit().putBoolean(PendingFilesMigration, pendingFilesMigration).apply();
    }

    public static void setPendingFilesMigrationError(boolean error) {
        preferences.edit().putBoolean(PendingFilesMigrationError, error).apply();
    }

    public static void setPendingUpdateMonthBalance(boolean pendingUpdateMonthBalance) {
        preferences.edit().putBoolean(PendingUpdateMonthBalance, pendingUpdateMonthBalance).apply();
    }

    public static void setPendingUpdateTotalBalance(boolean pendingUpdateTotalBalance) {
        preferences.edit().putBoolean(PendingUpdateTotalBalance, pendingUpdateTotalBalance).apply();
    }

    /**
     * Stages the raw text; getPhotoQuality limits it to 1..3 on read.
     */
    public static void setPhotoQuality(String photoQuality, SharedPreferences.Editor editor) {
        editor.putString(PhotoQuality, photoQuality);
    }

    /**
     * Stages the raw text; getPhotoResolution limits it to 1..3 on read.
     */
    public static void setPhotoResolution(String photoResolution, SharedPreferences.Editor editor) {
        editor.putString(PhotoResolution, photoResolution);
    }

    /**
     * Stamps the current System.currentTimeMillis value at once, ignoring any earlier stamp.
     */
    public static void setPhotoTime() {
        preferences.edit().putLong(PhotoTime, System.currentTimeMillis()).apply();
    }

    /**
     * Turns minute text into "HH:MM" before staging; non-numeric text is ignored.
     */
    public static void setPositiveBalanceDiffInMinutes(String positiveBalanceDiffInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(PositiveBalanceDiffInMinutes, fromMinutes(Integer.parseInt(positiveBalanceDiffInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    public static void setPositiveBalanceEnabled(String positiveBalanceEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(PositiveBalanceEnabled, Boolean.parseBoolean(positiveBalanceEnabled));
    }

    public static void setRateDialogEnabled(boolean enabled) {
        preferences.edit().putBoolean(RateDialogEnabled, enabled).apply();
    }

    public static void setRateDialogLater(long time) {
        preferences.edit().putLong(RateDialogLater, time).apply();
    }

    public static void setRequestConfirmation(String requestConfirmation, SharedPreferences.Editor editor) {
        editor.putBoolean(RequestConfirmation, Boolean.parseBoolean(requestConfirmation));
    }

    public static void setRequestDescription(String requestDescription, SharedPreferences.Editor editor) {
        editor.putBoolean(RequestDescription, Boolean.parseBoolean(requestDescription));
    }

    public static void setRequestNSR(String requestNSR, SharedPreferences.Editor editor) {
        editor.putBoolean(RequestNSR, Boolean.parseBoolean(requestNSR));
    }

    public static void setRequestPhoto(String requestPhoto, SharedPreferences.Editor editor) {
        editor.putBoolean(RequestPhoto, Boolean.parseBoolean(requestPhoto));
    }

    public static void setResetBalanceEveryBeginningOfMonth(String resetBalanceEveryBeginningOfMonth, SharedPreferences.Editor editor) {
        editor.putBoolean(ResetBalanceEveryBeginningOfMonth, Boolean.parseBoolean(resetBalanceEveryBeginningOfMonth));
    }

    public static void setResetBalanceEveryBeginningOfWeek(String resetBalanceEveryBeginningOfWeek, SharedPreferences.Editor editor) {
        editor.putBoolean(ResetBalanceEveryBeginningOfWeek, Boolean.parseBoolean(resetBalanceEveryBeginningOfWeek));
    }

    /**
     * Stores the caller's long at once, for getResetBalanceLastRun to read back.
     */
    public static void setResetBalanceLastRun(long time) {
        preferences.edit().putLong(ResetBalanceLastRun, time).apply();
    }

    public static void setRespectMinIntervalEnabled(String respectMinIntervalEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(RespectMinIntervalEnabled, Boolean.parseBoolean(respectMinIntervalEnabled));
    }

    /**
     * Overwrites the count at once, while addRewardsCount increments it.
     */
    public static void setRewardsCount(int count) {
        preferences.edit().putInt(RewardsCount, count).apply();
    }

    public static void setRewardsLastBigRemainingTime(long lastBigRemainingTime) {
        preferences.edit().putLong(RewardsLastBigRemainingTime, lastBigRemainingTime).apply();;
    }

    public static void setRewardsLastDay(String lastDay) {
        preferences.edit().putString(RewardsLastDay, lastDay).apply();;
    }

    public static void setRewardsNextTime(long nextTime) {
        preferences.edit().putLong(RewardsNextTime, nextTime).apply();
    }

    /**
     * Clamps before writing: -3 stores 0, 15 stores 10, and 7 stores 7.
     */
    public static void setRewardsPoints(int points) {
        preferences.edit().putInt(RewardsPoints, Math.min(Math.max(points, 0), 10)).apply();
    }

    /**
     * Stores only chart.getId(); a null chart throws NullPointerException.
     */
    public static void setSelectedChart(ChartType chart) {
        preferences.edit().putInt(SelectedChart, chart.getId()).apply();
    }

    public static void setShowIntervalDuration(String showIntervalDuration, SharedPreferences.Editor editor) {
        editor.putBoolean(ShowIntervalDuration, Boolean.parseBoolean(showIntervalDuration));
    }

    public static void setSpecialTolerance(String specialTolerance, SharedPreferences.Editor editor) {
        editor.putBoolean(SpecialTolerance, Boolean.parseBoolean(specialTolerance));
    }

    public static void setStorageDirectory(String storageDirectory, SharedPreferences.Editor editor) {
        editor.putString(StorageDirectory, storageDirectory);
    }

    /**
     * Only stores the text; applyTheme must run afterwards for the night mode to change.
     */
    public static void setTheme(String theme) {
        preferences.edit().putString(Theme, theme).apply();
    }

    public static void setTheme(String theme, SharedPreferences.Editor editor) {
        editor.putString(Theme, theme);
    }

    /**
     * Turns minute text into "HH:MM" before staging; "15" becomes "00:15".
     */
    public static void setTimeToGoHomeDiffInMinutes(String timeToGoHomeDiffInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(TimeToGoHomeDiffInMinutes, fromMinutes(Integer.parseInt(timeToGoHomeDiffInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    public static void setTimeToGoHomeEnabled(String timeToGoHomeEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(TimeToGoHomeEnabled, Boolean.parseBoolean(timeToGoHomeEnabled));
    }

    /**
     * Turns minute text into "HH:MM" before staging; non-numeric text is ignored.
     */
    public static void setTimeToIntervalDiffInMinutes(String timeToIntervalDiffInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(TimeToIntervalDiffInMinutes, fromMinutes(Integer.parseInt(timeToIntervalDiffInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    public static void setTimeToIntervalEnabled(String timeToIntervalEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(TimeToIntervalEnabled, Boolean.parseBoolean(timeToIntervalEnabled));
    }

    /**
     * Written at once as free text, unlike the Editor-based TimeTo setters.
     */
    public static void setTimeToIntervalPreview(String timeToIntervalPreview) {
        preferences.edit().putString(TimeToIntervalPreview, timeToIntervalPreview).apply();
    }

    public static void setTimeToIntervalStatic(String timeToIntervalStatic) {
        preferences.edit().putString(TimeToIntervalStatic, timeToIntervalStatic).apply();
    }

    /**
     * Turns minute text into "HH:MM" before staging; non-numeric text is ignored.
     */
    public static void setTimeToReturnDiffInMinutes(String timeToReturnDiffInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(TimeToReturnDiffInMinutes, fromMinutes(Integer.parseInt(timeToReturnDiffInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    public static void setTimeToReturnEnabled(String timeToReturnEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(TimeToReturnEnabled, Boolean.parseBoolean(timeToReturnEnabled));
    }

    public static void setTimeToReturnPreview(String timeToReturnPreview) {
        preferences.edit().putString(TimeToReturnPreview, timeToReturnPreview).apply();
    }

    public static void setTimeToReturnStatic(String timeToReturnStatic) {
        preferences.edit().putString(TimeToReturnStatic, timeToReturnStatic).apply();
    }

    /**
     * Turns minute text into "HH:MM" before staging; "5" becomes "00:05".
     */
    public static void setTimeToStartDiffInMinutes(String timeToStartDiffInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(TimeToStartDiffInMinutes, fromMinutes(Integer.parseInt(timeToStartDiffInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    public static void setTimeToStartEnabled(String timeToStartEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(TimeToStartEnabled, Boolean.parseBoolean(timeToStartEnabled));
    }

    /**
     * Turns minute text into "HH:MM" before staging; text Integer.parseInt rejects leaves the old
     * value.
     */
    public static void setToleranceEntranceCompanyForLessInMinutes(String toleranceEntranceCompanyForLessInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(ToleranceEntranceCompanyForLessInMinutes, fromMinutes(Integer.parseInt(toleranceEntranceCompanyForLessInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    public static void setToleranceEntranceCompanyForMoreInMinutes(String toleranceEntranceCompanyForMoreInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(ToleranceEntranceCompanyForMoreInMinutes, fromMinutes(Integer.parseInt(toleranceEntranceCompanyForMoreInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Stages the parsed int without a range check; non-numeric text leaves the old value or the
     * default of 1.
     */
    public static void setToleranceEntranceCompanyType(String toleranceEntranceCompanyType, SharedPreferences.Editor editor) {
        try {
            editor.putInt(ToleranceEntranceCompanyType, Integer.parseInt(toleranceEntranceCompanyType));
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Turns minute text into "HH:MM" before staging; "10" becomes "00:10".
     */
    public static void setToleranceInMinutes(String toleranceInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(ToleranceInMinutes, fromMinutes(Integer.parseInt(toleranceInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    public static void setToleranceIntervalOutputForLessInMinutes(String toleranceIntervalOutputForLessInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(ToleranceIntervalOutputForLessInMinutes, fromMinutes(Integer.parseInt(toleranceIntervalOutputForLessInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    public static void setToleranceIntervalOutputForMoreInMinutes(String toleranceIntervalOutputForMoreInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(ToleranceIntervalOutputForMoreInMinutes, fromMinutes(Integer.parseInt(toleranceIntervalOutputForMoreInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Stages the parsed int; non-numeric text is ignored.
     */
    public static void setToleranceIntervalOutputType(String toleranceIntervalOutputType, SharedPreferences.Editor editor) {
        try {
            editor.putInt(ToleranceIntervalOutputType, Integer.parseInt(toleranceIntervalOutputType));
        } catch (NumberFormatException e) {
        }
    }

    public static void setToleranceIntervalReturnForLessInMinutes(String toleranceIntervalReturnForLessInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(ToleranceIntervalReturnForLessInMinutes, fromMinutes(Integer.parseInt(toleranceIntervalReturnForLessInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    public static void setToleranceIntervalReturnForMoreInMinutes(String toleranceIntervalReturnForMoreInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(ToleranceIntervalReturnForMoreInMinutes, fromMinutes(Integer.parseInt(toleranceIntervalReturnForMoreInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Stages the parsed int; non-numeric text is ignored.
     */
    public static void setToleranceIntervalReturnType(String toleranceIntervalReturnType, SharedPreferences.Editor editor) {
        try {
            editor.putInt(ToleranceIntervalReturnType, Integer.parseInt(toleranceIntervalReturnType));
        } catch (NumberFormatException e) {
        }
    }

    public static void setToleranceIntervalTimeForLessInMinutes(String toleranceIntervalTimeForLessInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(ToleranceIntervalTimeForLessInMinutes, fromMinutes(Integer.parseInt(toleranceIntervalTimeForLessInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    public static void setToleranceIntervalTimeForMoreInMinutes(String toleranceIntervalTimeForMoreInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(ToleranceIntervalTimeForMoreInMinutes, fromMinutes(Integer.parseInt(toleranceIntervalTimeForMoreInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Stages the parsed int; non-numeric text is ignored.
     */
    public static void setToleranceIntervalTimeType(String toleranceIntervalTimeType, SharedPreferences.Editor editor) {
        try {
            editor.putInt(ToleranceIntervalTimeType, Integer.parseInt(toleranceIntervalTimeType));
        } catch (NumberFormatException e) {
        }
    }

    public static void setToleranceLeavingCompanyForLessInMinutes(String toleranceLeavingCompanyForLessInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(ToleranceLeavingCompanyForLessInMinutes, fromMinutes(Integer.parseInt(toleranceLeavingCompanyForLessInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    public static void setToleranceLeavingCompanyForMoreInMinutes(String toleranceLeavingCompanyForMoreInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(ToleranceLeavingCompanyForMoreInMinutes, fromMinutes(Integer.parseInt(toleranceLeavingCompanyForMoreInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Stages the parsed int; non-numeric text is ignored.
     */
    public static void setToleranceLeavingCompanyType(String toleranceLeavingCompanyType, SharedPreferences.Editor editor) {
        try {
            editor.putInt(ToleranceLeavingCompanyType, Integer.parseInt(toleranceLeavingCompanyType));
        } catch (NumberFormatException e) {
        }
    }

    public static void setToleranceWorkloadForLessInMinutes(String toleranceWorkloadForLessInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(ToleranceWorkloadForLessInMinutes, fromMinutes(Integer.parseInt(toleranceWorkloadForLessInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    public static void setToleranceWorkloadForMoreInMinutes(String toleranceWorkloadForMoreInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(ToleranceWorkloadForMoreInMinutes, fromMinutes(Integer.parseInt(toleranceWorkloadForMoreInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Turns minute text into "HH:MM" before staging; "20" becomes "00:20".
     */
    public static void setToleranceWorkloadInMinutes(String toleranceWorkloadInMinutes, SharedPreferences.Editor editor) {
        try {
            editor.putString(ToleranceWorkloadInMinutes, fromMinutes(Integer.parseInt(toleranceWorkloadInMinutes)));
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Stages the parsed int; non-numeric text is ignored.
     */
    public static void setToleranceWorkloadType(String toleranceWorkloadType, SharedPreferences.Editor editor) {
        try {
            editor.putInt(ToleranceWorkloadType, Integer.parseInt(toleranceWorkloadType));
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Staged from text; anything but "true" in some letter case stages false, although the getter
     * defaults to true.
     */
    public static void setUniqueTolerance(String uniqueTolerance, SharedPreferences.Editor editor) {
        editor.putBoolean(UniqueTolerance, Boolean.parseBoolean(uniqueTolerance));
    }

    /**
     * Written at once with apply().
     */
    public static void setVersionCode(int versionCode) {
        preferences.edit().putInt(VersionCode, versionCode).apply();
    }

    public static void setWiFiAutoCheckpointEnabled(String autoCheckpointEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(WiFiAutoCheckpointEnabled, Boolean.parseBoolean(autoCheckpointEnabled));
    }

    /**
     * Written at once; may be given null.
     */
    public static void setWiFiLastConnectedSSID(@Nullable String lastConnectedSSID) {
        preferences.edit().putString(WiFiLastConnectedSSID, lastConnectedSSID).apply();
    }

    public static void setWiFiLastTime(long time) {
        preferences.edit().putLong(WiFiLastTime, time).apply();
    }

    /**
     * Stores the text as given; getWiFiSSID(true) adds quotes on read, so a name that already
     * includes quotes would come back with a second pair.
     */
    public static void setWiFiSSID(String wiFiSSID, SharedPreferences.Editor editor) {
        editor.putString(WiFiSSID, wiFiSSID);
    }

    /**
     * Stages the parsed int; non-numeric text leaves the old value.
     */
    public static void setWiFiToleranceToErase(String wiFiToleranceToErase, SharedPreferences.Editor editor) {
        try {
            editor.putInt(WiFiToleranceToErase, Integer.parseInt(wiFiToleranceToErase));
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Stages a parsed workday flag for one weekday; an unknown idxDay stages nothing, and any text
     * other than "true" marks the day as not a workday.
     */
    public static void setWorkday(int idxDay, String workday, SharedPreferences.Editor editor) {
        switch (idxDay) {
            case Calendar.MONDAY:
                editor.putBoolean(MondayWorkday, Boolean.parseBoolean(workday));
                break;

            case Calendar.TUESDAY:
                editor.putBoolean(TuesdayWorkday, Boolean.parseBoolean(workday));
                break;

            case Calendar.WEDNESDAY:
                editor.putBoolean(WednesdayWorkday, Boolean.parseBoolean(workday));
                break;

            case Calendar.THURSDAY:
                editor.putBoolean(ThursdayWorkday, Boolean.parseBoolean(workday));
                break;

            case Calendar.FRIDAY:
                editor.putBoolean(FridayWorkday, Boolean.parseBoolean(workday));
                break;

            case Calendar.SATURDAY:
                editor.putBoolean(SaturdayWorkday, Boolean.parseBoolean(workday));
                break;

            case Calendar.SUNDAY:
                editor.putBoolean(SundayWorkday, Boolean.parseBoolean(workday));
                break;
        }
    }

    /**
     * Each call returns a fresh editor on the shared preferences. The Editor-taking setters stage
     * into it, and nothing is saved until the caller calls apply() or commit(), which writes all
     * staged values together.
     */
    public static SharedPreferences.Editor startEditor() {
        return preferences.edit();
    }

    /**
     * Returns midnight of the work day that a moment belongs to, in the default time zone. With
     * Monday set to 22:00–06:00, Tuesday 03:00 gives Monday 00:00, while Tuesday 13:00 gives
     * Tuesday 00:00. Unlike getWorkload(Date), there is no null check.
     */
    public static Date toBaseDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Uses the same before-noon overnight rule as the calendar getters, so a moment is grouped
        // with the day its shift started.
        if (calendar.get(Calendar.HOUR_OF_DAY) < 12 && isDayShift(calendar, true)) {
            calendar.add(Calendar.DATE, -1);
        }

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * Converts "H:MM" text to minutes and requires the whole string to be one or more hour digits,
     * a colon and exactly two minute digits. So "8:05" is 485 and "25:00" is 1500, while " 08:00"
     * or "08:00:00" give 0. An hour part too long for an int throws NumberFormatException, and
     * null throws NullPointerException.
     */
    public static int toMinutes(String time) {
        if (time.matches("\\d+:\\d\\d")) {
            String[] parts = time.split(":");

            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        }

        return 0;
    }

    /**
     * Removes a listener added by registerOnSharedPreferenceChangeListener; requires init.
     */
    public static void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Integer.parseInt runs on the stored text, which setNumberOfExpedients limits to "1" or "2".
     * Defaults are 2 on weekdays and 1 on weekends, and a value outside the seven days returns 2.
     */
    public static int getNumberOfExpedients(int idxDay) {
        switch (idxDay) {
            case Calendar.MONDAY:
                return Integer.parseInt(preferences.getString(MondayExpedients, "2"));

            case Calendar.TUESDAY:
                return Integer.parseInt(preferences.getString(TuesdayExpedients, "2"));

            case Calendar.WEDNESDAY:
                return Integer.parseInt(preferences.getString(WednesdayExpedients, "2"));

            case Calendar.THURSDAY:
                return Integer.parseInt(preferences.getString(ThursdayExpedients, "2"));

            case Calendar.FRIDAY:
                return Integer.parseInt(preferences.getString(FridayExpedients, "2"));

            case Calendar.SATURDAY:
                return Integer.parseInt(preferences.getString(SaturdayExpedients, "1"));

            case Calendar.SUNDAY:
                return Integer.parseInt(preferences.getString(SundayExpedients, "1"));

            default:
                return 2;
        }
    }

    /**
     * Reads one weekday's backup switch, each defaulting to true. An unknown value returns false,
     * and the overall isAutomaticBackupEnabled() switch is not consulted.
     */
    public static boolean isAutomaticBackupEnabled(int idxDay) {
        switch (idxDay) {
            case Calendar.MONDAY:
                return isAutomaticBackupMondayEnabled();

            case Calendar.TUESDAY:
                return isAutomaticBackupTuesdayEnabled();

            case Calendar.WEDNESDAY:
                return isAutomaticBackupWednesdayEnabled();

            case Calendar.THURSDAY:
                return isAutomaticBackupThursdayEnabled();

            case Calendar.FRIDAY:
                return isAutomaticBackupFridayEnabled();

            case Calendar.SATURDAY:
                return isAutomaticBackupSaturdayEnabled();

            case Calendar.SUNDAY:
                return isAutomaticBackupSundayEnabled();

            default:
                return false;
        }
    }

    /**
     * True when the flag is set or the last login lies within the given number of days. The L
     * suffix makes the product a long: 30 days is 2,592,000,000 ms, more than an int holds. With
     * no login ever stamped, the last login is 0, so the elapsed time is the full current epoch
     * time and realistic day counts give false.
     */
    public static boolean isDropboxLogged(int days) {
        return isDropboxLogged() || System.currentTimeMillis() - getLastDropboxLogged() <= days * 86400000L;
    }

    /**
     * Same rule as isDropboxLogged(int): flag set, or last login within days × 86,400,000 ms.
     */
    public static boolean isGoogleDriveLogged(int days) {
        return isGoogleDriveLogged() || System.currentTimeMillis() - getLastGoogleDriveLogged() <= days * 86400000L;
    }

    /**
     * Monday to Friday default to workdays and the weekend does not; a value outside the seven
     * days returns false.
     */
    public static boolean isWorkday(int idxDay) {
        switch (idxDay) {
            case Calendar.MONDAY:
                return preferences.getBoolean(MondayWorkday, true);

            case Calendar.TUESDAY:
                return preferences.getBoolean(TuesdayWorkday, true);

            case Calendar.WEDNESDAY:
                return preferences.getBoolean(WednesdayWorkday, true);

            case Calendar.THURSDAY:
                return preferences.getBoolean(ThursdayWorkday, true);

            case Calendar.FRIDAY:
                return preferences.getBoolean(FridayWorkday, true);

            case Calendar.SATURDAY:
                return preferences.getBoolean(SaturdayWorkday, false);

            case Calendar.SUNDAY:
                return preferences.getBoolean(SundayWorkday, false);

            default:
                return false;
        }
    }

    /**
     * Stages the header text, while the one-argument overload writes it at once.
     */
    public static void setExtractHeader(String extractHeader, SharedPreferences.Editor editor) {
        editor.putString(ExtractHeader, extractHeader);
    }

    /**
     * Stages the hidden-column text as given.
     */
    public static void setExtractHiddenColumns(String extractHiddenColumns, SharedPreferences.Editor editor) {
        editor.putString(ExtractHiddenColumns, extractHiddenColumns);
    }

    public static void setMonthGridEnabled(String monthGridEnabled, SharedPreferences.Editor editor) {
        editor.putBoolean(MonthGridEnabled, Boolean.parseBoolean(monthGridEnabled));
    }

    /**
     * Parses the font size and stages it without a range check; non-numeric text is ignored.
     */
    public static void setMonthGridFontSize(String monthGridFontSize, SharedPreferences.Editor editor) {
        try {
            editor.putInt(MonthGridFontSize, Integer.parseInt(monthGridFontSize));
        } catch (NumberFormatException e) {
        }
    }

    public static void setMonthShowDescription(String monthShowDescription, SharedPreferences.Editor editor) {
        editor.putBoolean(MonthShowDescription, Boolean.parseBoolean(monthShowDescription));
    }

    public static void setMonthShowFooter(String monthShowFooter, SharedPreferences.Editor editor) {
        editor.putBoolean(MonthShowFooter, Boolean.parseBoolean(monthShowFooter));
    }

    /**
     * Stages the sound text; staging "" makes getNotificationSound return null later.
     */
    public static void setNotificationSound(String notificationSound, SharedPreferences.Editor editor) {
        editor.putString(NotificationSound, notificationSound);
    }

    /**
     * Stages the parsed id without checking it against ChartType; getSelectedChart leaves the
     * mapping to fromInteger.
     */
    public static void setSelectedChart(String selectedChart, SharedPreferences.Editor editor) {
        try {
            editor.putInt(SelectedChart, Integer.parseInt(selectedChart));
        } catch (NumberFormatException e) {
        }
    }

    /**
     * An overnight shift is a workday whose entrance is later than its leaving. Entrance 22:00
     * (1320) and leaving 06:00 (360) gives true; the weekday defaults 08:00–17:00 give false, and
     * equal times give false.
     */
    public static boolean isDayShift(int idxDay) {
        return isWorkday(idxDay) && toMinutes(getEntranceCompany(idxDay)) > toMinutes(getLeavingCompany(idxDay));
    }

    /**
     * Written at once; setClockSync(Calendar) computes this value and passes it here.
     */
    public static void setClockSync(int clockSyncInSeconds) {
        preferences.edit().putInt(ClockSync, clockSyncInSeconds).apply();
    }

    /**
     * A null calendar returns 0; otherwise it uses the calendar's own weekday with no before-noon
     * adjustment.
     */
    public static int getWorkload(Calendar calendar) {
        if (calendar == null) {
            return 0;
        }

        return getWorkload(calendar.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Computes the planned minutes of work for a weekday from its schedule; non-workdays return 0
     * without reading times.
     */
    public static int getWorkload(int idxDay) {
        if (!isWorkday(idxDay)) {
            return 0;
        }

        int entranceCompanyInMinutes = toMinutes(getEntranceCompany(idxDay));
        int intervalOutputInMinutes = toMinutes(getIntervalOutput(idxDay));
        int intervalReturnInMinutes = toMinutes(getIntervalReturn(idxDay));
        int leavingCompanyInMinutes = toMinutes(getLeavingCompany(idxDay));

        int workload;

        // With two expedients, the morning and afternoon spans are summed, and each span adds 24
        // hours when it crosses midnight. Weekday defaults give (720 − 480) + (1020 − 780) = 480.
        // For entrance 22:00 and output 02:00, 120 − 1320 + 1440 = 240.
        if (getNumberOfExpedients(idxDay) == 2) {
            workload = (intervalOutputInMinutes - entranceCompanyInMinutes + (intervalOutputInMinutes >= entranceCompanyInMinutes ? 0 : 24*60))
                    + (leavingCompanyInMinutes - intervalReturnInMinutes + (leavingCompanyInMinutes >= intervalReturnInMinutes ? 0 : 24*60));
        } else {
            // With one expedient, only entrance to leaving counts; Saturday 08:00–12:00 as a
            // workday gives 240, and 22:00–06:00 gives 360 − 1320 + 1440 = 480.
            workload = (leavingCompanyInMinutes - entranceCompanyInMinutes + (leavingCompanyInMinutes >= entranceCompanyInMinutes ? 0 : 24*60));
        }

        // Totals outside 0..1440 return 0. For example, output 07:00 after an 08:00 entrance wraps
        // to 1380, and adding an 09:00–17:00 afternoon of 480 gives 1860, so the result is 0.
        return workload >= 0 && workload <= 24*60 ? workload : 0;
    }

    /**
     * Steps back one weekday, wrapping Monday to Sunday. A value that is not a day constant is
     * returned unchanged, so isDayShift then checks that same value and gets false.
     */
    private static int previousDayOfWeek(int idxDay) {
        switch (idxDay) {
            case Calendar.MONDAY:
                return Calendar.SUNDAY;

            case Calendar.TUESDAY:
                return Calendar.MONDAY;

            case Calendar.WEDNESDAY:
                return Calendar.TUESDAY;

            case Calendar.THURSDAY:
                return Calendar.WEDNESDAY;

            case Calendar.FRIDAY:
                return Calendar.THURSDAY;

            case Calendar.SATURDAY:
                return Calendar.FRIDAY;

            case Calendar.SUNDAY:
                return Calendar.SATURDAY;

            default:
                return idxDay;
        }
    }
}

/*
 * Drives the Settings screen through MainActivity and checks its effects on the Settings values,
 * alarms and database tables. Each test opens settings from the main screen and clicks preferences
 * by key, or buttons in the dialogs they raise. It then reads the result back through Settings,
 * the DAOs or the intents the activity started. Tests that need a sub-screen navigate into it
 * first and read the current fragment again through screen(), because the fragment in the
 * container changes.
 */
package br.com.daldania.ponto;

import static br.com.daldania.ponto.AppHost.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.dao.AbstractDAO;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dao.DayDAO;
import br.com.daldania.ponto.fragment.SettingsFragment;
import br.com.daldania.ponto.ui.TimePicker;
import br.com.daldania.ponto.util.Settings;

/** The Settings screen (job P) and the settings-driven parts of MainActivity (A7, A8). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void setUp() {
        // Prepares Settings before any test reads or writes through it.
        Settings.init(app);
        // Clears the static change listener on CheckpointDAO so one left by an earlier test is not
        // called.
        CheckpointDAO.setChangeListener(null);
        // As a finger does: no field of a dialog holds the focus, which would restore its old value on leaving.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    private SettingsFragment openSettings() throws Exception {
        main = AppHost.openMain();
        main.selectItem(R.id.nav_settings);
        AppHost.idle();
        // Returns the fragment now in the container, which is the root settings screen.
        return screen();
    }

    private SettingsFragment screen() {
        // Looked up fresh on every call, because opening a sub-screen or pressing back replaces
        // the fragment.
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void click(SettingsFragment screen, String key) {
        screen.findPreference(key).performClick();
        AppHost.idle();
    }

    /**
     * Opens the DAO, counts its rows and closes it again, so each call works on a fresh DAO.
     */
    private static int rows(AbstractDAO<?, ?> dao) {
        int count = dao.open().count();
        dao.close();
        return count;
    }

    @Test
    public void everySubScreenOpensUnderItsTitleAndSwitchesStoreUnderTheKeysSettingsReads() throws Exception {
        SettingsFragment root = openSettings();
        // Each key opens a sub-screen whose key matches and whose title is copied to the toolbar;
        // back then returns to the root screen.
        for (String key : new String[]{"screenSunday", "screenMonday", "screenTuesday", "screenWednesday", "screenThursday",
                "screenFriday", "screenSaturday", "screenToleranceWorktime", "screenNotification", "screenBackup"}) {
            Preference entry = root.findPreference(key);
            entry.performClick();
            AppHost.idle();
            assertEquals(key, screen().getPreferenceScreen().getKey());
            assertEquals(entry.getTitle().toString(), main.getToolbar().getTitle().toString());
            main.onBackPressed();
            AppHost.idle();
        }
        // One click on each switch turns RequestConfirmation off and AutomaticInterval on, as the
        // asserts show.
        click(root, "RequestConfirmation");
        click(root, "AutomaticInterval");
        assertFalse(Settings.isRequestConfirmation());
        assertTrue(Settings.isAutomaticInterval());
        // Seven clicks on NewStorageDirectory turn hidden storage on.
        for (int i = 0; i < 7; i++) {
            click(root, "NewStorageDirectory");
        }
        assertTrue(Settings.isHiddenStorageEnabled());
    }

    @Test
    public void changingAScheduleStoresItReschedulesAlarmsAndRecalculatesOnLeavingSettings() throws Exception {
        // Two recorded days, with the day table then emptied, show whether leaving settings
        // recalculates the days.
        ShellJobsTest.recordDays(app, 2);
        new DayDAO(app).open().clear().close();
        click(openSettings(), "screenMonday");
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Forgets the alarms of the start, so that only those scheduled again remain.
        while (!shadowOf(alarms).getScheduledAlarms().isEmpty()) {
            shadowOf(alarms).getNextScheduledAlarm();
        }

        click(screen(), "MondayEntranceCompany");
        // The time preference's dialog is found by the tag under which the preference fragment
        // shows its dialogs.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        TimePicker clock = dialog.getDialog().findViewById(R.id.tpkTime);
        clock.setTime(7, 30);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // After the change is saved, Monday's entrance is 07:30 and alarms are scheduled again,
        // but the total is only marked as pending and the day table stays empty.
        assertEquals("07:30", Settings.getEntranceCompany(Calendar.MONDAY));
        assertTrue(Settings.isPendingUpdateTotalBalance());
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(0, rows(new DayDAO(app)));

        // The first back leaves the Monday screen and the second leaves settings. Only then is the
        // pending total recalculated, and both days are rebuilt.
        main.onBackPressed();
        AppHost.idle();
        main.onBackPressed();
        AppHost.idle();
        assertFalse(Settings.isPendingUpdateTotalBalance());
        assertEquals(2, rows(new DayDAO(app)));
    }

    @Test
    public void copyMondayCopiesItsScheduleToTuesdayThroughFriday() throws Exception {
        // Monday gets a distinct entrance, 06:15, and one expedient, so the copy can be told apart
        // from other values.
        SharedPreferences.Editor editor = Settings.startEditor();
        Settings.setEntranceCompany(Calendar.MONDAY, "06:15", editor);
        Settings.setNumberOfExpedients(Calendar.MONDAY, "1", editor);
        editor.apply();
        click(openSettings(), "btnCopyMondayWorkday");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("06:15", Settings.getEntranceCompany(Calendar.FRIDAY));
        assertEquals(1, Settings.getNumberOfExpedients(Calendar.TUESDAY));
        // Saturday is outside Tuesday to Friday and keeps 00:00.
        assertEquals("00:00", Settings.getEntranceCompany(Calendar.SATURDAY));
    }

    @Test
    public void eraseNeedsTheTypedWordThenClearsDataKeepsRewardsAndRestarts() throws Exception {
        ShellJobsTest.recordDays(app, 1);
        SettingsFragment root = openSettings();
        Settings.setRewardsPoints(3);
        // A wrong word, "x", leaves one checkpoint and one day. The word "apagar" erases both. The
        // positive press at the end of each pass closes the dialog that follows the attempt.
        for (String word : new String[]{"x", "apagar"}) {
            click(root, "btnEraseData");
            DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("EraseDataDialogFragment");
            ((EditText) dialog.getDialog().findViewById(R.id.etxConfirmation)).setText(word);
            ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            int kept = word.equals("x") ? 1 : 0;
            assertEquals(kept, rows(new CheckpointDAO(app)));
            assertEquals(kept, rows(new DayDAO(app)));
            press(DialogInterface.BUTTON_POSITIVE);
        }
        // Rewards points set before erasing survive it, the language dialog is switched back on,
        // and the app restarts at WelcomeActivity.
        assertEquals(3, Settings.getRewardsPoints());
        assertTrue(Settings.isLanguageDialogEnabled());
        assertEquals("br.com.daldania.ponto.activity.WelcomeActivity",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationSettingsOpenTheSystemScreenAndAPickedSoundIsStored() throws Exception {
        click(openSettings(), "screenNotification");
        click(screen(), "btnNotificationSettings");
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Acts as the ringtone picker, returning the chosen URI under the alert request code.
        shadowOf(main).callOnActivityResult(MainActivity.REQUEST_CODE_ALERT_RINGTONE, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        assertEquals(sound, Settings.getNotificationSound());
    }

    @Test
    public void cloudButtonsReachDropboxAndGoogleSignInAndStayDisconnectedWithoutAnAccount() throws Exception {
        click(openSettings(), "screenBackup");
        SettingsFragment backup = screen();
        assertTrue(backup.findPreference("btnConnectDropbox").isEnabled());
        assertFalse(backup.findPreference("btnDisconnectDropbox").isEnabled());
        assertTrue(backup.findPreference("btnConnectGoogleDrive").isEnabled());
        assertFalse(backup.findPreference("btnDisconnectGoogleDrive").isEnabled());

        click(backup, "btnConnectDropbox");
        // Connecting to Dropbox starts its AuthActivity; connecting to Google Drive starts a
        // sign-in activity for a result.
        assertEquals("com.dropbox.core.android.AuthActivity", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(backup, "btnConnectGoogleDrive");
        assertEquals(MainActivity.REQUEST_CODE_GOOGLE_DRIVE, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // An OK result whose intent carries no account leaves Google Drive signed out.
        shadowOf(main).callOnActivityResult(MainActivity.REQUEST_CODE_GOOGLE_DRIVE, Activity.RESULT_OK, new Intent());
        assertFalse(Settings.isGoogleDriveLogged());

        // The disconnect preferences are disabled, and performClick on a disabled Preference does
        // nothing, so the click goes through onPreferenceTreeClick instead.
        backup.onPreferenceTreeClick(backup.findPreference("btnDisconnectDropbox"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(Settings.getDropboxOAuth2AccessToken());
        backup.onPreferenceTreeClick(backup.findPreference("btnDisconnectGoogleDrive"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Once disconnected, the Google Drive connect button is still enabled.
        assertTrue(backup.findPreference("btnConnectGoogleDrive").isEnabled());
    }
}

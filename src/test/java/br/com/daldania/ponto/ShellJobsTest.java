/*
 * Drives the app shell through Robolectric: the welcome screen's language choice and its hand-off,
 * the drawer's screens, the migrations and balance recalculation run at start-up, and the backup,
 * like, rate and donate prompts. Each test seeds state through Settings and the DAOs, launches or
 * restarts the app through AppHost, then reads Settings, the database or the fragment manager
 * back. setUp prepares Settings before anything touches it, and recordDays, restart, click and
 * takeDayRows are the building blocks the tests share.
 */
package br.com.daldania.ponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dao.DayDAO;
import br.com.daldania.ponto.fragment.DonateFragment;
import br.com.daldania.ponto.fragment.SettingsFragment;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.util.Settings;

/** Welcome, drawer, start-up housekeeping and the prompts (jobs A1-A4). */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * Milliseconds in a day (24 × 60 × 60 × 1000); the prompt tests push their "later" timestamps
     * back by multiples of it, e.g. 8 * DAY to put one more than a week in the past.
     */
    static final long DAY = 86400000L;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Settings must be initialised against this context before any getter or setter below, and
        // each test starts with no change listener registered on CheckpointDAO, so seeding inserts
        // run with none attached.
        Settings.init(app);
        CheckpointDAO.setChangeListener(null);
    }

    /** Records one checkpoint a day on each of the last n days. */
    static void recordDays(Context context, int n) {
        CheckpointDAO dao = new CheckpointDAO(context).open();
        for (int i = 1; i <= n; i++) {
            // Each checkpoint falls at 14:00 on the day i days back, so n = 3 gives one yesterday,
            // one two days ago and one three days ago, and today stays empty.
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DATE, -i);
            date.set(Calendar.HOUR_OF_DAY, 14);
            Checkpoint checkpoint = new Checkpoint();
            checkpoint.setDate(date.getTime(), false);
            dao.insert(checkpoint);
        }
        dao.close();
    }

    /**
     * Launches the app again and follows it through to MainActivity, so start-up work and the
     * prompts run once more against the state left by the previous start.
     */
    static MainActivity restart() throws Exception {
        return AppHost.follow(AppHost.launch());
    }

    /**
     * Finds the dialog fragment shown under tag, presses one of its DialogInterface.BUTTON_*
     * buttons and idles so the button's effects have run before the caller asserts; if no fragment
     * has that tag the lookup is null and getDialog throws a NullPointerException.
     */
    static void click(MainActivity main, String tag, int button) {
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    /** Counts the rows of the day table, then empties it. */
    private int takeDayRows() {
        // Clearing after counting lets a later call see only rows written since, which is how the
        // start-up test tells a first recalculation from a second one.
        DayDAO dao = new DayDAO(app).open();
        int count = dao.count();
        dao.clear().close();
        return count;
    }

    @Test
    public void firstRunSwitchesToEnglishAndLaterStartsGoStraightToTheMainScreen() throws Exception {
        // An English-configured context makes the expected strings come from the English
        // resources, whatever locale the test runs in.
        Configuration configuration = new Configuration(app.getResources().getConfiguration());
        configuration.setLocale(new Locale("en"));
        Context english = app.createConfigurationContext(configuration);

        Activity welcome = AppHost.launch();
        // Picking English hides the language choice and relabels the welcome title at once, before
        // continuing.
        welcome.findViewById(R.id.btnEnglish).performClick();
        assertEquals(View.GONE, welcome.findViewById(R.id.viewLanguages).getVisibility());
        assertEquals(english.getString(R.string.welcome), ((TextView) welcome.findViewById(R.id.txvWelcomeTitle)).getText().toString());
        // The terms-of-use link starts an ACTION_VIEW intent instead of a screen of the app.
        welcome.findViewById(R.id.txvTermsOfUse).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(welcome).getNextStartedActivity().getAction());
        welcome.findViewById(R.id.btnContinue).performClick();
        MainActivity main = AppHost.follow(welcome);
        assertEquals(english.getString(R.string.day), main.getToolbar().getTitle().toString());

        // Once the welcome has been passed, a second launch finishes at once and forwards to
        // MainActivity.
        Activity again = AppHost.launch();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyDrawerItemOpensItsScreenUnderItsTitleAndExitFinishes() throws Exception {
        MainActivity main = AppHost.openMain();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Drawer items in menu order: item i must open screens[i] + "Fragment" and put item i's
        // title on the toolbar, so adding or reordering drawer items means editing this array.
        String[] screens = {"Day", "Week", "Month", "Overall", "Special", "Chart", "Inconsistency", "Extract",
                "Backup", "Nfc", "Rewards", "Donate", "Settings", "Help", "About"};
        for (int i = 0; i < screens.length; i++) {
            menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            // Idling lets the fragment transaction commit before the container is read.
            AppHost.idle();
            Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(screens[i] + "Fragment", screen.getClass().getSimpleName());
            assertEquals(menu.getItem(i).getTitle().toString(), main.getToolbar().getTitle().toString());
        }
        menu.performIdentifierAction(R.id.nav_exit, 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void startUpMigratesFromTheStoredVersionAndRecalculatesBalancesOnce() throws Exception {
        // Two past days get checkpoints and their day rows are then emptied, so any day row
        // present after start-up comes only from the recalculation; stored version 90 makes this
        // start look like an upgrade.
        recordDays(app, 2);
        takeDayRows();
        Settings.setVersionCode(90);

        AppHost.openMain();
        // After start-up the stored version is 97, the pending total-balance flag is cleared, one
        // day row exists for each of the two recorded days, and five notification channels are
        // registered.
        assertEquals(97, Settings.getVersionCode());
        assertFalse(Settings.isPendingUpdateTotalBalance());
        assertEquals(2, takeDayRows());
        assertEquals(5, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannels().size());

        // A second start, with the version already current, recalculates nothing, so no day row
        // comes back.
        restart();
        assertEquals(0, takeDayRows());
    }

    @Test
    public void dayShiftMigrationMarksTheMorningAfterANightShift() throws Exception {
        // Monday 22:00 to 06:00 is a shift that crosses midnight into Tuesday.
        SharedPreferences.Editor editor = Settings.startEditor();
        Settings.setEntranceCompany(Calendar.MONDAY, "22:00", editor);
        Settings.setLeavingCompany(Calendar.MONDAY, "06:00", editor);
        editor.apply();
        CheckpointDAO dao = new CheckpointDAO(app).open();
        // Two checkpoints at 02:00 on the Tuesday and Wednesday of the week seven days back; only
        // Tuesday's follows Monday's night shift.
        for (int weekday : new int[]{Calendar.TUESDAY, Calendar.WEDNESDAY}) {
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DATE, -7);
            date.set(Calendar.DAY_OF_WEEK, weekday);
            date.set(Calendar.HOUR_OF_DAY, 2);
            Checkpoint checkpoint = new Checkpoint();
            checkpoint.setDate(date.getTime(), false);
            checkpoint.setIgnoreAutoDayShift(true);
            dao.insert(checkpoint);
        }
        // Stored version 49 is expected to make start-up run the day-shift migration and clear its
        // pending flag.
        Settings.setVersionCode(49);

        AppHost.openMain();
        assertFalse(Settings.isPendingDayShiftMigration());
        List<Checkpoint> checkpoints = dao.selectAll();
        dao.close();
        // Index 0 is taken as Tuesday's checkpoint and index 1 as Wednesday's, so this relies on
        // selectAll returning them in the order they were inserted.
        assertTrue(checkpoints.get(0).isDayShift());
        assertFalse(checkpoints.get(1).isDayShift());
    }

    @Test
    public void backupPromptWaitsAWeekAfterFiveDaysAndRemembersLater() throws Exception {
        // Six recorded days are past the five-day threshold, yet the first start only sets a
        // "later" time and shows no dialog.
        recordDays(app, 6);
        MainActivity main = AppHost.openMain();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("BackupDialogFragment"));
        assertTrue(Settings.getBackupDialogLater() > 0);

        // Moving the later time 8 days back makes the next start show the prompt; Later (neutral)
        // resets it to now, counts one postponement and keeps the prompt enabled.
        Settings.setBackupDialogLater(System.currentTimeMillis() - 8 * DAY);
        main = restart();
        click(main, "BackupDialogFragment", DialogInterface.BUTTON_NEUTRAL);
        assertTrue(System.currentTimeMillis() - Settings.getBackupDialogLater() < DAY);
        assertEquals(1, Settings.getBackupDialogCount());
        assertTrue(Settings.isBackupDialogEnabled());

        Settings.setBackupDialogLater(System.currentTimeMillis() - 8 * DAY);
        main = restart();
        // The positive button opens Settings at its backup preference screen.
        click(main, "BackupDialogFragment", DialogInterface.BUTTON_POSITIVE);
        assertEquals("screenBackup", ((SettingsFragment) main.getCurrentFragment()).getPreferenceScreen().getKey());
    }

    @Test
    public void likeRateAndDonatePromptsComeInTurnAndRememberNo() throws Exception {
        // 31 recorded days and the backup prompt off so it cannot take the turn; each later time
        // is moved back past its wait (8 days for like and rate, 31 for donate) so each start
        // shows the next prompt.
        recordDays(app, 31);
        Settings.setBackupDialogEnabled(false);
        Settings.setLikeDialogLater(System.currentTimeMillis() - 8 * DAY);
        click(AppHost.openMain(), "LikeDialogFragment", DialogInterface.BUTTON_NEGATIVE);
        // Declining the like prompt disables it, and the next start shows the rate prompt instead.
        assertFalse(Settings.isLikeDialogEnabled());

        Settings.setRateDialogLater(System.currentTimeMillis() - 8 * DAY);
        click(restart(), "RateDialogFragment", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(Settings.isRateDialogEnabled());

        Settings.setDonateDialogLater(System.currentTimeMillis() - 31 * DAY);
        MainActivity main = restart();
        // Accepting donate opens the Donate screen but, unlike a decline, leaves the prompt
        // enabled.
        click(main, "DonateDialogFragment", DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DonateFragment);
        assertTrue(Settings.isDonateDialogEnabled());
    }
}

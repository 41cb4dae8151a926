/*
 * Robolectric tests that run the app's alarm, notification, job and work paths end to end. A test
 * sets the clock and today's schedule, records checkpoints, sends BOOT_COMPLETED, then checks each
 * receiver's alarm time and fires alarms to check the notifications and stored data. The
 * SystemAlarms shadow sends every AlarmManager call to the application's manager, so alarms set
 * from any context are found by scheduled and fire. The helpers are static and share the app's
 * preferences through AppHost.prefs; freshStart runs before each test, and restoreClock and the
 * WorkManager reset after it, since the time zone, DAO listeners and WorkManager delegate are
 * process-wide.
 */
package br.com.daldania.ponto;

import static br.com.daldania.ponto.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IInterface;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.activity.SaveCheckpointNotificationActivity;
import br.com.daldania.ponto.activity.TriggerInputAndOutputActivity;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dao.SpecialCheckpointDAO;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.receiver.BackupReceiver;
import br.com.daldania.ponto.receiver.MaximumWorkShiftExceededReceiver;
import br.com.daldania.ponto.receiver.MaximumWorkloadExceededReceiver;
import br.com.daldania.ponto.receiver.NewDayRealReceiver;
import br.com.daldania.ponto.receiver.NewDayVirtualReceiver;
import br.com.daldania.ponto.receiver.NewRewardsVideoAvailableReceiver;
import br.com.daldania.ponto.receiver.PositiveBalanceReceiver;
import br.com.daldania.ponto.receiver.TimeToGoHomeReceiver;
import br.com.daldania.ponto.receiver.TimeToGoHomeWithToleranceReceiver;
import br.com.daldania.ponto.receiver.TimeToIntervalReceiver;
import br.com.daldania.ponto.receiver.TimeToReturnReceiver;
import br.com.daldania.ponto.receiver.TimeToStartReceiver;
import br.com.daldania.ponto.receiver.TimeToStartWithToleranceReceiver;
import br.com.daldania.ponto.receiver.WearableNotificationReceiver;
import br.com.daldania.ponto.receiver.WiFiReceiver;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.FileUtil;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.widget.CheckpointWidget;

/**
 * The shadow replaces AlarmManager behaviour for every manager created in these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AlarmJobsTest.SystemAlarms.class)
public class AlarmJobsTest {
    /**
     * The zone at class load, restored after each test because clockAt replaces the default zone.
     */
    static final TimeZone ZONE = TimeZone.getDefault();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** One alarm service for the app, as on a device (Robolectric keeps alarms per context, and the receivers use a locale context). */
    @Implements(AlarmManager.class)
    public static class SystemAlarms extends ShadowAlarmManager {
        /**
         * The manager this shadow is attached to; comparing it with the application's decides
         * where a call goes.
         */
        @RealObject
        private AlarmManager real;

        private static AlarmManager system() {
            return RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
        }

        @Implementation
        protected void setExactAndAllowWhileIdle(int type, long at, PendingIntent operation) {
            // The application's own manager records the alarm in the base shadow; any other
            // manager forwards the call to it, where it is recorded.
            if (real == system()) super.setExactAndAllowWhileIdle(type, at, operation);
            else system().setExactAndAllowWhileIdle(type, at, operation);
        }

        @Implementation
        protected void setAlarmClock(AlarmManager.AlarmClockInfo info, PendingIntent operation) {
            if (real == system()) super.setAlarmClock(info, operation);
            else system().setAlarmClock(info, operation);
        }

        @Implementation
        protected void cancel(PendingIntent operation) {
            if (real == system()) super.cancel(operation);
            else system().cancel(operation);
        }
    }

    @Before
    public void newProcess() {
        freshStart();
    }

    @After
    public void endProcess() {
        // The zone is reset and the WorkManager delegate dropped so the next test starts with
        // neither.
        restoreClock();
        WorkManagerImpl.setDelegate(null);
    }

    /**
     * Starts as a new process would: background tasks run on the test's runner, none is left over from an
     * earlier test, the settings are this app's, and no earlier main screen listens to the DAOs.
     */
    static void freshStart() {
        AppHost.idle();
        Settings.init(app());
        // The listeners are static, so a main screen from an earlier test would still be notified
        // without this.
        CheckpointDAO.setChangeListener(null);
        SpecialCheckpointDAO.setChangeListener(null);
    }

    static void restoreClock() {
        TimeZone.setDefault(ZONE);
        DateUtil.refreshTimeZone();
    }

    /** Makes the local time hh:mm by picking the time zone, and today a workday of 08:00-12:00, 13:00-17:00. */
    static SharedPreferences.Editor clockAt(int hour, int minute) {
        long day = 86_400_000L, target = hour * 3_600_000L + minute * 60_000L;
        // Picks the UTC offset, within half a day either way, that makes the current instant read
        // hour:minute. Example: at 15:00 UTC wanting 06:00, 21,600,000 - 54,000,000 + 43,200,000
        // is 10,800,000, floorMod keeps it, and minus 43,200,000 gives -32,400,000, which is
        // UTC-9.
        long offset = Math.floorMod(target - System.currentTimeMillis() % day + day / 2, day) - day / 2;
        // A SimpleTimeZone with no daylight rules keeps the offset fixed all day.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
        DateUtil.refreshTimeZone();
        // The English weekday name is the key prefix for today's schedule, such as MondayWorkday,
        // whatever the default locale.
        String weekday = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());
        // Returned uncommitted, so a test chains its own keys and commits once.
        return prefs().putBoolean(weekday + "Workday", true).putString(weekday + "Expedients", "2")
                .putString(weekday + "EntranceCompany", "08:00").putString(weekday + "IntervalOutput", "12:00")
                .putString(weekday + "IntervalReturn", "13:00").putString(weekday + "LeavingCompany", "17:00");
    }

    /** Today (plus days) at hh:mm, local time. */
    static long at(int days, int hour, int minute) {
        // Uses the default zone that clockAt set, so the result matches the app's today.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Records checkpoints today at the given hhmm times, straight into pontos.db. */
    static void checkpoints(int... hhmm) {
        CheckpointDAO dao = new CheckpointDAO(app()).open();
        for (int t : hhmm) {
            Checkpoint checkpoint = new Checkpoint();
            // hhmm is split by 100, so 1300 becomes 13:00 today.
            checkpoint.setDate(new Date(at(0, t / 100, t % 100)), true);
            dao.insert(checkpoint);
        }
        dao.close();
    }

    /** Today's checkpoints as "HH:mm" texts. */
    static String today() {
        CheckpointDAO dao = new CheckpointDAO(app()).open();
        StringBuilder out = new StringBuilder();
        // new Date() is today in the zone clockAt set.
        for (Checkpoint checkpoint : dao.selectByDay(new Date())) {
            out.append(out.length() > 0 ? " " : "").append(checkpoint.getDate(DateUtil.CustomStyle.HHMM));
        }
        dao.close();
        return out.toString();
    }

    static void boot() {
        // Sent with the app's package so only its receivers get it; idle then runs the scheduling
        // they start.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        AppHost.idle();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    /** The alarm scheduled for the receiver, or null. */
    static ScheduledAlarm scheduled(Class<?> receiver) {
        // The first alarm whose PendingIntent targets the receiver class is returned.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (receiver.getName().equals(target(alarm.operation))) {
                return alarm;
            }
        }
        return null;
    }

    /** When the receiver's alarm is due, or null. */
    static Long alarm(Class<?> receiver) {
        ScheduledAlarm alarm = scheduled(receiver);
        return alarm == null ? null : alarm.triggerAtTime;
    }

    /** Fires the receiver's alarm, runs its work, and returns the notification on show. */
    static Notification fire(Class<?> receiver) {
        // The alarm's PendingIntent is sent, then queued work runs before the notification is
        // read.
        alarms().fireAlarm(scheduled(receiver));
        AppHost.idle();
        return notification();
    }

    static Notification notification() {
        // Notifications are looked up by the id R.drawable.ic_launcher, so each newly shown one
        // replaces the previous and only the latest is found.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(R.drawable.ic_launcher);
    }

    static String title(Notification notification) {
        // Title and text joined by a bar, so an empty text leaves a trailing bar.
        return notification.extras.getString(Notification.EXTRA_TITLE) + "|" + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    static String target(PendingIntent intent) {
        // The class name of the component the PendingIntent was created for.
        return shadowOf(intent).getSavedIntent().getComponent().getClassName();
    }

    /** The work scheduler that Android starts with the app's process; here it runs each request at once. */
    static void startWorkManager() {
        // Both executors run tasks on the calling thread, so enqueued work finishes inside the
        // call that enqueues it.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run)
                .setDefaultProcessName(app().getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app(), config, new WorkManagerTaskExecutor(Runnable::run), true));
    }

    /** Runs a JobIntentService's queued work as the system's job scheduler does: binds the service and starts a job holding one work item. */
    static void runJob(Class<? extends Service> type) throws Exception {
        // A created service instance; only its job binder is used, never onStartCommand.
        Service service = Robolectric.buildService(type).create().get();
        // One empty work item: dequeueWork hands it out once, then null, which tells the service
        // no work is left.
        Queue<JobWorkItem> work = new ArrayDeque<>(List.of(new JobWorkItem(new Intent())));
        // Other callback methods that return boolean answer true, and the rest return null.
        IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(), new Class<?>[]{IJobCallback.class},
                (proxy, method, args) -> method.getName().equals("dequeueWork") ? work.poll() : method.getReturnType() == boolean.class ? true : null);
        // queryLocalInterface returns the proxy, so it is used directly instead of a remote stub.
        Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return callback;
            }
        };
        // Starts the job on the service's binder as the scheduler would, with job id 1 and the
        // fake callback binder.
        IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(
                new JobParameters(binder, null, 1, null, null, null, 0, false, false, false, null, null, null));
        AppHost.idle();
    }

    @Test
    public void bootSchedulesTheDayAlarmsAndTheStartAlarmsOfferClockIn() {
        // At 06:00, with a 10 minute warning, Wi-Fi checkpoints and alarm-style notifications on,
        // the 05:30 backup time has already passed today.
        clockAt(6, 0).putString("TimeToStartDiffInMinutes", "00:10").putBoolean("WiFiAutoCheckpointEnabled", true)
                .putBoolean("NotificationAsAlarm", true)
                .putBoolean("AutomaticBackupEnabled", true).putString("AutomaticBackupTime", "05:30").commit();
        boot();

        assertEquals(at(0, 8, 0), (long) alarm(TimeToStartReceiver.class));
        // The 08:00 entrance less the 00:10 warning.
        assertEquals(at(0, 7, 50), (long) alarm(TimeToStartWithToleranceReceiver.class));
        // Both day changes land on the coming midnight.
        assertEquals(at(1, 0, 0), (long) alarm(NewDayRealReceiver.class));
        assertEquals(at(1, 0, 0), (long) alarm(NewDayVirtualReceiver.class));
        assertEquals("a backup time already past today moves to tomorrow", at(1, 5, 30), (long) alarm(BackupReceiver.class));
        assertNull("an even count opens no shift", alarm(PositiveBalanceReceiver.class));
        assertNull(alarm(TimeToIntervalReceiver.class));
        // The start alarm is an alarm clock, and its show intent is checked.
        PendingIntent show = scheduled(TimeToStartReceiver.class).getAlarmClockInfo().getShowIntent();
        assertTrue("the alarm clock opens the app", shadowOf(show).isActivityIntent());
        assertEquals(MainActivity.class.getName(), target(show));
        assertNull("a day change is a plain alarm", scheduled(NewDayRealReceiver.class).getAlarmClockInfo());
        // Boot also starts the Wi-Fi monitor because WiFiAutoCheckpointEnabled is set.
        assertEquals(WiFiReceiver.WiFiMonitorService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // The early warning says 10 minutes, taken from TimeToStartDiffInMinutes.
        assertEquals(app().getString(R.string.timeToStart) + "|" + app().getString(R.string.someMinutesFromNow, 10),
                title(fire(TimeToStartWithToleranceReceiver.class)));
        Notification start = fire(TimeToStartReceiver.class);
        assertEquals(app().getString(R.string.timeToStart) + "|" + app().getString(R.string.timeToStartDescription), title(start));
        assertEquals("ALARM", start.getChannelId());
        // Clock-in goes through SaveCheckpointNotificationActivity on the phone and
        // WearableNotificationReceiver on a watch.
        assertEquals(app().getString(R.string.clockinNow), start.actions[0].title.toString());
        assertEquals(SaveCheckpointNotificationActivity.class.getName(), target(start.actions[0].actionIntent));
        assertEquals(WearableNotificationReceiver.class.getName(),
                target(new Notification.WearableExtender(start).getActions().get(0).actionIntent));
    }

    @Test
    public void automaticIntervalSavesBreakOutAndReturnAtTheirPredictedTimes() {
        // At 10:00 with 08:00 recorded, the next step is the 12:00 break.
        clockAt(10, 0).putBoolean("AutomaticInterval", true).commit();
        checkpoints(800);
        boot();
        assertEquals(at(0, 12, 0), (long) alarm(TimeToIntervalReceiver.class));
        assertNull("only the next step gets an alarm", alarm(TimeToReturnReceiver.class));

        // Firing saves the checkpoint itself, so the notice has no action and uses the AUTOMATIC
        // channel.
        Notification interval = fire(TimeToIntervalReceiver.class);
        assertEquals("08:00 12:00", today());
        assertEquals(app().getString(R.string.timeToInterval) + "|" + app().getString(R.string.automaticallyRegistered), title(interval));
        assertEquals("AUTOMATIC", interval.getChannelId());
        assertNull(interval.actions);

        assertEquals("the save reschedules the return", at(0, 13, 0), (long) alarm(TimeToReturnReceiver.class));
        fire(TimeToReturnReceiver.class);
        assertEquals("08:00 12:00 13:00", today());
    }

    @Test
    public void openShiftAlarmsWarnAtGoHomePositiveBalanceAndTheLimits() {
        // The test expects every alarm 30,000 ms before its planned minute for a ClockSync of 30.
        clockAt(14, 0).putString("TimeToGoHomeDiffInMinutes", "00:15").putInt("ClockSync", 30)
                .putBoolean("PositiveBalanceEnabled", true).putBoolean("MaximumWorkloadExceededEnabled", true)
                .putBoolean("MaximumWorkShiftExceededEnabled", true).putString("MaximumWorkloadInMinutes", "10:00")
                .putString("MaximumWorkShiftInMinutes", "05:00").commit();
        // Three checkpoints leave the 13:00 period open with 4 h worked.
        checkpoints(800, 1200, 1300);
        boot();

        long sync = 30_000;
        assertEquals(at(0, 17, 0) - sync, (long) alarm(TimeToGoHomeReceiver.class));
        assertEquals(at(0, 16, 45) - sync, (long) alarm(TimeToGoHomeWithToleranceReceiver.class));
        assertEquals("13:00 plus the 4 h missing", at(0, 17, 0) - sync, (long) alarm(PositiveBalanceReceiver.class));
        assertEquals("13:00 plus 10 h less the 4 h worked", at(0, 19, 0) - sync, (long) alarm(MaximumWorkloadExceededReceiver.class));
        assertEquals("13:00 plus 5 h", at(0, 18, 0) - sync, (long) alarm(MaximumWorkShiftExceededReceiver.class));

        Notification home = fire(TimeToGoHomeReceiver.class);
        assertEquals(app().getString(R.string.timeToGoHome) + "|" + app().getString(R.string.timeToGoHomeDescription), title(home));
        assertEquals(SaveCheckpointNotificationActivity.class.getName(), target(home.actions[0].actionIntent));
        // The positive balance notice has no text, hence the trailing bar.
        assertEquals(app().getString(R.string.positiveTotalBalance) + "|", title(fire(PositiveBalanceReceiver.class)));
        assertEquals(app().getString(R.string.maximumWorkload) + "|" + app().getString(R.string.maximumWorkloadExceeded),
                title(fire(MaximumWorkloadExceededReceiver.class)));
        Notification shift = fire(MaximumWorkShiftExceededReceiver.class);
        assertEquals(app().getString(R.string.maximumWorkShift) + "|" + app().getString(R.string.maximumWorkShiftExceeded), title(shift));
        // Limit warnings use the REMINDER channel.
        assertEquals("REMINDER", shift.getChannelId());
    }

    @Test
    public void newDaysSpendOnePointAndResetTheBalanceAtTheWeekStart() {
        // Just after midnight, with 3 points and the weekly reset on.
        clockAt(0, 1).putInt("RewardsPoints", 3).putBoolean("ResetBalanceEveryBeginningOfWeek", true).commit();
        // Makes today the first day of the week, so the virtual new day resets the balance.
        prefs().putString("FirstDayOfWeek", String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))).commit();
        boot();

        // The real new day spends one point, from 3 to 2.
        fire(NewDayRealReceiver.class);
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app()).getInt("RewardsPoints", 0));
        Notification cleared = fire(NewDayVirtualReceiver.class);
        // The virtual new day takes no further point.
        assertEquals("one point a day", 2, PreferenceManager.getDefaultSharedPreferences(app()).getInt("RewardsPoints", 0));
        assertEquals(app().getString(R.string.balanceCleared) + "|", title(cleared));
        assertEquals("SILENT_NOTICE", cleared.getChannelId());
        SpecialCheckpointDAO specials = new SpecialCheckpointDAO(app()).open();
        assertEquals(7, specials.selectByDay(new Date(), null).get(0).getType());
        specials.close();
        // The clear broadcasts CheckpointWidgetService.ACTION_RESET so the widgets reload.
        assertTrue("widgets refreshed", shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(intent -> CheckpointWidget.CheckpointWidgetService.ACTION_RESET.equals(intent.getAction())));
        // The virtual alarm is set again for the next midnight.
        assertEquals("rescheduled", at(1, 0, 0), (long) alarm(NewDayVirtualReceiver.class));
    }

    @Test
    public void rewardsVideoReminderOpensTheRewardsScreen() {
        // An hour from the real current time; clockAt only moves the zone, so this instant stays
        // valid.
        long next = System.currentTimeMillis() + 3_600_000L;
        clockAt(9, 0).putLong("RewardsNextTime", next).commit();
        boot();
        assertEquals(next, (long) alarm(NewRewardsVideoAvailableReceiver.class));

        Notification reminder = fire(NewRewardsVideoAvailableReceiver.class);
        assertEquals(app().getString(R.string.newRewardAvailable) + "|" + app().getString(R.string.waitTimeFinished), title(reminder));
        // Tapping opens MainActivity with itemId set to the rewards drawer entry.
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(R.id.nav_rewards, open.getIntExtra("itemId", 0));
    }

    @Test
    public void backupAlarmGeneratesTheBackupAndNotifies() throws Exception {
        // Work requests run at once from here on.
        startWorkManager();
        clockAt(6, 0).putBoolean("AutomaticBackupEnabled", true).putString("AutomaticBackupTime", "07:00")
                .putBoolean("BackupNotificationEnabled", true).commit();
        checkpoints(800);
        boot();
        assertEquals(at(0, 7, 0), (long) alarm(BackupReceiver.class));

        fire(BackupReceiver.class);
        // The receiver hands the backup to a JobIntentService, which appears as a pending job
        // rather than running at once.
        JobInfo job = app().getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals(BackupReceiver.BackupReceiverService.class.getName(), job.getService().getClassName());
        // The job's one work item runs the backup, which writes the file and shows the notice.
        runJob(BackupReceiver.BackupReceiverService.class);

        assertTrue(FileUtil.getFile("backup.txt").exists());
        assertEquals(app().getString(R.string.backupLocal) + "|" + app().getString(R.string.backupGeneratedSuccessfully), title(notification()));
    }

    @Test
    public void aChangedDayIsBackedUpWhenATriggerEndsAndTheUploadWorkerRuns() throws Exception {
        startWorkManager();
        clockAt(9, 0).putBoolean("AutomaticBackupEnabled", true).commit();
        // setup runs the trigger activity's lifecycle, which records a 09:00 checkpoint.
        ActivityController<TriggerInputAndOutputActivity> trigger = Robolectric.buildActivity(TriggerInputAndOutputActivity.class).setup();
        AppHost.idle();
        assertEquals("09:00", today());
        // Ending the trigger writes backup.txt and enqueues the unique BackupUploadWorker.
        trigger.destroy();
        AppHost.idle();

        assertTrue(FileUtil.getFile("backup.txt").exists());
        // get() returns at once, since the synchronous executors have already run the worker.
        WorkInfo upload = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("BackupUploadWorker").get().get(0);
        assertEquals(WorkInfo.State.SUCCEEDED, upload.getState());
        // The pending-upload flag defaults to true here, so false shows the worker cleared it.
        assertFalse("uploaded", PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("AutomaticBackupPendingOnlyUpload", true));
    }
}

/*
 * Places each home-screen widget as a launcher would, runs the service its update starts, and
 * reads the rendered views: the checkpoint widget's synced clock and status colour, the small
 * widget's button, and the day and total balance widgets with their tap through to the Day screen.
 * SystemWidgets makes provider-wide updates reach the placed widget, place records each service it
 * starts in services, and stopServices destroys them after a final idle. Times and checkpoints
 * come from AlarmJobsTest's helpers, with freshStart before and restoreClock after each test.
 */
package br.com.daldania.ponto;

import static br.com.daldania.ponto.AlarmJobsTest.app;
import static br.com.daldania.ponto.AlarmJobsTest.at;
import static br.com.daldania.ponto.AlarmJobsTest.checkpoints;
import static br.com.daldania.ponto.AlarmJobsTest.clockAt;
import static br.com.daldania.ponto.AlarmJobsTest.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import br.com.daldania.ponto.activity.CheckpointWidgetActivity;
import br.com.daldania.ponto.activity.DayBalanceWidgetActivity;
import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.activity.TotalBalanceWidgetActivity;
import br.com.daldania.ponto.fragment.DayFragment;
import br.com.daldania.ponto.widget.CheckpointSmallWidget;
import br.com.daldania.ponto.widget.CheckpointWidget;
import br.com.daldania.ponto.widget.DayBalanceWidget;
import br.com.daldania.ponto.widget.TotalBalanceWidget;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetJobsTest.SystemWidgets.class)
public class WidgetJobsTest {
    /**
     * Services started by place in the current test, destroyed in stopServices.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    /** The system's widget service: an update for a provider reaches each of its widgets (Robolectric keeps widgets per context and drops updates by provider). */
    @Implements(AppWidgetManager.class)
    public static class SystemWidgets extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            AppWidgetManager system = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
            system.updateAppWidget(system.getAppWidgetIds(provider), views);
        }
    }

    @Before
    public void newProcess() {
        AlarmJobsTest.freshStart();
    }

    @After
    public void stopServices() {
        // Idling first lets anything the services posted run before they are destroyed.
        AppHost.idle();
        services.forEach(ServiceController::destroy);
        AlarmJobsTest.restoreClock();
    }

    /** Puts the widget on the home screen, as a launcher does, and runs the service its update starts. */
    @SuppressWarnings("unchecked")
    private View place(Class<? extends AppWidgetProvider> provider, int layout) throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // createWidget runs the provider's update, which is expected to start a service; that
        // intent is read back and the service is built, created and given one start command (no
        // flags, start id 1).
        int id = widgets.createWidget(provider, layout);
        Intent start = shadowOf(app()).getNextStartedService();
        services.add(Robolectric.buildService((Class<Service>) Class.forName(start.getComponent().getClassName()), start)
                .create().startCommand(0, 1));
        tick();
        return widgets.getViewFor(id);
    }

    /** Lets a second pass, so the widget's clock ticks, and runs what it posted. */
    private static void tick() throws InterruptedException {
        AppHost.idle();
        // Real time must pass just over a second so the wall clock moves on and a per-second
        // refresh has something new to draw.
        Thread.sleep(1100);
        AppHost.idle();
    }

    private static int status(View widget) {
        // The status is drawn as a ColorDrawable on imgStatus, so its colour is compared with
        // color(...) values.
        return ((ColorDrawable) ((ImageView) widget.findViewById(R.id.imgStatus)).getDrawable()).getColor();
    }

    private static int color(int id) {
        return ContextCompat.getColor(app(), id);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** Taps the view and returns the activity the tap asks for. */
    private static Intent tap(View widget, int id) {
        widget.findViewById(id).performClick();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Seconds since midnight of an "HH:mm:ss" text. */
    private static long seconds(String hhmmss) {
        String[] parts = hhmmss.split(":");
        return Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2]);
    }

    @Test
    public void checkpointWidgetTicksTheSyncedClockAndItsButtonClocksIn() throws Exception {
        // ClockSync of 3600 puts the widget clock an hour ahead, so at 09:00 it shows about
        // 10:00:00; the expected value is the seconds since midnight plus 3600, allowing 2 seconds
        // for the sleep in tick.
        clockAt(9, 0).putInt("ClockSync", 3600).commit();
        View widget = place(CheckpointWidget.class, R.layout.widget_checkpoint);
        long expected = (System.currentTimeMillis() - at(0, 0, 0)) / 1000 + 3600;
        assertTrue(text(widget, R.id.txvHour), Math.abs(seconds(text(widget, R.id.txvHour)) - expected) <= 2);
        assertEquals("no checkpoint yet", color(R.color.disabled), status(widget));

        // The button starts CheckpointWidgetActivity; confirming saves the synced time, 10:00, not
        // the device's 09:00, and finishes the activity.
        CheckpointWidgetActivity clockIn = AppHost.start(tap(widget, R.id.btnCheckpoint));
        AppHost.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("the synced clock's time", "10:00", today());
        assertTrue(clockIn.isFinishing());
        // After another tick the status shows red for the one open entry.
        tick();
        assertEquals("an open shift", color(R.color.red), status(widget));
    }

    @Test
    public void smallWidgetShowsAClosedDayInGreenAndItsButtonClocksIn() throws Exception {
        clockAt(13, 0).commit();
        // Entries at 08:00 and 12:00 close the day, so the status is green.
        checkpoints(800, 1200);
        View widget = place(CheckpointSmallWidget.class, R.layout.widget_checkpoint_small);
        assertEquals(color(R.color.green), status(widget));
        assertEquals(CheckpointWidgetActivity.class.getName(), tap(widget, R.id.btnCheckpoint).getComponent().getClassName());
    }

    @Test
    public void dayBalanceWidgetCountsTheOpenShiftAndOpensTheDay() throws Exception {
        clockAt(9, 30).commit();
        checkpoints(800);
        View widget = place(DayBalanceWidget.class, R.layout.widget_day_balance);
        // Due time less the time since the 08:00 entry: at 09:30 that is 28800 − 5400 = 23400 s,
        // shown as 06:30:00 across the balance and seconds views.
        long expected = 8 * 3600 - (System.currentTimeMillis() - at(0, 8, 0)) / 1000;
        String shown = text(widget, R.id.txvBalance) + text(widget, R.id.txvBalanceSeconds);
        assertTrue("8 h due less 1 h 30 worked: " + shown, Math.abs(seconds(shown) - expected) <= 2);
        assertEquals(app().getString(R.string.dayBalance), text(widget, R.id.txvTitle));

        Activity widgetTap = AppHost.start(tap(widget, R.id.layoutMain));
        assertTrue(widgetTap instanceof DayBalanceWidgetActivity);
        openedDay(widgetTap);
    }

    @Test
    public void totalBalanceWidgetShowsTheBalanceAndOpensTheDay() throws Exception {
        clockAt(18, 0).commit();
        // Entries 07:00–12:00 and 13:00–17:00 make 9 h against 8 h due, a total balance of 01:00,
        // shown without seconds.
        checkpoints(700, 1200, 1300, 1700);
        View widget = place(TotalBalanceWidget.class, R.layout.widget_day_balance);
        assertEquals("9 h worked for 8 h due", "01:00", text(widget, R.id.txvBalance));
        assertEquals(View.GONE, widget.findViewById(R.id.txvBalanceSeconds).getVisibility());
        assertEquals(app().getString(R.string.totalBalance), text(widget, R.id.txvTitle));

        Activity widgetTap = AppHost.start(tap(widget, R.id.layoutMain));
        assertTrue(widgetTap instanceof TotalBalanceWidgetActivity);
        openedDay(widgetTap);
    }

    /** The tap went through the welcome screen to the Day screen. */
    private static void openedDay(Activity widgetTap) throws Exception {
        // The widget activity forwards to the welcome screen, which this fresh install has not
        // passed, and after a language is chosen MainActivity opens with itemId set to nav_day.
        Activity welcome = AppHost.follow(widgetTap);
        welcome.findViewById(R.id.btnPortuguese).performClick();
        welcome.findViewById(R.id.btnContinue).performClick();
        MainActivity main = AppHost.follow(welcome);
        // Idling the main looper lets the fragment transaction commit before the container is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DayFragment);
        assertEquals(R.id.nav_day, main.getIntent().getIntExtra("itemId", 0));
    }
}

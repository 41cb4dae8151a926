/*
 * Drives the list screens the way a user would and checks what they show and store. Each test
 * seeds checkpoints or special checkpoints straight into the database, opens MainActivity, and
 * picks a screen from the drawer. It then reads the adapter count and footer labels. To remove a
 * row it long-presses it, chooses Remove and confirms, checks the tables with raw SQL queries, and
 * finally clicks a row to check which day or month screen opens. The helpers here are also reused
 * as static imports by other tests.
 */
package br.com.daldania.ponto;

import static br.com.daldania.ponto.DayJobsTest.day;
import static br.com.daldania.ponto.AppHost.drawer;
import static br.com.daldania.ponto.DayJobsTest.longPress;
import static br.com.daldania.ponto.DayJobsTest.menu;
import static br.com.daldania.ponto.DayJobsTest.pickDate;
import static br.com.daldania.ponto.AppHost.press;
import static br.com.daldania.ponto.DayJobsTest.query;
import static br.com.daldania.ponto.DayJobsTest.row;
import static br.com.daldania.ponto.DayJobsTest.seed;
import static br.com.daldania.ponto.DayJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.chart.ChartType;
import br.com.daldania.ponto.dao.SpecialCheckpointDAO;
import br.com.daldania.ponto.fragment.DayFragment;
import br.com.daldania.ponto.fragment.MonthFragment;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.util.DateUtil;

/** The list screens (Week, Month, Overall, Special, Inconsistencies, Chart), reached through the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {

    /**
     * Monday works 08:00-12:00 and 13:00-17:00 (8 hours) and Tuesday only 08:00-12:00 (4 hours),
     * so the week and month footers expect 12:00 worked and a 04:00 balance.
     */
    static final String[] MONDAY_AND_TUESDAY = {"2024-03-04 08:00", "2024-03-04 12:00", "2024-03-04 13:00",
            "2024-03-04 17:00", "2024-03-05 08:00", "2024-03-05 12:00"};

    /**
     * Runs after each test and delegates to AlarmJobsTest.restoreClock; the chart test in this
     * class sets the JVM default time zone to UTC.
     */
    @After
    public void restoreClock() {
        AlarmJobsTest.restoreClock();
    }

    /**
     * Returns the adapter's item count, not the number of rows laid out, so it is unaffected by
     * how many rows fit on screen.
     */
    static int count(View screen) {
        return ((RecyclerView) screen.findViewById(R.id.rvwItems)).getAdapter().getItemCount();
    }

    /**
     * Fails the test unless the day screen is current, then returns its date label so callers can
     * compare it with a formatted date.
     */
    static String shownDay(MainActivity main) {
        assertTrue(main.getCurrentFragment() instanceof DayFragment);
        return text(main.getWindow().getDecorView(), R.id.txvCurrentDate);
    }

    /**
     * Writes the special checkpoint through the DAO rather than the UI; date must be in DB_DATE
     * form such as "2024-03-04". The DAO is opened and closed on each call.
     */
    static void special(String date, int type, boolean allDay, int minutes) throws Exception {
        SpecialCheckpointDAO dao = new SpecialCheckpointDAO(RuntimeEnvironment.getApplication()).open();
        SpecialCheckpoint checkpoint = new SpecialCheckpoint();
        checkpoint.setType(type);
        checkpoint.setAllDay(allDay);
        checkpoint.setMinutes(minutes);
        checkpoint.setDate(DateUtil.parse(date, DateUtil.CustomStyle.DB_DATE));
        dao.insert(checkpoint);
        dao.close();
    }

    /**
     * Depth-first search for the first view tagged with a Date equal to the given one under
     * DateUtil.equals. A tagged view without a click listener is not returned, so the search
     * carries on into its children; if nothing matches, the result is null.
     */
    static View withTag(View view, Date date) {
        if (view.getTag() instanceof Date && DateUtil.equals((Date) view.getTag(), date) && view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withTag(((ViewGroup) view).getChildAt(i), date);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void weekListsDaysWithBalancesOpensAndRemovesThem() throws Exception {
        seed(MONDAY_AND_TUESDAY);
        // The Friday before is -04:00, and Monday's reset clears it from the total.
        seed("2024-03-01 08:00", "2024-03-01 12:00");
        special("2024-03-04", 7, false, 0);
        MainActivity main = AppHost.openMain();
        View screen = main.getWindow().getDecorView();
        drawer(main, R.id.nav_week);
        // Choosing 5 March shows its week. Only Monday 4 and Tuesday 5 are listed, so Friday 1
        // March falls outside that week.
        pickDate(main, 2024, Calendar.MARCH, 5);
        assertEquals(2, count(screen));
        assertEquals("12:00", text(screen, R.id.txvWorked));
        assertEquals("04:00", text(screen, R.id.txvBalance));
        assertEquals("04:00", text(screen, R.id.txvTotalBalance));

        // Long-pressing selects the row for the contextual menu. The query below shows that row 0
        // was Monday 4 March, since only 1 and 5 March remain in the day table.
        longPress(row(screen, R.id.rvwItems, 0));
        menu(main, R.id.menuItemRemove);
        press(DialogInterface.BUTTON_POSITIVE);
        // query joins the result rows, each ending in a newline.
        assertEquals("2024-03-01\n2024-03-05\n", query("SELECT date FROM day"));
        assertEquals(1, count(screen));
        row(screen, R.id.rvwItems, 0).performClick();
        AppHost.idle();
        assertEquals(day(2024, Calendar.MARCH, 5), shownDay(main));
    }

    @Test
    public void monthShowsListAndGridOpensAndRemovesDays() throws Exception {
        // The month screen opens in grid mode. Its footer carries the same 8 + 4 hours worked and
        // 04:00 balance as the week screen.
        seed(MONDAY_AND_TUESDAY);
        MainActivity main = AppHost.openMain();
        View screen = main.getWindow().getDecorView();
        drawer(main, R.id.nav_moth);
        pickDate(main, 2024, Calendar.MARCH, 20);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.gridLayout).getVisibility());
        assertEquals("12:00", text(screen, R.id.txvWorked));
        assertEquals("04:00", text(screen, R.id.txvBalance));
        assertEquals("04:00", text(screen, R.id.txvTotalBalance));
        menu(main, R.id.menuItemList);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rvwItems).getVisibility());
        assertEquals(2, count(screen));

        // Row 1 is Tuesday. Once it is removed, only Monday's 480 minutes (8 hours) remain, which
        // meets the schedule, so the footer balance drops to 00:00.
        longPress(row(screen, R.id.rvwItems, 1));
        menu(main, R.id.menuItemRemove);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2024-03-04|480\n", query("SELECT date, worked FROM day"));
        // Scoped to layoutFooter so the month's footer balance is read, not another view with the
        // same id.
        assertEquals("00:00", text(screen.findViewById(R.id.layoutFooter), R.id.txvBalance));
        menu(main, R.id.menuItemGrid);
        // Back in grid mode, the cell tagged with 4 March is found by date and clicked, which must
        // open that day.
        withTag(screen.findViewById(R.id.gridLayout), new GregorianCalendar(2024, Calendar.MARCH, 4).getTime()).performClick();
        AppHost.idle();
        assertEquals(day(2024, Calendar.MARCH, 4), shownDay(main));
    }

    @Test
    public void overallListsMonthsWithTheTotalOpensAndRemovesThem() throws Exception {
        seed(MONDAY_AND_TUESDAY);
        // A single 08:00-18:00 day in February, 10 hours, is two hours over the schedule.
        seed("2024-02-05 08:00", "2024-02-05 18:00");
        MainActivity main = AppHost.openMain();
        View screen = main.getWindow().getDecorView();
        drawer(main, R.id.nav_overall);
        assertEquals(2, count(screen));
        // February +02:00 and March -04:00.
        assertEquals("02:00", text(screen, R.id.txvTotalBalance));

        // Row 1 is February: after removal, no checkpoint dated before March is left. The total
        // then falls to March's own 04:00.
        longPress(row(screen, R.id.rvwItems, 1));
        menu(main, R.id.menuItemRemove);
        press(DialogInterface.BUTTON_POSITIVE);
        // An empty string means the query returned no rows.
        assertEquals("", query("SELECT date FROM checkpoint WHERE date < '2024-03'"));
        assertEquals(1, count(screen));
        assertEquals("04:00", text(screen, R.id.txvTotalBalance));
        // Clicking the remaining month opens the month screen on March 2024, checked against the
        // MMMMYYYY format of 1 March.
        row(screen, R.id.rvwItems, 0).performClick();
        AppHost.idle();
        assertTrue(main.getCurrentFragment() instanceof MonthFragment);
        assertEquals(DateUtil.format(new GregorianCalendar(2024, Calendar.MARCH, 1).getTime(), DateUtil.CustomStyle.MMMMYYYY),
                text(screen, R.id.txvCurrentDate));
    }

    @Test
    public void specialListsTheMonthFiltersByTypeRemovesAndOpensTheDay() throws Exception {
        // Three specials on consecutive days; only the one on 5 March is timed, with 60 minutes,
        // and the other two are all-day.
        special("2024-03-04", 3, true, 0);
        special("2024-03-05", 5, false, 60);
        special("2024-03-06", 4, true, 0);
        MainActivity main = AppHost.openMain();
        View screen = main.getWindow().getDecorView();
        drawer(main, R.id.nav_special);
        pickDate(main, 2024, Calendar.MARCH, 1);
        assertEquals(3, count(screen));

        menu(main, R.id.menuItemFilter);
        // Toggling chkExtra in the filter dialog hides one type. The later asserts show that the 5
        // March special, type 5, is the one dropped, because it is still in the table but not in
        // the list.
        DayJobsTest.dialogView(main, "SpecialFilterDialogFragment").findViewById(R.id.chkExtra).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, count(screen));

        // Selecting a row and deselecting it gives the type icon back its own colours.
        longPress(row(screen, R.id.rvwItems, 1));
        longPress(row(screen, R.id.rvwItems, 1));
        assertNull(((ImageView) row(screen, R.id.rvwItems, 1).findViewById(R.id.imgType)).getImageTintList());

        // Row 0 of the filtered list is 4 March, the only row missing from the table after
        // removal. That leaves 6 March as the single visible row.
        longPress(row(screen, R.id.rvwItems, 0));
        menu(main, R.id.menuItemRemove);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2024-03-05|5\n2024-03-06|4\n", query("SELECT date, type FROM specialCheckpoint ORDER BY date"));
        assertEquals(1, count(screen));
        row(screen, R.id.rvwItems, 0).performClick();
        AppHost.idle();
        assertEquals(day(2024, Calendar.MARCH, 6), shownDay(main));
    }

    /** A day some days before today, at a time, as the database writes it. */
    static String daysAgo(int days, String time) {
        // Uses the default time zone and the real clock; for example, daysAgo(2, "07:00") gives
        // the DB_DATE of two days ago followed by " 07:00".
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, -days);
        return DateUtil.format(date.getTime(), DateUtil.CustomStyle.DB_DATE) + " " + time;
    }

    /** Every weekday works 08:00-12:00 and 13:00-17:00, so results do not depend on today's weekday. */
    static void everyDayWorks() {
        android.content.SharedPreferences.Editor editor = AppHost.prefs();
        // Keys are the day name plus a suffix, for example "SaturdayEntranceCompany" and
        // "SundayExpedients".
        for (String day : new String[]{"Saturday", "Sunday"}) {
            editor.putBoolean(day + "Workday", true).putString(day + "Expedients", "2")
                    .putString(day + "EntranceCompany", "08:00").putString(day + "IntervalOutput", "12:00")
                    .putString(day + "IntervalReturn", "13:00").putString(day + "LeavingCompany", "17:00");
        }
        // commit rather than apply, so the values are written before the next screen reads them.
        editor.commit();
    }

    @Test
    public void inconsistenciesAreListedWithTheirCount() throws Exception {
        everyDayWorks();
        // A rest under 11:00, a day over 10:00 or a shift over 05:00 counts as an inconsistency.
        AppHost.prefs().putString("MinimumRestBetweenWorkdayInMinutes", "11:00").putString("MaximumWorkloadInMinutes", "10:00")
                .putString("MaximumWorkShiftInMinutes", "05:00").commit();
        // Three days ago works 06:00-12:00 and 13:00-19:00, 12 hours, with two 6-hour shifts. Two
        // days ago starts at 02:00, only 7 hours after 19:00. Four days ago has no checkpoints.
        // Yesterday keeps every rule, so five days are expected, from six days ago to two days
        // ago.
        seed(daysAgo(6, "08:00"),
                daysAgo(5, "08:00"), daysAgo(5, "12:00"),
                daysAgo(3, "06:00"), daysAgo(3, "12:00"), daysAgo(3, "13:00"), daysAgo(3, "19:00"),
                daysAgo(2, "02:00"), daysAgo(2, "06:00"), daysAgo(2, "07:00"), daysAgo(2, "11:00"),
                daysAgo(1, "08:00"), daysAgo(1, "12:00"), daysAgo(1, "13:00"), daysAgo(1, "17:00"));
        MainActivity main = AppHost.openMain();
        View screen = main.getWindow().getDecorView();
        drawer(main, R.id.nav_inconsistency);
        menu(main, R.id.menuItemRefresh);
        assertEquals("5", text(screen, R.id.txvQuantity));
        // Collects the text of the whole window, so messages from every visible row are searched,
        // not just row 0.
        String texts = AppHost.visibleTexts(row(screen, R.id.rvwItems, 0).getRootView());
        for (int id : new int[]{R.string.openClockin, R.string.missingClockin, R.string.emptyCheckpoints,
                R.string.maximumWorkloadExceeded, R.string.maximumWorkShiftExceeded, R.string.minimumRestBetweenWorkdayAlert}) {
            assertTrue(main.getString(id), texts.contains(main.getString(id)));
        }
        // The first row is the oldest flagged day, six days ago, and clicking it opens that day.
        row(screen, R.id.rvwItems, 0).performClick();
        AppHost.idle();
        Calendar first = Calendar.getInstance();
        first.add(Calendar.DATE, -6);
        assertEquals(DateUtil.format(first.getTime(), DateUtil.CustomStyle.EEE_DDMMMYYY), shownDay(main));
    }

    /** Picks a date of the chart's range in its From or To field. */
    static void chartDate(MainActivity main, int field, Calendar date) {
        main.findViewById(field).performClick();
        // The click on the field opens a DatePickerDialog, which is the latest dialog. Confirming
        // it and idling lets the chart rebuild for the new range.
        android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.getDatePicker().updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** Picks the From date of the chart's range. */
    static void chartFrom(MainActivity main, int daysAgo) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, -daysAgo);
        chartDate(main, R.id.etxFrom, date);
    }

    /**
     * Formats like the day label, for comparing with txvCurrentDate on both the chart and the day
     * screen.
     */
    static String daysAgoShown(int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, -days);
        return DateUtil.format(date.getTime(), DateUtil.CustomStyle.EEE_DDMMMYYY);
    }

    @Test
    public void chartDrawsEachTypeStepsThroughDaysAndOpensOne() throws Exception {
        // UTC+0, where a point's date label could name the day after it.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/UTC"));
        DateUtil.refreshTimeZone();
        everyDayWorks();
        // Day i ago: 08:0i to 1i:00, so worked 120 + 59i and balance 59i - 480 + 120.
        for (int i = 7; i >= 2; i--) {
            seed(daysAgo(i, "08:0" + i), daysAgo(i, "1" + i + ":00"));
        }
        MainActivity main = AppHost.openMain();
        View screen = main.getWindow().getDecorView();
        drawer(main, R.id.nav_chart);
        android.widget.Spinner spinner = screen.findViewById(R.id.spnChart);
        // Records each chart type's key with the value shown for the selected point, which starts
        // on the newest day, two days ago.
        StringBuilder newest = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            spinner.setSelection(i);
            AppHost.idle();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.viewChart).getVisibility());
            newest.append(((ChartType) spinner.getSelectedItem()).getKey()).append('=').append(text(screen, R.id.txvSelected)).append(' ');
        }
        // Two days ago runs 08:02-12:00, giving 03:58 worked and -04:02 for the day. The total
        // sums 59i - 360 for i from 2 to 7: 59 × 27 - 2160 = -567 minutes, which is -09:27.
        assertEquals("FirstClockIn=08:02 DayBalance=-04:02 TotalBalance=-09:27 DayWorked=+03:58 LastClockOut=12:00 ",
                newest.toString());
        assertEquals(daysAgoShown(2), text(screen, R.id.txvCurrentDate));
        // Steps one point back, to three days ago. The spinner is still on its last type,
        // LastClockOut, and that day ends at 13:00.
        main.findViewById(R.id.btnPrevious).performClick();
        assertEquals(daysAgoShown(3), text(screen, R.id.txvCurrentDate));
        assertEquals("13:00", text(screen, R.id.txvSelected));
        // Clicking the date label opens a date picker; choosing five days ago moves the selected
        // point there.
        main.findViewById(R.id.txvCurrentDate).performClick();
        Calendar picked = Calendar.getInstance();
        picked.add(Calendar.DATE, -5);
        DayJobsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.DatePicker.class, 0)
                .updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DATE));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(daysAgoShown(5), text(screen, R.id.txvCurrentDate));

        View chart = screen.findViewById(R.id.viewChart);
        // Gives the chart a real 1000 × 500 size so a touch maps to a point. Lifting a finger at x
        // = 1, on the left edge, selects the oldest point, seven days ago.
        chart.layout(0, 0, 1000, 500);
        chart.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 250, 0));
        assertEquals(daysAgoShown(7), text(screen, R.id.txvCurrentDate));

        // Starting the range three days ago leaves only two seeded days. The chart is hidden and
        // the small-data message is shown instead.
        chartFrom(main, 3);
        assertEquals(main.getString(R.string.chartSmallData), text(screen, R.id.txvChartEmpty));
        assertEquals(View.GONE, chart.getVisibility());
        // With the range widened again, See Day opens the day screen on the newest day, two days
        // ago.
        chartFrom(main, 7);
        menu(main, R.id.menuItemSeeDay);
        assertEquals(daysAgoShown(2), shownDay(main));

        // Fixed days, whatever today is: 10/10/2025 falls short, so it is each type's lowest point.
        seed("2025-10-10 08:00", "2025-10-10 12:00");
        for (int day = 11; day <= 14; day++) {
            seed("2025-10-" + day + " 08:00", "2025-10-" + day + " 16:00");
        }
        // Reopening the chart from the drawer rebuilds it before the To date is moved to 14
        // October 2025.
        drawer(main, R.id.nav_chart);
        chartDate(main, R.id.etxTo, new GregorianCalendar(2025, Calendar.OCTOBER, 14));
        String lowestDay = DateUtil.format(new GregorianCalendar(2025, Calendar.OCTOBER, 10).getTime(), DateUtil.CustomStyle.DDMMMYYYY);
        spinner = screen.findViewById(R.id.spnChart);
        for (int i = 0; i < spinner.getCount(); i++) {
            spinner.setSelection(i);
            AppHost.idle();
            // The min label must begin with 10 October's date and a space, whichever chart type is
            // selected.
            assertTrue(text(screen, R.id.txvMin), text(screen, R.id.txvMin).startsWith(lowestDay + " "));
        }
    }
}

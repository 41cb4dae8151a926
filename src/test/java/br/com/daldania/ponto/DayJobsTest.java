/*
 * Drives the main Day screen through Robolectric the way a user would: it opens the activity
 * through AppHost, clicks views, presses dialog buttons and runs the main looper, then reads the
 * result from the app's SQLite tables and from the texts on screen. The static helpers here, such
 * as query, seed, find, row, menu, pickDate and dialogView, are also imported by the other test
 * classes. Each UI step is followed by AppHost.idle or a looper advance so that posted work and
 * dialogs settle before the next lookup. seed writes checkpoints through CheckpointDAO, so a
 * screen opened afterwards finds them.
 */
package br.com.daldania.ponto;

import static br.com.daldania.ponto.AppHost.drawer;
import static br.com.daldania.ponto.AppHost.press;
import static br.com.daldania.ponto.AppHost.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.Settings;

/** The Day screen's jobs (D1-D3, D5-D7, D9, D10), run from the launcher as a user goes. */
@RunWith(RobolectricTestRunner.class)
public class DayJobsTest {

    /** The rows a query returns, columns joined by |, one row a line. */
    static String query(String sql) {
        // Opens pontos.db afresh on each call and closes it in the finally block, so callers can
        // run any number of queries one after another.
        SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("pontos.db", 0, null);
        StringBuilder out = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Every column is read as a string, so integers come back as digits and SQL
                    // NULL as the text null through StringBuilder.append. A separator goes only
                    // between columns, so the row (2024-03-04, 480) becomes 2024-03-04|480.
                    out.append(i > 0 ? "|" : "").append(c.getString(i));
                }
                // Every row ends with a newline, the last one included. An empty result is
                // therefore the empty string, and one row holding 60 is "60\n".
                out.append('\n');
            }
        } finally {
            db.close();
        }
        return out.toString();
    }

    static String text(View root, int id) {
        // The cast is unchecked: the id must name a TextView under root, or the call throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A date as the screens' headers show it. */
    static String day(int year, int month, int day) {
        // The month is zero-based as in Calendar, so callers pass Calendar.MARCH for March. The
        // text is built with the same DateUtil style as the header, so the test can compare
        // strings directly.
        return DateUtil.format(new java.util.GregorianCalendar(year, month, day).getTime(), DateUtil.CustomStyle.EEE_DDMMMYYY);
    }

    /** Runs the one-second tick of the screen once. */
    static void tick() {
        // Advancing the main looper's clock by one second runs the delayed tasks that come due in
        // that second, such as the screen's repeating update. AppHost.idle then runs what they
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHost.idle();
    }

    /** Long-presses a view and waits for what it opens, such as the selection bar, to show. */
    static void longPress(View view) {
        view.performLongClick();
        // The 300 ms advance lets delayed work posted by the long click run before the caller
        // looks for what it opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppHost.idle();
    }

    /** Picks an item of the toolbar's menu, or of the selection bar while one is open. */
    static void menu(MainActivity main, int itemId) {
        // Searches the decor view for a shown ActionMenuView that holds itemId, so one call
        // reaches either the toolbar or the selection bar. If neither has the item, find returns
        // null and this line throws a NullPointerException.
        find(main.getWindow().getDecorView(), ActionMenuView.class, itemId).getMenu().performIdentifierAction(itemId, 0);
        AppHost.idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type, int menuItemId) {
        // A view matches when it has the type and is shown. With a non-zero menu id the view is
        // also cast to ActionMenuView and must contain that item, so a non-zero id only makes
        // sense with that type. Zero takes the first shown view of the type.
        if (type.isInstance(view) && view.isShown()
                && (menuItemId == 0 || ((ActionMenuView) view).getMenu().findItem(menuItemId) != null)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            // The search is depth-first in child order, and the first match in any subtree is
            // returned at once.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, menuItemId);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returned when no shown view in this subtree matches.
        return null;
    }

    /** The view of one row of a list on screen. */
    static View row(View root, int listId, int position) {
        RecyclerView list = root.findViewById(listId);
        // A RecyclerView binds its rows only after a layout pass, so the list is measured and laid
        // out at a fixed 1080 by 1920 pixels first. Without this the holder lookup below finds
        // nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Throws a NullPointerException when the position is not bound within that size, for
        // example a row far down a long list.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the date and picks one in the date picker. */
    static void pickDate(MainActivity main, int year, int month, int day) {
        // Tapping the date header opens the date dialog, which is taken as the latest dialog
        // shown.
        main.findViewById(R.id.txvCurrentDate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, matching the Calendar constants callers pass.
        find(dialog.getWindow().getDecorView(), DatePicker.class, 0).updateDate(year, month, day);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static View dialogView(MainActivity main, String tag) {
        // The dialog is found by its fragment tag, so the fragment's transaction must already have
        // run. Callers therefore idle after the click that opens it.
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    }

    static void seed(String... dateTimes) {
        // One DAO connection serves all the times and is closed after the loop.
        CheckpointDAO dao = new CheckpointDAO(RuntimeEnvironment.getApplication()).open();
        for (String dateTime : dateTimes) {
            Checkpoint checkpoint = new Checkpoint();
            checkpoint.setDate(dateTime, DateUtil.CustomStyle.DB_DATE_TIME, false);
            // Times are inserted in argument order through the DAO's insert. Whatever that insert
            // enforces applies here too, such as the ConflictException BalanceRulesTest expects on
            // a vacation day.
            dao.insert(checkpoint);
        }
        dao.close();
    }

    @Test
    public void clockInAndOutWithTheFabTicksAndBalances() throws Exception {
        MainActivity main = AppHost.openMain();
        assertEquals("00:00", text(main.getWindow().getDecorView(), R.id.txvWorked));
        // Today is on screen, so the FAB clocks in, and the positive button accepts its dialog.
        main.findViewById(R.id.fabCheckpoint).performClick();
        AppHost.idle();
        press(DialogInterface.BUTTON_POSITIVE);
        tick();

        String clockIn = query("SELECT date FROM checkpoint");
        // Only the date part is compared, because the clock-in time depends on when the test runs.
        assertTrue(clockIn.startsWith(DateUtil.format(new Date(), DateUtil.CustomStyle.DB_DATE)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.txvWorkedSeconds).getVisibility());
        // A minute boundary may pass between the clock-in and the tick, so either 00:00 or 00:01
        // is accepted.
        assertTrue(text(main.getWindow().getDecorView(), R.id.txvWorked).matches("00:0[01]"));

        // An hour after the clock-in by the synced clock, the FAB clocks out.
        main.findViewById(R.id.viewCurrentTime).performLongClick();
        AppHost.idle();
        // Long-pressing the current time opens the clock-sync dialog. Setting it one hour away
        // from the clock-in shifts the app's time so that the next FAB tap clocks out with 60
        // minutes worked.
        View time = dialogView(main, "TimeWithSecondsDialogFragment");
        // Hour and minute are cut from the "yyyy-MM-dd HH:mm" text at positions 11-13 and 14-16,
        // so "2024-03-04 08:00" gives 08 and 00. At hour 23 the clock goes back an hour instead of
        // forward, to stay on the same date; the gap is 60 minutes either way.
        int h = Integer.parseInt(clockIn.substring(11, 13));
        ((NumberPicker) time.findViewById(R.id.npkHour)).setValue(h < 23 ? h + 1 : h - 1);
        ((NumberPicker) time.findViewById(R.id.npkMinute)).setValue(Integer.parseInt(clockIn.substring(14, 16)));
        press(DialogInterface.BUTTON_POSITIVE);
        main.findViewById(R.id.fabCheckpoint).performClick();
        AppHost.idle();
        press(DialogInterface.BUTTON_POSITIVE);
        tick();

        // Today's workload from the settings gives the expected balances. With a 480-minute
        // workload both read fromMinutes(420), since Math.abs drops the sign. Day and total agree
        // because only this one day holds data.
        int workload = Settings.getWorkload(new Date());
        assertEquals("60\n", query("SELECT worked FROM day"));
        assertEquals("01:00", text(main.getWindow().getDecorView(), R.id.txvWorked));
        assertEquals(Settings.fromMinutes(Math.abs(60 - workload)), text(main.getWindow().getDecorView(), R.id.txvBalance));
        assertEquals(Settings.fromMinutes(Math.abs(60 - workload)), text(main.getWindow().getDecorView(), R.id.txvTotalBalance));
        // Once the clock-out closes the day, the seconds field is hidden again.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.txvWorkedSeconds).getVisibility());
    }

    @Test
    public void addCheckpointAbsenceVacationAndExtraRefusingADuplicate() throws Exception {
        MainActivity main = AppHost.openMain();
        View screen = main.getWindow().getDecorView();
        pickDate(main, 2024, Calendar.MARCH, 4);
        // Not today: the FAB opens Add. A checkpoint is suggested at Monday's entrance, 08:00.
        main.findViewById(R.id.fabCheckpoint).performClick();
        AppHost.idle();
        dialogView(main, "AddDialogFragment").findViewById(R.id.btnCheckpoint).performClick();
        AppHost.idle();
        press(DialogInterface.BUTTON_POSITIVE);
        // The toolbar's Add item opens the same dialog, and a one-hour extra is entered on the
        // hour picker.
        menu(main, R.id.menuItemAdd);
        dialogView(main, "AddDialogFragment").findViewById(R.id.btnExtra).performClick();
        AppHost.idle();
        ((NumberPicker) dialogView(main, "ExtraDialogFragment").findViewById(R.id.npkHour)).setValue(1);
        press(DialogInterface.BUTTON_POSITIVE);
        // The same extra again is refused with its message.
        menu(main, R.id.menuItemAdd);
        dialogView(main, "AddDialogFragment").findViewById(R.id.btnExtra).performClick();
        AppHost.idle();
        ((NumberPicker) dialogView(main, "ExtraDialogFragment").findViewById(R.id.npkHour)).setValue(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.alreadyHasOneExtraWithSameValues), toast());
        // The checkpoint accepted earlier is still listed after the extra is refused.
        assertTrue(AppHost.visibleTexts(screen).contains("08:00"));

        // Next moves to 5 March. The three-day vacation added there covers the 5th to the 7th, as
        // the specialCheckpoint rows below show.
        main.findViewById(R.id.btnNext).performClick();
        AppHost.idle();
        menu(main, R.id.menuItemAdd);
        dialogView(main, "AddDialogFragment").findViewById(R.id.btnVacation).performClick();
        AppHost.idle();
        ((NumberPicker) dialogView(main, "DaysDialogFragment").findViewById(R.id.npkDays)).setValue(3);
        press(DialogInterface.BUTTON_POSITIVE);
        // 8 March gets an all-day justified absence.
        pickDate(main, 2024, Calendar.MARCH, 8);
        menu(main, R.id.menuItemAdd);
        dialogView(main, "AddDialogFragment").findViewById(R.id.btnAbsence).performClick();
        AppHost.idle();
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("2024-03-04 08:00|0\n", query("SELECT date, dayShift FROM checkpoint"));
        // Expected rows: the extra on the 4th as type 5 with 60 minutes and not all day, the
        // vacation as type 4 on three days, and the absence as type 1. The refused duplicate added
        // no row.
        assertEquals("2024-03-04|5|0|60\n2024-03-05|4|1|0\n2024-03-06|4|1|0\n2024-03-07|4|1|0\n2024-03-08|1|1|0\n",
                query("SELECT date, type, allDay, minutes FROM specialCheckpoint ORDER BY date"));
        assertTrue(AppHost.visibleTexts(screen).contains(main.getString(R.string.justifiedAbsence)));
    }

    @Test
    public void moveThroughDatesByArrowsNearestDayAndPicker() throws Exception {
        // Checkpoints on 4 and 20 March give the long-press jumps somewhere to land.
        seed("2024-03-04 08:00", "2024-03-20 08:00");
        MainActivity main = AppHost.openMain();
        View screen = main.getWindow().getDecorView();
        pickDate(main, 2024, Calendar.MARCH, 10);
        // A long press on Next jumps from the 10th to the nearest later day with checkpoints, the
        // 20th.
        main.findViewById(R.id.btnNext).performLongClick();
        AppHost.idle();
        assertTrue(AppHost.visibleTexts(screen).contains("08:00"));
        assertEquals(day(2024, Calendar.MARCH, 20), text(screen, R.id.txvCurrentDate));
        // A long press on Previous jumps back to the 4th, and a plain Next then steps one day to
        // the 5th.
        main.findViewById(R.id.btnPrevious).performLongClick();
        AppHost.idle();
        main.findViewById(R.id.btnNext).performClick();
        AppHost.idle();
        assertEquals(day(2024, Calendar.MARCH, 5), text(screen, R.id.txvCurrentDate));
        main.findViewById(R.id.txvCurrentDate).performClick();
        // The date dialog's neutral button returns to today.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(DateUtil.format(new Date(), DateUtil.CustomStyle.EEE_DDMMMYYY), text(screen, R.id.txvCurrentDate));
    }

    @Test
    public void resetTotalBalanceOncePerDay() throws Exception {
        MainActivity main = AppHost.openMain();
        // The first reset stores a type 7 special entry for today and flags the day. A second
        // reset on the same day is refused with its own message, and the queries show it wrote no
        // second row.
        menu(main, R.id.menuItemResetBalance);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.balanceCleared), toast());
        menu(main, R.id.menuItemResetBalance);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.balanceAlrearyCleared), toast());
        String today = DateUtil.format(new Date(), DateUtil.CustomStyle.DB_DATE);
        assertEquals(today + "|7\n", query("SELECT date, type FROM specialCheckpoint"));
        assertEquals(today + "|1\n", query("SELECT date, resetTotalBalance FROM day"));
    }

    @Test
    public void syncTheClockThenResetIt() throws Exception {
        MainActivity main = AppHost.openMain();
        main.findViewById(R.id.viewCurrentTime).performLongClick();
        AppHost.idle();
        NumberPicker minute = dialogView(main, "TimeWithSecondsDialogFragment").findViewById(R.id.npkMinute);
        int m = minute.getValue();
        // The minute moves five forward, or five back near the end of the hour, so it stays within
        // 0 to 59.
        minute.setValue(m < 50 ? m + 5 : m - 5);
        press(DialogInterface.BUTTON_POSITIVE);
        int offset = Settings.getClockSync();
        // The stored offset must be 300 seconds in either direction. Two seconds of slack cover
        // the time between reading the picker and pressing OK.
        assertTrue(String.valueOf(offset), Math.abs(Math.abs(offset) - 300) <= 2);
        main.findViewById(R.id.viewCurrentTime).performLongClick();
        AppHost.idle();
        // The neutral button of the same dialog resets the offset to 0.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, Settings.getClockSync());
    }

    @Test
    public void editAndRemoveCheckpointsInSelectionMode() throws Exception {
        seed("2024-03-04 08:00", "2024-03-04 12:00");
        MainActivity main = AppHost.openMain();
        View screen = main.getWindow().getDecorView();
        pickDate(main, 2024, Calendar.MARCH, 4);
        // A long press on the first row opens selection mode with that row selected, so Edit acts
        // on the 08:00 checkpoint, which is moved to 09:00.
        longPress(row(screen, R.id.rvwItems, 0));
        menu(main, R.id.menuItemEdit);
        ((NumberPicker) dialogView(main, "CheckpointDialogFragment").findViewById(R.id.npkHour)).setValue(9);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1|2024-03-04 09:00\n2|2024-03-04 12:00\n", query("SELECT _id, date FROM checkpoint ORDER BY date"));
        // 09:00 to 12:00 is 180 minutes worked. The unchanged _id values show the edit updated the
        // row in place.
        assertEquals("180\n", query("SELECT worked FROM day"));
        longPress(row(screen, R.id.rvwItems, 1));
        menu(main, R.id.menuItemRemove);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1|2024-03-04 09:00\n", query("SELECT _id, date FROM checkpoint"));
        // With a single checkpoint left the day has no closed pair, so worked drops to 0.
        assertEquals("0\n", query("SELECT worked FROM day"));
    }

    @Test
    public void copyOrCutAndPasteCheckpointsIntoAnotherDay() throws Exception {
        seed("2024-03-04 08:00", "2024-03-04 12:00");
        MainActivity main = AppHost.openMain();
        View screen = main.getWindow().getDecorView();
        pickDate(main, 2024, Calendar.MARCH, 4);
        // The 08:00 checkpoint is copied and pasted into the 5th. That creates a new row with id
        // 3, while the originals keep ids 1 and 2.
        longPress(row(screen, R.id.rvwItems, 0));
        menu(main, R.id.menuItemCopy);
        main.findViewById(R.id.btnNext).performClick();
        AppHost.idle();
        menu(main, R.id.menuItemPaste);
        main.findViewById(R.id.btnPrevious).performClick();
        AppHost.idle();
        // Two long presses select both rows of the 4th. Cutting them and pasting on the 6th moves
        // them with their ids 1 and 2 and leaves no day row for the 4th.
        longPress(row(screen, R.id.rvwItems, 0));
        longPress(row(screen, R.id.rvwItems, 1));
        menu(main, R.id.menuItemCut);
        pickDate(main, 2024, Calendar.MARCH, 6);
        menu(main, R.id.menuItemPaste);
        assertEquals("3|2024-03-05 08:00\n1|2024-03-06 08:00\n2|2024-03-06 12:00\n",
                query("SELECT _id, date FROM checkpoint ORDER BY date"));
        assertEquals("2024-03-05|0\n2024-03-06|240\n", query("SELECT date, worked FROM day ORDER BY date"));
    }

    @Test
    public void firstOpenShowsTheThreeStepTutorialOnce() throws Exception {
        MainActivity main = AppHost.openMain();
        StringBuilder titles = new StringBuilder();
        for (int step = 0; step < 3; step++) {
            // Each step appears after a delay, so two seconds of looper time pass before the
            // overlay is looked up. Its first visible text is taken as the step's title, and a tap
            // moves to the next step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            View overlay = tutorial(main);
            titles.append(AppHost.visibleTexts(overlay).split("\n")[0]).append('|');
            overlay.performClick();
        }
        assertEquals(main.getString(R.string.clockin) + "|" + main.getString(R.string.add) + "|"
                + main.getString(R.string.menu) + "|", titles.toString());
        // A second opening shows no overlay, because the tutorial has already been seen.
        MainActivity again = AppHost.openMain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(null, tutorial(again));
    }

    /** The tutorial step shown over the screen, or null. */
    private static View tutorial(MainActivity main) {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // Only the decor view's direct children are checked for the showcase overlay.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof uk.co.deanwild.materialshowcaseview.MaterialShowcaseView) {
                return decor.getChildAt(i);
            }
        }
        return null;
    }
}

package br.com.daldania.ponto;

import static br.com.daldania.ponto.AppHost.prefs;
import static br.com.daldania.ponto.DayJobsTest.query;
import static br.com.daldania.ponto.ListJobsTest.special;
import static br.com.daldania.ponto.DayJobsTest.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dao.DayDAO;
import br.com.daldania.ponto.exception.ConflictException;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.Settings;

/** The rules the day, week, month and overall balances rest on: tolerances, day shift and special entries. */
@RunWith(RobolectricTestRunner.class)
public class BalanceRulesTest {

    static Date date(String date) throws Exception {
        return DateUtil.parse(date, DateUtil.CustomStyle.DB_DATE);
    }

    /** The day's balance, with tolerances and extras applied as the lists show it. */
    static int balance(String date) throws Exception {
        DayDAO dao = new DayDAO(RuntimeEnvironment.getApplication()).open();
        try {
            return dao.selectByDay(date(date)).getBalance(false);
        } finally {
            dao.close();
        }
    }

    static int totalBalance(String date) throws Exception {
        DayDAO dao = new DayDAO(RuntimeEnvironment.getApplication()).open();
        try {
            return dao.getTotalBalance(date(date));
        } finally {
            dao.close();
        }
    }

    @Test
    public void tolerancesSnapCheckpointsAndForgiveTheWorkload() throws Exception {
        prefs().putString("ToleranceInMinutes", "00:10").commit();
        // Mondays 2024-03-04 and 03-11: inside the tolerance the times snap to the schedule, outside they count.
        seed("2024-03-04 08:07", "2024-03-04 12:00", "2024-03-04 13:00", "2024-03-04 17:08",
                "2024-03-11 08:15", "2024-03-11 12:00", "2024-03-11 13:00", "2024-03-11 17:00");
        assertEquals("2024-03-04|480\n2024-03-11|465\n", query("SELECT date, worked FROM day"));
        assertEquals(-15, balance("2024-03-11"));
        prefs().putString("ToleranceWorkloadForLessInMinutes", "00:15").commit();
        assertEquals(0, balance("2024-03-11"));

        // Per-entry tolerances, late only, and the special tolerance that moves by the tolerance.
        prefs().putBoolean("UniqueTolerance", false).putString("ToleranceEntranceCompanyForMoreInMinutes", "00:10")
                .putBoolean("SpecialTolerance", true).commit();
        seed("2024-03-12 07:55", "2024-03-12 12:00", "2024-03-13 08:25", "2024-03-13 12:00");
        assertEquals("2024-03-12|245\n2024-03-13|225\n", query("SELECT date, worked FROM day WHERE date > '2024-03-11'"));

        // A break shorter than the minimum interval is stretched to it.
        prefs().putBoolean("RespectMinIntervalEnabled", true).commit();
        seed("2024-03-14 08:00", "2024-03-14 12:00", "2024-03-14 12:30", "2024-03-14 17:00");
        assertEquals("480\n", query("SELECT worked FROM day WHERE date = '2024-03-14'"));
    }

    @Test
    public void nightShiftCheckpointsBelongToTheDayTheShiftBegan() throws Exception {
        prefs().putString("MondayEntranceCompany", "22:00").putString("MondayLeavingCompany", "06:00")
                .putString("MondayExpedients", "1").putString("ToleranceInMinutes", "00:10").commit();
        Calendar tuesday = Calendar.getInstance();
        tuesday.setTime(DateUtil.parse("2024-03-05 03:00", DateUtil.CustomStyle.DB_DATE_TIME));
        assertEquals(date("2024-03-04"), Settings.toBaseDay(tuesday.getTime()));
        Checkpoint early = new Checkpoint();
        early.setDate(tuesday.getTime(), true);
        assertTrue(early.isDayShift());
        assertEquals(date("2024-03-04"), early.getBaseDate());

        // The exit after midnight is marked day shift on insert and snaps to 06:00 of the next day.
        seed("2024-03-04 22:00", "2024-03-05 06:05");
        assertEquals("2024-03-04 22:00|0\n2024-03-05 06:05|1\n", query("SELECT date, dayShift FROM checkpoint"));
        assertEquals("2024-03-04|480\n", query("SELECT date, worked FROM day"));
        assertEquals(0, balance("2024-03-04"));
        CheckpointDAO dao = new CheckpointDAO(RuntimeEnvironment.getApplication()).open();
        assertEquals(2, dao.countByDay(date("2024-03-04")));
        assertEquals(0, dao.countByDay(date("2024-03-05")));
        dao.close();
    }

    @Test
    public void specialEntriesCountTowardsTheBalancesAndAResetClearsTheTotal() throws Exception {
        special("2024-03-04", 1, true, 0);
        special("2024-03-05", 2, true, 0);
        special("2024-03-06", 3, true, 0);
        special("2024-03-07", 5, false, 60);
        seed("2024-03-08 08:00", "2024-03-08 12:00");
        special("2024-03-08", 5, true, 120);
        assertEquals("2024-03-04|480|480|0\n2024-03-05|0|0|0\n2024-03-06|480|0|0\n2024-03-07|540|60|0\n2024-03-08|360|240|120\n",
                query("SELECT date, total, worked, ignoredExtra FROM day"));
        assertEquals(-120, balance("2024-03-08"));
        assertEquals(-540, totalBalance("2024-03-08"));

        // A reset starts the total again from that day, and the month takes it into account.
        seed("2024-03-11 08:00", "2024-03-11 17:00");
        special("2024-03-11", 7, false, 0);
        assertEquals(60, totalBalance("2024-03-11"));
        assertEquals("2024-03-01|60\n", query("SELECT date, balance FROM month"));

        // A period starting on the 25th moves the 25th and later into the next month.
        seed("2024-03-25 08:00", "2024-03-25 18:00");
        prefs().putInt("FirstDayOfMonth", 25).commit();
        new br.com.daldania.ponto.dao.MonthDAO(RuntimeEnvironment.getApplication()).open().update(date("2024-03-25"));
        assertEquals(120, totalBalance("2024-03-25"));

        // Checkpoints and vacations exclude each other on one day.
        special("2024-03-12", 4, true, 0);
        try {
            seed("2024-03-12 08:00");
            fail();
        } catch (ConflictException expected) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.youAreOnVacation), expected.getMessage());
        }
        try {
            special("2024-03-08", 4, true, 0);
            fail();
        } catch (ConflictException expected) {
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alreadyHasChekpoint), expected.getMessage());
        }
    }
}

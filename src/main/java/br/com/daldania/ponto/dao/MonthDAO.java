/*
 * Keeps one row per pay period in the month table by summing the day rows that DayDAO stores. It
 * also supplies the period bounds that DayDAO uses. Each period's row is keyed by day 1 of a
 * calendar month, and getMonthStart and getMonthEnd turn that key into the configured start and
 * end days from Settings. update reads stored day rows, so DayDAO.update for a changed date has to
 * run before the matching month update. After a month is saved or deleted, later months holding a
 * balance reset are recomputed, because their sums subtract DayDAO.getTotalBalance, which reads
 * earlier month rows.
 */
package br.com.daldania.ponto.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.daldania.ponto.model.Day;
import br.com.daldania.ponto.model.Month;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.DateUtil.CustomStyle;
import br.com.daldania.ponto.util.Settings;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MonthDAO extends AbstractDAO<Month, MonthDAO> {

    private final String[] columns = {"_id", "date", "total", "worked", "ignoredExtra", "balance"};

    @Override
    protected String getTableName() {
        return "month";
    }

    @Override
    protected String getColumnId() {
        return "_id";
    }

    @Override
    protected String getDefaultOrderColumn() {
        return "date";
    }

    @Override
    protected String[] getColumns() {
        return columns;
    }

    MonthDAO(Context context, SQLiteDatabase database) {
        super(context, database);
    }

    public MonthDAO(Context context) {
        super(context);
    }

    public MonthDAO(AbstractDAO<?, ?> dao) {
        super(dao);
    }

    /**
     * Finds the row whose stored date falls anywhere in the calendar month of date, earliest
     * first, or null when there is none.
     */
    private Month selectByDate(Date date) {

        Calendar start = Calendar.getInstance();
        start.setTime(date);
        start.set(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);

        Calendar end = Calendar.getInstance();
        end.setTime(date);
        end.set(Calendar.DATE, end.getActualMaximum(Calendar.DATE));
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);

        List<Month> result = selectBetween(start.getTime(), end.getTime());

        if (!result.isEmpty()) {
            return result.get(0);
        }

        return null;
    }

    /**
     * Example with first day 10 and no previous-month flag: 1 March moves to 1 April, then to 10
     * April, then back one day to 9 April 23:59. A first day past the month's length rolls to day
     * 1 of the next month. So with first day 31, 1 March gives 1 May, and minus one day, 30 April.
     */
    public static Calendar getMonthEnd(Date date) {

        Calendar result = Calendar.getInstance();

        result.setTime(date);
        result.add(Calendar.MONTH, 1);

        // With the flag set, the extra month is undone, so first day 25 with key March gives 24
        // March.
        if (Settings.isFirstDayOfMonthPrevious()) {
            result.add(Calendar.MONTH, -1);
        }

        if (Settings.getFirstDayOfMonth() <= result.getActualMaximum(Calendar.DATE)) {
            result.set(Calendar.DATE, Settings.getFirstDayOfMonth());
        } else {
            result.set(Calendar.DATE, 1);
            result.add(Calendar.MONTH, 1);
        }

        result.add(Calendar.DATE, -1);
        result.set(Calendar.HOUR_OF_DAY, 23);
        result.set(Calendar.MINUTE, 59);

        return result;
    }

    /**
     * Uses the key's own month, or the previous month when the flag is set. First day 10 gives 10
     * March for 1 March, and first day 25 with the flag gives 25 February. First day 31 for 1
     * April, which has 30 days, gives 1 May.
     */
    public static Calendar getMonthStart(Date date) {

        Calendar result = Calendar.getInstance();

        result.setTime(date);

        if (Settings.isFirstDayOfMonthPrevious()) {
            result.add(Calendar.MONTH, -1);
        }

        if (Settings.getFirstDayOfMonth() <= result.getActualMaximum(Calendar.DATE)) {
            result.set(Calendar.DATE, Settings.getFirstDayOfMonth());
        } else {
            result.set(Calendar.DATE, 1);
            result.add(Calendar.MONTH, 1);
        }

        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);

        return result;
    }

    private List<Month> selectBetween(Date start, Date end) {
        return toList(database.query(getTableName(), columns, "date BETWEEN '"
                        + DateUtil.format(start, CustomStyle.DB_DATE) + "' AND '"
                        + DateUtil.format(end, CustomStyle.DB_DATE) + "'",
                null, null, null, getDefaultOrderColumn()), true);
    }

    /**
     * Used by DayDAO.getTotalBalance to collect every period keyed before date.
     */
    public List<Month> selectBefore(Date date) {
        return toList(database.query(getTableName(), columns, "date < '"
                        + DateUtil.format(date, CustomStyle.DB_DATE) + "'",
                null, null, null, getDefaultOrderColumn()), true);
    }

    /**
     * Recomputes this month and the dependent later months.
     */
    public void update(Date date) {
        update(date, true);
    }

    @Override
    protected Month toObject(Cursor c) {
        Month month = new Month();
        month.setId(c.getLong(0));
        month.setDate(c.getString(1), CustomStyle.DB_DATE);
        month.setTotal(c.getInt(2));
        month.setWorked(c.getInt(3));
        month.setIgnoredExtra(c.getInt(4));
        month.setBalance(c.getInt(5));
        return month;
    }

    /**
     * Uses the same key mapping as DayDAO.getTotalBalance: with first day 10, 15 March becomes 1
     * March and 5 March becomes 1 February.
     */
    public void update(Date date, boolean createDependentDates) {

        Calendar start = Calendar.getInstance();
        start.setTime(date);

        if (Settings.isFirstDayOfMonthPrevious()) {
            start.add(Calendar.MONTH, 1);
        }

        if (Settings.getFirstDayOfMonth() > start.get(Calendar.DATE)) {
            start.add(Calendar.MONTH, -1);
        }

        start.set(Calendar.DATE, 1);

        Month month = selectByDate(start.getTime());

        if (month == null) {
            month = new Month();
            month.setDate(start.getTime());
        }

        // The code inside try may return after a delete. The finally block still runs, so
        // dependent months are recomputed after deletions too.
        try {
            DayDAO dayDAO = new DayDAO(context, database);
            List<Day> days = dayDAO.selectByMonth(start.getTime());
            int total = 0;
            int worked = 0;
            int ignoredExtra = 0;
            int balance = 0;
            // A period with no day rows keeps no month row.
            if (days.isEmpty()) {
                if (month.getId() != 0) {
                    delete(month.getId());
                }
                return;
            }

            for (Day day : days) {
                total += day.getTotal();
                worked += day.getWorked();
                ignoredExtra += day.getIgnoredExtra();
                balance += day.getBalance(false);

                // For a day flagged as reset, the total balance up to the previous date is taken
                // off total, ignoredExtra and balance. If that balance is 120, all three fall by
                // 120.
                if (day.isResetTotalBalance()) {

                    Calendar lastDayBefore = Calendar.getInstance();
                    lastDayBefore.setTime(day.getDate());
                    lastDayBefore.add(Calendar.DATE, -1);

                    int previousTotalBalance = dayDAO.getTotalBalance(lastDayBefore.getTime());

                    total -= previousTotalBalance;
                    ignoredExtra -= previousTotalBalance;
                    balance -= previousTotalBalance;
                }
            }

            month.setTotal(total);
            month.setWorked(worked);
            month.setIgnoredExtra(ignoredExtra);
            month.setBalance(balance);

            ContentValues cv = new ContentValues();
            cv.put("date", month.getDate(CustomStyle.DB_DATE));
            cv.put("total", month.getTotal());
            cv.put("worked", month.getWorked());
            cv.put("ignoredExtra", month.getIgnoredExtra());
            cv.put("balance", month.getBalance(false));

            if (month.getId() == 0) {
                month.setId(database.insert(getTableName(), null, cv));
            } else {
                database.update(getTableName(), cv, getColumnId() + " = " + month.getId(), null);
            }

        } finally {
            // Later months holding a balance reset (type 7) depend on this one and are recalculated once each
            if (createDependentDates) {

                // The recursive calls pass false, so a recalculated month does not start another
                // round of dependents.
                SpecialCheckpointDAO spdao = new SpecialCheckpointDAO(context, database);

                List<SpecialCheckpoint> specialCheckpoints = spdao.selectByTypeAfterDay(
                        SpecialCheckpoint.Type.RESET_TOTAL_BALANCE, start.getTime());

                if (!specialCheckpoints.isEmpty()) {

                    Set<String> updatedMonths = new HashSet<String>();

                    Calendar monthStart = Calendar.getInstance();

                    for (SpecialCheckpoint sp : specialCheckpoints) {

                        monthStart.setTime(sp.getDate());
                        monthStart.set(Calendar.DATE, 1);

                        // Follows only reset checkpoints whose calendar month begins after this
                        // key.
                        if (monthStart.after(start)) {

                            // Keying by the formatted month and year limits several resets in one
                            // month to a single recalculation.
                            String monthString = DateUtil.format(sp.getDate(), CustomStyle.MMMMYYYY);

                            if (!updatedMonths.contains(monthString)) {
                                update(sp.getDate(), false);
                                updatedMonths.add(monthString);
                            }
                        }
                    }
                }
            }
        }
    }
}

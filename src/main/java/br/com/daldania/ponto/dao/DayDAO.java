/*
 * Keeps one row per date in the day table, and answers balance questions from those rows. Each row
 * holds total, worked and ignored-extra minutes plus a reset flag. update rebuilds a date's row
 * from its checkpoints and special checkpoints, or deletes the row when the date has none. The
 * balance methods sum Day.getBalance(false) over date ranges. getTotalBalance also adds the month
 * rows, read through MonthDAO, for every period before the current one. Every range query compares
 * the date column with dates formatted in the DB_DATE style and sorts by date ascending.
 */
package br.com.daldania.ponto.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.Day;
import br.com.daldania.ponto.model.Month;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.DateUtil.CustomStyle;
import br.com.daldania.ponto.util.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DayDAO extends AbstractDAO<Day, DayDAO> {

    /**
     * Order matters because toObject reads the cursor by position, from _id at index 0 to
     * resetTotalBalance at index 5.
     */
    private final String[] columns = {"_id", "date", "total", "worked",
            "ignoredExtra", "resetTotalBalance"};

    @Override
    protected String getTableName() {
        return "day";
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

    /**
     * Package-private so that sibling DAOs, such as MonthDAO.update, can open a DayDAO on the
     * database they already hold.
     */
    DayDAO(Context context, SQLiteDatabase database) {
        super(context, database);
    }

    public DayDAO(Context context) {
        super(context);
    }

    public DayDAO(AbstractDAO<?, ?> dao) {
        super(dao);
    }

    /**
     * Adds the balances of the day rows from the period start that MonthDAO.getMonthStart computes
     * for date up to date itself, with both ends included. With no rows the result is 0.
     */
    public int getMonthBalance(Date date) {

        int result = 0;

        Calendar calendar = MonthDAO.getMonthStart(date);

        for (Day d : selectBetween(calendar.getTime(), date)) {
            result += d.getBalance(false);
        }

        return result;
    }

    /**
     * Sums two parts: the month rows for all periods before the one that holds date, then the day
     * rows of that period up to date. Example with first day 10 and no previous-month flag: for 15
     * March the key becomes 1 March, so months stored before 1 March are added, then days 10 to 15
     * March. For 5 March, 10 > 5 moves the key to 1 February, and days 10 February to 5 March
     * follow.
     */
    public int getTotalBalance(Date date) {

        int result = 0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Uses the same mapping as MonthDAO.update uses to pick a month row's date, so the key
        // here lines up with the stored keys.
        if (Settings.isFirstDayOfMonthPrevious()) {
            calendar.add(Calendar.MONTH, 1);
        }

        if (Settings.getFirstDayOfMonth() > calendar.get(Calendar.DATE)) {
            calendar.add(Calendar.MONTH, -1);
        }

        // Month rows are stored under day 1 of their key month, so selectBefore on this date
        // leaves out the current period's row.
        calendar.set(Calendar.DATE, 1);

        for (Month m : new MonthDAO(this).selectBefore(calendar.getTime())) {
            result += m.getBalance(false);
        }

        // Days come back in ascending date order. A reset day therefore discards everything summed
        // before it, month rows included, and only its own balance and later ones count.
        for (Day d : selectBetween(MonthDAO.getMonthStart(calendar.getTime()).getTime(), date)) {
            if (d.isResetTotalBalance()) {
                result = 0;
            }
            result += d.getBalance(false);
        }

        return result;
    }

    /**
     * Returns strictly earlier dates, oldest first.
     */
    public List<Day> selectBefore(Date date) {
        return toList(database.query(getTableName(), columns, "date < '"
                        + DateUtil.format(date, CustomStyle.DB_DATE) + "'",
                null, null, null, getDefaultOrderColumn()), true);
    }

    /**
     * BETWEEN includes both formatted end dates, so a day equal to start or end is returned.
     */
    public List<Day> selectBetween(Date start, Date end) {
        return toList(database.query(getTableName(), columns, "date BETWEEN '"
                        + DateUtil.format(start, CustomStyle.DB_DATE) + "' AND '"
                        + DateUtil.format(end, CustomStyle.DB_DATE) + "'",
                null, null, null, getDefaultOrderColumn()), true);
    }

    /**
     * Gives each day the checkpoints and special checkpoints whose base date equals its date. The
     * inner loops take only the leading run of matching entries and stop at the first mismatch, so
     * the result depends on both lists being in the same date order as the days.
     */
    public List<Day> selectBetweenWithCheckpoints(Date start, Date end) {

        List<Day> result = selectBetween(start, end);

        CheckpointDAO checkpointDAO = new CheckpointDAO(context, database);
        SpecialCheckpointDAO specialCheckpointDAO = new SpecialCheckpointDAO(context, database);

        List<Checkpoint> checkpoints = checkpointDAO.selectBetween(start, end);
        List<SpecialCheckpoint> specialCheckpoints = specialCheckpointDAO.selectBetween(start, end,
                null);

        for (Day d : result) {

            List<Checkpoint> dayCheckpoints = new ArrayList<Checkpoint>();

            for (Checkpoint c : checkpoints) {
                if (c.getBaseDate().equals(d.getDate())) {
                    dayCheckpoints.add(c);
                } else {
                    break;
                }
            }

            // Matched entries are removed so that the scan for the next day starts again at the
            // head of the list.
            checkpoints.removeAll(dayCheckpoints);

            d.setCheckpoints(dayCheckpoints);

            List<SpecialCheckpoint> dateSpecialCheckpoints = new ArrayList<SpecialCheckpoint>();

            for (SpecialCheckpoint c : specialCheckpoints) {
                if (c.getBaseDate().equals(d.getDate())) {
                    dateSpecialCheckpoints.add(c);
                } else {
                    break;
                }
            }

            specialCheckpoints.removeAll(dateSpecialCheckpoints);

            d.setSpecialCheckpoints(dateSpecialCheckpoints);
        }

        return result;
    }

    /**
     * update treats a null result here as no row for that date and builds a new Day.
     */
    public Day selectByDay(Date date) {
        return toSingle(database.query(getTableName(), columns, "date = '"
                        + DateUtil.format(date, CustomStyle.DB_DATE) + "'",
                null, null, null, null), true);
    }

    /**
     * Period bounds come from MonthDAO, so the range follows the configured first day rather than
     * the calendar month.
     */
    public List<Day> selectByMonth(Date date) {
        Calendar start = MonthDAO.getMonthStart(date);
        Calendar end = MonthDAO.getMonthEnd(date);

        return selectBetween(start.getTime(), end.getTime());
    }

    /**
     * Finds the nearest stored day after date, using ascending order with a limit of 1.
     */
    public Day selectFirstAfterDay(Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return toSingle(database.query(getTableName(), columns, "date > '"
                        + DateUtil.format(calendar.getTime(), CustomStyle.DB_DATE) + "'",
                null, null, null, getDefaultOrderColumn(), "1"), true);
    }

    /**
     * Finds the nearest stored day before date, using descending order with a limit of 1.
     */
    public Day selectFirstBeforeDay(Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return toSingle(database.query(getTableName(), columns, "date < '"
                        + DateUtil.format(calendar.getTime(), CustomStyle.DB_DATE) + "'",
                null, null, null, getDefaultOrderColumn() + " DESC", "1"), true);
    }

    /**
     * Recomputes and saves the row for date. Only the day table is written; month rows are left as
     * they were.
     */
    public void update(Date date) {

        Day day = selectByDay(date);

        if (day == null) {
            day = new Day();
            day.setDate(date);
        }

        List<Checkpoint> checkpoints = new CheckpointDAO(context, database).selectByDay(date);
        List<SpecialCheckpoint> specialCheckpoints = new SpecialCheckpointDAO(context, database)
                .selectByDay(date, null);

        // A date without any checkpoint keeps no row. An existing row (id other than 0) is deleted
        // and nothing is inserted.
        if (checkpoints.isEmpty() && specialCheckpoints.isEmpty()) {
            if (day.getId() != 0) {
                delete(day.getId());
            }
            return;
        }

        int totalMinutes = 0;
        int workedMinutes = 0;
        int ignoredExtraMinutes = 0;
        boolean resetTotalBalance = false;

        // Gives the expected minutes for this date from Settings. The value is used for all-day
        // special checkpoints and is added to total when isUsingTotalWL stays true.
        int workload = Settings.getWorkload(date);

        // Stays true only when there are no checkpoints and every special checkpoint is an EXTRA
        // or a balance reset. In that case the whole workload is added to total.
        boolean isUsingTotalWL = true;

        // Checkpoints come in pairs: each odd index closes the interval opened by the previous one
        for (int i = 0; i < checkpoints.size(); i++) {
            if (i % 2 != 0) {
                Checkpoint startCheckpoint = checkpoints.get(i - 1);
                Checkpoint endCheckpoint = checkpoints.get(i);

                // Both times are whole minutes since the epoch after tolerance, so 08:00 to 12:00
                // adds 240 to total and to worked. A final unpaired checkpoint adds no minutes but
                // still clears isUsingTotalWL.
                long startTime = startCheckpoint.getDateWithTolerance().getTime() / (60 * 1000);
                long endTime = endCheckpoint.getDateWithTolerance().getTime() / (60 * 1000);

                int minutes = (int) (endTime - startTime);

                totalMinutes += minutes;

                workedMinutes += minutes;
            }
            isUsingTotalWL = false;
        }

        // Found in a separate pass first, because the holiday rule below needs it whatever order
        // the list has.
        boolean hasVacationOrOffWork = false;

        for (SpecialCheckpoint specialCheckpoint : specialCheckpoints) {
            if (specialCheckpoint.getType() == SpecialCheckpoint.Type.VACATION || specialCheckpoint.getType() == SpecialCheckpoint.Type.OFF_WORK) {
                hasVacationOrOffWork = true;
                break;
            }
        }

        for (SpecialCheckpoint specialCheckpoint : specialCheckpoints) {

            // Type 7 marks the day as resetting the total balance
            if (specialCheckpoint.getType() == SpecialCheckpoint.Type.RESET_TOTAL_BALANCE) {
                resetTotalBalance = true;
                continue;
            }

            // This check comes before the skip test, so an unjustified absence still stops the
            // workload from being added to total even though its own minutes are ignored.
            if (specialCheckpoint.getType() != SpecialCheckpoint.Type.EXTRA) {
                isUsingTotalWL = false;
            }

            // Skips these entries entirely: unjustified absences, justified absences on a
            // zero-workload day, and holidays when the day also has vacation or off work or a zero
            // workload.
            if (specialCheckpoint.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE
                    || (specialCheckpoint.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE && workload == 0)
                    || ((hasVacationOrOffWork || workload == 0) && specialCheckpoint.getType() == SpecialCheckpoint.Type.HOLIDAY)) {
                continue;
            }

            // Any only-total entry counts toward ignoredExtra. For an EXTRA, it also stays out of
            // worked below but still reaches total.
            if (specialCheckpoint.isOnlyTotal()) {
                ignoredExtraMinutes += specialCheckpoint.getMinutes();
            }

            // A justified absence counts as worked: the full workload when all-day, otherwise its
            // own minutes. Other non-EXTRA types add nothing to worked.
            if (specialCheckpoint.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE) {
                workedMinutes += specialCheckpoint.isAllDay() ? workload : specialCheckpoint
                        .getMinutes();
            } else if (specialCheckpoint.getType() == SpecialCheckpoint.Type.EXTRA) {
                if (!specialCheckpoint.isOnlyTotal()) {
                    workedMinutes += specialCheckpoint.getMinutes();
                }
            }

            // Non-EXTRA all-day entries count the whole workload, and everything else counts its
            // minutes. With workload 480, an all-day holiday adds 480 to total and nothing to
            // worked, while a 60-minute EXTRA adds 60 to both.
            totalMinutes += specialCheckpoint.getType() != SpecialCheckpoint.Type.EXTRA
                    && specialCheckpoint.isAllDay() ? workload : specialCheckpoint.getMinutes();
        }

        // Example: a day holding only a 60-minute EXTRA with workload 480 ends with worked 60 and
        // total 540.
        if (isUsingTotalWL) {
            totalMinutes = totalMinutes + workload;
        }

        day.setTotal(totalMinutes);
        day.setWorked(workedMinutes);
        day.setIgnoredExtra(ignoredExtraMinutes);
        day.setResetTotalBalance(resetTotalBalance);

        // The id column is not written. An insert stores the generated row id on day, and an
        // update targets the existing id. The reset flag is saved as 1 or 0, which toObject reads
        // back by comparing with 1.
        ContentValues cv = new ContentValues();
        cv.put("date", day.getDate(CustomStyle.DB_DATE));
        cv.put("total", day.getTotal());
        cv.put("worked", day.getWorked());
        cv.put("ignoredExtra", day.getIgnoredExtra());
        cv.put("resetTotalBalance", day.isResetTotalBalance() ? 1 : 0);

        if (day.getId() == 0) {
            day.setId(database.insert(getTableName(), null, cv));
        } else {
            database.update(getTableName(), cv, getColumnId() + " = " + day.getId(), null);
        }
    }

    /**
     * Cursor positions follow the order of columns.
     */
    @Override
    protected Day toObject(Cursor c) {
        Day day = new Day();
        day.setId(c.getLong(0));
        day.setDate(c.getString(1), CustomStyle.DB_DATE);
        day.setTotal(c.getInt(2));
        day.setWorked(c.getInt(3));
        day.setIgnoredExtra(c.getInt(4));
        day.setResetTotalBalance(c.getInt(5) == 1);
        return day;
    }
}

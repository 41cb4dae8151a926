/*
 * Stores clock-in checkpoints in the SQLite "checkpoint" table and keeps derived day and month
 * data in step with them. Each write first validates against same-time duplicates and whole-day
 * special checkpoints, then writes the row and rewrites the dayShift flag of neighbouring rows of
 * the same calendar day. It then asks DayDAO and MonthDAO to recompute the affected days and fires
 * a static change listener. Rows flagged dayShift belong to the day before their stored date, so
 * every day query also scans the following calendar day for flagged rows. The inherited database
 * must be opened before any method runs.
 */
package br.com.daldania.ponto.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.exception.ConflictException;
import br.com.daldania.ponto.exception.DuplicatedException;
import br.com.daldania.ponto.listener.CheckpointChangedListener;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.DateUtil.CustomStyle;
import br.com.daldania.ponto.util.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CheckpointDAO extends AbstractDAO<Checkpoint, CheckpointDAO> {
    /**
     * Static, so one listener set here receives changes made through every CheckpointDAO instance.
     */
    private static CheckpointChangedListener changeListener;

    /**
     * Reuses the other DAO's context and open database, so writes from both go through the same
     * connection and transaction.
     */
    public CheckpointDAO(AbstractDAO<?, ?> dao) {
        super(dao);
    }

    public CheckpointDAO(Context context) {
        super(context);
    }

    CheckpointDAO(Context context, SQLiteDatabase database) {
        super(context, database);
    }

    /**
     * The automatic-backup flag is raised on every change, even when no listener is registered.
     */
    private static void notifyCheckpointChanged(Checkpoint checkpoint) {
        Settings.setAutomaticBackupPendingGeneration(true);
        if (changeListener != null) {
            changeListener.onCheckpointChanged(checkpoint);
        }
    }

    /**
     * Order matters: toObject reads these columns by index 0 to 4.
     */
    private final String[] columns = { "_id", "date", "dayShift", "nsr", "description" };

    /**
     * Looks up special checkpoints on the checkpoint's base day; vacation blocks it in any form,
     * while absences block it only when they cover the whole day.
     */
    private void checkConflicts(Checkpoint checkpoint) {
        List<SpecialCheckpoint> scl =
                new SpecialCheckpointDAO(context, database).selectByDay(checkpoint.getBaseDate(),
                        null);
        for (SpecialCheckpoint sc : scl) {
            if (sc.getType() == SpecialCheckpoint.Type.VACATION) {
                throw new ConflictException(
                        getContext().getString(R.string.youAreOnVacation));
            } else if (sc.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE
                    && sc.isAllDay()) {
                throw new ConflictException(
                        getContext().getString(
                                R.string.alreadyHasJustifiedAbsenceDuringAllDay));
            } else if (sc.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE
                    && sc.isAllDay()) {
                throw new ConflictException(
                        getContext().getString(
                                R.string.alreadyHasUnjustifiedAbsenceDuringAllDay));
            }
        }
    }

    private void checkDuplicate(Checkpoint checkpoint) {
        Checkpoint other = findSameTime(checkpoint);
        // The id comparison lets an update keep a checkpoint at its own time while still rejecting
        // a second row at that time.
        if (other != null && other.getId() != checkpoint.getId()) {
            throw new DuplicatedException(context
                    .getString(R.string.alreadyHasClockinAtSameTime), other);
        }
    }

    private void validate(Checkpoint checkpoint) {
        checkDuplicate(checkpoint);
        checkConflicts(checkpoint);
    }

    /**
     * Matches only on the exact stored date-time text, so two times that format to the same
     * DB_DATE_TIME string count as the same.
     */
    private Checkpoint findSameTime(Checkpoint checkpoint) {
        String where =
                "date = '"
                        + DateUtil.format(checkpoint.getDate(), CustomStyle.DB_DATE_TIME)
                        + "'";

        return toSingle(database.query("checkpoint", columns, where, null, null, null, null), true);
    }

    /**
     * Propagates the checkpoint's dayShift flag to the other rows of its calendar day that sit on
     * the same side of it. A dayShift checkpoint at 01:30 marks rows from 00:00 to 01:29 as
     * dayShift, since earlier rows of that night must also belong to the previous day. A normal
     * checkpoint at 08:00 clears the flag on rows from 08:01 to 23:59. The checkpoint's own minute
     * is outside both ranges. Returns true when any row changed, meaning rows may have moved
     * between days.
     */
    private boolean updateDayShiftInRange(Checkpoint checkpoint) {
        String range = null;
        Calendar start, end;

        if (checkpoint.isDayShift()) {
            start = Calendar.getInstance();
            start.setTime(checkpoint.getDate());
            start.set(Calendar.HOUR_OF_DAY, 0);
            start.set(Calendar.MINUTE, 0);

            end = Calendar.getInstance();
            end.setTime(checkpoint.getDate());
            end.add(Calendar.MINUTE, -1);
        } else {
            start = Calendar.getInstance();
            start.setTime(checkpoint.getDate());
            start.add(Calendar.MINUTE, 1);

            end = Calendar.getInstance();
            end.setTime(checkpoint.getDate());
            end.set(Calendar.HOUR_OF_DAY, 23);
            end.set(Calendar.MINUTE, 59);
        }

        range =
                "date BETWEEN ? AND ?";

        ContentValues values = new ContentValues();
        values.put("dayShift", checkpoint.isDayShift());

        int affectedCount =
                database.update("checkpoint", values, range, new String[] {
                        DateUtil.format(start.getTime(), CustomStyle.DB_DATE_TIME),
                        DateUtil.format(end.getTime(), CustomStyle.DB_DATE_TIME) });

        return affectedCount > 0;
    }

    /**
     * DAO calls this listener when any change in the database occurs
     *
     * @param listener listener notified of checkpoint changes
     */
    public static void setChangeListener(CheckpointChangedListener listener) {
        changeListener = listener;
    }

    /**
     * @param date ignore the time, consider just the date
     * @return count of checkpoints in the specific day
     */
    public int countByDay(Date date) {
        // Normal rows are counted from 00:00 to 23:59 of the given day. Flagged rows are counted
        // over the same hours one day later, because they are stored with the next calendar date.
        Calendar startTimeCal = Calendar.getInstance();
        startTimeCal.setTime(date);
        startTimeCal.set(Calendar.HOUR_OF_DAY, 0);
        startTimeCal.set(Calendar.MINUTE, 0);

        Calendar endTimeCal = Calendar.getInstance();
        endTimeCal.setTime(date);
        endTimeCal.set(Calendar.HOUR_OF_DAY, 23);
        endTimeCal.set(Calendar.MINUTE, 59);

        Calendar startTimeDayShiftCal = Calendar.getInstance();
        startTimeDayShiftCal.setTime(startTimeCal.getTime());
        startTimeDayShiftCal.add(Calendar.DATE, 1);

        Calendar endTimeDayShiftCal = Calendar.getInstance();
        endTimeDayShiftCal.setTime(endTimeCal.getTime());
        endTimeDayShiftCal.add(Calendar.DATE, 1);

        String where =
                "(dayShift = 0 AND date BETWEEN ? AND ?) OR (dayShift = 1 AND date BETWEEN ? AND ?)";

        String[] whereArgs =
                new String[] {
                        DateUtil.format(startTimeCal.getTime(), CustomStyle.DB_DATE_TIME),
                        DateUtil.format(endTimeCal.getTime(), CustomStyle.DB_DATE_TIME),
                        DateUtil.format(startTimeDayShiftCal.getTime(),
                                CustomStyle.DB_DATE_TIME),
                        DateUtil.format(endTimeDayShiftCal.getTime(),
                                CustomStyle.DB_DATE_TIME) };

        Cursor cursor = database.rawQuery("SELECT COUNT(1) FROM checkpoint WHERE " + where,
                whereArgs);
        cursor.moveToFirst();
        int ret = cursor.getInt(0);
        cursor.close();
        return ret;
    }

    @Override
    public void delete(long id) {
        // Loaded before deleting so the photo file and base date are still known afterwards; an
        // unknown id does nothing.
        Checkpoint checkpoint = selectById(id);
        if (checkpoint != null) {
            super.delete(id);
            checkpoint.deletePhotoFile();
            // Recomputes the day and month the removed checkpoint counted toward.
            new DayDAO(context, database).update(checkpoint.getBaseDate());
            new MonthDAO(context, database).update(checkpoint.getBaseDate());
            notifyCheckpointChanged(checkpoint);
        }
    }

    @Override
    protected String[] getColumns() {
        return columns;
    }

    @Override
    protected String getColumnId() {
        return BaseColumns._ID;
    }

    @Override
    protected String getDefaultOrderColumn() {
        return "date";
    }

    @Override
    protected String getTableName() {
        return "checkpoint";
    }

    public Checkpoint insert(Checkpoint checkpoint) {
        return insert(checkpoint, false);
    }

    public Checkpoint insertOrUpdate(Checkpoint checkpoint) {
        // An id of 0 means the checkpoint has not been stored yet.
        if (checkpoint.getId() == 0) {
            return insert(checkpoint);
        } else {
            return update(checkpoint);
        }
    }

    /**
     * Decides entry or exit from the checkpoint's position among its day's checkpoints, compared
     * at minute precision. With stored times 08:00, 12:00 and 13:00, a checkpoint at 12:00 first
     * meets index 1, which is odd, so it is an exit. A checkpoint later than all three falls back
     * to the list size: 3 is odd, so it is also an exit.
     */
    public boolean isInput(final Checkpoint checkpoint) {
        long checkpointMinutes = (checkpoint.getDate().getTime() / 60000);
        List<Checkpoint> relatedCheckpoints = selectByDay(checkpoint.getBaseDate());

        boolean isInput = relatedCheckpoints.size() % 2 == 0;
        for (int i = 0; i < relatedCheckpoints.size(); i++) {
            if ((relatedCheckpoints.get(i).getDate().getTime() / 60000) >= checkpointMinutes) {
                isInput = i % 2 == 0;
                break;
            }
        }
        return isInput;
    }

    /**
     * True when the given day has no checkpoints yet and the time still looks like a continuation
     * of the previous day. With an even count yesterday, the last checkpoint must be at most 120
     * minutes earlier. With an odd count, meaning a shift is still open, it may be up to 720
     * minutes earlier. Example: yesterday ends with an entry at 22:00, now is 06:00, 480 minutes
     * later, so the result is true.
     */
    public boolean isYesterdayYet(Date date) {
        List<Checkpoint> todayCheckpoints = selectByDay(date);
        if (todayCheckpoints.isEmpty()) {
            List<Checkpoint> yesterdayCheckpoints = selectByDay(date, -1);

            if (!yesterdayCheckpoints.isEmpty()) {
                if ((yesterdayCheckpoints.size() % 2 == 0
                        && ((date.getTime() / 60000)
                        - (yesterdayCheckpoints.get(yesterdayCheckpoints.size() - 1)
                        .getDate().getTime() / 60000) <= 2 * 60))
                        || (yesterdayCheckpoints.size() % 2 == 1
                        && ((date.getTime() / 60000)
                        - (yesterdayCheckpoints.get(yesterdayCheckpoints.size() - 1)
                        .getDate().getTime() / 60000) <= 12 * 60))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Covers whole days from initDate through finalDate. Flagged rows are matched one day later,
     * so a flagged row stored just after midnight after finalDate is included, and one on initDate
     * itself is not.
     */
    public List<Checkpoint> selectBetween(Date initDate, Date finalDate) {
        Calendar startTimeCal = Calendar.getInstance();
        startTimeCal.setTime(initDate);
        startTimeCal.set(Calendar.HOUR_OF_DAY, 0);
        startTimeCal.set(Calendar.MINUTE, 0);

        Calendar endTimeCal = Calendar.getInstance();
        endTimeCal.setTime(finalDate);
        endTimeCal.set(Calendar.HOUR_OF_DAY, 23);
        endTimeCal.set(Calendar.MINUTE, 59);

        Calendar startTimeDayShiftCal = Calendar.getInstance();
        startTimeDayShiftCal.setTime(startTimeCal.getTime());
        startTimeDayShiftCal.add(Calendar.DATE, 1);

        Calendar endTimeDayShiftCal = Calendar.getInstance();
        endTimeDayShiftCal.setTime(endTimeCal.getTime());
        endTimeDayShiftCal.add(Calendar.DATE, 1);

        String where =
                "(dayShift = 0 AND date BETWEEN ? AND ?) OR (dayShift = 1 AND date BETWEEN ? AND ?)";

        String[] whereArgs =
                new String[] {
                        DateUtil.format(startTimeCal.getTime(), CustomStyle.DB_DATE_TIME),
                        DateUtil.format(endTimeCal.getTime(), CustomStyle.DB_DATE_TIME),
                        DateUtil.format(startTimeDayShiftCal.getTime(),
                                CustomStyle.DB_DATE_TIME),
                        DateUtil.format(endTimeDayShiftCal.getTime(),
                                CustomStyle.DB_DATE_TIME) };

        Cursor query =
                database.query("checkpoint", columns, where, whereArgs, null, null,
                        "date");

        return toList(query, true);
    }

    /**
     * @param date day to select, the time is ignored
     * @return a list of Checkpoints but edited. This edition are linking the others from the same
     * day and adding the entry/exit
     */
    public List<Checkpoint> selectByDay(Date date) {
        return selectByDay(date, 0);
    }

    /**
     * Returns null when no row has this id.
     */
    public Checkpoint selectById(long id) {
        return toSingle(database.query("checkpoint", columns, "_id = " + id, null, null, null, null), true);
    }

    public Checkpoint update(final Checkpoint checkpoint) {
        // Validation runs before anything is written, so a rejected update leaves the table
        // unchanged.
        validate(checkpoint);

        // The old row is read before overwriting so its base date and photo path are still
        // available below.
        Checkpoint oldCheckpoint = selectById(checkpoint.getId());

        ContentValues values = new ContentValues();
        values.put("date", checkpoint.getDate(CustomStyle.DB_DATE_TIME));
        values.put("dayShift", checkpoint.isDayShift() ? 1 : 0);
        values.put("nsr", checkpoint.getNSR());
        values.put("description", checkpoint.getDescription());
        database.update("checkpoint", values, "_id = " + checkpoint.getId(), null);

        // Rows whose flag changed may have moved to another day, so the checkpoint's calendar date
        // is also recomputed.
        if (updateDayShiftInRange(checkpoint)) {
            new DayDAO(context, database).update(checkpoint.getDate());
            new MonthDAO(context, database).update(checkpoint.getDate());
        }
        new DayDAO(context, database).update(checkpoint.getBaseDate());
        new MonthDAO(context, database).update(checkpoint.getBaseDate());
        // A checkpoint moved to another day leaves its old day and month stale; they are
        // recomputed only when the old base date matches neither the new date nor the new base
        // date, which were already handled.
        if (oldCheckpoint != null
                && !DateUtil.equals(oldCheckpoint.getBaseDate(), checkpoint.getDate())
                && !DateUtil.equals(oldCheckpoint.getBaseDate(), checkpoint.getBaseDate())) {
            new DayDAO(context, database).update(oldCheckpoint.getBaseDate());
            new MonthDAO(context, database).update(oldCheckpoint.getBaseDate());
        }

        // The photo file follows the checkpoint, since its path can change with the new date.
        File from = oldCheckpoint != null ? oldCheckpoint.getPhotoFile() : null;
        if (from != null && from.exists()) {
            File to = checkpoint.getPhotoFile();
            if (to.getParentFile() != null && !to.getParentFile().exists()) {
                to.getParentFile().mkdirs();
            }
            from.renameTo(to);
        }

        notifyCheckpointChanged(checkpoint);

        return checkpoint;
    }

    /**
     * Validation runs before the automatic dayShift choice, so conflicts are checked against the
     * base date the caller gave.
     */
    public Checkpoint insert(Checkpoint checkpoint, boolean preventDayAndMonthUpdate) {
        validate(checkpoint);

        // A normal checkpoint that continues yesterday's shift is moved to yesterday automatically
        // unless the caller asked to keep the flag as given.
        if (!checkpoint.isIgnoreAutoDayShift() && !checkpoint.isDayShift()
                && isYesterdayYet(checkpoint.getDate())) {
            checkpoint.setDayShift(true);
        }

        ContentValues values = new ContentValues();
        values.put("date", checkpoint.getDate(CustomStyle.DB_DATE_TIME));
        values.put("dayShift", checkpoint.isDayShift() ? 1 : 0);
        values.put("nsr", checkpoint.getNSR());
        values.put("description", checkpoint.getDescription());
        // The new row id is stored back on the checkpoint so later calls can find and update it.
        checkpoint.setId(database.insert("checkpoint", null, values));
        checkpoint.setNewly(true);

        // The neighbouring rows' flags are updated even when day and month recalculation is
        // skipped.
        boolean updated = updateDayShiftInRange(checkpoint);

        // With preventDayAndMonthUpdate set, day and month recomputation and the change
        // notification are left to the caller.
        if (!preventDayAndMonthUpdate) {
            if (updated) {
                new DayDAO(context, database).update(checkpoint.getDate());
                new MonthDAO(context, database).update(checkpoint.getDate());
            }
            new DayDAO(context, database).update(checkpoint.getBaseDate());
            new MonthDAO(context, database).update(checkpoint.getBaseDate());

            notifyCheckpointChanged(checkpoint);
        }

        return checkpoint;
    }

    /**
     * daysShift moves the day before the range is built; -1 selects the previous day.
     */
    public List<Checkpoint> selectByDay(Date date, int daysShift) {
        Calendar startTimeCal = Calendar.getInstance();
        startTimeCal.setTime(date);
        if (daysShift != 0) {
            startTimeCal.add(Calendar.DATE, daysShift);
        }
        startTimeCal.set(Calendar.HOUR_OF_DAY, 0);
        startTimeCal.set(Calendar.MINUTE, 0);

        Calendar endTimeCal = Calendar.getInstance();
        endTimeCal.setTime(date);
        if (daysShift != 0) {
            endTimeCal.add(Calendar.DATE, daysShift);
        }
        endTimeCal.set(Calendar.HOUR_OF_DAY, 23);
        endTimeCal.set(Calendar.MINUTE, 59);

        List<Checkpoint> result = selectBetween(startTimeCal.getTime(), endTimeCal.getTime());

        // Every checkpoint gets the same shared list of the day, and even positions are entries
        // while odd ones are exits.
        for (int i = 0; i < result.size(); i++) {
            result.get(i).setCheckpointsOfDay(result);
            result.get(i).setInput(i % 2 == 0);
            result.get(i).setIndex(i);
        }

        // The caller gets a fresh ArrayList, while each checkpoint keeps the list it was linked
        // to.
        return new ArrayList<Checkpoint>(result);
    }

    @Override
    protected Checkpoint toObject(Cursor cursor) {
        Checkpoint result = new Checkpoint();
        result.setId(cursor.getLong(0));
        result.setDate(cursor.getString(1), CustomStyle.DB_DATE_TIME, false);
        // dayShift is stored as 1 or 0.
        result.setDayShift(cursor.getInt(2) == 1);
        result.setNSR(cursor.getInt(3));
        result.setDescription(cursor.getString(4));
        return result;
    }

}

/*
 * Keeps special checkpoints (holidays, justified and unjustified absences, vacations, off-work
 * days, extras and total-balance resets) in the specialCheckpoint SQLite table. Every write
 * through insert, insertOrUpdate or delete works the same way. Inserts and updates first run
 * validate, which checks for duplicates and then for conflicts. The row is then written, and the
 * day and month totals are recomputed through DayDAO and MonthDAO on the same database handle.
 * Last, notifyCheckpointChanged flags a pending automatic backup and tells the one static
 * listener. Reads build WHERE clauses from dates formatted with DB_DATE, add an optional type
 * filter, and turn each row into an object with toObject.
 */
package br.com.daldania.ponto.dao;

import static br.com.daldania.ponto.util.DateUtil.CustomStyle.DB_DATE;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.exception.ConflictException;
import br.com.daldania.ponto.exception.DuplicatedException;
import br.com.daldania.ponto.listener.CheckpointChangedListener;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SpecialCheckpointDAO extends AbstractDAO<SpecialCheckpoint, SpecialCheckpointDAO> {

	/**
	 * Static, so a single listener serves every instance of this DAO. setChangeListener replaces
	 * it, and null turns notification off.
	 */
	private static CheckpointChangedListener changeListener;
	
	/**
	 * toObject reads the cursor by position in this order, so reordering this array means changing
	 * toObject's indexes as well.
	 */
	private final String[] columns = {"_id", "date", "type", "allDay", "minutes", "description"};
	
	public SpecialCheckpointDAO(Context context) {
		super(context);
	}

	public SpecialCheckpointDAO(AbstractDAO<?, ?> dao) {
		super(dao);
	}

	/**
	 * Reuses an existing database handle. This class builds DayDAO, MonthDAO and CheckpointDAO on
	 * its own handle the same way.
	 */
	SpecialCheckpointDAO(Context context, SQLiteDatabase database) {
		super(context, database);
	}

	/**
	 * The backup flag is set on every change, whether or not a listener is registered.
	 */
	private static void notifyCheckpointChanged(SpecialCheckpoint checkpoint) {
		Settings.setAutomaticBackupPendingGeneration(true);
		if (changeListener != null) {
			changeListener.onCheckpointChanged(checkpoint);
		}
	}
	
	/**
	 * Returns a clause to append to a WHERE condition. null means no type filter and gives an
	 * empty string. An empty list narrows the query to type 0. A list is joined with commas and
	 * the trailing comma is then removed: [1, 3] first becomes " AND Type IN (1,3," and then " AND
	 * Type IN (1,3)". SQLite matches column names without regard to case, so "Type" finds the type
	 * column.
	 */
	private String buildTypeFilter(ArrayList<Integer> types) {
		if (types == null) {
			return "";
		} 
		
		if (types.size() == 0) {
			return " AND Type = 0";
		}
		
		StringBuilder builder = new StringBuilder(" AND Type IN (");
		for(Integer i : types) {
			builder.append(i.intValue()).append(",");
		}
		
		return builder.deleteCharAt(builder.length()-1).append(")").toString();
	}
	
	/**
	 * Throws ConflictException for the first clash found and returns normally otherwise. The first
	 * check looks for regular checkpoints on the same day. If any exist, a vacation is always
	 * refused, and a justified or unjustified absence is refused only when it is all-day. The
	 * second check compares the candidate with each special checkpoint stored on its date.
	 */
	private void checkConflicts(SpecialCheckpoint checkpoint) {
		if (!new CheckpointDAO(context, database).selectByDay(checkpoint.getBaseDate()).isEmpty()) {
			if (checkpoint.getType() == SpecialCheckpoint.Type.VACATION) {
				throw new ConflictException(context.getString(R.string.alreadyHasChekpoint));
			} else if (checkpoint.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE && checkpoint.isAllDay()) {
				throw new ConflictException(context.getString(R.string.alreadyHasChekpoint));
			} else if (checkpoint.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE && checkpoint.isAllDay()) {
				throw new ConflictException(context.getString(R.string.alreadyHasChekpoint));
			} 
		}		

		// When updating, the row being edited is skipped by its id, so a checkpoint never
		// conflicts with its own stored version.
		for(SpecialCheckpoint sc : selectByDay(checkpoint.getDate(), null)) {
			if (checkpoint.getId() == sc.getId()) continue;
			
			// All-day absence: refused against any absence, any holiday, a vacation or an off-work
			// day on the same date.
			if ( checkpoint.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE ) {
				if (checkpoint.isAllDay()) {
					if ( sc.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE && sc.isAllDay() ) {
						throw new ConflictException(context.getString(R.string.alreadyHasJustifiedAbsenceDuringAllDay));
					} else if ( sc.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE && sc.isAllDay() == false ) {
						throw new ConflictException(context.getString(R.string.alreadyHasPartialJustifiedAbsence));
					} else if ( sc.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE && sc.isAllDay() ) {
						throw new ConflictException(context.getString(R.string.alreadyHasUnjustifiedAbsenceDuringAllDay));
					} else if ( sc.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE && sc.isAllDay() == false ) {
						throw new ConflictException(context.getString(R.string.alreadyHasPartialUnjustifiedAbsence));
					} else if ( sc.getType() == SpecialCheckpoint.Type.HOLIDAY && sc.isAllDay() ) {
						throw new ConflictException(context.getString(R.string.alreadyHasHolidayDuringAllDay));
					} else if ( sc.getType() == SpecialCheckpoint.Type.HOLIDAY && sc.isAllDay() == false) {
						throw new ConflictException(context.getString(R.string.alreadyHasPartialHoliday));
					} else if ( sc.getType() == SpecialCheckpoint.Type.VACATION ) {
						throw new ConflictException(context.getString(R.string.youAreOnVacation));
					} else if ( sc.getType() == SpecialCheckpoint.Type.OFF_WORK ) {
						throw new ConflictException(context.getString(R.string.youAreOnOffWork));
					}
				} else {
					if ( sc.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE && sc.isAllDay() ) {
						throw new ConflictException(context.getString(R.string.alreadyHasJustifiedAbsenceDuringAllDay));
					} else if ( sc.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE && sc.isAllDay() == false ) {
						//OK ALLOW
					} else if ( sc.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE && sc.isAllDay() ) {
						throw new ConflictException(context.getString(R.string.alreadyHasUnjustifiedAbsenceDuringAllDay));
					} else if ( sc.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE && sc.isAllDay() == false ) {
						//OK ALLOW
					} else if ( sc.getType() == SpecialCheckpoint.Type.HOLIDAY && sc.isAllDay() ) {
						throw new ConflictException(context.getString(R.string.alreadyHasHolidayDuringAllDay));
					} else if ( sc.getType() == SpecialCheckpoint.Type.HOLIDAY && sc.isAllDay() == false ) {
						//OK ALLOW
					} else if ( sc.getType() == SpecialCheckpoint.Type.VACATION ) {
						throw new ConflictException(context.getString(R.string.youAreOnVacation));
					} else if ( sc.getType() == SpecialCheckpoint.Type.OFF_WORK ) {
						throw new ConflictException(context.getString(R.string.youAreOnOffWork));
					}
				}
			} else if ( checkpoint.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE ) {
				if (checkpoint.isAllDay()) {
					if ( sc.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE && sc.isAllDay() ) {
						throw new ConflictException(getContext().getString(R.string.alreadyHasJustifiedAbsenceDuringAllDay));
					} else if ( sc.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE && sc.isAllDay() == false ) {
						throw new ConflictException(getContext().getString(R.string.alreadyHasPartialJustifiedAbsence));
					} else if ( sc.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE && sc.isAllDay() ) {
						throw new ConflictException(getContext().getString(R.string.alreadyHasUnjustifiedAbsenceDuringAllDay));
					} else if ( sc.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE && sc.isAllDay() == false ) {
						throw new ConflictException(getContext().getString(R.string.alreadyHasPartialUnjustifiedAbsence));
					} else if ( sc.getType() == SpecialCheckpoint.Type.HOLIDAY && sc.isAllDay() ) {
						throw new ConflictException(getContext().getString(R.string.alreadyHasHolidayDuringAllDay));
					} else if ( sc.getType() == SpecialCheckpoint.Type.HOLIDAY && sc.isAllDay() == false) {
						throw new ConflictException(getContext().getString(R.string.alreadyHasPartialHoliday));
					} else if ( sc.getType() == SpecialCheckpoint.Type.VACATION ) {
						throw new ConflictException(getContext().getString(R.string.youAreOnVacation));
					} else if ( sc.getType() == SpecialCheckpoint.Type.OFF_WORK ) {
						throw new ConflictException(getContext().getString(R.string.youAreOnOffWork));
					}
				} else {
					if ( sc.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE && sc.isAllDay() ) {
						throw new ConflictException(getContext().getString(R.string.alreadyHasJustifiedAbsenceDuringAllDay));
					} else if ( sc.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE && sc.isAllDay() == false ) {
						//OK ALLOW
					} else if ( sc.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE && sc.isAllDay() ) {
						throw new ConflictException(getContext().getString(R.string.alreadyHasUnjustifiedAbsenceDuringAllDay));
					} else if ( sc.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE && sc.isAllDay() == false ) {
						//OK ALLOW
					} else if ( sc.getType() == SpecialCheckpoint.Type.HOLIDAY && sc.isAllDay() ) {
						throw new ConflictException(getContext().getString(R.string.alreadyHasHolidayDuringAllDay));
					} else if ( sc.getType() == SpecialCheckpoint.Type.HOLIDAY && sc.isAllDay() == false ) {
						//OK ALLOW
					} else if ( sc.getType() == SpecialCheckpoint.Type.VACATION ) {
						throw new ConflictException(getContext().getString(R.string.youAreOnVacation));
					} else if ( sc.getType() == SpecialCheckpoint.Type.OFF_WORK ) {
						throw new ConflictException(getContext().getString(R.string.youAreOnOffWork));
					}
				}
			} else if ( checkpoint.getType() == SpecialCheckpoint.Type.HOLIDAY ) {
				if (checkpoint.isAllDay()) {
					if ( sc.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE && sc.isAllDay() ) {
						throw new ConflictException(getContext().getString(R.string.alreadyHasJustifiedAbsenceDuringAllDay));
					} else if ( sc.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE && sc.isAllDay() == false ) {
						throw new ConflictException(getContext().getString(R.string.alreadyHasPartialJustifiedAbsence));
					} else if ( sc.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE && sc.isAllDay() ) {
						throw new ConflictException(getContext().getString(R.string.alreadyHasUnjustifiedAbsenceDuringAllDay));
					} else if ( sc.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE && sc.isAllDay() == false ) {
						throw new ConflictException(getContext().getString(R.string.alreadyHasPartialUnjustifiedAbsence));
					} else if ( sc.getType() == SpecialCheckpoint.Type.HOLIDAY && sc.isAllDay() ) {
						throw new ConflictException(getContext().getString(R.string.alreadyHasHolidayDuringAllDay));
					} else if ( sc.getType() == SpecialCheckpoint.Type.HOLIDAY && sc.isAllDay() == false) {
						throw new ConflictException(getContext().getString(R.string.alreadyHasPartialHoliday));
					} else if ( sc.getType() == SpecialCheckpoint.Type.VACATION ) {
						//OK ALLOW
					} else if ( sc.getType() == SpecialCheckpoint.Type.OFF_WORK ) {
						//OK ALLOW
					}
				} else {
					if ( sc.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE && sc.isAllDay() ) {
						throw new ConflictException(getContext().getString(R.string.alreadyHasJustifiedAbsenceDuringAllDay));
					} else if ( sc.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE && sc.isAllDay() == false ) {
						//OK ALLOW
					} else if ( sc.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE && sc.isAllDay() ) {
						throw new ConflictException(getContext().getString(R.string.alreadyHasUnjustifiedAbsenceDuringAllDay));
					} else if ( sc.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE && sc.isAllDay() == false ) {
						//OK ALLOW
					} else if ( sc.getType() == SpecialCheckpoint.Type.HOLIDAY && sc.isAllDay() ) {
						throw new ConflictException(getContext().getString(R.string.alreadyHasHolidayDuringAllDay));
					} else if ( sc.getType() == SpecialCheckpoint.Type.HOLIDAY && sc.isAllDay() == false ) {
						//OK ALLOW
					} else if ( sc.getType() == SpecialCheckpoint.Type.VACATION ) {
						//OK ALLOW
					} else if ( sc.getType() == SpecialCheckpoint.Type.OFF_WORK ) {
						//OK ALLOW
					}
				}
			} else if ( checkpoint.getType() == SpecialCheckpoint.Type.VACATION || checkpoint.getType() == SpecialCheckpoint.Type.OFF_WORK ) {
				if ( sc.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE && sc.isAllDay() ) {
					throw new ConflictException(getContext().getString(R.string.alreadyHasJustifiedAbsenceDuringAllDay));
				} else if ( sc.getType() == SpecialCheckpoint.Type.JUSTIFIED_ABSENCE && sc.isAllDay() == false ) {
					throw new ConflictException(getContext().getString(R.string.alreadyHasPartialJustifiedAbsence));
				} else if ( sc.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE && sc.isAllDay() ) {
					throw new ConflictException(getContext().getString(R.string.alreadyHasUnjustifiedAbsenceDuringAllDay));
				} else if ( sc.getType() == SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE && sc.isAllDay() == false ) {
					throw new ConflictException(getContext().getString(R.string.alreadyHasPartialUnjustifiedAbsence));
				} else if ( sc.getType() == SpecialCheckpoint.Type.HOLIDAY && sc.isAllDay() ) {
					//OK ALLOW
				} else if ( sc.getType() == SpecialCheckpoint.Type.HOLIDAY && sc.isAllDay() == false ) {
					//OK ALLOW
				} else if ( sc.getType() == SpecialCheckpoint.Type.VACATION ) {
					throw new ConflictException(getContext().getString(R.string.youAlreadyOnVacation));
				} else if ( sc.getType() == SpecialCheckpoint.Type.OFF_WORK ) {
					throw new ConflictException(getContext().getString(R.string.youAlreadyOnOffWork));
				}				
			}
		}
	}
	
	/**
	 * A duplicate is a stored row with the same date, type, all-day flag, minutes and description
	 * but a different id. The exception carries that row along with a message for its type. A type
	 * without a case here is allowed through even if a duplicate exists.
	 */
	private void checkDuplicate(SpecialCheckpoint checkpoint) {
		Checkpoint duplicate = findSameValues(checkpoint);
		if (duplicate != null && duplicate.getId() != checkpoint.getId()) {
			switch (checkpoint.getType()) {
			case SpecialCheckpoint.Type.HOLIDAY:
				throw new DuplicatedException(context.getString(R.string.alreadyHasOneHolidayWithSameValues), duplicate);
			case SpecialCheckpoint.Type.JUSTIFIED_ABSENCE:
				throw new DuplicatedException(context.getString(R.string.alreadyHasOneJustifiedAbsenceWithSameValues), duplicate);
			case SpecialCheckpoint.Type.UNJUSTIFIED_ABSENCE:
				throw new DuplicatedException(context.getString(R.string.alreadyHasOneUnjustifiedAbsenceWithSameValues), duplicate);
			case SpecialCheckpoint.Type.EXTRA:
				throw new DuplicatedException(context.getString(R.string.alreadyHasOneExtraWithSameValues), duplicate);
			case SpecialCheckpoint.Type.VACATION:
				throw new DuplicatedException(context.getString(R.string.alreadyHasOneVacationAtDay), duplicate);
			case SpecialCheckpoint.Type.OFF_WORK:
				throw new DuplicatedException(context.getString(R.string.alreadyHasOneOffWorkAtDay), duplicate);
			case SpecialCheckpoint.Type.RESET_TOTAL_BALANCE:
				throw new DuplicatedException(context.getString(R.string.alreadyHasOneResetTotalBalanceAtDay), duplicate);
			default:
				break;
			}
		}
	}

	/**
	 * The duplicate check runs first. An exact copy of, say, an all-day holiday therefore reports
	 * the duplicate message rather than the conflict message both checks would raise.
	 */
	private void validate(SpecialCheckpoint checkpoint) {
		checkDuplicate(checkpoint);
		checkConflicts(checkpoint);
	}

	/**
	 * Date, type, flag and minutes are written into the SQL text. The description is bound as a
	 * selection argument. allDay is compared as 1 or 0, the same way it is stored.
	 */
	private SpecialCheckpoint findSameValues(SpecialCheckpoint checkpoint) {
		return toSingle(database.query(
				"specialCheckpoint",
				columns,
				"date = '" + DateUtil.format(checkpoint.getDate(), DB_DATE) + "' AND " +
				"type = " + checkpoint.getType() + " AND " +
				"allDay = " + (checkpoint.isAllDay() ? 1 : 0) + " AND " +
				"minutes = " + checkpoint.getMinutes() + " AND " +
				"description = ?",
				new String[] { checkpoint.getDescription() },
				null,
				null,
				null),
				true);
	}

	/**
	 * Validation runs before anything is written, so a refused update leaves the row, the totals
	 * and the photo untouched.
	 */
	private SpecialCheckpoint updateCheckpoint(SpecialCheckpoint checkpoint) {
		validate(checkpoint);
		
		// The stored version is read before the update, because its old date and photo path are
		// needed after the row has been overwritten.
		SpecialCheckpoint dbCheckpoint = selectById(checkpoint.getId());

		ContentValues values = new ContentValues();
		values.put("date", checkpoint.getDate(DB_DATE));
		values.put("type", checkpoint.getType());
		values.put("allDay", (checkpoint.isAllDay() ? 1 : 0));
		values.put("minutes", checkpoint.getMinutes());
		values.put("description", checkpoint.getDescription());
		// The _id condition targets only this checkpoint's row. If no row has that id, nothing is
		// updated.
		database.update("specialCheckpoint", values, "_id = " + checkpoint.getId(), null);
		
		// The totals for the new date are always recomputed. The old date's totals are recomputed
		// too, but only when the date changed, since otherwise the old day would keep counting the
		// moved checkpoint.
		new DayDAO(context, database).update(checkpoint.getDate());
		new MonthDAO(context, database).update(checkpoint.getDate());
		
		if (dbCheckpoint != null && !DateUtil.equals(dbCheckpoint.getDate(), checkpoint.getDate())) {
			new DayDAO(context, database).update(dbCheckpoint.getDate());
			new MonthDAO(context, database).update(dbCheckpoint.getDate());
		}		
		
		// The stored photo file is moved to the path the updated checkpoint reports. Its parent
		// folder is created first if missing. The result of renameTo is not checked, and nothing
		// happens when no old photo exists.
		File from = dbCheckpoint != null ? dbCheckpoint.getPhotoFile() : null;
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

	public static void setChangeListener(CheckpointChangedListener listener) {
		changeListener = listener;
	}

	/**
	 * The row is loaded first so its date and photo are still known after deletion. An unknown id
	 * does nothing: no delete, no recompute and no notification.
	 */
	@Override
	public void delete(long id) {
		SpecialCheckpoint checkpoint = selectById(id);
		if (checkpoint != null) {
			super.delete(id);
			checkpoint.deletePhotoFile();
			new DayDAO(context, database).update(checkpoint.getDate());
			new MonthDAO(context, database).update(checkpoint.getDate());
			notifyCheckpointChanged(checkpoint);
		}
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

	@Override
	protected String getTableName() {
		return "specialCheckpoint";
	}
	
	/**
	 * Runs the full path: validation, write, recomputed totals and notification.
	 */
	public SpecialCheckpoint insert(SpecialCheckpoint checkpoint) {
		return insert(checkpoint, false);
	}
	
	/**
	 * With skipUpdate true, validation and the insert still run, but the day and month totals are
	 * not recomputed and no notification or backup flag is sent. The caller must handle those
	 * afterwards.
	 */
	public SpecialCheckpoint insert(SpecialCheckpoint checkpoint, boolean skipUpdate) {
		validate(checkpoint);

		ContentValues values = new ContentValues();
		values.put("date", checkpoint.getDate(DB_DATE));
		values.put("type", checkpoint.getType());
		values.put("allDay", (checkpoint.isAllDay() ? 1 : 0));
		values.put("minutes", checkpoint.getMinutes());
		values.put("description", checkpoint.getDescription());
		// The id SQLite assigned is stored on the object, so a later insertOrUpdate treats it as
		// an existing row. setNewly marks it as just created.
		checkpoint.setId(database.insert("specialCheckpoint", null, values));
		checkpoint.setNewly(true);
		if (!skipUpdate) {
			new DayDAO(context, database).update(checkpoint.getDate());
			new MonthDAO(context, database).update(checkpoint.getDate());
			notifyCheckpointChanged(checkpoint);
		}
		return checkpoint;
	}

	/**
	 * An id of 0 means the checkpoint has never been saved. Any other id is updated in place.
	 */
	public SpecialCheckpoint insertOrUpdate(SpecialCheckpoint checkpoint) {
		if (checkpoint.getId() == 0) {
			return insert(checkpoint);
		} else {
			return updateCheckpoint(checkpoint);
		}
	}

	/**
	 * BETWEEN includes both ends, comparing the formatted date strings. The types filter works as
	 * in buildTypeFilter, and results come back in date order.
	 */
	public List<SpecialCheckpoint> selectBetween(Date startDate, Date endDate, ArrayList<Integer> types) {
		return toList(database.query(
				"specialCheckpoint",
				columns,
				"date BETWEEN '" + DateUtil.format(startDate, DB_DATE) + "' AND '" + DateUtil.format(endDate, DB_DATE) + "'" + buildTypeFilter(types),
				null,
				null, 
				null,
				"date"),
				true);
	}
	
	/**
	 * Hour and minute are cleared before formatting, so every time within the day gives the same
	 * compared value. Seconds and milliseconds are left as they are.
	 */
	public List<SpecialCheckpoint> selectByDay(Date day, ArrayList<Integer> types) {
		Calendar date = Calendar.getInstance();
		date.setTime(day);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		
		return toList(database.query(
				"specialCheckpoint",
				columns,
				"date = '" + DateUtil.format(date.getTime(), DB_DATE) + "'" + buildTypeFilter(types),
				null,
				null,
				null,
				"date"),
				true);
	}
	
	public SpecialCheckpoint selectById(long id) {
		return toSingle(database.query(
				"specialCheckpoint",
				columns,
				"_id = " + id,
				null,
				null,
				null,
				null),
				true);
	}

	/**
	 * Columns are read by their index in the columns array. A stored allDay of 1 means true, and
	 * any other value means false.
	 */
	@Override
	protected SpecialCheckpoint toObject(Cursor cursor) {
		SpecialCheckpoint checkpoint = new SpecialCheckpoint();
		
		checkpoint.setId(cursor.getLong(0));
		checkpoint.setDate(cursor.getString(1), DB_DATE, false);
		checkpoint.setType(cursor.getInt(2));
		checkpoint.setAllDay(cursor.getInt(3) == 1);
		checkpoint.setMinutes(cursor.getInt(4));
		checkpoint.setDescription(cursor.getString(5));
		
		return checkpoint;
	}
	
	/**
	 * The time of day is not cleared here, so the comparison uses the full reference value.
	 * Ascending order with a limit of 1 returns the nearest later checkpoint, or whatever toSingle
	 * returns for no row.
	 */
	public SpecialCheckpoint selectFirstAfterDay(Date reference, ArrayList<Integer> types) {
		Calendar date = Calendar.getInstance();
		date.setTime(reference);

		return toSingle(database.query(
				"specialCheckpoint",
				columns,
				"date > '" + DateUtil.format(date.getTime(), DB_DATE) + "'" + buildTypeFilter(types),
				null,
				null, 
				null,
				"date",
				"1"),
				true);
	}

	/**
	 * Unlike selectFirstAfterDay, the reference hour and minute are cleared before the strict
	 * comparison. Results come back in date order.
	 */
	public List<SpecialCheckpoint> selectByTypeAfterDay(int type, Date reference) {
		Calendar date = Calendar.getInstance();
		date.setTime(reference);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		
		return toList(database.query(
				"specialCheckpoint",
				columns,
				"date > '" + DateUtil.format(date.getTime(), DB_DATE) + "' AND " +
				"type = " + type,
				null,
				null, 
				null,
				"date"),
				true);
	}
	
	/**
	 * Descending date order with a limit of 1 returns the nearest earlier checkpoint. The
	 * comparison is strict, so a value equal to the reference is excluded.
	 */
	public SpecialCheckpoint selectFirstBeforeDay(Date reference, ArrayList<Integer> types) {
		Calendar date = Calendar.getInstance();
		date.setTime(reference);
		
		return toSingle(database.query(
				"specialCheckpoint",
				columns,
				"date < '" + DateUtil.format(date.getTime(), DB_DATE) + "'" + buildTypeFilter(types),
				null,
				null, 
				null,
				"date DESC",
				"1"),
				true);
	}
	
	/**
	 * Returns each type at most once for that day, in the order SQLite gives.
	 */
	public List<Integer> selectUniqueTypes(Date day) {
		Calendar date = Calendar.getInstance();
		date.setTime(day);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		
		Cursor cursor = database.rawQuery("SELECT DISTINCT type FROM specialCheckpoint WHERE date = ?", new String[] { DateUtil.format(date.getTime(), DB_DATE) });
		
		List<Integer> result = new ArrayList<Integer>();
		
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop never
		// runs and an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			result.add(cursor.getInt(0));
			cursor.moveToNext();
		}
		
		// The cursor is closed by hand, so an exception inside the loop would leave it open.
		cursor.close();
		
		return result;
	}
	
	/**
	 * The start is set to 00:00 and the end to 23:59. With BETWEEN being inclusive, this covers
	 * the start day through the whole end day in the compared strings.
	 */
	public List<Integer> selectUniqueTypes(Date startDate, Date endDate) {
		Calendar sDate = Calendar.getInstance();
		sDate.setTime(startDate);
		sDate.set(Calendar.HOUR_OF_DAY, 0);
		sDate.set(Calendar.MINUTE, 0);

		Calendar eDate = Calendar.getInstance();
		eDate.setTime(endDate);
		eDate.set(Calendar.HOUR_OF_DAY, 23);
		eDate.set(Calendar.MINUTE, 59);

		Cursor cursor = database.rawQuery("SELECT DISTINCT type FROM specialCheckpoint WHERE date BETWEEN ? AND ?", new String[] { 
				DateUtil.format(sDate.getTime(), DB_DATE), 
				DateUtil.format(eDate.getTime(), DB_DATE) 
		});
		
		List<Integer> result = new ArrayList<Integer>();
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			result.add(cursor.getInt(0));
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return result;
	}
}

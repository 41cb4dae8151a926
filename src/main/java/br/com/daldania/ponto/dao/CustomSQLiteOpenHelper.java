/*
 * Creates and versions the app's SQLite schema: five tables (checkpoint, day, month,
 * specialCheckpoint, photoUpload), each keyed by an autoincrement _id, plus date indexes on four
 * of them. The Android helper opens pontos.db and compares the version stored in the file with 8.
 * A new file goes through onCreate, an older one through onUpgrade, and a newer one through
 * onDowngrade. The latter two step one version at a time through upgradeVersion or
 * downgradeVersion, whose branches mostly rebuild a table through a temporary copy. The class
 * keeps no state of its own; every step works only on the database it is given.
 */
package br.com.daldania.ponto.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CustomSQLiteOpenHelper extends SQLiteOpenHelper {

	/**
	 * Passing null as the cursor factory selects the default cursors. The last argument, 8, is the
	 * schema version: raising it makes the helper call onUpgrade with the new number as
	 * newVersion, so each new number needs a matching upgradeVersion branch.
	 */
	public CustomSQLiteOpenHelper(Context context) {
		super(context, "pontos.db", null, 8);
	}
	
	/**
	 * Runs only when the database file does not exist yet and builds the version 8 layout
	 * directly, without going through upgradeVersion, so any schema change has to be written both
	 * here and in a new upgrade branch.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite does not enforce VARCHAR lengths, so the 500 and 100 limits here are only
		// declarations; DATETIME and LONG columns get numeric affinity.
		db.execSQL("CREATE TABLE checkpoint (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, dayShift INTEGER NOT NULL, nsr INTEGER NOT NULL, description VARCHAR(500) NOT NULL);");
		db.execSQL("CREATE TABLE day (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, worked INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL, resetTotalBalance INTEGER NOT NULL);");
		db.execSQL("CREATE TABLE month (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, worked INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL, balance INTEGER NOT NULL);");
		db.execSQL("CREATE TABLE specialCheckpoint (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, type INTEGER NOT NULL, allDay INTEGER NOT NULL, minutes INTEGER NOT NULL, description VARCHAR(500) NOT NULL);");
		db.execSQL("CREATE TABLE photoUpload (_id INTEGER PRIMARY KEY AUTOINCREMENT, file VARCHAR(100) NOT NULL, server VARCHAR(50) NOT NULL, lastModified LONG NOT NULL);");
		// The indexes cover the date column of every table except photoUpload, which has no date
		// column.
		db.execSQL("CREATE INDEX checkpoint_date_idx ON checkpoint(date);");
		db.execSQL("CREATE INDEX day_date_idx ON day(date);");
		db.execSQL("CREATE INDEX month_date_idx ON month(date);");
		db.execSQL("CREATE INDEX specialCheckpoint_date_idx ON specialCheckpoint(date);");
	}

	// Migrates the schema from (version - 1) to the given version
	private void upgradeVersion(SQLiteDatabase db, int version) {
		// Versions with no branch below, including anything above 8, fall through and change
		// nothing.
		if(version == 2) {
			db.execSQL("CREATE TABLE month (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, worked INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL, balance INTEGER NOT NULL);");
		} else if(version == 3) {
			// Every rebuild follows the same six steps: create a temporary table in the new
			// layout, copy the old rows into it, drop the original, recreate it in the new layout,
			// copy the rows back, and drop the temporary table. The explicit _id copy keeps
			// existing row ids.
			db.execSQL("CREATE TEMPORARY TABLE TMP_checkpoint (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, nsr INTEGER NOT NULL, description VARCHAR(500) NOT NULL);");
			// INSERT without a column list fills columns by position, so the SELECT order must
			// match the temporary table's declaration; here 0 lands in nsr and '' in description
			// for every old row.
			db.execSQL("INSERT INTO TMP_checkpoint SELECT _id, date, 0, '' FROM checkpoint;");
			db.execSQL("DROP TABLE checkpoint;");
			db.execSQL("CREATE TABLE checkpoint (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, nsr INTEGER NOT NULL, description VARCHAR(500) NOT NULL);");
			db.execSQL("INSERT INTO checkpoint SELECT _id, date, nsr, description FROM TMP_checkpoint;");
			// Dropping the temporary table matters because later steps in the same onUpgrade run
			// reuse names such as TMP_day (versions 4, 5 and 8); without the drop, the next CREATE
			// TEMPORARY TABLE would fail because the table already exists.
			db.execSQL("DROP TABLE TMP_checkpoint;");
		} else if(version == 4) {
			db.execSQL("CREATE TEMPORARY TABLE TMP_day (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL);");
			// The literal 0 is the value every existing day gets for the new ignoredExtra column;
			// month below gets the same treatment.
			db.execSQL("INSERT INTO TMP_day SELECT _id, date, total, 0 FROM day;");
			db.execSQL("DROP TABLE day;");
			db.execSQL("CREATE TABLE day (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL);");
			db.execSQL("INSERT INTO day SELECT _id, date, total, ignoredExtra FROM TMP_day;");
			db.execSQL("DROP TABLE TMP_day;");

			db.execSQL("CREATE TEMPORARY TABLE TMP_month (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL, balance INTEGER NOT NULL);");
			db.execSQL("INSERT INTO TMP_month SELECT _id, date, total, 0, balance FROM month;");
			db.execSQL("DROP TABLE month;");
			db.execSQL("CREATE TABLE month (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL, balance INTEGER NOT NULL);");
			db.execSQL("INSERT INTO month SELECT _id, date, total, ignoredExtra, balance FROM TMP_month;");
			db.execSQL("DROP TABLE TMP_month;");
		} else if(version == 5) {
			db.execSQL("CREATE TEMPORARY TABLE TMP_day (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, worked INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL);");
			// The 0 sits fourth in the SELECT, so it fills the new worked column, while the old
			// ignoredExtra value moves to fifth place.
			db.execSQL("INSERT INTO TMP_day SELECT _id, date, total, 0, ignoredExtra FROM day;");
			db.execSQL("DROP TABLE day;");
			db.execSQL("CREATE TABLE day (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, worked INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL);");
			db.execSQL("INSERT INTO day SELECT _id, date, total, worked, ignoredExtra FROM TMP_day;");
			db.execSQL("DROP TABLE TMP_day;");

			db.execSQL("CREATE TEMPORARY TABLE TMP_month (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, worked INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL, balance INTEGER NOT NULL);");
			db.execSQL("INSERT INTO TMP_month SELECT _id, date, total, 0, ignoredExtra, balance FROM month;");
			db.execSQL("DROP TABLE month;");
			db.execSQL("CREATE TABLE month (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, worked INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL, balance INTEGER NOT NULL);");
			db.execSQL("INSERT INTO month SELECT _id, date, total, worked, ignoredExtra, balance FROM TMP_month;");
			db.execSQL("DROP TABLE TMP_month;");
		} else if(version == 6) {
			// Unlike the other tables, photoUpload is created already including the server column,
			// even though version 7 below also rebuilds it to fill that column.
			db.execSQL("CREATE TABLE photoUpload (_id INTEGER PRIMARY KEY AUTOINCREMENT, file VARCHAR(100) NOT NULL, server VARCHAR(50) NOT NULL, lastModified LONG NOT NULL);");
		} else if(version == 7) {
			db.execSQL("CREATE TEMPORARY TABLE TMP_checkpoint (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, dayShift INTEGER NOT NULL, nsr INTEGER NOT NULL, description VARCHAR(500) NOT NULL);");
			// Existing checkpoints get dayShift 0; the literal goes third to match the new
			// column's position after date.
			db.execSQL("INSERT INTO TMP_checkpoint SELECT _id, date, 0, nsr, description FROM checkpoint;");
			db.execSQL("DROP TABLE checkpoint;");
			db.execSQL("CREATE TABLE checkpoint (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, dayShift INTEGER NOT NULL, nsr INTEGER NOT NULL, description VARCHAR(500) NOT NULL);");
			db.execSQL("INSERT INTO checkpoint SELECT _id, date, dayShift, nsr, description FROM TMP_checkpoint;");
			db.execSQL("DROP TABLE TMP_checkpoint;");

			db.execSQL("CREATE TEMPORARY TABLE TMP_photoUpload (_id INTEGER PRIMARY KEY AUTOINCREMENT, file VARCHAR(100) NOT NULL, server VARCHAR(50) NOT NULL, lastModified LONG NOT NULL);");
			// Every existing upload row is given the same fixed string literal as its server
			// value.
			db.execSQL("INSERT INTO TMP_photoUpload SELECT _id, file, 'Dropbox', lastModified FROM photoUpload;");
			db.execSQL("DROP TABLE photoUpload;");
			db.execSQL("CREATE TABLE photoUpload (_id INTEGER PRIMARY KEY AUTOINCREMENT, file VARCHAR(100) NOT NULL, server VARCHAR(50) NOT NULL, lastModified LONG NOT NULL);");
			db.execSQL("INSERT INTO photoUpload SELECT _id, file, server, lastModified FROM TMP_photoUpload;");
			db.execSQL("DROP TABLE TMP_photoUpload;");

			// CREATE INDEX has no IF NOT EXISTS here, so this step fails if any of these indexes
			// already exists; it also needs all four tables, specialCheckpoint included, to be
			// present.
			db.execSQL("CREATE INDEX checkpoint_date_idx ON checkpoint(date);");
			db.execSQL("CREATE INDEX day_date_idx ON day(date);");
			db.execSQL("CREATE INDEX month_date_idx ON month(date);");
			db.execSQL("CREATE INDEX specialCheckpoint_date_idx ON specialCheckpoint(date);");
		} else if(version == 8) {
			db.execSQL("CREATE TEMPORARY TABLE TMP_day (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, worked INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL, resetTotalBalance INTEGER NOT NULL);");
			// The trailing 0 sets resetTotalBalance for every existing day.
			db.execSQL("INSERT INTO TMP_day SELECT _id, date, total, worked, ignoredExtra, 0 FROM day;");
			db.execSQL("DROP TABLE day;");
			db.execSQL("CREATE TABLE day (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, worked INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL, resetTotalBalance INTEGER NOT NULL);");
			db.execSQL("INSERT INTO day SELECT _id, date, total, worked, ignoredExtra, resetTotalBalance FROM TMP_day;");
			db.execSQL("DROP TABLE TMP_day;");
		}
	}

	// Brings the schema back to the layout of the given version
	private void downgradeVersion(SQLiteDatabase db, int version) {
		// Each branch leaves the tables in the layout they had at that version number, dropping
		// the columns or tables that the next version added.
		if(version == 1) {
			db.execSQL("DROP TABLE IF EXISTS month");
		} else if(version == 2) {
			// Keeps only _id and date from checkpoint, so the nsr and description values are lost
			// on this step.
			db.execSQL("CREATE TEMPORARY TABLE TMP_checkpoint (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL);");
			db.execSQL("INSERT INTO TMP_checkpoint SELECT _id, date FROM checkpoint;");
			db.execSQL("DROP TABLE checkpoint;");
			db.execSQL("CREATE TABLE checkpoint (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL);");
			db.execSQL("INSERT INTO checkpoint SELECT _id, date FROM TMP_checkpoint;");
			db.execSQL("DROP TABLE TMP_checkpoint;");
		} else if(version == 3) {
			// Drops worked and ignoredExtra from day and month; the version 4 branch below drops
			// only worked, so running both in turn removes the columns added in versions 4 and 5.
			db.execSQL("CREATE TEMPORARY TABLE TMP_day (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL);");
			db.execSQL("INSERT INTO TMP_day SELECT _id, date, total FROM day;");
			db.execSQL("DROP TABLE day;");
			db.execSQL("CREATE TABLE day (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL);");
			db.execSQL("INSERT INTO day SELECT _id, date, total FROM TMP_day;");
			db.execSQL("DROP TABLE TMP_day;");

			db.execSQL("CREATE TEMPORARY TABLE TMP_month (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, balance INTEGER NOT NULL);");
			db.execSQL("INSERT INTO TMP_month SELECT _id, date, total, balance FROM month;");
			db.execSQL("DROP TABLE month;");
			db.execSQL("CREATE TABLE month (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, balance INTEGER NOT NULL);");
			db.execSQL("INSERT INTO month SELECT _id, date, total, balance FROM TMP_month;");
			db.execSQL("DROP TABLE TMP_month;");
		} else if(version == 4) {
			db.execSQL("CREATE TEMPORARY TABLE TMP_day (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL);");
			db.execSQL("INSERT INTO TMP_day SELECT _id, date, total, ignoredExtra FROM day;");
			db.execSQL("DROP TABLE day;");
			db.execSQL("CREATE TABLE day (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL);");
			db.execSQL("INSERT INTO day SELECT _id, date, total, ignoredExtra FROM TMP_day;");
			db.execSQL("DROP TABLE TMP_day;");

			db.execSQL("CREATE TEMPORARY TABLE TMP_month (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL, balance INTEGER NOT NULL);");
			db.execSQL("INSERT INTO TMP_month SELECT _id, date, total, ignoredExtra, balance FROM month;");
			db.execSQL("DROP TABLE month;");
			db.execSQL("CREATE TABLE month (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL, balance INTEGER NOT NULL);");
			db.execSQL("INSERT INTO month SELECT _id, date, total, ignoredExtra, balance FROM TMP_month;");
			db.execSQL("DROP TABLE TMP_month;");
		} else if(version == 5) {
			// IF EXISTS keeps this step from failing when photoUpload is absent.
			db.execSQL("DROP TABLE IF EXISTS photoUpload");
		} else if(version == 6) {
			db.execSQL("CREATE TEMPORARY TABLE TMP_checkpoint (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, nsr INTEGER NOT NULL, description VARCHAR(500) NOT NULL);");
			db.execSQL("INSERT INTO TMP_checkpoint SELECT _id, date, nsr, description FROM checkpoint;");
			db.execSQL("DROP TABLE checkpoint;");
			db.execSQL("CREATE TABLE checkpoint (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, nsr INTEGER NOT NULL, description VARCHAR(500) NOT NULL);");
			db.execSQL("INSERT INTO checkpoint SELECT _id, date, nsr, description FROM TMP_checkpoint;");
			db.execSQL("DROP TABLE TMP_checkpoint;");

			// Rebuilding photoUpload without server discards the stored server values.
			db.execSQL("CREATE TEMPORARY TABLE TMP_photoUpload (_id INTEGER PRIMARY KEY AUTOINCREMENT, file VARCHAR(100) NOT NULL, lastModified LONG NOT NULL);");
			db.execSQL("INSERT INTO TMP_photoUpload SELECT _id, file, lastModified FROM photoUpload;");
			db.execSQL("DROP TABLE photoUpload;");
			db.execSQL("CREATE TABLE photoUpload (_id INTEGER PRIMARY KEY AUTOINCREMENT, file VARCHAR(100) NOT NULL, lastModified LONG NOT NULL);");
			db.execSQL("INSERT INTO photoUpload SELECT _id, file, lastModified FROM TMP_photoUpload;");
			db.execSQL("DROP TABLE TMP_photoUpload;");

			// IF EXISTS keeps these drops from failing on a database whose indexes were never
			// created.
			db.execSQL("DROP INDEX IF EXISTS checkpoint_date_idx");
			db.execSQL("DROP INDEX IF EXISTS day_date_idx");
			db.execSQL("DROP INDEX IF EXISTS month_date_idx");
			db.execSQL("DROP INDEX IF EXISTS specialCheckpoint_date_idx");
		} else if(version == 7) {
			// Removes resetTotalBalance from day, giving the layout it had at version 7.
			db.execSQL("CREATE TEMPORARY TABLE TMP_day (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, worked INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL);");
			db.execSQL("INSERT INTO TMP_day SELECT _id, date, total, worked, ignoredExtra FROM day;");
			db.execSQL("DROP TABLE day;");
			db.execSQL("CREATE TABLE day (_id INTEGER PRIMARY KEY AUTOINCREMENT, date DATETIME NOT NULL, total INTEGER NOT NULL, worked INTEGER NOT NULL, ignoredExtra INTEGER NOT NULL);");
			db.execSQL("INSERT INTO day SELECT _id, date, total, worked, ignoredExtra FROM TMP_day;");
			db.execSQL("DROP TABLE TMP_day;");
		}
	}

	/**
	 * The helper calls this when the stored version is lower than the one given to the
	 * constructor.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Starting at oldVersion + 1 applies each step exactly once and in order. For example, a
    // stored version of 5 with newVersion 8 runs upgradeVersion for 6, 7 and 8, each building on
    // the columns the previous step created.
    for (int i = oldVersion + 1; i <= newVersion; i++) {
        upgradeVersion(db, i);
    }
	}

	/**
	 * The helper calls this when the stored version is higher than the one given to the
	 * constructor.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The loop counts down from oldVersion + 1 and includes newVersion itself. For example,
		// going from 8 to 6 calls downgradeVersion with 9, 8, 7 and 6: 9 and 8 match no branch, 7
		// removes resetTotalBalance, and 6 removes dayShift and server and drops the indexes.
		for (int i = oldVersion + 1; i >= newVersion; i--) {
		    downgradeVersion(db, i);
		}
	}
}

package br.com.daldania.ponto.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract implementation of DAO. Each object/table must have its own classdao that extends this
 * one
 *
 * @param <T> Class the data access object will work with
 */
public abstract class AbstractDAO<T, X extends AbstractDAO<T, X>> {

    final Context context;
    SQLiteDatabase database;
    private final CustomSQLiteOpenHelper openHelper;

    /**
     * The database stays null until open(), and every query and transaction method needs it opened
     * first.
     */
    AbstractDAO(Context context) {
        this(context, null);
    }

    /**
     * Reuses the other DAO's open database, so both can work inside the same transaction.
     */
    AbstractDAO(AbstractDAO<?, ?> dao) {
        this(dao.context, dao.database);
    }

    AbstractDAO(Context context, SQLiteDatabase database) {
        this.context = context;
        this.database = database;
        this.openHelper = new CustomSQLiteOpenHelper(context);
    }

    /**
     * Object creator based on a data query
     *
     * @param cursor Cursor positioned on the row to convert. It can come from a single-row query
     *               or from a list query
     * @return The object built from the current row. Fields are read by index, in the order of
     * getColumns()
     */
    protected abstract T toObject(Cursor cursor);

    /**
     * @return Columns queried from the database table
     */
    protected abstract String[] getColumns();

    /**
     * @return SQLite table of the object
     */
    protected abstract String getTableName();

    /**
     * @return ID column name
     */
    protected abstract String getColumnId();

    /**
     * @return Column to order the database scan
     */
    protected abstract String getDefaultOrderColumn();


    /**
     * Subclasses must pass their own type as X, so chained calls such as open().clear() return the
     * concrete DAO.
     */
    private X self() {
        //noinspection unchecked
        return (X) this;
    }


    /**
     * Iterate a Cursor generating all Java Objects using toObject
     *
     * @param cursor       enumerate it
     * @param isCloseAfter Close the cursor if true
     * @return List of objects on the database
     */
    List<T> toList(Cursor cursor, boolean isCloseAfter) {
        // When false, reading starts wherever the caller left the cursor, so it must already sit
        // on a row. The cursor is then left open after the last row.
        if (isCloseAfter) {
            cursor.moveToFirst();
        }

        List<T> ret = new ArrayList<>();

        T currObj;
        // toSingle moves the cursor on after each row and returns null once past the last one,
        // which ends the loop. An empty cursor gives an empty list.
        while ((currObj = toSingle(cursor, false)) != null) {
            ret.add(currObj);
        }

        if (isCloseAfter) {
            cursor.close();
        }

        return ret;
    }

    public void beginTransaction() {
        database.beginTransaction();
    }


    /**
     * Creates a single object from the database (avoiding toList when only need one row at result
     * -- "SELECT * FROM table WHERE id = 1")
     *
     * @param cursor       Cursor to read from
     * @param isCloseAfter Close the cursor after or not
     * @return Single object, or null when the cursor is after the last row
     */
    T toSingle(Cursor cursor, boolean isCloseAfter) {
        // In closing mode only the first row is read and any further rows are dropped. An empty
        // result gives null.
        if (isCloseAfter) {
            cursor.moveToFirst();
        }

        T ret = null;
        if (!cursor.isAfterLast()) {
            ret = toObject(cursor);
            cursor.moveToNext();
        }

        if (isCloseAfter) {
            cursor.close();
        }

        return ret;
    }

    /**
     * Delete every row from the table
     *
     * @return this
     */
    public X clear() {
        database.delete(getTableName(), null, null);
        return self();
    }

    /**
     * Close the database
     */
    public void close() {
        this.database.close();
    }

    /**
     * Show how many rows are in the table
     *
     * @return number of rows
     */
    public int count() {
        // COUNT always yields exactly one row, so the first row is read without a check.
        Cursor cursor = database.rawQuery("SELECT COUNT(1) FROM " + getTableName(), null);
        cursor.moveToFirst();
        int ret = cursor.getInt(0);
        cursor.close();

        return ret;
    }

    /**
     * Delete a object from the database using its ID
     *
     * @param id database ID
     */
    void delete(long id) {
        database.delete(getTableName(), getColumnId() + " = " + id, null);
    }

    public void endTransaction() {
        database.endTransaction();
    }

    /**
     * Android Context // Required to open the database
     *
     * @return the context
     */
    public Context getContext() {
        return context;
    }

    /**
     * Open a the database for writing/reading (changing/querying)
     *
     * @return this -- ready-to-use
     */
    public X open() {
        if (openHelper != null) {
            database = openHelper.getWritableDatabase();
        }
        return self();
    }

    /**
     * Load all objects from the database
     *
     * @return list of objects saved
     */
    public List<T> selectAll() {
        return toList(database.query(getTableName(), getColumns(), null, null, null, null,
                getDefaultOrderColumn()), true);
    }

    /**
     * Paging scanning the database. Will be enumerated only what you want.
     *
     * @param sqlOffset SQL Comand Offset
     * @param sqlLimit  SQL Command Limit
     * @return THe objects found
     */
    public List<T> selectPage(int sqlOffset, int sqlLimit) {
        // SQLite reads the limit string "offset, count" as skip-then-take, so selectPage(20, 10)
        // returns rows 21 to 30 in default order.
        return toList(database.query(getTableName(), getColumns(), null, null, null, null,
                getDefaultOrderColumn(), sqlOffset + ", " + sqlLimit), true);
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }
}

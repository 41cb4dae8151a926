/*
 * Records, in the photoUpload table, each file sent to a server along with its last-modified
 * value. selectByFileAndServer finds any existing record for a file and server pair.
 * insertOrUpdate then inserts a new row or rewrites the row with the record's id.
 */
package br.com.daldania.ponto.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.daldania.ponto.model.PhotoUpload;

public class PhotoUploadDAO extends AbstractDAO<PhotoUpload, PhotoUploadDAO> {

    private final String[] columns = {"_id", "file", "server", "lastModified"};

    @Override
    protected String getTableName() {
        return "photoUpload";
    }

    @Override
    protected String getColumnId() {
        return "_id";
    }

    @Override
    protected String getDefaultOrderColumn() {
        return "file";
    }

    @Override
    protected String[] getColumns() {
        return columns;
    }

    public PhotoUploadDAO(Context context) {
        super(context);
    }

    /**
     * Puts the generated row id on the given object and returns that same object.
     */
    public PhotoUpload insert(PhotoUpload photoUpload) {
        ContentValues cv = new ContentValues();
        cv.put("file", photoUpload.getFile());
        cv.put("server", photoUpload.getServer());
        cv.put("lastModified", photoUpload.getLastModified());
        photoUpload.setId(database.insert(getTableName(), null, cv));
        return photoUpload;
    }

    /**
     * An id of 0 marks a record that was never stored.
     */
    public PhotoUpload insertOrUpdate(PhotoUpload photoUpload) {
        if (photoUpload.getId() == 0) {
            return insert(photoUpload);
        } else {
            return update(photoUpload);
        }
    }

    public PhotoUpload selectByFileAndServer(String file, String server) {
        // Binds the values as parameters rather than building them into the clause text.
        return toSingle(database.query(getTableName(), columns, "file = ? AND server = ?",
                new String[]{String.valueOf(file), String.valueOf(server)}, null, null, null), true);
    }

    /**
     * Rewrites all three columns of the row whose id matches and returns the object unchanged.
     */
    public PhotoUpload update(PhotoUpload photoUpload) {
        ContentValues cv = new ContentValues();
        cv.put("file", photoUpload.getFile());
        cv.put("server", photoUpload.getServer());
        cv.put("lastModified", photoUpload.getLastModified());
        database.update(getTableName(), cv, getColumnId() + " = "
                + photoUpload.getId(), null);
        return photoUpload;
    }

    @Override
    protected PhotoUpload toObject(Cursor c) {
        PhotoUpload photoUpload = new PhotoUpload();
        photoUpload.setId(c.getLong(0));
        photoUpload.setFile(c.getString(1));
        photoUpload.setServer(c.getString(2));
        photoUpload.setLastModified(c.getLong(3));
        return photoUpload;
    }
}

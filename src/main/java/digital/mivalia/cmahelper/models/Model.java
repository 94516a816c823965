/*
 * Base for table-backed records that hold one row's id in mRowID and its column values in mValues.
 * A subclass sets mTableName and implements init(Cursor). The id and uuid lookups find the row and
 * then call that init(Cursor). save writes mValues back to the row with the same _id, and delete
 * removes that row.
 */
package digital.mivalia.cmahelper.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import digital.mivalia.cmahelper.CmaDataModel;
import digital.mivalia.cmahelper.ItemNotFoundException;

abstract public class Model {
    public String mRestEntityName;
    public String mTableName;
    public long mRowID;
    public ContentValues mValues = new ContentValues();

    /**
     * Receives a cursor already moved to the found row; it must fill mRowID and mValues from it.
     */
    abstract public void init(Cursor c);

    public void init(long id) throws ItemNotFoundException {
        // The id is passed as a bound argument; only the first matching row is used, and the
        // cursor is closed even when init throws.
        Cursor c = CmaDataModel.getInstance().openDB().rawQuery("SELECT * FROM " + mTableName + " WHERE _id = ?", new String[] { String.valueOf(id) });
        try {
            if (c.moveToFirst())
                init(c);
            else
                throw new ItemNotFoundException("Couldn't find row ID " + id + " for type " + this.getClass().getName());
        }
        finally {
            c.close();
        }
    }

    /**
     * Same lookup keyed on the uuid column, so the table must have one.
     */
    public void init(String uuid) throws ItemNotFoundException {
        Cursor c = CmaDataModel.getInstance().openDB().rawQuery("SELECT * FROM " + mTableName + " WHERE uuid = ?", new String[] { uuid });
        try {
            if (c.moveToFirst())
                init(c);
            else
                throw new ItemNotFoundException("Couldn't find UUID " + uuid + " for type " + this.getClass().getName());
        }
        finally {
            c.close();
        }
    }

    public void save(SQLiteDatabase db) {
        // Only updates an existing row and never inserts, so saving a record whose _id is not in
        // the table changes nothing.
        db.update(mTableName, mValues, "_id=?", new String[]{String.valueOf(mRowID)});
    }

    public void save() {
        save(CmaDataModel.getInstance().openDB());
    }

    public void delete(SQLiteDatabase db) {
        // only delete if a row id is set; rows with ID 0 are never deleted
        if (mRowID == 0)
            return;
        db.delete(mTableName, "_id=?", new String[] { String.valueOf(mRowID) });
    }
}

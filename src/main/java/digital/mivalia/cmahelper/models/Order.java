package digital.mivalia.cmahelper.models;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import digital.mivalia.cmahelper.CmaDataModel;

public class Order extends Model {
    public static final String REST_ENTITY_NAME = "ORDER";

    public Order() {
        mRestEntityName = REST_ENTITY_NAME;
        mTableName = "tbl_orders";
    }

    @Override
    public void init(Cursor c) throws IllegalArgumentException {
        if (c == null)
            throw new IllegalArgumentException();
        mRowID = c.getLong(c.getColumnIndex("_id"));
        DatabaseUtils.cursorRowToContentValues(c, mValues);
    }

    /**
     * Removes the order's assets and messages, then the order row itself, all keyed by the same
     * row ID.
     */
    public void purge() {
        SQLiteDatabase db = CmaDataModel.getInstance().openDB();
        String[] whereArgs = new String[] { String.valueOf(mRowID) };
        // delete assets tied to this order
        db.delete("tbl_assets", "order_id=?", whereArgs);
        // delete messages tied to this order
        db.delete("tbl_messages", "order_id=?", whereArgs);
        // delete the order row itself
        db.delete("tbl_orders", "_id=?", whereArgs);
        // After this, delete() returns at once because mRowID is 0.
        mRowID = 0; // make sure we can't delete the order row again with a dangling row ID
        mValues.clear(); // and don't allow saving with stale values
    }
}

/*
 * Maps one row of tbl_assets onto the shared Model fields. The constructor sets the table and REST
 * entity name that the inherited load and save methods use. init copies every column of the found
 * row into mValues, where getData and setData read and write the byte blob under the "data" key.
 * The static cleanup runs on its own and deletes asset rows whose order_id matches no order,
 * keeping internal ones.
 */
package digital.mivalia.cmahelper.models;

import android.database.Cursor;
import android.database.DatabaseUtils;

import digital.mivalia.cmahelper.CmaDataModel;
import digital.mivalia.cmahelper.ItemNotFoundException;

public class Asset extends Model {
    public static final String REST_ENTITY_NAME = "ASSET";
    private static final String TAG = "Asset";
    /**
     * Asset type value that cleanup spares even when the asset has no order.
     */
    public static final int TYPE_INTERNAL = 4;

    public Asset() {
        mRestEntityName = REST_ENTITY_NAME;
        mTableName = "tbl_assets";
    }

    @Override
    public void init(long rowId) throws ItemNotFoundException {
        // Overrides Model.init(long) and puts the id straight into the SQL text; this works
        // because a long can only render as digits and a minus sign.
        Cursor cursor = CmaDataModel.getInstance().openDB().rawQuery("SELECT * FROM " + mTableName + " WHERE _id = " + rowId, null);
        try {
            if (cursor.moveToFirst())
                init(cursor);
            else
                throw new ItemNotFoundException("asset ID not found");
        }
        finally {
            cursor.close();
        }
    }

    @Override
    public void init(Cursor c) throws IllegalArgumentException {
        if (c == null)
            throw new IllegalArgumentException();
        // The cursor must already be on a row and must include an "_id" column.
        mRowID = c.getLong(c.getColumnIndex("_id"));
        // Copies every column of the current row into mValues, so later save calls write back all
        // of them.
        DatabaseUtils.cursorRowToContentValues(c, mValues);
    }

    public static void cleanup() {
        // removes stale assets that are not connected to an order
        CmaDataModel.getInstance().openDB().delete(
            "tbl_assets",
            "not exists (select 1 from tbl_orders where tbl_orders._id=order_id) and type <> " + TYPE_INTERNAL, // exclude internal assets
            null
        );
    }

    public void setData(byte[] data) {
        mValues.put("data", data);
    }

    public byte[] getData() {
        return mValues.getAsByteArray("data");
    }
}

/*
 * SQLiteOpenHelper for the file CMA-DB at schema version 5, exposing the table and column names
 * other classes use in queries. Its create, upgrade and downgrade hooks do nothing, so an existing
 * file is opened as it is.
 */
package digital.mivalia.cmahelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CmaDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "CMA-DB";
    private static final int DB_VERSION = 5;

    public static final String TABLE_ASSETS = "tbl_assets";
    public static final String TABLE_MESSAGES = "tbl_messages";
    public static final String TABLE_ORDERS = "tbl_orders";
    public static final String COL_ID = "_id";
    public static final String COL_TYPE = "type";
    public static final String COL_UUID = "uuid";
    public static final String COL_DATA = "data";
    public static final String COL_ORDER_ID = "order_id";

    public CmaDatabase(Context c) {
        super(c, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Overriding this keeps SQLiteOpenHelper's default, which throws, from refusing a file with a
     * higher version.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

/*
 * Builds a database in the shape that the plugin migrates, with encrypted assets from the
 * CryptData helpers. It then starts the app through Page and checks what the start and the
 * plugin's calls do to that database. The database is created before the Page, so the start
 * already finds it. The test keeps its own connection to read the rows the plugin changed.
 */
package digital.mivalia.cmahelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import de.fenravik.fenravik.Page;
import digital.mivalia.cmahelper.models.Asset;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static de.fenravik.fenravik.data.CryptData.keyAsset;
import static de.fenravik.fenravik.data.CryptData.passwordAsset;
import static de.fenravik.fenravik.data.CryptData.random;
import static de.fenravik.fenravik.data.CryptData.tamperedPasswordAsset;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CmaHelperTest {
    private static final String PASSWORD = "geheim-123";
    private static final String CRYPT_UUID = "198f2a9392f048d3bab4b4b482bbc261";
    /**
     * One random 32-byte data key shared by every test in this class; each test builds its assets
     * with it.
     */
    private static final byte[] KEY = random(32);
    private static final byte[] PLAIN = "Rezept: Ibuprofen 400".getBytes(StandardCharsets.UTF_8);

    private Context context;

    /** The data model lives as long as the process; each test is a new one. */
    @Before
    public void newProcess() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Nulls these four static fields of CmaDataModel by reflection; if one is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails here.
        for (String name : new String[] {"mInstance", "mDB", "crypt_pw", "crypt_key"}) {
            Field field = CmaDataModel.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The old app's database: orders 0 and 1, an asset of each, one of no order, an internal one. */
    private SQLiteDatabase oldDatabase(byte[] passwordAsset) throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("CMA-DB"), null);
        db.execSQL("create table tbl_orders (_id integer primary key, uuid text)");
        db.execSQL("create table tbl_assets (_id integer primary key, type integer, uuid text, data blob, order_id integer)");
        db.execSQL("create table tbl_messages (_id integer primary key, order_id integer)");
        db.setVersion(5);
        db.execSQL("insert into tbl_orders (_id, uuid) values (0, 'o0'), (1, 'o1')");
        db.execSQL("insert into tbl_messages (order_id) values (0), (1)");
        insertAsset(db, "of-order-0", 1, 0L, keyAsset(KEY, PLAIN));
        insertAsset(db, "of-order-1", 1, 1L, keyAsset(KEY, PLAIN));
        // Order 7 does not exist, so this asset belongs to no order.
        insertAsset(db, "of-no-order", 1, 7L, keyAsset(KEY, PLAIN));
        // Internal assets carry a null order id and unencrypted bytes.
        insertAsset(db, "internal", Asset.TYPE_INTERNAL, null, new byte[] {4});
        if (passwordAsset != null) {
            // The password asset is stored as an internal asset under CRYPT_UUID; passing null
            // leaves it out.
            insertAsset(db, CRYPT_UUID, Asset.TYPE_INTERNAL, null, passwordAsset);
        }
        return db;
    }

    private static void insertAsset(SQLiteDatabase db, String uuid, int type, Long orderId, byte[] data) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("type", type);
        // A null Long stores SQL NULL in order_id.
        values.put("order_id", orderId);
        values.put("data", data);
        db.insert("tbl_assets", null, values);
    }

    private static List<String> column(SQLiteDatabase db, String sql) {
        List<String> values = new ArrayList<>();
        try (Cursor cursor = db.rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                // Reads the first column of each row as a string, so integer ids come back as "1".
                values.add(cursor.getString(0));
            }
        }
        return values;
    }

    private static byte[] assetData(SQLiteDatabase db, String uuid) {
        try (Cursor cursor = db.rawQuery("select data from tbl_assets where uuid = ?", new String[] {uuid})) {
            // Null when no row has this uuid or when its data is null.
            return cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }

    @Test
    public void startPurgesOrderZeroAndAssetsOfNoOrderButKeepsInternalOnes() throws Exception {
        SQLiteDatabase db = oldDatabase(passwordAsset(PASSWORD, KEY));
        // Creating the Page starts the app, and that start runs the purge on the database built
        // above.
        new Page();
        assertEquals(List.of("1"), column(db, "select _id from tbl_orders"));
        assertEquals(List.of("1"), column(db, "select order_id from tbl_messages"));
        // Order 0 goes together with its message and its asset, and the asset of the missing order
        // 7 goes too. Internal assets stay even though their order id is null.
        assertEquals(List.of("of-order-1", "internal", CRYPT_UUID), column(db, "select uuid from tbl_assets order by _id"));
    }

    @Test
    public void hasPasswordTellsWhetherThePasswordAssetIsStored() throws Exception {
        oldDatabase(passwordAsset(PASSWORD, KEY));
        // The plugin answers the boolean as the string "true".
        assertEquals("true", new Page().call("CmaHelperPlugin", "hasPassword", "[]").message);
    }

    @Test
    public void decryptDatabaseRefusesAWrongPasswordAndDecryptsWithTheRightOne() throws Exception {
        SQLiteDatabase db = oldDatabase(passwordAsset(PASSWORD, KEY));
        Page page = new Page();
        byte[] encrypted = assetData(db, "of-order-1");

        Page.Answer answer = page.call("CmaHelperPlugin", "decryptDatabase", "[{\"password\":\"falsch\"}]");
        assertEquals(PluginResult.Status.ERROR, answer.status);
        assertEquals("badPassword", answer.message);
        // A wrong password changes nothing, and the asset keeps its encrypted bytes.
        assertArrayEquals(encrypted, assetData(db, "of-order-1"));
        // With no arguments at all, the answer is also badPassword.
        assertEquals("badPassword", page.call("CmaHelperPlugin", "decryptDatabase", "[]").message);

        answer = page.call("CmaHelperPlugin", "decryptDatabase", "[{\"password\":\"" + PASSWORD + "\"}]");
        assertEquals(PluginResult.Status.OK, answer.status);
        assertEquals("success", answer.message);
        assertArrayEquals(PLAIN, assetData(db, "of-order-1"));
        assertArrayEquals(new byte[] {4}, assetData(db, "internal"));
        // After decryption each order's asset holds its plain bytes, the internal one is untouched
        // and the password asset is gone. Because of that, hasPassword then reads false and a
        // second decryption answers noPassword.
        assertNull(assetData(db, CRYPT_UUID));
        assertEquals("false", page.call("CmaHelperPlugin", "hasPassword", "[]").message);
        assertEquals("noPassword", page.call("CmaHelperPlugin", "decryptDatabase", "[{\"password\":\"" + PASSWORD + "\"}]").message);
    }

    @Test
    public void decryptDatabaseRefusesTheRightPasswordWhenTheHmacDoesNotMatch() throws Exception {
        SQLiteDatabase db = oldDatabase(tamperedPasswordAsset(PASSWORD, KEY));
        Page page = new Page();
        // The HMAC check fails, so even the right password is refused and the password asset
        // stays.
        assertEquals("badPassword", page.call("CmaHelperPlugin", "decryptDatabase", "[{\"password\":\"" + PASSWORD + "\"}]").message);
        assertEquals("true", page.call("CmaHelperPlugin", "hasPassword", "[]").message);
    }

    @Test
    public void decryptDatabaseRollsBackWhenAnAssetDoesNotDecrypt() throws Exception {
        SQLiteDatabase db = oldDatabase(passwordAsset(PASSWORD, KEY));
        // Three bytes that form no serialized blob, in an asset of order 1, so decrypting this
        // asset fails.
        insertAsset(db, "unreadable", 1, 1L, new byte[] {1, 2, 3});
        Page page = new Page();
        byte[] encrypted = assetData(db, "of-order-1");

        Page.Answer answer = page.call("CmaHelperPlugin", "decryptDatabase", "[{\"password\":\"" + PASSWORD + "\"}]");
        assertEquals(PluginResult.Status.ERROR, answer.status);
        assertEquals("error", answer.message);
        db.execSQL("update tbl_assets set type = 1 where uuid = 'unreadable'");
        assertArrayEquals(encrypted, assetData(db, "of-order-1"));
        // The failure undoes the whole decryption: the readable asset keeps its encrypted bytes
        // and the password asset is still there.
        assertEquals("true", page.call("CmaHelperPlugin", "hasPassword", "[]").message);
    }

    /** A serializable class that the old app never stored: it notes whether it was read. */
    static class Foreign implements Serializable {
        static boolean read;

        private void readObject(ObjectInputStream in) {
            // Java calls this private hook during deserialization, so read becomes true only if a
            // Foreign is deserialized.
            read = true;
        }
    }

    @Test
    public void decryptDatabaseReadsNoClassThatTheOldAppNeverStored() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(new Foreign());
        }
        // The serialized Foreign takes the password asset's place.
        oldDatabase(bytes.toByteArray());
        assertEquals("badPassword", new Page().call("CmaHelperPlugin", "decryptDatabase", "[{\"password\":\"" + PASSWORD + "\"}]").message);
        // The plugin answers badPassword without ever deserializing the Foreign object.
        assertFalse(Foreign.read);
    }

    @Test
    public void aKeyOfAnotherLengthDecryptsNothing() throws Exception {
        // This test creates no Page, and the static appID is set directly to the app's package.
        CmaHelperPlugin.appID = "de.fenravik.fenravik";
        // CryptData here is the plugin's own class in this package; the static imports bring in
        // only the test helper's methods, not its class name.
        assertArrayEquals(PLAIN, new CryptData(keyAsset(KEY, PLAIN)).decryptWithKey(KEY).data);
        byte[] aes128 = random(16);
        // A blob built and read with a 16-byte key yields null, while the 32-byte KEY gives back
        // PLAIN.
        assertNull(new CryptData(keyAsset(aes128, PLAIN)).decryptWithKey(aes128));
    }

    @Test
    public void migrateUuidCopiesTheOldUuidToNativeStorage() throws Exception {
        Page page = new Page();
        // With no old uuid stored, the answer is an empty string.
        assertEquals("", page.call("CmaHelperPlugin", "migrateUUID", "[]").message);

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_app_uuid", "3f2c-uuid").commit();
        assertEquals("3f2c-uuid", page.call("CmaHelperPlugin", "migrateUUID", "[]").message);
        // The uuid is read from the default shared preferences and copied into the NativeStorage
        // preferences under app-uuid.
        assertEquals("3f2c-uuid", context.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).getString("app-uuid", null));
    }
}

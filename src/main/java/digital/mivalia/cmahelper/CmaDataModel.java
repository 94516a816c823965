/*
 * Process-wide singleton holding the application context, one lazily built database helper, and
 * the password state used to read stored asset data. initialize must run before getDB, since the
 * helper is built from the saved context. A password is kept as an Asset under a fixed uuid:
 * enterPassword unlocks its key into static fields, decrypt uses that key, and removePassword
 * decrypts each non-internal asset in one transaction before deleting the password asset.
 */
package digital.mivalia.cmahelper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import digital.mivalia.cmahelper.models.Asset;
import digital.mivalia.cmahelper.models.Order;

public class CmaDataModel {
    private static final String TAG = "CmaDataModel";
    /**
     * Uuid under which the password-protected key blob is stored as an Asset; whether that asset
     * exists decides haveAppPassword.
     */
    private static final String CRYPT_UUID = "198f2a9392f048d3bab4b4b482bbc261";

    private Context mContext = null;
    private static CmaDatabase mDB = null;
    private static CmaDataModel mInstance = null;
    /**
     * Set together by enterPassword and cleared together on failure or after removePassword; code
     * treats both being non-null as unlocked.
     */
    private static String crypt_pw = null;
    private static byte[] crypt_key = null;

    private CmaDataModel() {
    }

    public static synchronized CmaDataModel getInstance() {
        if (mInstance == null)
            mInstance = new CmaDataModel();
        return mInstance;
    }

    /**
     * The order with id 0 is loaded and purged if it exists (ItemNotFoundException means there is
     * none), then Asset.cleanup runs.
     */
    public void initialize(Context c) {
        mContext = c.getApplicationContext();

        //clean up old stuff
        Order order = new Order();
        try {
            order.init(0L);
            order.purge();
        }
        catch (ItemNotFoundException e) {}
        Asset.cleanup();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Synchronized so concurrent threads share one helper; mContext is null here unless initialize
     * ran first.
     */
    public synchronized CmaDatabase getDB() {
        if (mDB == null)
            mDB = new CmaDatabase(mContext);
        return mDB;
    }

    public void beginTrans() {
        Log.i(TAG, "beginTrans");
        SQLiteDatabase db = openDB();
        db.beginTransaction();
    }

    /**
     * Marking the transaction successful before ending it is what makes the changes stick;
     * rollback ends it without the mark, so they are discarded.
     */
    public void commit() {
        Log.i(TAG, "commit");
        SQLiteDatabase db = openDB();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void rollback() {
        Log.i(TAG, "rollback");
        SQLiteDatabase db = openDB();
        db.endTransaction();
    }

    public SQLiteDatabase openDB() {
        return getDB().getWritableDatabase();
    }

    /**
     * True when a key is already unlocked in memory, or when the password asset exists (init
     * throws otherwise, caught below), so true does not mean the key is available.
     */
    public boolean haveAppPassword() {
        //password already entered?
        if (crypt_pw != null && crypt_key != null)
            return true;
        //password asset stored?
        try {
            Asset passwordAsset = new Asset();
            passwordAsset.init(CRYPT_UUID);
            return true;
        }
        catch (Exception e) {}
        return false;
    }

    /**
     * Any failure, whether a missing asset, a wrong password giving null or an exception, clears
     * both fields so no earlier key stays in use.
     */
    public boolean enterPassword(String pw) {
        try {
            Asset passwordAsset = new Asset();
            passwordAsset.init(CRYPT_UUID);
            CryptData crypt = new CryptData(passwordAsset.getData());
            CryptData keyData = crypt.decryptWithPassword(pw);
            if (keyData != null) {
                crypt_pw = pw;
                crypt_key = keyData.data;
                return true;
            }
        }
        catch (Exception e) {}
        crypt_pw = null;
        crypt_key = null;
        return false;
    }

    /**
     * Does nothing and returns false unless unlocked; assets are decrypted, the password asset
     * deleted and the commit made inside one transaction, so an exception undoes all of it.
     */
    public boolean removePassword() {
        boolean result = false;
        try {
            Asset passwordAsset = new Asset();
            passwordAsset.init(CRYPT_UUID);
            if (crypt_pw != null && crypt_key != null) {
                //decrypt all asset data
                beginTrans();
                if (decryptAllAssets(crypt_key)) { //decrypt assets with saved key
                    passwordAsset.delete(openDB()); //success
                    commit();
                    crypt_pw = null;
                    crypt_key = null;
                    result = true;
                }
                else
                    rollback(); //failed
            }
        }
        catch (Exception e) {
            // Checked so rollback only ends a transaction this method began; a missing password
            // asset throws before beginTrans.
            if (openDB().inTransaction())
                rollback(); //failed
        }
        return result;
    }

    /**
     * Returns val unchanged when no password asset exists, the plaintext when unlocked, and null
     * when a password exists but has not been entered.
     */
    public byte[] decrypt(byte[] val) {
        byte[] result = val;

        if (haveAppPassword()) {
            //password entered
            if (crypt_key != null) {
                CryptData crypt = new CryptData(val);
                CryptData decr = crypt.decryptWithKey(crypt_key);
                result = decr.data;
            }
            //password not entered
            else
                result = null;
        }
        return result;
    }

    /**
     * Each non-internal asset's data is replaced in place by its key-decrypted plaintext; the
     * caller's transaction wraps these saves.
     */
    private boolean decryptAllAssets(byte[] key) {
        SQLiteDatabase db = openDB();
        // Internal assets are left as they are.
        Cursor cur = db.rawQuery("select * from " + CmaDatabase.TABLE_ASSETS + " where type <> " + Asset.TYPE_INTERNAL, null);
        try {
            if (cur.moveToFirst()) {
                do {
                    Asset asset = new Asset();
                    asset.init(cur);
                    CryptData global_data = new CryptData(asset.getData());
                    asset.setData(global_data.decryptWithKey(key).data);
                    asset.save();
                }
                while (cur.moveToNext());
            }
        }
        finally {
            cur.close();
        }
        return true;
    }
}

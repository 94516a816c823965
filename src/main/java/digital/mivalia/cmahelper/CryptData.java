/*
 * Decrypts a byte buffer held in two serialized formats. A password blob (CP_DATA) derives
 * separate HMAC and AES keys with PBKDF2 from two salts, checks an HMAC-SHA256 over salts, IV and
 * ciphertext, then decrypts with AES-CBC. A key blob (CK_DATA) holds just an IV and ciphertext for
 * a raw 32-byte key. Both methods return a new CryptData with the plaintext, or null on any
 * failure.
 */
package digital.mivalia.cmahelper;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptData {
    static final String TAG = "CryptData";
    static final int PBKDF2_ITER = 2500;
    static final int BLOCK_SIZE = 16;
    static final int KEY_SIZE = 32;
    static final int SALT_SIZE = KEY_SIZE;
    static final int IV_SIZE = BLOCK_SIZE;
    static final int HMAC_SIZE = KEY_SIZE;

    public byte[] data = null;

	/**
	 * Reads through CustomCryptDataInputStream so only the expected nested classes and byte arrays
	 * are accepted.
	 */
	static public Object deserialize(byte[] in) throws Exception {
        ByteArrayInputStream bufferIn = new ByteArrayInputStream(in);
        ObjectInputStream objIn = new CustomCryptDataInputStream(bufferIn);  // ObjectInputStream implicitly declares that it throws an IOException!

        return objIn.readObject();
	}

    public CryptData (int size) {
        data = new byte[size];
    }

    public CryptData (byte[] d) {
        data = d;
    }

    /**
     * Default serialization matches fields by name, so these names and nesting must match the
     * stored blobs.
     */
    private static class CP_DATA implements Serializable {
        private static class Header implements Serializable {
            byte[] hmac;
        }
        private static class Body implements Serializable {
            byte[] hmac_salt;
            byte[] aes_salt;
            byte[] aes_iv;
            byte[] data;
        }
        Header hdr;
        Body body;

        CP_DATA() {
            hdr = new Header();
            body = new Body();
        }
    }

    CryptData decryptWithPassword (String pw) {
        try {
            CP_DATA d = (CP_DATA)deserialize(data);
            SecretKeyFactory keyFact = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // KEY_SIZE * 8 gives 256-bit keys from 2500 iterations; distinct salts make the two
            // keys independent.
            PBEKeySpec Hmac_KeySpec = new PBEKeySpec(pw.toCharArray(), d.body.hmac_salt, PBKDF2_ITER, KEY_SIZE * 8);
            PBEKeySpec Aes_KeySpec = new PBEKeySpec(pw.toCharArray(), d.body.aes_salt, PBKDF2_ITER, KEY_SIZE * 8);
            SecretKeySpec hmac_key = new SecretKeySpec(keyFact.generateSecret(Hmac_KeySpec).getEncoded(), "AES");
            SecretKeySpec aes_key = new SecretKeySpec(keyFact.generateSecret(Aes_KeySpec).getEncoded(), "AES");
            //calculate hmac
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(hmac_key);
            // The update order of hmac salt, aes salt, IV and data must match how the stored tag
            // was computed, or every password fails.
            hmac.update(d.body.hmac_salt);
            hmac.update(d.body.aes_salt);
            hmac.update(d.body.aes_iv);
            hmac.update(d.body.data);
            byte[] expected_hash = hmac.doFinal();
            //compare
            MessageDigest sha = MessageDigest.getInstance("SHA256");
            // Both tags are hashed before comparing; equal digests stand for equal tags.
            byte[] hdr = sha.digest(d.hdr.hmac);
            byte[] calc = sha.digest(expected_hash);
            // A wrong password yields a different HMAC key and a mismatch, which returns null
            // without attempting decryption.
            if (Arrays.equals(hdr, calc)) {
                //decrypt
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, aes_key, new IvParameterSpec(d.body.aes_iv));
                byte[] dec = cipher.doFinal(d.body.data);
                return new CryptData(dec);
            }
        }
        catch (Exception e) {
            Log.w(TAG, "decryptWithPassword() exception:", e);
        }
        return null;
    }

    private static class CK_DATA implements Serializable {
        byte[] aes_iv;
        byte[] data;
    }

    public CryptData decryptWithKey(byte[] key) {
        // Keys other than 32 bytes are rejected with null before the blob is parsed.
        if (key.length != KEY_SIZE)
            return null;
        try {
            CK_DATA a = (CK_DATA) deserialize(data);
            //decrypt
            SecretKeySpec aes_key = new SecretKeySpec(key, "AES");
            Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
            c.init(Cipher.DECRYPT_MODE, aes_key, new IvParameterSpec(a.aes_iv));
            byte[] dec = c.doFinal(a.data);
            return new CryptData(dec);
        }
        catch (Exception e) {
            Log.w(TAG, "decryptWithKey() exception:", e);
        }
        return null;
    }
}

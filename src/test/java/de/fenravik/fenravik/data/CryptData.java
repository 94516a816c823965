/*
 * Builds encrypted, Java-serialized blobs for test databases. A password blob holds a data key
 * encrypted with AES under a key derived from the password and one salt. It also holds an
 * HMAC-SHA256 over its salts, IV and cipher text, keyed from the password and a second salt. A key
 * blob holds any bytes encrypted with that data key under a fresh IV.
 */
package de.fenravik.fenravik.data;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The old app's encrypted blobs, under the old app's class names, for the tests' databases: the
 * password asset holds the data key encrypted with the password, every other asset its data
 * encrypted with that key.
 */
public class CryptData {
    /**
     * Java serialization writes these class and field names into the stream, so renaming a nested
     * class or a field changes the bytes a reader receives.
     */
    static class CP_DATA implements Serializable {
        static class Header implements Serializable {
            byte[] hmac;
        }

        static class Body implements Serializable {
            byte[] hmac_salt;
            byte[] aes_salt;
            byte[] aes_iv;
            byte[] data;
        }

        Header hdr = new Header();
        Body body = new Body();
    }

    static class CK_DATA implements Serializable {
        byte[] aes_iv;
        byte[] data;
    }

    public static byte[] passwordAsset(String password, byte[] key) throws Exception {
        return serialize(passwordBlob(password, key));
    }

    /** A password asset whose HMAC does not match its body. */
    public static byte[] tamperedPasswordAsset(String password, byte[] key) throws Exception {
        CP_DATA blob = passwordBlob(password, key);
        // Flips only the lowest bit of the first HMAC byte and leaves the body as built.
        blob.hdr.hmac[0] ^= 1;
        return serialize(blob);
    }

    private static CP_DATA passwordBlob(String password, byte[] key) throws Exception {
        CP_DATA blob = new CP_DATA();
        blob.body.hmac_salt = random(32);
        blob.body.aes_salt = random(32);
        blob.body.aes_iv = random(16);
        // Each blob gets fresh salts and a fresh IV, so two calls with the same password and key
        // give different bytes.
        blob.body.data = encrypt(derive(password, blob.body.aes_salt), blob.body.aes_iv, key);
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(derive(password, blob.body.hmac_salt), "HmacSHA256"));
        // The HMAC covers hmac_salt, aes_salt, aes_iv and then data, in that order, and a check
        // must feed them in the same order.
        hmac.update(blob.body.hmac_salt);
        hmac.update(blob.body.aes_salt);
        hmac.update(blob.body.aes_iv);
        blob.hdr.hmac = hmac.doFinal(blob.body.data);
        return blob;
    }

    public static byte[] keyAsset(byte[] key, byte[] plain) throws Exception {
        CK_DATA blob = new CK_DATA();
        blob.aes_iv = random(16);
        blob.data = encrypt(key, blob.aes_iv, plain);
        return serialize(blob);
    }

    private static byte[] derive(String password, byte[] salt) throws Exception {
        // PBKDF2 with HMAC-SHA1 over 2500 iterations yields 256 bits, a 32-byte AES-256 key.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 2500, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }

    private static byte[] encrypt(byte[] key, byte[] iv, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // PKCS5 padding rounds up to whole 16-byte blocks: a 21-byte plain text becomes 32 bytes,
        // and a 32-byte key becomes 48.
        return cipher.doFinal(plain);
    }

    public static byte[] random(int size) {
        byte[] bytes = new byte[size];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static byte[] serialize(Object blob) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(blob);
        }
        return bytes.toByteArray();
    }
}

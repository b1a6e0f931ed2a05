/*
 * Decrypts a rights file kept in app-private storage and rebuilds a RightsData from it. Each file
 * holds a 16-byte IV followed by AES/CBC ciphertext of an object stream. readRights calls
 * deriveKey for every read. The key depends only on the device's android_id and the package name,
 * so the same install always yields the same key. The constructor keeps the application context
 * rather than the caller's, and both methods use it.
 */
package app.rights;

import android.content.Context;
import android.provider.Settings;

import org.joda.time.Period;
import org.joda.time.DateTime;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class RightsStore {
    /**
     * The id is URL-encoded so that any string is a legal file name; for example "a/b" opens
     * "a%2Fb.rights". A missing file surfaces as the IOException thrown by openFileInput.
     */
    public final RightsData readRights(String id) throws IOException {
        Context context = this.context;
        String name;
        try {
            name = URLEncoder.encode(id, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this branch only converts a
            // checked exception.
            throw new IllegalArgumentException(e);
        }
        FileInputStream fileInputStream = context.openFileInput(name + ".rights");
        Cipher cipher;
        try {
            // the file starts with the 16-byte IV
            byte[] iv = new byte[16];
            fileInputStream.read(iv);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // Mode 2 is Cipher.DECRYPT_MODE. The SHA-256 digest gives a 32-byte key, so this is
            // AES-256.
            cipher.init(2, new SecretKeySpec(deriveKey(), "AES"), ivParameterSpec);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
        // Values must be read in exactly the order they were written: a byte array, an int, three
        // longs and a String.
        ObjectInputStream objectInputStream = new ObjectInputStream(new CipherInputStream(fileInputStream, cipher));
        RightsData data = new RightsData();
        try {
            // the stored hash is read but not kept
            byte[] hash = (byte[]) objectInputStream.readObject();
            int counter = objectInputStream.readInt();
            // A stored -1 means "absent" and becomes null. The same rule holds for both times, but
            // serverTime has no such sentinel.
            data.counter = counter != -1 ? Integer.valueOf(counter) : null;
            long startMillis = objectInputStream.readLong();
            data.startTime = startMillis != -1L ? new DateTime(startMillis) : null;
            long endMillis = objectInputStream.readLong();
            data.endTime = endMillis != -1L ? new DateTime(endMillis) : null;
            data.serverTime = new DateTime(objectInputStream.readLong());
            String s = (String) objectInputStream.readObject();
            // The period string is parsed as ISO-8601, for example "PT1H". Null leaves clockValue
            // unset.
            data.clockValue = s != null ? new Period(s) : null;
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        // Closing the object stream also closes the cipher stream and the file beneath it.
        objectInputStream.close();
        return data;
    }

    public RightsStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The key is SHA-256 of the android_id, with each byte then XORed against the top byte of a
     * sequence seeded from a package-name checksum. A different android_id or package gives a
     * different key.
     */
    public final byte[] deriveKey() {
        byte[] raw;
        String androidId = android.provider.Settings.Secure.getString(this.context.getContentResolver(), "android_id");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            raw = digest.digest(androidId.getBytes());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        String packageName = this.context.getApplicationContext().getPackageName();
        int checksum = 0;
        for (int i = 0; i < packageName.length(); i++) {
            // rotate the checksum by 8 bits and add the low byte of the previous checksum plus the current character, masked to 8 bits
            checksum = Integer.rotateLeft(checksum, 8) + ((checksum & 0xff) + (packageName.charAt(i) & 0xff) & 0xff);
        }
        int seed = checksum;
        // scramble the digest with a linear congruential sequence seeded by the checksum
        for (int i = 0; i < raw.length; ++i) {
            // The int arithmetic wraps modulo 2^32, which keeps the sequence the same on every
            // run.
            seed *= 5437771;
            seed += 0x17;
            // seed >> 24 takes the top eight bits of the current seed.
            raw[i] ^= (byte) (seed >> 24);
        }
        return raw;
    }

    public Context context;
    public static final Object lock = new Object();

    /**
     * A null field means the file marked that value absent. readRights always sets serverTime.
     */
    public static final class RightsData {
        public Integer counter;
        public DateTime startTime;
        public DateTime endTime;
        public DateTime serverTime;
        public Period clockValue;
    }
}

package com.welletro.pocketcloudfree.secure;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible AES encryption of the secrets the app stores: connection and gateway passwords
 * (SessionInfo, DBManager, MigrationUtil) with a key that is the same on every install, and,
 * through getObfuscatorInstance, the values of the settings store with a key bound to this
 * package on this device.
 */
public final class Crypto {

    /** Salt of every key derived here; the market licence obfuscator is built with it too. */
    public static final byte[] SALT = {
        -9, -92, 27, -8, 21, 60, -83, 67, 127, -4, -60, 109, -92, -20, -109, 33, -84, -41, -48, -24
    };

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String KEY_FACTORY = "PBKDF2WithHmacSHA1";
    private static final byte[] IV = {
        119, 96, 65, -76, -46, -37, -50, 52, -59, -76, -3, -93, 127, -51, 64, 35
    };
    private static final String PASSWORD_SECRET = "com.welletro.pocketcloud.passwords";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static Crypto passwords;
    private static Crypto obfuscator;

    private final SecretKey key;

    private Crypto(String secret) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_FACTORY);
        PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), SALT, 1024, 256);
        key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
    }

    /**
     * Encrypts a password for storage. Null and "" are returned as they are; null is also
     * returned when encryption fails.
     */
    public static String encrypt(String plain) {
        Crypto c = passwords();
        return c == null ? null : c.obfuscate(plain);
    }

    /**
     * Restores a password stored by encrypt. Null and "" are returned as they are; a value that
     * does not decrypt gives null.
     */
    public static String decrypt(String stored) {
        Crypto c = passwords();
        return c == null ? null : c.unobfuscate(stored);
    }

    /**
     * The obfuscator of the settings store, keyed by this package and the device's ANDROID_ID.
     * Built on the first call; later calls return the same instance.
     */
    public static synchronized Crypto getObfuscatorInstance(Context context) {
        if (obfuscator == null) {
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                obfuscator = new Crypto(context.getPackageName() + deviceId);
            } catch (Exception e) {
                LogWrapper.e("Failed to set up the settings obfuscator.", e);
            }
        }
        return obfuscator;
    }

    private static synchronized Crypto passwords() {
        if (passwords == null) {
            try {
                passwords = new Crypto(PASSWORD_SECRET);
            } catch (Exception e) {
                LogWrapper.e("Failed to set up password encryption.", e);
            }
        }
        return passwords;
    }

    String obfuscate(String plain) {
        if (plain == null || plain.length() == 0) {
            return plain;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(UTF8)), Base64.NO_WRAP);
        } catch (Exception e) {
            LogWrapper.e("Encryption failed.", e);
            return null;
        }
    }

    String unobfuscate(String stored) {
        if (stored == null || stored.length() == 0) {
            return stored;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
            return new String(cipher.doFinal(Base64.decode(stored, Base64.NO_WRAP)), UTF8);
        } catch (Exception e) {
            LogWrapper.e("Decryption failed.");
            return null;
        }
    }
}

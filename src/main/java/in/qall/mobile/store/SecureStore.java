/*
 * Keeps string values encrypted in a private SharedPreferences file, using one AES-GCM key held in
 * the Android Keystore under a fixed alias. put encrypts a value and stores IV plus ciphertext as
 * Base64. get reverses this and drops any entry it cannot decrypt. sdkDatabaseKey builds on both
 * to keep one random key that survives restarts.
 */
package in.qall.mobile.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.Pair;
import kotlin.collections.ArraysKt;

public final class SecureStore {
    private static final String TAG = "QallSecureStore";
    private static final String PREFS = "qall_secure";
    private static final String KEY_ALIAS = "qall.secure-store.v1";
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int TAG_BITS = 128;
    private static final int IV_BYTES = 12;

    public static final String DATA_TOKEN = "qall_data_token";
    public static final String ACCOUNTS = "qall_accounts";
    public static final String SIGNATURE = "linkus_signature";
    public static final String SDK_DB_KEY = "sdk_db_key";

    public static final SecureStore INSTANCE = new SecureStore();

    private SecureStore() {
    }

    private SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that, within this process, two first callers cannot each generate a key
     * under the alias. The keystore is loaded on every call. An existing key is reused; otherwise
     * a 256-bit AES key for GCM without padding is created inside the keystore.
     */
    private synchronized SecretKey secretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        Key existing = ks.getKey(KEY_ALIAS, null);
        if (existing instanceof SecretKey) return (SecretKey) existing;
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        kg.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    public final String get(Context ctx, String key) {
        String b64 = prefs(ctx).getString(key, null);
        if (b64 == null) return null;
        try {
            byte[] blob = Base64.decode(b64, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The blob begins with the 12-byte IV written by put. The rest is ciphertext followed
            // by the 128-bit tag, which doFinal checks.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(TAG_BITS, blob, 0, IV_BYTES));
            byte[] plain = cipher.doFinal(blob, IV_BYTES, blob.length - IV_BYTES);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "could not decrypt " + key + " (" + e.getClass().getSimpleName() + "); dropping it");
            prefs(ctx).edit().remove(key).apply();
            return null;
        }
    }

    public final void put(Context ctx, String key, String value) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        if (value == null) {
            editor.remove(key).apply();
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the cipher picks one; get assumes it is IV_BYTES long.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey());
            byte[] iv = cipher.getIV();
            byte[] cipherText = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Stores the IV, then the ciphertext. For example, a 3-byte value gives 3 + 16 tag
            // bytes + 12 IV bytes = 31 bytes, which is 44 Base64 characters.
            byte[] combined = Arrays.copyOf(iv, iv.length + cipherText.length);
            System.arraycopy(cipherText, 0, combined, iv.length, cipherText.length);
            editor.putString(key, Base64.encodeToString(combined, Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            Log.e(TAG, "could not encrypt " + key + ": " + e.getClass().getSimpleName());
            editor.remove(key).apply();
        }
    }

    public final Pair<String, Boolean> sdkDatabaseKey(Context ctx) {
        // Returns the stored key paired with false, or a new one paired with true. If decryption
        // fails, get has already dropped the entry, so a fresh key replaces the old one.
        String existing = get(ctx, SDK_DB_KEY);
        if (existing != null) return new Pair<>(existing, false);
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        // The 24 random bytes are joined with no separator.
        String key = ArraysKt.joinToString(bytes, "", "", "", -1, "...", SecureStore::hexByte);
        put(ctx, SDK_DB_KEY, key);
        return new Pair<>(key, true);
    }

    // formats one byte as two lowercase hex digits
    public static CharSequence hexByte(byte b) {
        // For example, 10 gives "0a" and -1 gives "ff", since a negative byte prints as its
        // unsigned value.
        return String.format("%02x", b);
    }
}

/*
 * Stores named strings encrypted in one private SharedPreferences file, all under a single
 * AES-256-GCM key kept in the Android keystore under a fixed alias. setPlainText creates that key
 * on its first call. Until then, getPlainText returns null even for a stored name, because the key
 * lookup fails first. All methods share the same preferences file, and every call opens the
 * keystore afresh rather than caching it.
 */
package com.lorvelix.utils.encryptionModule;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import org.spongycastle.util.encoders.Base64;

/**
 * Keeps named strings in the app's own storage, each encrypted with an AES key that stays in
 * Android's keystore. A stored value is Base64 of IV(12) || ciphertext || tag(16).
 */
public class SecureKeyStoreHelper {
    /**
     * Provider name used both to load the KeyStore and to choose the KeyGenerator, so the key is
     * created in the same store it is later read from.
     */
    private static final String KEY_STORE = "AndroidKeyStore";
    /**
     * One alias shared by every stored name, so all values depend on one key.
     */
    private static final String KEY_ALIAS = "SecureKeyStoreHelper";
    /**
     * Name of the preferences file; each entry maps the caller's name to Base64 text.
     */
    private static final String PREFERENCES = "SecureKeyStore";
    private static final String ALGORITHM = "AES/GCM/NoPadding";
    /**
     * Offset at which getPlainText splits the IV from the ciphertext; it must equal the length of
     * the IV the cipher returns in setPlainText.
     */
    private static final int GCM_IV_LENGTH = 12;
    /**
     * Tag length in bits, that is 16 bytes, which doFinal appends after the ciphertext.
     */
    private static final int GCM_T_LENGTH = 128;

    /**
     * Returns null for a name that was never set or was removed. A stored value that no longer
     * decrypts with the keystore key throws IOException.
     */
    public static String getPlainText(Context context, String name) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException, InvalidKeyException {
        // Reads the entry first; a missing name leads to null without any cipher work.
        String stored = preferences(context).getString(name, null);
        Key key = keyStore().getKey(KEY_ALIAS, null);
        // A missing entry and a missing key are both treated as nothing stored.
        if (stored == null || key == null) {
            return null;
        }
        // For a 5-byte UTF-8 value, the decoded message is 12 + 5 + 16 = 33 bytes. A Base64 error
        // is raised here, outside the try block, so it is not wrapped.
        byte[] message = Base64.decode(stored);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        try {
            // Reads the IV in place from bytes 0 to 11 of the message, without copying.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_T_LENGTH, message, 0, GCM_IV_LENGTH));
            // Decrypts the rest, which is ciphertext plus tag. GCM checks the tag, so any altered
            // byte fails here. For example, 33 bytes gives 21 to decrypt and 5 bytes of plaintext.
            byte[] plain = cipher.doFinal(message, GCM_IV_LENGTH, message.length - GCM_IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // Wraps only crypto failures, so callers get one IOException for an entry that no
            // longer decrypts.
            throw new IOException("Stored value " + name + " does not decrypt", e);
        }
    }

    /**
     * Creates the keystore key on first use, then stores value under name, replacing any earlier one.
     */
    public static void setPlainText(Context context, String name, String value) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException, InvalidKeyException, NoSuchProviderException, InvalidAlgorithmParameterException {
        // Reuses an existing key for every name; only a missing key leads to generation.
        Key key = keyStore().getKey(KEY_ALIAS, null);
        if (key == null) {
            // Generating through the AndroidKeyStore provider also stores the key under KEY_ALIAS,
            // so later keyStore().getKey calls find it.
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
            // Limits the key to GCM without padding, which matches ALGORITHM; a cipher in any
            // other mode would be refused for this key.
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            key = keyGenerator.generateKey();
        }
        // The keystore chooses the IV, as Android requires for its keys.
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] cipherText;
        try {
            // The output is the ciphertext followed by the 16-byte tag.
            cipherText = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            // Wrapped in the same way as in getPlainText, so both directions fail with
            // IOException.
            throw new IOException("Value " + name + " does not encrypt", e);
        }
        // Puts the IV in front so getPlainText can rebuild the GCMParameterSpec. The buffer is
        // sized for a GCM_IV_LENGTH-byte IV, the same length the read side assumes.
        byte[] message = ByteBuffer.allocate(GCM_IV_LENGTH + cipherText.length).put(cipher.getIV()).put(cipherText).array();
        // apply() writes to disk later but updates the in-memory preferences at once, so an
        // immediate getPlainText sees the new value.
        preferences(context).edit().putString(name, Base64.toBase64String(message)).apply();
    }

    /**
     * Deletes only this entry; the keystore key stays, so other names remain readable.
     */
    public static void removeKey(Context context, String name) {
        preferences(context).edit().remove(name).apply();
    }

    private static KeyStore keyStore() throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // The Android keystore is opened with load(null); it has no file or password to pass.
        keyStore.load(null);
        return keyStore;
    }

    private static SharedPreferences preferences(Context context) {
        // MODE_PRIVATE limits the file to this app's user ID.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}

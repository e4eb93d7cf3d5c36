/*
 * Encrypts and decrypts strings with AES-GCM, using the shared key that ArrayHelper holds for the
 * given key type. encrypt emits Base64 of a random 12-byte IV followed by the ciphertext and a
 * 128-bit tag, and decrypt splits that same layout. Both throw NullPointerException unless
 * getCollection returns a collection for that type. Both also need the SC provider, which
 * deriveCollection registers.
 */
package com.lorvelix.utils.encryptionModule;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.util.encoders.Base64;

public class RegexHelper {
    private static final String ALGORITHM = "AES/GCM/NoPadding";
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_T_LENGTH = 128;

    public static String encrypt(String password, String keyName) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(ALGORITHM, "SC");
        SecretKeySpec secretKeySpec = new SecretKeySpec(ArrayHelper.getCollection(keyName).getSharedKey(), "AES");
        byte[] iv = new byte[GCM_IV_LENGTH];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);//gcm specifications says iv must be unique but not secret, which means can be transferred without encryption
        GCMParameterSpec ivSpec = new GCMParameterSpec(GCM_T_LENGTH, iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
        byte[] cipherText = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));

        // For a 5-byte UTF-8 input the message is 12 + 5 + 16 = 33 bytes, which becomes 44 Base64
        // characters.
        ByteBuffer byteBuffer = ByteBuffer.allocate(iv.length + cipherText.length);
        byteBuffer.put(iv);
        byteBuffer.put(cipherText);
        byte[] cipherMessage = byteBuffer.array();
        return new String(Base64.encode(cipherMessage));
    }


    public static String decrypt(String encryptedPassword, String keyName) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance(ALGORITHM, "SC");
        SecretKeySpec secretKeySpec = new SecretKeySpec(ArrayHelper.getCollection(keyName).getSharedKey(), "AES");
        byte[] decrypted = Base64.decode(encryptedPassword);
        // The IV is read from bytes 0 to 11, and the rest, tag included, goes to doFinal. A wrong
        // key or altered data fails tag verification and throws.
        AlgorithmParameterSpec gcmIv = new GCMParameterSpec(GCM_T_LENGTH, decrypted, 0, GCM_IV_LENGTH);
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, gcmIv);
        return new String(cipher.doFinal(decrypted, GCM_IV_LENGTH, decrypted.length - GCM_IV_LENGTH));
    }


}

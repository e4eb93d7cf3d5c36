/*
 * Acts as the server in WebServiceHelper's exchange. The app encrypts with checkRole and exposes
 * its public key through sendMetadata; the test derives the same AES key from a server private
 * scalar and that key, decrypts, and answers through checkReport. Before each test the
 * AndroidKeyStore provider is added and deleteEvent is called, and afterwards the provider is
 * removed. The dara and OTP flavors use bundled server keys, while push needs checkData first with
 * a key made in the test. The cases cover round trips, keys restored after deleteEvent, fresh keys
 * after generateMetadata, and rejection codes.
 */
package com.lorvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;

import androidkeystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.math.ec.ECPoint;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Plays the server: its private keys pair with the public keys in src/main/assets.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceHelperTest {
    /**
     * Server scalar for the dara flavor; serverKey multiplies the app's public point by it.
     */
    private static final BigInteger DARA_SERVER = new BigInteger("04c070bba8d0363199d07014c27daf7e42095362ad306bb048d2278aba43efd0", 16);
    /**
     * The matching scalar for the OTP flavor.
     */
    private static final BigInteger OTP_SERVER = new BigInteger("e163047bbb37353aa8273c1006581483d9bfc7a33b33a1b820f26da5346a13ac", 16);
    /**
     * The curve that the bundled keys and the app's keys must lie on for decodePoint to accept
     * them.
     */
    private static final ECNamedCurveParameterSpec P256 = ECNamedCurveTable.getParameterSpec("secp256r1");

    private ReactBridge bridge;

    @Before
    public void startFromNoKeys() throws Throwable {
        // Added before the bridge starts so WebServiceHelper's keystore calls find a provider
        // named AndroidKeyStore.
        Security.addProvider(new AndroidKeyStoreProvider());
        bridge = new ReactBridge();
        // Robolectric gives each test fresh preferences; deleteEvent must still resolve true here,
        // before any key exists.
        assertEquals(true, call("deleteEvent"));
    }

    @After
    public void removeKeyStore() {
        // Removed so the next test's addProvider takes effect, since adding a provider that is
        // already installed is ignored.
        Security.removeProvider("AndroidKeyStore");
    }

    private Object call(String method, Object... arguments) throws Throwable {
        return bridge.call("WebServiceHelper", method, arguments);
    }

    /** The AES key the server derives: SHA-256 of the ECDH secret's BigInteger.toByteArray(). */
    private static SecretKeySpec serverKey(BigInteger serverPrivate, Object appPublicKey) throws Exception {
        // The app's key arrives as a Base64 compressed point. Multiplying it by the server scalar
        // gives the ECDH shared point, normalized so its affine x can be read.
        ECPoint shared = P256.getCurve().decodePoint(Base64.getDecoder().decode((String) appPublicKey)).multiply(serverPrivate).normalize();
        // toByteArray is two's complement: an x with its top bit set gains a leading zero byte (33
        // bytes), and a small x loses its leading zeros, so the app must hash the same bytes.
        byte[] secret = shared.getAffineXCoord().toBigInteger().toByteArray();
        // SHA-256 yields 32 bytes, which makes an AES-256 key.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES");
    }

    private static String decrypt(SecretKeySpec key, Object message) throws Exception {
        // Same layout as SecureKeyStoreHelper's: a 12-byte IV, then ciphertext followed by a
        // 16-byte tag.
        byte[] bytes = Base64.getDecoder().decode((String) message);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 0, 12));
        // GCM checks the tag here, so a wrong key throws AEADBadTagException instead of returning
        // garbage.
        return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
    }

    private static String encrypt(SecretKeySpec key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is given, so the provider picks a random one, which is read back below.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // IV first, then ciphertext and tag, all in padded Base64, the form checkReport takes.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + cipherText.length).put(cipher.getIV()).put(cipherText).array());
    }

    /** Hands the push server's public key to checkData, as JavaScript does once it fetched it. */
    private BigInteger pushServer() throws Throwable {
        // A random 255-bit scalar, which is always below the order of P-256.
        BigInteger serverPrivate = new BigInteger(255, new SecureRandom());
        // getEncoded(true) gives a 33-byte compressed point, which is 44 Base64 characters.
        String serverPublic = Base64.getEncoder().encodeToString(P256.getG().multiply(serverPrivate).getEncoded(true));
        // Returns the scalar so the caller can derive the shared AES key.
        assertEquals(true, call("checkData", "push", serverPublic));
        return serverPrivate;
    }

    @Test
    public void serverAndAppExchangeMessagesWithTheBundledKeys() throws Throwable {
        // Both bundled flavors run the same round trip, each with its own server scalar.
        for (Object[] flavorAndServer : new Object[][]{{"dara", DARA_SERVER}, {"OTP", OTP_SERVER}}) {
            String flavor = (String) flavorAndServer[0];
            Object cipherText = call("checkRole", "hello", flavor);
            // Base64 of 33 bytes is 44 characters: a 12-byte IV, 5 bytes of hello and a 16-byte
            // tag.
            assertEquals(44, ((String) cipherText).length());
            Object publicKey = call("sendMetadata", flavor);
            // Also 44 characters, the length of a 33-byte compressed point.
            assertEquals(44, ((String) publicKey).length());
            SecretKeySpec key = serverKey((BigInteger) flavorAndServer[1], publicKey);
            assertEquals("hello", decrypt(key, cipherText));
            // The reverse direction: checkReport decrypts a server message with the same derived
            // key and resolves its text.
            assertEquals("from server", call("checkReport", encrypt(key, "from server"), flavor));
        }
    }

    @Test
    public void pushKeysAreStoredAndRestoredAfterDeleteEvent() throws Throwable {
        BigInteger server = pushServer();
        // False because no push keys have been made yet to restore.
        assertEquals(false, call("startProfile", "push"));
        Object cipherText = call("checkRole", "hi", "push");
        Object publicKey = call("sendMetadata", "push");
        SecretKeySpec key = serverKey(server, publicKey);
        assertEquals("hi", decrypt(key, cipherText));

        // After deleteEvent, startProfile resolves true, and the same public key and a working
        // decryption show that the stored keys were restored.
        assertEquals(true, call("deleteEvent"));
        assertEquals(true, call("startProfile", "push"));
        assertEquals(publicKey, call("sendMetadata", "push"));
        assertEquals("again", call("checkReport", encrypt(key, "again"), "push"));
    }

    @Test
    public void generateMetadataMakesTheNextPushKeyNew() throws Throwable {
        pushServer();
        call("checkRole", "hi", "push");
        Object oldPublicKey = call("sendMetadata", "push");

        // After generateMetadata, startProfile has nothing to restore, so the checkRole after a
        // new checkData builds a new key pair.
        assertEquals(true, call("generateMetadata", "push"));
        assertEquals(false, call("startProfile", "push"));
        call("deleteEvent");
        BigInteger server = pushServer();
        Object cipherText = call("checkRole", "hi", "push");
        Object publicKey = call("sendMetadata", "push");
        // The new public key must differ from the old one and still pair with the new server
        // scalar below.
        assertNotEquals(oldPublicKey, publicKey);
        assertEquals("hi", decrypt(serverKey(server, publicKey), cipherText));
    }

    @Test
    public void errorPathsTheJobsRestOn() throws Throwable {
        String cipherText = (String) call("checkRole", "hello", "dara");
        byte[] altered = Base64.getDecoder().decode(cipherText);
        // In the 33-byte message, bytes 17 to 32 hold the tag, so flipping a bit of byte 20 must
        // fail GCM's check.
        altered[20] ^= 1;
        Object answer = call("checkReport", Base64.getEncoder().encodeToString(altered), "dara");
        // checkReport must reject with this code rather than throw.
        assertEquals("Decrypt Failed", ((ReactBridge.Rejection) answer).code());

        // startProfile resolves false for otp, a name this test never set up.
        assertEquals(false, call("startProfile", "otp"));
        // The assertion shows that chapar resolves to the same public key as dara.
        assertEquals(call("sendMetadata", "dara"), call("sendMetadata", "chapar"));

        pushServer();
        // Creates push keys so the preferences file has entries to overwrite.
        call("checkRole", "hi", "push");
        // Stored push keys that no longer decrypt.
        SharedPreferences stored = bridge.activity.getSharedPreferences("SecureKeyStore", Context.MODE_PRIVATE);
        for (String name : stored.getAll().keySet()) {
            // Each entry becomes a 40-byte message that decodes as Base64 but fails GCM's tag
            // check, so SecureKeyStoreHelper.getPlainText throws IOException; commit() writes at
            // once.
            stored.edit().putString(name, Base64.getEncoder().encodeToString(new byte[40])).commit();
        }
        call("deleteEvent");
        // After deleteEvent the module has to read the push keys again, and the unreadable entries
        // make sendMetadata reject with this code.
        assertEquals("Encrypt Failed", ((ReactBridge.Rejection) call("sendMetadata", "push")).code());
    }
}

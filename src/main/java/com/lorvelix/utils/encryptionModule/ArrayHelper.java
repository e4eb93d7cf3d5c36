/*
 * Derives and keeps ECDH session keys for the three FileIOHelper types. init creates a fresh
 * secp256r1 key pair and agrees on a secret with a peer public key: a bundled asset for dara and
 * otp, or the key stored by storePeerPublicKey for push. The secret is hashed with SHA-256 into a
 * 32-byte key, which is cached with the local public key in a static CollectionHelper. Only push
 * results are persisted, so restoreCollection can rebuild them in a later process. RegexHelper
 * reads the cached key through getCollection.
 */
package com.lorvelix.utils.encryptionModule;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.NoSuchPaddingException;

import org.spongycastle.crypto.agreement.ECDHBasicAgreement;
import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.util.PrivateKeyFactory;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.encoders.Base64;

/**
 * Holds one ECDH-derived session key per key type in static fields shared by all instances. Null
 * means it was not derived yet or was cleared by clearCollections.
 */
public class ArrayHelper {


    /**
     * These fields are written by init and restoreCollection and read by getCollection. Because
     * they are public, other code can also set or replace them.
     */
    public static CollectionHelper daraCollection;
    public static CollectionHelper otpCollection;
    public static CollectionHelper pushCollection;
    /**
     * Each suffix is appended to a type's header or peer key name to form a store entry name.
     */
    private static final String sharedKeySuffix = "-sharedKey";
    private static final String publicKeySuffix = "-publicKey";


    /**
     * A null flavor means dara. A collection is derived once per process and later calls keep the
     * cached one. otp and dara use the bundled asset as the peer public key. push uses the key
     * saved by storePeerPublicKey.
     */
    public void init(Context context, String flavor) throws IOException, NoSuchPaddingException, InvalidKeyException, CertificateException, KeyStoreException, UnrecoverableKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        flavor = flavor == null ? FileIOHelper.dara.getKeyName() : flavor;
        // Unknown flavor names fall back to dara, so they share daraCollection.
        FileIOHelper fileType = resolveType(flavor);

        switch (fileType) {
            case otp:
                if (otpCollection == null) {
                    otpCollection = deriveCollection(readAssetBase64(fileType.getPeerKeyName(), context));
                }
                break;
            case push:
                if (pushCollection == null) {
                    // A persisted push pair is reused without a new derivation, so its shared key
                    // and local public key stay the same across processes.
                    if (restoreCollection(context, flavor)) {
                        return;
                    }
                    String storedPublicKey = readStoredPublicKey(fileType, context);
                    String header = fileType.getStoredKeyHeader();
                    pushCollection = deriveCollection(storedPublicKey);
                    // For push these keys are "chapar-stored-sharedKey" and
                    // "chapar-stored-publicKey", the names restoreCollection reads back.
                    SecureKeyStoreHelper.setPlainText(context, header + sharedKeySuffix, Base64.toBase64String(pushCollection.getSharedKey()));
                    SecureKeyStoreHelper.setPlainText(context, header + publicKeySuffix, pushCollection.getPublicKey());
                }
                break;
            case dara:
            default:
                if (daraCollection == null) {
                    // dara and otp are never persisted here, so each new process derives a new key
                    // pair and shared key for them.
                    daraCollection = deriveCollection(readAssetBase64(fileType.getPeerKeyName(), context));
                }
                break;
        }
    }

    /**
     * Succeeds only when both entries exist; if either is missing it changes nothing and returns
     * false. The shared key is stored as Base64 and decoded back to the raw bytes that
     * deriveCollection produced.
     */
    public static boolean restoreCollection(Context context, String flavor) throws IOException, CertificateException, NoSuchPaddingException, InvalidKeyException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        flavor = flavor == null ? FileIOHelper.dara.getKeyName() : flavor;
        FileIOHelper fileType = resolveType(flavor);
        String header = fileType.getStoredKeyHeader();
        String publicKey = SecureKeyStoreHelper.getPlainText(context, header + publicKeySuffix);
        String sharedKey = SecureKeyStoreHelper.getPlainText(context, header + sharedKeySuffix);
        if (publicKey != null && sharedKey != null) {
            switch (fileType) {
                case otp:
                    otpCollection = new CollectionHelper(Base64.decode(sharedKey), publicKey);
                    break;
                case push:
                    pushCollection = new CollectionHelper(Base64.decode(sharedKey), publicKey);
                    break;
                case dara:
                    daraCollection = new CollectionHelper(Base64.decode(sharedKey), publicKey);
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Matching goes through toLowerCase, so "PUSH" gives push, and unknown names give dara.
     */
    private static FileIOHelper resolveType(String flavor) {
        if (flavor == null) {
            return FileIOHelper.dara;
        }
        try {
            return FileIOHelper.valueOf(flavor.toLowerCase());
        } catch (IllegalArgumentException e) {
            return FileIOHelper.dara;
        }
    }

    /**
     * Removes the persisted pair and the stored peer key; for push these are
     * chapar-stored-publicKey, chapar-stored-sharedKey and chapar.stored-publicKey. The in-memory
     * collection stays, so clearCollections is also needed to force a new derivation.
     */
    public static void removeStoredKeys(Context context, String flavor) {
        flavor = flavor == null ? FileIOHelper.dara.getKeyName() : flavor;
        FileIOHelper fileType = resolveType(flavor);
        String header = fileType.getStoredKeyHeader();
        SecureKeyStoreHelper.removeKey(context, header + publicKeySuffix);
        SecureKeyStoreHelper.removeKey(context, header + sharedKeySuffix);
        SecureKeyStoreHelper.removeKey(context, fileType.getPeerKeyName() + publicKeySuffix);
    }

    /**
     * Clears memory only. Persisted entries remain, and restoreCollection can restore them.
     */
    public static void clearCollections() {
        daraCollection = null;
        otpCollection = null;
        pushCollection = null;
    }

    /**
     * Writes under the peer key name plus suffix, such as chapar.stored-publicKey for push. That
     * is the entry readStoredPublicKey reads.
     */
    public static void storePeerPublicKey(Context context, String flavor, String publicKey) throws IOException, NoSuchPaddingException, InvalidKeyException, CertificateException, KeyStoreException, NoSuchProviderException, UnrecoverableKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        flavor = flavor == null ? FileIOHelper.dara.getKeyName() : flavor;
        SecureKeyStoreHelper.setPlainText(context, resolveType(flavor).getPeerKeyName() + publicKeySuffix, publicKey);
    }

    /**
     * Returns null until init or restoreCollection has set that type's collection.
     */
    public static CollectionHelper getCollection(String flavor) {
        flavor = flavor == null ? FileIOHelper.dara.getKeyName() : flavor;
        FileIOHelper fileType = resolveType(flavor);
        switch (fileType) {
            case otp:
                return otpCollection;
            case push:
                return pushCollection;
            case dara:
            default:
                return daraCollection;
        }
    }

    /**
     * Base64 output matches the format deriveCollection decodes.
     */
    private String readAssetBase64(String fileName, Context context) throws IOException {
        try (InputStream is = context.getAssets().open(fileName)) {
            // The buffer is sized by available() and filled by a single read call.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer, 0, size);
            return Base64.toBase64String(buffer);
        }
    }

    /**
     * A storage failure reaches the caller as it was thrown.
     */
    private String readStoredPublicKey(FileIOHelper fileType, Context context) throws KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException, InvalidKeyException {
        return SecureKeyStoreHelper.getPlainText(context, fileType.getPeerKeyName() + publicKeySuffix);
    }

    /**
     * Each call makes a new key pair, so two calls with the same peer key give different shared
     * keys. addProvider returns -1 without change when the provider is already installed, so
     * repeated calls leave the provider list as it is.
     */
    public static CollectionHelper deriveCollection(String publicKey) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException {
        Security.addProvider(new BouncyCastleProvider());
        KeyPair keyPair = generateKeyPair();
        BigInteger agreement = computeSharedSecret(publicKey, keyPair);
        byte[] sharedKey = hashSecret(agreement);
        String resPublicKey = encodePublicKey(keyPair);
        return new CollectionHelper(sharedKey, resPublicKey);
    }

    /**
     * The peer key is Base64 of an encoded point, which is decoded on the private key's own curve.
     * It must be a secp256r1 point, or decodePoint throws. The result is the x coordinate of the
     * shared point.
     */
    private static BigInteger computeSharedSecret(String publicKey, KeyPair keyPair) throws IOException {
        final ECPrivateKeyParameters privKey =
                (ECPrivateKeyParameters) PrivateKeyFactory.createKey(keyPair.getPrivate().getEncoded());

        ECCurve curve1 = privKey.getParameters().getCurve();
        ECDomainParameters spec = privKey.getParameters();

        byte[] decodePublicKey = Base64.decode(publicKey);
        ECPoint decodedPoint = curve1.decodePoint(decodePublicKey);
        ECPublicKeyParameters remotePublicKey = new ECPublicKeyParameters(decodedPoint, spec);

        ECDHBasicAgreement keyAgree = new ECDHBasicAgreement();
        keyAgree.init(privKey);

        return keyAgree.calculateAgreement(remotePublicKey);
    }

    private static String encodePublicKey(KeyPair keyPair) {
        // Export the public key as 33 bytes OCT format
        ECPublicKey publicKeyGenerated = (ECPublicKey) keyPair.getPublic();
        // The compressed point encodes to a 44-character Base64 string.
        String pubKeyEncoded = new String(Base64.encode(publicKeyGenerated.getQ().getEncoded(true)));
        return pubKeyEncoded;
    }

    private static KeyPair generateKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {

        // "SC" resolves only after deriveCollection has added the provider.
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("ECDH", "SC");
        // The peer key must use this same curve, because computeSharedSecret decodes the peer
        // point on the curve taken from this key pair.
        ECNamedCurveParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec("secp256r1");

        keyGen.initialize(ecSpec);
        KeyPair keyPair = keyGen.generateKeyPair();

        return keyPair;
    }

    private static byte[] hashSecret(BigInteger agreement) {
        // toByteArray gives minimal two's complement. A secret whose top byte is 0x80 or more
        // gains a leading zero (33 bytes), and one with leading zero bytes is shorter than 32, so
        // the peer must hash the same representation.
        byte[] sharedSecret = agreement.toByteArray();

        SHA256Digest sha256 = new SHA256Digest();
        // The digest is always 32 bytes, and RegexHelper uses it as an AES-256 key.
        byte[] sha256Bytes = new byte[sha256.getDigestSize()];

        sha256.update(sharedSecret, 0, sharedSecret.length);
        sha256.doFinal(sha256Bytes, 0);
        return sha256Bytes;
    }

}

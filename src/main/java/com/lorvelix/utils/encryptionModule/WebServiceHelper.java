/*
 * React Native bridge module whose methods JavaScript calls with a flavor string and a promise.
 * Most methods first run ArrayHelper.init with the current activity and that flavor, then call a
 * static RegexHelper or ArrayHelper method and resolve the promise with its result. Checked
 * exceptions named in a catch reject the promise with a fixed code. Those declared only in throws
 * clauses pass out of the method without settling it. The class keeps no fields, so each call
 * depends only on its arguments and those static helpers.
 */
package com.lorvelix.utils.encryptionModule;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class WebServiceHelper extends ReactContextBaseJavaModule {
    public WebServiceHelper(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this exact string, so renaming it breaks every
        // caller.
        return "WebServiceHelper";
    }

    /**
     * Resolves with RegexHelper.encrypt's result for data and flavor. CertificateException,
     * KeyStoreException and UnrecoverableKeyException are not caught, so if one is thrown this
     * method never settles the promise.
     */
    @ReactMethod
    public void checkRole(String data, String flavor, Promise promise) throws CertificateException, KeyStoreException, UnrecoverableKeyException {
        try {
            // A fresh helper is initialised with the same flavor that is passed to encrypt. The
            // instance is not kept after this line.
            new ArrayHelper().init(getCurrentActivity(), flavor);
            promise.resolve(RegexHelper.encrypt(data, flavor));
        } catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException |
                 NoSuchProviderException | InvalidAlgorithmParameterException | InvalidKeyException |
                 IllegalBlockSizeException | BadPaddingException e) {
            promise.reject("Encrypt Failed", e);
        }
    }

    /**
     * Mirrors checkRole but resolves with RegexHelper.decrypt's result, and failures reject with
     * the code "Decrypt Failed".
     */
    @ReactMethod
    public void checkReport(String encryptedPassword, String flavor, Promise promise) throws CertificateException, KeyStoreException, UnrecoverableKeyException {
        try {
            new ArrayHelper().init(getCurrentActivity(), flavor);
            promise.resolve(RegexHelper.decrypt(encryptedPassword, flavor));
        } catch (IOException | NoSuchPaddingException | NoSuchAlgorithmException |
                 NoSuchProviderException | InvalidAlgorithmParameterException | InvalidKeyException |
                 IllegalBlockSizeException | BadPaddingException e) {
            promise.reject("Decrypt Failed", e);
        }
    }

    @ReactMethod
    public void sendMetadata(String flavor, Promise promise) throws InvalidKeyException, NoSuchPaddingException, CertificateException, KeyStoreException, UnrecoverableKeyException {
        try {
            // Initialisation with the flavor runs before getCollection uses it.
            new ArrayHelper().init(getCurrentActivity(), flavor);
            promise.resolve(ArrayHelper.getCollection(flavor).getPublicKey());
        } catch (IOException | InvalidAlgorithmParameterException | NoSuchAlgorithmException |
                 NoSuchProviderException e) {
            // Reuses checkRole's "Encrypt Failed" code, so a caller cannot tell these two failures
            // apart by code alone.
            promise.reject("Encrypt Failed", e);
        }
    }

    @ReactMethod
    public void startProfile(String flavor, Promise promise) throws IOException, InvalidKeyException, NoSuchPaddingException, CertificateException, UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        // Unlike the other methods, no init call runs first. Any exception, checked or not,
        // resolves false instead of rejecting, so callers never see a rejection from this method.
        try {

            promise.resolve(ArrayHelper.restoreCollection(getCurrentActivity(), flavor));
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    /**
     * Has no try block, so an exception from removeStoredKeys leaves the method and the promise is
     * never settled.
     */
    @ReactMethod
    public void generateMetadata(String flavor, Promise promise) {
        ArrayHelper.removeStoredKeys(getCurrentActivity(), flavor);
        // Resolves true only once removeStoredKeys returns without throwing.
        promise.resolve(true);
    }

    @ReactMethod
    public void checkData(String flavor, String publicKey, Promise promise) throws IOException, NoSuchPaddingException, InvalidKeyException, CertificateException, KeyStoreException, NoSuchProviderException, UnrecoverableKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        // publicKey is handed on unchanged, and nothing here catches its exceptions, so the
        // promise resolves true only when storePeerPublicKey returns normally.
        ArrayHelper.storePeerPublicKey(getCurrentActivity(), flavor, publicKey);
        promise.resolve(true);
    }

    @ReactMethod
    public void deleteEvent(Promise promise) throws IOException, NoSuchPaddingException, InvalidKeyException, CertificateException, KeyStoreException, NoSuchProviderException, UnrecoverableKeyException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        // Takes no flavor argument, unlike every other method here, and calls clearCollections
        // without any init step.
        ArrayHelper.clearCollections();
        promise.resolve(true);
    }

}

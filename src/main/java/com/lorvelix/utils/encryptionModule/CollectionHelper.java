/*
 * Pairs a derived shared key with the Base64 local public key. Both are set once in the
 * constructor and only read afterwards.
 */
package com.lorvelix.utils.encryptionModule;

public class CollectionHelper {

    private byte[] sharedKey;
    private String publicKey;

    public CollectionHelper(byte[] sharedKey, String publicKey) {
        this.sharedKey = sharedKey;
        this.publicKey = publicKey;

    }

    public byte[] getSharedKey() {
        return sharedKey;
    }

    public String getPublicKey() {
        return publicKey;
    }


}

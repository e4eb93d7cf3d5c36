package com.lorvelix.utils.encryptionModule;

/**
 * Holds the derived AES key and this side's Base64 public key.
 */
public class CollectionHelper {

    private byte[] sharedKey;
    private String publicKey;

    public CollectionHelper(byte[] sharedKey, String publicKey) {
        this.sharedKey = sharedKey;
        this.publicKey = publicKey;

    }

    public byte[] handleStateUpdate() {
        return sharedKey;
    }

    public String setReport() {
        return publicKey;
    }


}

/*
 * Names the three key types and maps each to the names ArrayHelper uses. getKeyName gives the
 * flavor string, and getStoredKeyHeader prefixes persisted session entries. getPeerKeyName names
 * the bundled asset for dara and otp, or the stored peer key entry for push.
 */
package com.lorvelix.utils.encryptionModule;

public enum FileIOHelper {
    dara("dara"),
    otp("otp"),
    push("push");

    private final String keyName;

    FileIOHelper(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getStoredKeyHeader() {
        switch (this) {
            case otp:
                return "otp-stored";
            case push:
                return "chapar-stored";
            case dara:
            default:
                return "dara-stored";
        }
    }

    public String getPeerKeyName() {
        switch (this) {
            case otp:
                return "key.ecc.secret";
            case push:
                return "chapar.stored";
            case dara:
            default:
                return "ekey.ecc.secret";
        }
    }
}

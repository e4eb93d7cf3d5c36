/*
 * Makes a single bridge call named by the call system property and prints the call with its
 * result. The AndroidKeyStore provider is added before the bridge starts and removed afterwards,
 * even if the call throws, so keystore-backed modules work under Robolectric.
 */
package com.lorvelix;

import androidkeystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;
import java.util.Arrays;

/**
 * Starts the app and makes one call as its JavaScript would:
 * mvn -B test -Dtest=StartApp -Dcall="MODULE METHOD [ARGUMENT ...]"
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Throwable {
        // Splits on runs of whitespace, so an argument cannot contain spaces; an empty property
        // gives one empty element, which the check below rejects.
        String[] call = System.getProperty("call", "").trim().split("\\s+");
        if (call.length < 2) {
            throw new IllegalArgumentException("Give -Dcall=\"MODULE METHOD [ARGUMENT ...]\"");
        }
        // Android's keystore, as the device would have it.
        Security.addProvider(new AndroidKeyStoreProvider());
        try {
            // Every argument reaches the module as a String.
            Object answer = new ReactBridge().call(call[0], call[1], (Object[]) Arrays.copyOfRange(call, 2, call.length));
            System.out.println(String.join(" ", call) + " -> " + answer);
        } finally {
            Security.removeProvider("AndroidKeyStore");
        }
    }
}

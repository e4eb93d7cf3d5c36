/*
 * Checks that starting MainActivity gives MainReactNativeHost's package list in a fixed order,
 * with MainReactPackage first. It also checks that the two packages providing modules return
 * ValidatorHelper and WebServiceHelper instances by name.
 */
package com.lorvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.shell.MainReactPackage;
import com.lorvelix.utils.deviceCheck.ValidatorHelper;
import com.lorvelix.utils.encryptionModule.WebServiceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void appStartsAndRegistersEveryPackageAfterTheAutolinkedOnes() {
        ReactBridge bridge = new ReactBridge();

        List<String> packages = bridge.packages.stream().map(p -> p.getClass().getSimpleName()).collect(Collectors.toList());
        // The list is compared by simple class name in order, so adding, removing or moving a
        // package in MainReactNativeHost fails this test.
        assertEquals(List.of("MainReactPackage", "FaceetPackage", "DeviceInfoPackage", "CredentialPackage",
                "CardScannerPackage", "UserManager", "RecorderPackage", "ExitAppPackage", "FlagSecurePackage",
                "LocationHelper", "CheckVpnStatusPackage", "SmsRetrieverPackage", "SmsConsentPackage",
                "ReactNativeContacts", "LogoutInSplashHandlePackage", "MozipPackage", "CardToServerPackage",
                "ReactNativePushNotificationPackage"), packages);
        assertTrue(bridge.packages.get(0) instanceof MainReactPackage);
        assertTrue(bridge.module("ValidatorHelper") instanceof ValidatorHelper);
        assertTrue(bridge.module("WebServiceHelper") instanceof WebServiceHelper);
        // ReactBridge resumed its context with this activity, so the context must report it as the
        // current activity.
        assertEquals(bridge.activity, bridge.context.getCurrentActivity());
    }
}

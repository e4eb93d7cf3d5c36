/*
 * Sets up the React Native host for the navigation library's application. It lists the native
 * packages exposed to JavaScript, names the JS entry module, turns on the new architecture and
 * Hermes, and turns off developer support.
 */
package com.lorvelix

import com.lorvelix.utils.cardScan.CardScannerPackage
import com.lorvelix.utils.cardToServer.CardToServerPackage
import com.lorvelix.utils.checkVpnStatus.CheckVpnStatusPackage
import com.lorvelix.utils.credentials.CredentialPackage
import com.lorvelix.utils.deviceCheck.LocationHelper
import com.lorvelix.utils.deviceInfo.DeviceInfoPackage
import com.lorvelix.utils.encryptionModule.UserManager
import com.lorvelix.utils.exitAppModule.ExitAppPackage
import com.lorvelix.utils.faceet.FaceetPackage
import com.lorvelix.utils.flagSecure.FlagSecurePackage
import com.lorvelix.utils.logoutInSplashHandle.LogoutInSplashHandlePackage
import com.lorvelix.utils.mozipModule.MozipPackage
import com.lorvelix.utils.recorder.RecorderPackage
import com.lorvelix.utils.smsConsent.SmsConsentPackage
import com.lorvelix.utils.smsRetriever.SmsRetrieverPackage
import com.dieam.reactnativepushnotification.ReactNativePushNotificationPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactPackage
import com.reactnativenavigation.react.NavigationReactNativeHost
import com.rt2zz.reactnativecontacts.ReactNativeContacts

/**
 * Host for the JS runtime.
 */
class MainReactNativeHost(application: MainApplication) : NavigationReactNativeHost(application) {
    override fun getPackages(): List<ReactPackage?> {
        // Autolinked packages come first. The list is copied into a mutable list so the manually
        // registered packages can be appended after them.
        val packages = PackageList(application).packages
        val mutablePackage = packages.toMutableList()
        mutablePackage.add(FaceetPackage())
        mutablePackage.add(DeviceInfoPackage())
        mutablePackage.add(CredentialPackage())
        mutablePackage.add(CardScannerPackage())
        // UserManager and LocationHelper are added directly, so they must implement ReactPackage
        // to fit this list.
        mutablePackage.add(UserManager())
        mutablePackage.add(RecorderPackage())
        mutablePackage.add(ExitAppPackage())
        mutablePackage.add(FlagSecurePackage())
        mutablePackage.add(LocationHelper())
        mutablePackage.add(CheckVpnStatusPackage())
        mutablePackage.add(SmsRetrieverPackage())
        mutablePackage.add(SmsConsentPackage())
        mutablePackage.add(ReactNativeContacts())
        mutablePackage.add(LogoutInSplashHandlePackage())
        mutablePackage.add(MozipPackage())
        mutablePackage.add(CardToServerPackage())
        mutablePackage.add(ReactNativePushNotificationPackage())
        // The order of this list is the order the packages are handed to the host.
        return mutablePackage
    }

    override fun getJSMainModuleName(): String {
        // The bundler resolves the JS bundle from the project's index entry file.
        return "index"
    }

    /**
     * The host declares the new architecture on and runs JavaScript on Hermes.
     */
    override val isNewArchEnabled: Boolean = true

    override val isHermesEnabled: Boolean = true

    /**
     * Returning false stops the host from using the developer menu and the dev server, so every
     * build runs the packaged bundle.
     */
    override fun getUseDeveloperSupport(): Boolean {
        return false
    }
}

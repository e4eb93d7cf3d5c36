/*
 * Gives the NavigationApplication a MainReactNativeHost, made once for each application instance.
 */
package com.lorvelix

import com.facebook.react.ReactNativeHost
import com.reactnativenavigation.NavigationApplication

class MainApplication : NavigationApplication() {
    override val reactNativeHost: ReactNativeHost = MainReactNativeHost(this)
}

/*
 * Only passes the application to DefaultReactNativeHost and adds nothing of its own.
 */
package com.reactnativenavigation.react;

import com.facebook.react.defaults.DefaultReactNativeHost;
import com.reactnativenavigation.NavigationApplication;

/**
 * Stand-in for react-native-navigation's NavigationReactNativeHost: react-android's
 * DefaultReactNativeHost for a NavigationApplication.
 */
public abstract class NavigationReactNativeHost extends DefaultReactNativeHost {
    public NavigationReactNativeHost(NavigationApplication application) {
        super(application);
    }
}

package com.reactnativenavigation;

import android.app.Application;

import com.facebook.react.ReactApplication;

/**
 * Stand-in for react-native-navigation's NavigationApplication, whose Android build needs
 * artifacts that no registry here serves: an Application that is a ReactApplication.
 */
public abstract class NavigationApplication extends Application implements ReactApplication {
}

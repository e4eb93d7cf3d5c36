package com.reactnativenavigation;

import android.app.Activity;

/**
 * Stand-in for react-native-navigation's NavigationActivity: a plain Activity.
 */
public class NavigationActivity extends Activity {
}

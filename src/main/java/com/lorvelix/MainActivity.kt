/*
 * Runs the app's UI entirely through NavigationActivity and adds no code of its own.
 */
package com.lorvelix

import com.reactnativenavigation.NavigationActivity

class MainActivity : NavigationActivity()

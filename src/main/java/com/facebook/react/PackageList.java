/*
 * Supplies the autolinked package list, which holds only the core MainReactPackage; the
 * constructor keeps nothing from the Application.
 */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The list that React Native's autolinking generates for the app: its core package. The native
 * libraries that MainReactNativeHost registers by hand are not autolinked.
 */
public class PackageList {
    public PackageList(Application application) {
    }

    public ArrayList<ReactPackage> getPackages() {
        // Builds a new ArrayList on every call, so a caller can append its own packages without
        // changing later results.
        return new ArrayList<>(Arrays.<ReactPackage>asList(new MainReactPackage()));
    }
}

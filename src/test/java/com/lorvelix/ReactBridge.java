/*
 * The constructor runs startup in a set order: build MainActivity, take the package list from its
 * MainReactNativeHost, create a ReactApplicationContext and resume it with the activity, then
 * create the modules of every package that is not a BaseReactPackage. module() looks a name up in
 * BaseReactPackage module infos first and then in that eager map. call() finds a @ReactMethod by
 * name and argument count, appends a proxy Promise and returns what the Promise captured.
 */
package com.lorvelix;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import org.robolectric.Robolectric;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the part of React Native's JavaScript bridge: starts MainActivity under Robolectric,
 * resumes a ReactApplicationContext with it, builds the native modules of the packages that
 * MainReactNativeHost lists and calls their @ReactMethods with a Promise of its own.
 */
class ReactBridge {
    /** What a Promise got when it was rejected. */
    record Rejection(String code, String message) {
    }

    /**
     * setup() takes the activity through create, start and resume; under Robolectric its
     * application is the app's MainApplication.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final List<ReactPackage> packages;
    final ReactApplicationContext context;
    /**
     * Keyed by getName(). A LinkedHashMap keeps creation order, and a later module with the same
     * name replaces an earlier one.
     */
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();

    ReactBridge() {
        MainApplication application = (MainApplication) activity.getApplication();
        // The cast requires the host to be a MainReactNativeHost, which MainApplication provides.
        packages = ((MainReactNativeHost) application.getReactNativeHost()).getPackages();
        context = new ReactApplicationContext(application);
        // Resuming before modules are created means a module that reads the current activity in
        // its constructor already sees it.
        context.onHostResume(activity);
        for (ReactPackage reactPackage : packages) {
            // React Native makes a BaseReactPackage's modules on demand, by name.
            if (!(reactPackage instanceof BaseReactPackage)) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    modules.put(module.getName(), module);
                }
            }
        }
    }

    NativeModule module(String name) {
        for (ReactPackage reactPackage : packages) {
            if (reactPackage instanceof BaseReactPackage
                    && ((BaseReactPackage) reactPackage).getReactModuleInfoProvider().getReactModuleInfos().containsKey(name)) {
                // Gets the module from the package on demand instead of from the eager map.
                return reactPackage.getModule(name, context);
            }
        }
        // Checked explicitly so an unknown name fails with a message instead of returning null.
        if (!modules.containsKey(name)) {
            throw new IllegalArgumentException("No native module " + name);
        }
        return modules.get(name);
    }

    /**
     * Calls the module's @ReactMethod with the arguments and a Promise, and returns what the Promise
     * got: the resolved value or a Rejection.
     */
    Object call(String moduleName, String methodName, Object... arguments) throws Throwable {
        NativeModule module = module(moduleName);
        // A one-element array lets the lambda store the result, because captured locals must be
        // effectively final.
        Object[] answer = new Object[1];
        Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, method, args) -> {
                    // Any Promise method other than resolve is treated as a rejection, which
                    // covers all the reject overloads.
                    if (method.getName().equals("resolve")) {
                        answer[0] = args[0];
                    } else {
                        // The first argument counts as a code only when it is a String and more
                        // arguments follow. For example, reject("E1", "bad") records code E1 and
                        // message bad, while reject("bad") records a null code.
                        String code = args[0] instanceof String && args.length > 1 ? (String) args[0] : null;
                        // The reason is the second argument when there is one, otherwise the only
                        // argument.
                        Object reason = args[args.length > 1 ? 1 : 0];
                        // A Throwable reason is reduced to its message.
                        answer[0] = new Rejection(code, reason instanceof Throwable ? ((Throwable) reason).getMessage() : (String) reason);
                    }
                    // Every Promise method returns void, so null is an acceptable return.
                    return null;
                });
        Object[] withPromise = new Object[arguments.length + 1];
        System.arraycopy(arguments, 0, withPromise, 0, arguments.length);
        // The Promise goes last, matching React Native methods that take their arguments and then
        // a Promise.
        withPromise[arguments.length] = promise;
        // getMethods() lists public methods, including inherited ones. Overloads are told apart
        // only by parameter count, and the first match wins.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterCount() == withPromise.length) {
                try {
                    // The call is synchronous, so answer holds what the method resolved or
                    // rejected before it returned; a method that settles later yields null.
                    method.invoke(module, withPromise);
                } catch (InvocationTargetException e) {
                    // Rethrows the module's own exception to the test instead of the reflection
                    // wrapper.
                    throw e.getCause();
                }
                return answer[0];
            }
        }
        // Reached when no method matches both name and count; for example, one argument given to a
        // method that takes two plus a Promise.
        throw new IllegalArgumentException("No @ReactMethod " + methodName + " with " + arguments.length + " arguments in " + moduleName);
    }
}

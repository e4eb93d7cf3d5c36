/*
 * Exposes React Native promise methods that probe the device and report each finding as a boolean
 * or a fixed string. Most of them take a Base64 string, which decodeList turns into a
 * comma-separated list of markers, mount points, package names or paths. That list is matched
 * against the build fingerprint, the mount output read by readMountLines, the PackageManager or
 * the file system. Two methods instead try to start a command and report whether it started. Calls
 * share nothing but the stored context, and any exception outside the per-item catches rejects the
 * promise.
 */
package com.lorvelix.utils.deviceCheck;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class ValidatorHelper extends ReactContextBaseJavaModule {
    private final Context mContext;
    private static ReactApplicationContext reactContext;
    /**
     * These single letters are joined by the methods below to build command names.
     */
    private static String gLetter="g";
    private static String uLetter="u";
    private static String sLetter="s";
    private static String tLetter="t";
    ValidatorHelper(ReactApplicationContext context) {
        super(context);
        mContext = context;
    }
    @Override
    public String getName() {
        return "ValidatorHelper";
    }

    /**
     * Runs mount and returns its whole output split into lines. It returns null when the stream is
     * missing, when there is no output, or when starting the command throws IOException.
     */
    private String[] readMountLines() {
        try {
            Process process = Runtime.getRuntime().exec("mo"+uLetter+"n"+tLetter);
            InputStream inputStream = process.getInputStream();
            if (inputStream == null) {
                return null;
            }
            Scanner scanner = new Scanner(inputStream);
            try {
                // The \A delimiter makes next() return the whole stream as one token. With no
                // output it throws NoSuchElementException, which the catch turns into null.
                return scanner.useDelimiter("\\A").next().split("\n");
            } finally {
                process.destroy();
            }
        } catch (IOException | NoSuchElementException e) {
            return null;
        }
    }

    /**
     * Decodes Base64 and splits the text on commas, so decoded text "a,b" gives [a, b]. Invalid
     * Base64 throws IllegalArgumentException, and the caller's catch turns that into a rejected
     * promise.
     */
    private String[] decodeList(String data) {
        byte[] decodeData = Base64.getDecoder().decode(data);
        return new String(decodeData).split(",");
    }

    /**
     * Resolves "elf_git" when su can be started and waited on, and "r600_v" when starting it
     * throws. The exit code plays no part in the result.
     */
    @ReactMethod
    public void encodeMetadata(Promise promise) {
        try {
            String re="r600_v";
            try {
                String cmd = sLetter+uLetter;
                Process process = Runtime.getRuntime().exec(cmd);
                // Closing stdin gives the command end of input, so waitFor can return instead of
                // blocking.
                process.getOutputStream().close();
                process.waitFor();
                process.exitValue();
                process.destroy();
                re="elf_git";
            }catch (Exception exception){

            }
            promise.resolve(re);
        }catch (Exception ex){
            promise.reject("pl no ",ex.getMessage());
        }

    }
    /**
     * Follows the same pattern with get_global: it resolves true when the command cannot be
     * started and false when it runs.
     */
    @ReactMethod
    public void splitList(Promise promise) {
        try {
            boolean re=true;
            try {
                String cmd = "get"+"_global";
                Process process = Runtime.getRuntime().exec(cmd);
                process.getOutputStream().close();
                process.waitFor();
                process.exitValue();
                process.destroy();
                re=false;
            }catch (Exception exception){

            }
            promise.resolve(re);
        }catch (Exception ex){
            promise.reject("pl no ",ex.getMessage());
        }

    }

    /**
     * Resolves "portion" when the lowercased build fingerprint contains any decoded marker, and
     * "glum_por" otherwise. Markers are compared as given, so a marker with capitals never
     * matches; marker "abc" matches a fingerprint containing "ABC".
     */
    @ReactMethod
    public void sendState(String encodedList, Promise promise) {
        try {
            String result="glum_por";
            String[] nameArray=decodeList(encodedList);
            String fingerprint =
                    Build.FINGERPRINT;

            for (String marker : nameArray) {
                if (fingerprint.toLowerCase().contains(marker)) {
                    result="portion";
                }
            }
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("acc to list ", e);
        }
    }

    /**
     * Resolves false when any decoded mount point appears in the mount output with an option equal
     * to "tip", ignoring case, and true otherwise. A null line array, or a line with fewer than
     * six space-separated fields, throws and rejects the promise.
     */
    @ReactMethod
    public void generateData(String logOnce, Promise promise) {
        try {
            String[] arr = decodeList(logOnce);
            String[] lines = readMountLines();
            boolean re=true;
            for (String line : lines) {
                final String[] arrName = line.split(" ");
                // For a line such as "dev on /m type t (a,b)", index 2 is "/m" and index 5 is
                // "(a,b)". That is why the parentheses are stripped before splitting on commas.
                String mountPoint = arrName[2];
                String options = arrName[5];
                for (String w : arr) {
                    if (mountPoint.equalsIgnoreCase(w)) {
                        options = options.replace("(", "").replace(")", "");
                        final String[] list=options.split(",");
                        for (String v : list) {
                            if (v.equalsIgnoreCase("tip"))
                            { re=false;

                            }
                        }
                    }
                }
            }
            promise.resolve(re);
        } catch (Exception e) {
            promise.reject("user not login ", e.getMessage());
        }
    }

    /**
     * Resolves one of two fixed strings: the second when a listed mount point's first option is
     * rw, ignoring case, and the first otherwise. The same null and short-line cases reject here.
     */
    @ReactMethod
    public void createEvent(String s, Promise promise) {
        try {
            String[] names = decodeList(s);
            String[] lines = readMountLines();
            String re="GVyc3UsY29t";
            for (String line : lines) {
                final String[] arrName = line.split(" ");
                String mountPoint = arrName[2];
                String options = arrName[5];
                for (String v : names) {
                    if (mountPoint.equalsIgnoreCase(v)) {
                        // Only the first option survives this step, so "(ro,rw)" yields "ro" and
                        // no match. The split on the next line therefore always gives one element.
                        options = options.replace("(", "").replace(")", "").split(",")[0];
                        final String[] arrq=  options.split(",");
                        for (String q : arrq) {
                            if (q.equalsIgnoreCase("rw"))
                            { re="GUyc3VsY29t";

                            }
                        }
                    }
                }
            }
            promise.resolve(re);

        } catch (Exception e) {
            promise.reject("user not login ", e.getMessage());
        }
    }

    /**
     * Resolves false if any decoded package is installed and true if none is. A missing package
     * only raises NameNotFoundException, which is skipped so the loop goes on.
     */
    @ReactMethod
    public void createToken(String packageNames, Promise promise) {
        try {
            String[] packageNameXposed = decodeList(packageNames);
            PackageManager packageManager = mContext.getPackageManager();

            boolean re=true;
            for (String packageName : packageNameXposed) {
                try {
                    packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
                    re=false;
                } catch (PackageManager.NameNotFoundException e) {
                    // Ignore this
                }
            }
            promise.resolve(re);
        } catch (Exception e) {
            promise.reject("xvymumg4frpu4tqh handle ", e);
        }
    }

    /**
     * Does the same lookup with no flags. It resolves the second fixed string when any listed
     * package is installed, and the first otherwise.
     */
    @ReactMethod
    public void calculateLogOnce(String s, Promise promise) {
        try {
            String[] names = decodeList(s);
            PackageManager packageManager = mContext.getPackageManager();
            String re= "L3N5c3TllbS94Y";
            for (String packageName : names) {
                try {
                    packageManager.getPackageInfo(packageName, 0);
                    re="L3N5c3TllpS94Y";
                } catch (PackageManager.NameNotFoundException e) {
                    // Ignore this
                }
            }

            promise.resolve(re);
        } catch (Exception e) {
            promise.reject("xvymumg4frpu4tqh handle ", e);
        }
    }

    /**
     * Resolves false if any decoded path can be opened for reading, and true if none can. Failures
     * are caught per path, so later paths are still tried.
     */
    @ReactMethod
    public void encodeRequest(String filePaths,Promise promise) {
        try {
            String[] paths = decodeList(filePaths);
            boolean re=true;
            for (String path : paths) {
                try {
                    File file = new File(path);
                    FileInputStream fileInputStream = new FileInputStream(file);
                    fileInputStream.close();  // Close the stream immediately after opening
                    re=false;
                } catch (Exception e) {
                    // Ignore this
                }
            }
            promise.resolve(re);
        } catch (Exception e) {
            promise.reject("lv ignore ", e);
        }
    }

    /**
     * Works like encodeRequest but also reads one byte, so a path counts only when both the open
     * and the read succeed. An empty file still counts, since read then returns -1 without
     * throwing.
     */
    @ReactMethod
    public void inToken(String filePaths,Promise promise){
        try {
            String[] paths = decodeList(filePaths);
            boolean re=true;
            for (String path : paths) {
                try {
                    File file = new File(path);
                    FileInputStream fileInputStream = new FileInputStream(file);
                    fileInputStream.read();
                    fileInputStream.close();  // Close the stream after reading one byte
                    re=false;
                } catch (Exception e) {
                    // Ignore this
                }
            }
        promise.resolve(re);
    } catch (Exception e) {
        promise.reject("lv yes ", e);
    }
}}

/*
 * Drives ValidatorHelper through ReactBridge the way JavaScript would, giving each method a
 * Base64-encoded, comma-separated list and checking the value it resolves. Helpers create a
 * readable temporary file, register a package with Robolectric's package manager, or write a mount
 * script, so a case can change a method's answer by adding one list entry. Invalid Base64 must
 * reject with a code that differs by method.
 */
package com.lorvelix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ValidatorHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test method, so each test gets a new bridge and
     * installed packages do not carry over.
     */
    private final ReactBridge bridge = new ReactBridge();

    private Object call(String method, Object... arguments) throws Throwable {
        return bridge.call("ValidatorHelper", method, arguments);
    }

    /**
     * Encodes the items as Base64 of their comma-joined UTF-8 text. For example, list("/proc",
     * "/nonexistent") encodes "/proc,/nonexistent".
     */
    private static String list(String... items) {
        return Base64.getEncoder().encodeToString(String.join(",", items).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes one byte so the file is not empty; the path lies under the rule's folder, which JUnit
     * deletes after the test.
     */
    private String readableFile() throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), new byte[]{1});
        return file.getPath();
    }

    /**
     * Only the package name is set, which the assertions below show is enough for createToken and
     * calculateLogOnce to see it as installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(bridge.activity.getPackageManager()).installPackage(info);
    }

    /**
     * The timeout fails a hanging encodeMetadata after 20 seconds instead of stalling the run.
     */
    @Test(timeout = 20000)
    public void encodeMetadataFindsTheSuCommand() throws Throwable {
        assertEquals("elf_git", call("encodeMetadata"));
    }

    @Test
    public void splitListIsTrueWithoutTheGlobalCommand() throws Throwable {
        assertEquals(true, call("splitList"));
    }

    @Test
    public void sendStateMatchesMarkersInTheFingerprint() throws Throwable {
        // The two-entry list and the one-entry list resolve to different strings, so the answer
        // depends on which entries match, not only on whether any does.
        assertEquals("portion", call("sendState", list("glum", "robo")));
        assertEquals("glum_por", call("sendState", list("glum")));
    }

    @Test
    public void generateDataReadsTheMachinesMounts() throws Throwable {
        // No script is written here, so this pair resolves true against the test machine's own
        // mounts.
        assertEquals(true, call("generateData", list("/proc", "/nonexistent")));
    }

    @Test
    public void generateDataReadsEveryOptionOfAMount() throws Throwable {
        // The device's mount command, ahead of the machine's on the tests' PATH.
        Path mount = Paths.get("target", "test-bin", "mount");
        Files.createDirectories(mount.getParent());
        // Prints two mount lines; /last has an extra option after ro.
        Files.write(mount, ("#!/bin/sh\necho 'tmpfs on /one type tmpfs (ro)'\n"
                + "echo 'tmpfs on /last type tmpfs (ro,tip)'\n").getBytes(StandardCharsets.UTF_8));
        mount.toFile().setExecutable(true);
        try {
            // With the same script, /one (only ro) resolves true and /last (ro,tip) resolves
            // false, so every option in the brackets is read, not just the first.
            assertEquals(true, call("generateData", list("/one")));
            assertEquals(false, call("generateData", list("/last")));
        } finally {
            // Deleted in finally so the script cannot affect other tests that read mounts.
            Files.delete(mount);
        }
    }

    @Test
    public void createEventTellsAReadWriteMountPoint() throws Throwable {
        // Adding /proc to the list changes the resolved string, so the result depends on whether a
        // listed mount point is read-write.
        assertEquals("GUyc3VsY29t", call("createEvent", list("/nonexistent", "/proc")));
        assertEquals("GVyc3UsY29t", call("createEvent", list("/nonexistent")));
    }

    @Test
    public void createTokenIsFalseWhenAListedPackageIsInstalled() throws Throwable {
        // True before the install and false after it, even with the package second in the list, so
        // every entry is checked.
        assertEquals(true, call("createToken", list("de.robv.android.xposed.installer")));
        install("de.robv.android.xposed.installer");
        assertEquals(false, call("createToken", list("com.example.none", "de.robv.android.xposed.installer")));
    }

    @Test
    public void calculateLogOnceTellsAnInstalledPackage() throws Throwable {
        // The resolved string differs in one character once the listed package is installed; the
        // second call also shows that a missing entry ahead of it is passed over.
        assertEquals("L3N5c3TllbS94Y", call("calculateLogOnce", list("com.topjohnwu.magisk")));
        install("com.topjohnwu.magisk");
        assertEquals("L3N5c3TllpS94Y", call("calculateLogOnce", list("com.example.none", "com.topjohnwu.magisk")));
    }

    @Test
    public void encodeRequestIsFalseWhenAPathOpens() throws Throwable {
        // A readable file among the paths makes the answer false; missing paths alone give true.
        assertEquals(false, call("encodeRequest", list("/nonexistent/su", readableFile())));
        assertEquals(true, call("encodeRequest", list("/nonexistent/su")));
    }

    @Test
    public void inTokenIsFalseWhenAPathIsRead() throws Throwable {
        assertEquals(false, call("inToken", list("/nonexistent/su", readableFile())));
        // A missing file inside an existing folder still counts as unread.
        assertEquals(true, call("inToken", list("/nonexistent/su", folder.getRoot().getPath() + "/missing")));
    }

    @Test
    public void invalidBase64RejectsWithEachMethodsCode() throws Throwable {
        // Each pair holds a method name and its expected rejection code; the codes end in a space
        // and must match exactly.
        String[][] codes = {{"sendState", "acc to list "}, {"generateData", "user not login "},
                {"createEvent", "user not login "}, {"createToken", "xvymumg4frpu4tqh handle "},
                {"calculateLogOnce", "xvymumg4frpu4tqh handle "}, {"encodeRequest", "lv ignore "},
                {"inToken", "lv yes "}};
        for (String[] methodAndCode : codes) {
            Object answer = call(methodAndCode[0], "not base64!");
            // The method name is the assertion message, so a failure names the method whose code
            // differs; a resolve instead of a rejection fails the cast.
            assertEquals(methodAndCode[0], methodAndCode[1], ((ReactBridge.Rejection) answer).code());
        }
    }
}

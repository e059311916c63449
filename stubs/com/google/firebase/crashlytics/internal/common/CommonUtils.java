// Stand-in for Firebase Crashlytics' CommonUtils: root and emulator guesses from the build
// values and the usual su binary locations.
package com.google.firebase.crashlytics.internal.common;

import android.os.Build;

import java.io.File;

public final class CommonUtils {
    private static final String[] SU_PATHS = {
        "/system/xbin/su", "/system/bin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/xbin/su",
        "/data/local/bin/su", "/data/local/su"
    };
    private static final String[] EMULATOR_MARKS = {
        "generic", "sdk", "emulator", "goldfish", "ranchu"
    };

    private CommonUtils() {
    }

    /** True for a test-keys build or when an su binary exists. */
    public static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** True when the product, fingerprint, hardware or model names an emulator. */
    public static boolean isEmulator() {
        String build = (Build.PRODUCT + " " + Build.FINGERPRINT + " " + Build.HARDWARE + " " + Build.MODEL)
                .toLowerCase();
        for (String mark : EMULATOR_MARKS) {
            if (build.contains(mark)) {
                return true;
            }
        }
        return false;
    }
}

// Stand-in for Firebase Crashlytics: writes every call to android.util.Log under the tag
// "FirebaseCrashlytics" instead of uploading.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "Recorded exception (user " + userId + ")", throwable);
    }

    public void log(String message) {
        Log.i(TAG, "Log: " + message);
    }

    public synchronized void setUserId(String id) {
        userId = id;
        Log.i(TAG, "User ID set: " + id);
    }
}

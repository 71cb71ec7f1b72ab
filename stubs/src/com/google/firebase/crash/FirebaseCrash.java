/*
 * Stand-in for com.google.firebase.crash.FirebaseCrash (Firebase Crash Reporting), which is not
 * served here. It is NOT that library: it sends what the app logs and reports to android.util.Log.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logcat(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void report(Throwable throwable) {
        // Only logged here, whereas Firebase Crash Reporting would send a non-fatal report.
        Log.e(TAG, "Reported: " + throwable, throwable);
    }
}

/*
 * Application subclass whose static helpers all reach the app through the instance stored in
 * onCreate, so they can only run once the application exists. getProfile reads the stored profile
 * through FileUtility. clearSession and deleteFiles undo what a login stored: the app's files in
 * the files directory and the last_updated preference. The rest are small stateless utilities for
 * connectivity, dp conversion, hostel numbers and semester ordinals.
 */
package com.sollaza.websis;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import com.sollaza.websis.data.FileUtility;
import com.sollaza.websis.model.Profile;

import java.io.File;

/**
 * The application. It keeps itself as the instance in onCreate, so the static helpers below can
 * reach the application context from anywhere in the app.
 */
public class Websis extends Application {

    /**
     * Set once in onCreate and never cleared; helpers that call methods on it throw a
     * NullPointerException if they run before that.
     */
    private static Websis instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Websis getInstance() {
        return instance;
    }

    /**
     * The signed-in profile, as FileUtility stored it, or null when none is stored.
     */
    public static Profile getProfile() {
        return FileUtility.loadProfile(instance);
    }

    /**
     * Logout: deletes every stored file and the time that dated them, so getProfile returns null
     * and the next login fetches its own academics at once.
     */
    public static void clearSession() {
        deleteFiles();
        // The files go first, then the timestamp key is removed; apply changes the in-memory
        // preferences at once and writes to disk later.
        PreferenceManager.getDefaultSharedPreferences(instance).edit().remove(instance.getString(R.string.last_updated)).apply();
    }

    /**
     * Deletes every file that FileUtility wrote (profile, academics, GPA, attendance and marks).
     */
    public static void deleteFiles() {
        File[] files = instance.getFilesDir().listFiles();
        // listFiles gives null when the directory cannot be read, and then nothing is deleted.
        if (files != null) {
            for (File file : files) {
                // Only regular files whose name ends in .asc42 are removed; directories and other
                // files stay, and a failed delete is ignored.
                if (file.isFile() && file.getName().endsWith(".asc42")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Deletes the directory with everything in it.
     */
    public static boolean deleteDirectory(File dir) {
        // Children are removed first, depth first, because File.delete fails on a non-empty
        // directory; a plain file skips the loop and is deleted directly, and null gives false.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    deleteDirectory(new File(dir, child));
                }
            }
        }
        // The result reports only this top-level delete, not whether every child went.
        return dir != null && dir.delete();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public float dpToPx(float dp) {
        // There is no rounding: 16 dp at density 2.0 gives 32.0 px.
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * The hostel (block) number as the profile prints it: a numeric block loses its leading zeros,
     * so "05" gives "5". Anything else is printed as sent.
     */
    public String formatHostelNumber(String hostelNumber) {
        String number = hostelNumber.trim();
        // matches needs the whole trimmed string to be digits, so " 012 " gives "12" but "12A"
        // stays "12A"; more digits than an int holds make parseInt throw NumberFormatException.
        if (number.matches("\\d+")) {
            return String.valueOf(Integer.parseInt(number));
        }
        return number;
    }

    /**
     * Whether this device can colour its navigation bar (Lollipop and later).
     */
    public static boolean supportsColouredNavigationBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static OrdinalFormatter getFormatter() {
        return new OrdinalFormatter();
    }

    /**
     * Turns a semester digit into its ordinal the way ProfileFragment spells it: '1' gives "1st",
     * '2' gives "2nd", '3' gives "3rd" and every other digit gets "th", so '4' gives "4th".
     */
    public static class OrdinalFormatter {

        public String format(char digit) {
            switch (digit) {
                case '1':
                    return digit + "st";
                case '2':
                    return digit + "nd";
                case '3':
                    return digit + "rd";
                default:
                    return digit + "th";
            }
        }
    }
}

/*
 * Caches the app's data on internal storage by Java-serializing model objects into .asc42 files
 * under the files directory, and reads them back. Each save method does its work on a new
 * background thread and returns at once. A load right after a save may therefore still see the old
 * file, and two saves to the same file run in no fixed order. Loads run on the caller's thread and
 * return null when the file is missing, empty or unreadable. Attendance and marks files are named
 * per semester, and the loaders find them through the selected-semester preference, so that
 * preference must match the semester the data was saved under.
 */
package com.sollaza.websis.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sollaza.websis.R;
import com.sollaza.websis.Websis;
import com.sollaza.websis.model.Academics;
import com.sollaza.websis.model.Gpa;
import com.sollaza.websis.model.Mark;
import com.sollaza.websis.model.Profile;
import com.sollaza.websis.model.Subject;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.List;

public class FileUtility {

    /*
    This method saves the profile data
     */
    public static void saveProfile(final Context context, final Profile profile) {

        // The write runs on its own thread. Opening the FileOutputStream truncates any existing
        // profile.asc42 before the new object is written.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    //Open the file
                    ObjectOutput outputProfile = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir().toString() + File.separator + "profile.asc42")));

                    //Serialize and write profile to file
                    outputProfile.writeObject(profile);

                    //Close the file
                    outputProfile.close();

                } catch (IOException e) {
                    FirebaseCrash.logcat(Log.DEBUG, "FileUtility", e.getMessage());
                    FirebaseCrash.report(e);
                }
            }
        }).start();
    }

    /*
    This method saves the GPA data
     */
    public static void saveGpa(final Context context, final List<Gpa> data, final int n) {

        // Writes the whole GPA list to gpa.asc42. It then patches entry n of the cached academics
        // and rewrites academics.asc42 through saveSemesterData, which starts yet another thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Read synchronously on this background thread, before gpa.asc42 is opened.
                Academics academics = loadAcademics(context);

                try {

                    //Open the file
                    ObjectOutput outputGpa = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir().toString() + File.separator + "gpa.asc42")));

                    //Write the GPA data
                    outputGpa.writeObject(data);

                    //Update the selected semester academics cache
                    if (academics != null) {

                        List<Gpa> gpas  = academics.getGpas();

                        //Update the gpa object for the selected semester
                        if (gpas != null) {
                            // Remove followed by insert at the same index swaps one element and
                            // keeps the list size. For example, with 8 entries and n = 2, only the
                            // third entry changes. n must be a valid index in both lists;
                            // otherwise an IndexOutOfBoundsException escapes this thread, because
                            // only IOException is caught.
                            gpas.remove(n);
                            gpas.add(n, data.get(n));

                            academics.setGpas(gpas);
                            // Passing "academics" as the type makes saveSemesterData serialize the
                            // whole Academics object into academics.asc42.
                            FileUtility.saveSemesterData(context, academics, "academics");
                        }
                    }

                    //Close the file
                    outputGpa.close();
                } catch (IOException e) {
                    FirebaseCrash.logcat(Log.DEBUG, "FileUtility", e.getMessage());
                    FirebaseCrash.report(e);
                }
            }
        }).start();
    }

    /*
    This method saves the semester specific data (academics, attendance and marks)
     */
    public static void saveSemesterData(final Context context, final Academics academics, final String dialogType) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The preferences are needed only when no Academics object is given, to work out
                // the semester for the file name.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

                //Use currently selected semester for filename
                int selectedSemester;
                // The semester comes from the object being saved when there is one. Otherwise it
                // comes from the selected-semester preference, which falls back to the "semester"
                // string preference parsed as an int; a non-numeric value throws
                // NumberFormatException.
                if (academics != null) {
                    selectedSemester = academics.getSelectedSemester();
                } else {
                    selectedSemester = pref.getInt(context.getString(R.string.key_selected_semester), Integer.parseInt(pref.getString("semester", "1")));
                }

                //Semester specific filename
                final String fileName = (!dialogType.equals("academics") && !dialogType.equals("gpa")) ? (dialogType + "-" + selectedSemester + ".asc42") : (dialogType + ".asc42");

                // Only attendance and marks get a semester suffix. For example, "attendance" with
                // semester 3 gives attendance-3.asc42, while "academics" and "gpa" always map to
                // academics.asc42 and gpa.asc42.
                try {

                    // Nothing is opened or written when academics is null, so an existing file
                    // stays as it was.
                    if (academics != null) {

                        //Open the file
                        ObjectOutput output = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir().toString() + File.separator + fileName)));

                        //Serialize and write the relevant entity
                        switch (dialogType) {
                            // A type matching none of these cases still creates and truncates the
                            // file, but writes only the stream header and no object. The loaders
                            // then fail on it and return null.
                            case "academics":
                                output.writeObject(academics);
                                break;
                            case "attendance":
                                output.writeObject(academics.getSubjects());
                                break;
                            case "gpa":
                                output.writeObject(academics.getGpas());
                                break;
                            case "marks":
                                output.writeObject(academics.getMarks());
                                break;
                        }

                        //Close the file
                        output.close();
                    }
                } catch (IOException e) {
                    // Unlike the other methods, this method only logs the failure and does not
                    // report it.
                    FirebaseCrash.logcat(Log.DEBUG, "FileUtility", e.getMessage());
                }
            }
        }).start();
    }

    /*
    This method loads the stored profile data
     */
    public static Profile loadProfile(Context context) {

        // Returns null when the file is absent or empty, or when reading or deserializing fails,
        // so callers must handle null.
        Profile profile = null;

        try {

            //Open the stored file
            File profileFile = new File(context.getFilesDir().toString() + File.separator + "profile.asc42");

            //Check if file is valid
            if (profileFile.isFile() && profileFile.length() > 0) {

                //Open the file
                ObjectInputStream inputProfile = new ObjectInputStream(new FileInputStream(profileFile));

                // The finally block closes the stream even when readObject throws, and the
                // exception then reaches the outer catch.
                try {
                    //Serialize and read profile from file
                    profile = (Profile) inputProfile.readObject();
                } finally {
                    //Close the file, also when the read fails
                    inputProfile.close();
                }
            }

        } catch (IOException | ClassNotFoundException e) {
            FirebaseCrash.logcat(Log.ERROR, "FileUtility", "Failed to read profile object: " + e.getMessage());
            FirebaseCrash.report(e);
        }

        return profile;
    }

    /*
    This method loads the stored attendance data
     */
    public static List<Subject> loadAttendance(Context context) {

        // Looks up the file for the semester stored in preferences, not the one inside any cached
        // Academics. For example, a preference value of 4 reads attendance-4.asc42.
        List<Subject> subjects = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        try {

            //Open the stored file
            File attendanceFile = new File(context.getFilesDir().toString() + File.separator + "attendance-" + pref.getInt(context.getString(R.string.key_selected_semester), Integer.parseInt(pref.getString("semester", "1"))) + ".asc42");

            //Check if file is valid
            if (attendanceFile.isFile() && attendanceFile.length() > 0) {

                //Open the file
                ObjectInputStream inputProfile = new ObjectInputStream(new FileInputStream(attendanceFile));

                // Because of erasure, the cast only checks that a List was read. A wrong element
                // type shows up later as a ClassCastException where the elements are used.
                try {
                    //Serialize and read attendance from file
                    subjects = (List<Subject>) inputProfile.readObject();
                } finally {
                    //Close the file, also when the read fails
                    inputProfile.close();
                }
            }

        } catch (IOException | ClassNotFoundException e) {
            FirebaseCrash.logcat(Log.ERROR, "FileUtility", "Failed to read attendance object: " + e.getMessage());
            FirebaseCrash.report(e);
        }

        //Return the loaded data
        return subjects;
    }

    /*
    This method loads the stored GPA data
     */
    public static List<Gpa> loadGpa(Context context) {

        // gpa.asc42 holds the full list for all semesters, as written by saveGpa or by
        // saveSemesterData with the type "gpa".
        List<Gpa> gpas = null;

        try {

            //Open the stored file
            File gpaFile = new File(context.getFilesDir().toString() + File.separator + "gpa.asc42");

            //Check if file is valid
            if (gpaFile.isFile() && gpaFile.length() > 0) {

                //Open the file
                ObjectInputStream inputGpa = new ObjectInputStream(new FileInputStream(gpaFile));

                try {
                    //Serialize and read GPA from file
                    gpas = (List<Gpa>) inputGpa.readObject();
                } finally {
                    //Close the file, also when the read fails
                    inputGpa.close();
                }
            }

        } catch (IOException | ClassNotFoundException e) {
            FirebaseCrash.logcat(Log.ERROR, "FileUtility", "Failed to read GPA object: " + e.getMessage());
            FirebaseCrash.report(e);
        }

        //Return the loaded data
        return gpas;
    }

    /*
    This method loads the stored marks data
     */
    public static List<Mark> loadMarks(Context context) {

        // Uses the same preference-based semester lookup as loadAttendance, on
        // marks-<semester>.asc42.
        List<Mark> marks = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        try {

            //Open the stored file
            File marksFile = new File(context.getFilesDir().toString() + File.separator + "marks-" + pref.getInt(context.getString(R.string.key_selected_semester), Integer.parseInt(pref.getString("semester", "1"))) + ".asc42");

            //Check if file is valid
            if (marksFile.isFile() && marksFile.length() > 0) {

                //Open the file
                ObjectInputStream inputProfile = new ObjectInputStream(new FileInputStream(marksFile));

                try {
                    //Serialize and read marks from file
                    marks = (List<Mark>) inputProfile.readObject();
                } finally {
                    //Close the file, also when the read fails
                    inputProfile.close();
                }
            }

        } catch (IOException | ClassNotFoundException e) {
            FirebaseCrash.logcat(Log.ERROR, "FileUtility", "Failed to read marks object: " + e.getMessage());
            FirebaseCrash.report(e);
        }

        //Return the loaded data
        return marks;
    }

    /*
    This method loads the stored academics data
     */
    public static Academics loadAcademics(Context context) {

        // academics.asc42 holds the last saved Academics object, whatever semester it was for.
        // saveGpa also reads it to patch a single GPA entry.
        Academics academics = null;

        try {

            //Open the stored file
            File academicsFile = new File(context.getFilesDir().toString() + File.separator + "academics.asc42");

            //Check if file is valid
            if (academicsFile.isFile() && academicsFile.length() > 0) {

                //Open the file
                ObjectInputStream inputAcademics = new ObjectInputStream(new FileInputStream(academicsFile));

                try {
                    //Serialize and read academics from file
                    academics = (Academics) inputAcademics.readObject();
                } finally {
                    //Close the file, also when the read fails
                    inputAcademics.close();
                }
            }

        } catch (IOException | ClassNotFoundException e) {
            FirebaseCrash.logcat(Log.ERROR, "FileUtility", "Failed to read academics object: " + e.getMessage());
            FirebaseCrash.report(e);
        }

        //Return the loaded data
        return academics;
    }

    /*
    This method clears the stored app data
     */
    public static void clearStoredData(Context context) {

        // The cache directory's parent is the app's data directory, so its "files" child is the
        // directory that holds every .asc42 file.
        File sd = context.getCacheDir();
        File dir = new File(sd.getParent());
        if(dir.exists()) {
            String[] children = dir.list();
            // Only the "files" entry is handed to Websis.deleteDirectory. Siblings such as the
            // cache and the shared preferences stay, so preference values like the selected
            // semester survive a clear.
            for (String s : children) {
                if (s.equals("files")) {
                    Websis.deleteDirectory(new File(dir, s));
                    break;
                }
            }
        }
    }
}

/*
 * Mirrors the app's cached data into Firebase Realtime Database and records feedback and ratings
 * there. Academics and profile data go under users/<registration number>, in attendance, GPA and
 * marks nodes whose names come from string resources. Feedback and ratings go under top-level
 * Feedback and Rating nodes, keyed by message type or rating, then user name, then a formatted
 * time. Every key built from data passes through sanitizeKey, because the database rejects keys
 * containing '.', '#', '$', '[' or ']'. All writes use setValue, which replaces whatever was at
 * the path, so the order of writes to overlapping paths decides what remains.
 */
package com.sollaza.websis.data;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sollaza.websis.R;
import com.sollaza.websis.Websis;
import com.sollaza.websis.model.Academics;
import com.sollaza.websis.model.ContactInformation;
import com.sollaza.websis.model.Gpa;
import com.sollaza.websis.model.Grade;
import com.sollaza.websis.model.HostelAddress;
import com.sollaza.websis.model.IdNumbers;
import com.sollaza.websis.model.Mark;
import com.sollaza.websis.model.Profile;
import com.sollaza.websis.model.StudentInformation;
import com.sollaza.websis.model.Subject;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseSync {

    public static void uploadAcademics(Academics academics) {

        // Uses the application context, so the method needs no Activity.
        Context context = Websis.getInstance().getApplicationContext();

        List<Subject> subjects = academics.getSubjects();
        List<Gpa> gpas = academics.getGpas();
        List<Mark> marks = academics.getMarks();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        String userRegistrationNumber = "";
        // The registration number comes from the in-memory profile when one is loaded, and
        // otherwise from preferences.
        Profile currentUser = Websis.getProfile();
        if (currentUser != null) {
            userRegistrationNumber = currentUser.getData().getRegistrationNumber();
        } else {
            userRegistrationNumber = pref.getString(context.getString(R.string.key_registration_number), "");
        }

        // This is the root for all academics writes below. The FCM token written next goes to a
        // sibling node under the same user, so it is not replaced by these writes.
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("users").child(sanitizeKey(userRegistrationNumber)).child("Academics");

        //Storing FCM token
        FirebaseDatabase.getInstance().getReference().child("users").child(sanitizeKey(userRegistrationNumber)).child("FCM Token").setValue(FirebaseInstanceId.getInstance().getToken());

        if (subjects != null) {
            for (Subject subject : subjects) {

                String subjectName = subject.getSubjectName();
                String subjectCode = subject.getSubjectCode();
                Map<String, Object> postValues = new HashMap<>();

                postValues.put("Total Classes", subject.getTotalClasses());
                postValues.put("Attended Classes", subject.getAttendedClasses());
                postValues.put("Absent Classes", subject.getAbsentClasses());
                postValues.put("Percentage", subject.getPercentage());

                //Add the last update timestamp to the attributes
                String[] timestampComponents = subject.getTimestamp().split("/");
                // The timestamp is split on '/' and its first two parts are swapped, so "1/2/3"
                // becomes "2/1/3". Any other shape omits Last Updated from the map.
                if (timestampComponents.length == 3) {
                    String lastUpdated = timestampComponents[1] + "/" + timestampComponents[0] + "/" + timestampComponents[2];
                    postValues.put("Last Updated", lastUpdated);
                }

                // A subject whose code is null or the literal text "null" is skipped, and its
                // attendance is not uploaded.
                if ((subjectCode != null) && (!subjectCode.equals("null"))) {
                    // The semester key comes from the selected semester of the Academics object,
                    // and the subject key is "<code>: <name>".
                    databaseReference.child(context.getString(R.string.key_firebase_database_attendance)).child(sanitizeKey(academics.getOrdinalSelectedSemester() + " Semester")).child(sanitizeKey(subjectCode + ": " + subjectName)).setValue(postValues);
                }
            }
        }

        if (gpas != null) {
            for (Gpa gpa : gpas) {

                Map<String, Object> postValues = new HashMap<>();
                // The semester key comes from each Gpa's own ordinal, so every GPA entry lands in
                // its own semester node, unlike attendance and marks.
                String semester = gpa.getOrdinalSemester() + " Semester";
                List<Grade> grades = gpa.getGrades();

                postValues.put("Gpa", gpa.getGpa());
                postValues.put("URL", gpa.getUrl());
                postValues.put("Session", gpa.getSession());
                postValues.put("Credits", gpa.getCredits());

                // The summary is written only if credits are nonzero or the session is non-empty.
                // For example, credits 0 with session "" skips the write.
                if (gpa.getCredits() != 0 || (gpa.getSession() != null && !gpa.getSession().equals(""))) {
                    // This write comes before the Grades children, because a setValue on the
                    // semester node afterwards would replace them.
                    databaseReference.child(context.getString(R.string.key_firebase_database_gpa)).child(sanitizeKey(semester)).setValue(postValues);
                }


                // Grades are written even when the summary above was skipped. Each grade gets its
                // own child under Grades, keyed "<code>: <name>".
                if (gpa.isDetailed()) {
                    for (Grade grade : grades) {

                        Map<String, Object> value = new HashMap<>();
                        value.put("Credits", grade.getCredits());
                        value.put("Grades", grade.getGrade());
                        value.put("Session", grade.getSession());

                        databaseReference.child(context.getString(R.string.key_firebase_database_gpa)).child(sanitizeKey(semester)).child("Grades").child(sanitizeKey(grade.getSubjectCode() + ": " + grade.getSubjectName())).setValue(value);
                    }
                }
            }
            // CGPA sits beside the semester nodes under the GPA node. It is written once after the
            // loop, and only when the GPA list is not null.
            databaseReference.child(context.getString(R.string.key_firebase_database_gpa)).child("CGPA").setValue(academics.getCgpa());
        }

        if (marks != null) {
            for (Mark mark : marks) {

                List<Double> values = mark.getMarks();
                Map<String, Object> postValues = new HashMap<>();

                if (values != null) {

                    // Index 0 maps to assignments, 1 to the first sessional and 2 to the second.
                    // Any higher index produces an empty map.
                    for (int i = 0; i < values.size(); i++) {
                        Map<String, Object> value = new HashMap<>();
                        double markval = values.get(i);
                        if (i == 0) {
                            value.put("Assignments", markval);
                        } else if (i == 1) {
                            value.put("1st Sessional", markval);
                        } else if (i == 2) {
                            value.put("2nd Sessional", markval);
                        }

                        // These writes and the one after the loop all target the same subject
                        // node, and each setValue replaces the node. The map with Total and
                        // Percentage is therefore what remains.
                        databaseReference.child(context.getString(R.string.key_firebase_database_marks)).child(sanitizeKey(academics.getOrdinalSelectedSemester() + " Semester")).child(sanitizeKey(mark.getSubjectCode() + ": " + mark.getSubjectName())).setValue(value);
                    }
                }
                // Total is stored as text against a fixed 50.0, so 42.5 gives "42.5/50.0".
                postValues.put("Total", mark.getTotal() + "/50.0");
                postValues.put("Percentage", mark.getPercentage());

                databaseReference.child(context.getString(R.string.key_firebase_database_marks)).child(sanitizeKey(academics.getOrdinalSelectedSemester() + " Semester")).child(sanitizeKey(mark.getSubjectCode() + ": " + mark.getSubjectName())).setValue(postValues);
            }

            // The semester total is stored as obtained/maximum text in a "Total" child, written
            // after all subjects.
            databaseReference.child(context.getString(R.string.key_firebase_database_marks)).child(sanitizeKey(academics.getOrdinalSelectedSemester() + " Semester")).child("Total").setValue(academics.getObtainedMarks() + "/" + academics.getMaximumMarks());
        }
    }

    //Remove '.', '#', '$', '[', or ']' separator for avoiding illegal Firebase character
    private static String sanitizeKey(String key) {
        // A null key becomes "". Otherwise every listed character is dropped, so "B.Tech [CSE]"
        // becomes "BTech CSE".
        return key == null ? "" : key.replaceAll("[.#$\\[\\]]", "");
    }

    /**
     * Nothing is written when profile is null.
     */
    public static void uploadProfile(Profile profile) {

        String userRegistrationNumber = "";

        if (profile != null) {
            userRegistrationNumber = profile.getData().getRegistrationNumber();
        }

        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("users").child(sanitizeKey(userRegistrationNumber)).child("Profile");
        Map<String, Object> profileValues = new HashMap<>();

        if (profile != null) {

            StudentInformation studentInformation = profile.getData().getStudentInformation();
            ContactInformation contactInformation = profile.getData().getContactInformation();
            IdNumbers idNumbers = profile.getData().getIdNumbers();

            // The profile's data, contact information and hostel address must all be non-null
            // here; a null one throws NullPointerException.
            HostelAddress hostelAddress = contactInformation.getHostelAddress();

            String semester, gender;
            semester = studentInformation.getSemester();
            gender = studentInformation.getGender();

            profileValues.put("Name", studentInformation.getName());
            profileValues.put("Branch", studentInformation.getBranch());
            // The suffix comes from an exact string match: "1", "2" and "3" get "st", "nd" and
            // "rd", and any other value gets "th", so "5" becomes "5th".
            profileValues.put("Semester", semester.equals("1") ?
                    semester + "st Semester" : semester.equals("2") ?
                    semester + "nd Semester" : semester.equals("3") ?
                    semester + "rd Semester" : semester + "th Semester");
            profileValues.put("Section", studentInformation.getSection());
            // Calling equals on the literals handles a null gender. Any value other than exactly
            // "M" or "F" becomes "N/A".
            profileValues.put("Gender", "M".equals(gender) ? "Male" : "F".equals(gender) ? "Female" : "N/A");
            profileValues.put("Date of Birth", studentInformation.getDateOfBirth());
            profileValues.put("Home Phone", contactInformation.getHomePhone());
            profileValues.put("E-Mail", contactInformation.getEmail());
            // Gives "N/A" when either the room or the block number is empty. Otherwise it joins
            // the room and the formatted hostel number into a fixed postal address.
            profileValues.put("Hostel Address", (hostelAddress.getRoomNumber().equals("") || hostelAddress.getBlockNumber().equals("")) ?
                    "N/A" : "Room no. "
                    + hostelAddress.getRoomNumber()
                    + ", Hostel no. " + Websis.getInstance().formatHostelNumber(hostelAddress.getBlockNumber())
                    + ", MIT Hostels, Manipal, Udupi, Karnataka - 576104");
            profileValues.put("Mobile", contactInformation.getMobile());
            profileValues.put("Permanent Address", contactInformation.getPermanentAddress());
            profileValues.put("Roll Number", idNumbers.getRollNumber());
            profileValues.put("Admission Number", idNumbers.getAdmissionNumber());

            // Replaces the whole Profile node, so any field missing from this map is removed
            // there.
            databaseReference.setValue(profileValues);
        }
    }

    public static void uploadFeedback(Context context, String messageType, String message) {

        final String timeFormat = "dd MMMM yyyy HH:mm:ss";
        // Identity comes from the saved profile file when it exists, and otherwise from
        // preferences. Without a profile, the user key falls back to the Firebase instance ID.
        final Profile profile = FileUtility.loadProfile(context);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final String registrationNumber, birthDate, username;

        registrationNumber = (profile) != null ? profile.getData().getRegistrationNumber() : pref.getString(context.getString(R.string.key_registration_number), null);
        birthDate = (profile) != null ? profile.getData().getBirthDate() : pref.getString(context.getString(R.string.key_birth_date), null);
        username = (profile) != null ? profile.getData().getStudentInformation().getName() : FirebaseInstanceId.getInstance().getId();

        long timestamp = new Date().getTime();
        // The key is formatted to whole seconds in the default locale and time zone. Two messages
        // of the same type from the same user in one second share a key, and the later one
        // replaces the earlier.
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);

        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("Feedback").child(sanitizeKey(messageType)).child(sanitizeKey(username)).child(sanitizeKey(sdf.format(timestamp)));
        Map<String, Object> postValues = new HashMap<>();

        postValues.put("Registration Number", registrationNumber);
        postValues.put("Birth Date", birthDate);
        postValues.put("FCM Token", FirebaseInstanceId.getInstance().getToken());
        postValues.put("Message", message);

        databaseReference.setValue(postValues);
    }

    /**
     * which is a DialogInterface button constant. Positive and negative clicks are also remembered
     * in preferences.
     */
    public static void uploadRating(Context context, int which) {

        final String timeFormat = "dd MMMM yyyy HH:mm:ss";
        final Profile profile = FileUtility.loadProfile(context);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final String registrationNumber, birthDate, username;

        registrationNumber = (profile) != null ? profile.getData().getRegistrationNumber() : pref.getString(context.getString(R.string.key_registration_number), null);
        birthDate = (profile) != null ? profile.getData().getBirthDate() : pref.getString(context.getString(R.string.key_birth_date), null);
        username = (profile) != null ? profile.getData().getStudentInformation().getName() : FirebaseInstanceId.getInstance().getId();

        long timestamp = new Date().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat);

        // Any other value keeps its number as text, so it still gets its own node under Rating.
        String ratingStringValue = String.valueOf(which);

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                ratingStringValue = "Positive";
                pref.edit().putBoolean(context.getString(R.string.rate_dialog_clicked_positive), true).apply();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                ratingStringValue = "Negative";
                pref.edit().putBoolean(context.getString(R.string.rate_dialog_clicked_negative), true).apply();
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                ratingStringValue = "Neutral";
                break;
        }

        // Uses the same per-second key scheme as uploadFeedback.
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().child("Rating").child(sanitizeKey(ratingStringValue)).child(sanitizeKey(username)).child(sanitizeKey(sdf.format(timestamp)));
        Map<String, Object> postValues = new HashMap<>();

        postValues.put("Registration Number", registrationNumber);
        postValues.put("Birth Date", birthDate);
        postValues.put("FCM Token", FirebaseInstanceId.getInstance().getToken());

        databaseReference.setValue(postValues);
    }
}

/*
 * Holds one subject's attendance record: code, name, credits, total, attended and absent class
 * counts, an integer percentage, a timestamp string and an ignore flag. Academics holds a list of
 * these, and the class offers getters only.
 */
package com.sollaza.websis.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Subject implements Serializable {

    @Expose
    @SerializedName("credits")
    private int credits;

    @Expose
    @SerializedName("subjectCode")
    private String subjectCode;

    @Expose
    @SerializedName("subjectName")
    private String subjectName;

    /**
     * The three counts are read as given; nothing here derives one from the others or checks that
     * they agree.
     */
    @Expose
    @SerializedName("totalClasses")
    private int totalClasses;

    @Expose
    @SerializedName("attendedClasses")
    private int attendedClasses;

    @Expose
    @SerializedName("absentClasses")
    private int absentClasses;

    /**
     * An int, so Gson rejects a value such as 87.5 with a parse error, while 87.0 parses to 87; a
     * missing key yields 0.
     */
    @Expose
    @SerializedName("percentage")
    private int percentage;

    /**
     * Kept as raw text with no time parsing.
     */
    @Expose
    @SerializedName("timestamp")
    private String timestamp;

    /**
     * Read through isIgnore(); a missing key leaves it false.
     */
    @Expose
    @SerializedName("ignore")
    private boolean ignore;

    @Override
    public String toString() {
        return "Subjects{" +
                "credits=" + credits +
                ", subjectCode='" + subjectCode + '\'' +
                ", subjectName='" + subjectName + '\'' +
                ", totalClasses=" + totalClasses +
                ", attendedClasses=" + attendedClasses +
                ", absentClasses=" + absentClasses +
                ", percentage=" + percentage +
                ", timestamp='" + timestamp + '\'' +
                ", ignore=" + ignore +
                '}';
    }

    public int getCredits() {
        return credits;
    }

    public String getSubjectCode() {
        return subjectCode;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public int getTotalClasses() {
        return totalClasses;
    }

    public int getAbsentClasses() {
        return absentClasses;
    }

    public int getAttendedClasses() {
        return attendedClasses;
    }

    public int getPercentage() {
        return percentage;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public boolean isIgnore() {
        return ignore;
    }

}

/*
 * Holds one parsed academics response: an error flag with its details, the selected semester,
 * attendance and mark totals, and three lists of nested records. The lists hold per-subject
 * attendance, per-semester grade points and per-subject marks. Gson fills each field from the JSON
 * key named in its annotation, so renaming a Java field leaves parsing intact, while changing a
 * key string breaks it. Only the grade point list and its flag have setters, so a caller can
 * replace those two after parsing; every other value keeps what was parsed.
 */
package com.sollaza.websis.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Academics implements Serializable {

    /**
     * Read together with errorDetails; when the key is absent Gson leaves this primitive at false.
     */
    @Expose
    @SerializedName("error")
    private boolean error;

    @Expose
    @SerializedName("errorDetails")
    private String errorDetails;

    @Expose
    @SerializedName("semester")
    private String semester;

    @Expose
    @SerializedName("ordinalSelectedSemester")
    private String ordinalSelectedSemester;

    @Expose
    @SerializedName("selectedSemester")
    private int selectedSemester;

    @Expose
    @SerializedName("allGpas")
    private boolean allGpas;

    @Expose
    @SerializedName("lessAttendance")
    private int lessAttendance;

    /**
     * Numeric fields keep their Java default of 0.0 when the key is missing, which a caller cannot
     * tell apart from a real zero.
     */
    @Expose
    @SerializedName("cgpa")
    private double cgpa;

    @Expose
    @SerializedName("maximumMarks")
    private double maximumMarks;

    @Expose
    @SerializedName("obtainedMarks")
    private double obtainedMarks;

    /**
     * Like the two lists below, this is null rather than empty when the response lacks the key, so
     * callers of the getters must check for null before iterating.
     */
    @Expose
    @SerializedName("subjects")
    private List<Subject> subjects = null;

    /**
     * Bound to the upper-case key GPAs, not gpas, so the JSON name must match exactly.
     */
    @Expose
    @SerializedName("GPAs")
    private List<Gpa> gpas = null;

    @Expose
    @SerializedName("marks")
    private List<Mark> marks = null;

    /**
     * Joins every field into one line; each list prints through its elements' own toString.
     */
    @Override
    public String toString() {
        return "Academics{" +
                "error=" + error +
                ", errorDetails='" + errorDetails + '\'' +
                ", semester='" + semester + '\'' +
                ", ordinalSelectedSemester='" + ordinalSelectedSemester + '\'' +
                ", selectedSemester=" + selectedSemester +
                ", allGpas=" + allGpas +
                ", lessAttendance=" + lessAttendance +
                ", cgpa=" + cgpa +
                ", maximumMarks=" + maximumMarks +
                ", obtainedMarks=" + obtainedMarks +
                ", subjects=" + subjects +
                ", gpas=" + gpas +
                ", marks=" + marks +
                '}';
    }


    public String getOrdinalSelectedSemester() {
        return ordinalSelectedSemester;
    }

    public int getSelectedSemester() {
        return selectedSemester;
    }

    public boolean isAllGpas() {
        return allGpas;
    }

    public void setAllGpas(boolean allGpas) {
        this.allGpas = allGpas;
    }

    public int getLessAttendance() {
        return lessAttendance;
    }

    public double getCgpa() {
        return cgpa;
    }

    public double getMaximumMarks() {
        return maximumMarks;
    }

    public double getObtainedMarks() {
        return obtainedMarks;
    }

    public List<Subject> getSubjects() {
        return subjects;
    }

    public List<Gpa> getGpas() {
        return gpas;
    }

    public void setGpas(List<Gpa> gpas) {
        this.gpas = gpas;
    }

    public List<Mark> getMarks() {
        return marks;
    }

    public boolean isError() {
        return error;
    }

    public String getErrorDetails() {
        return errorDetails;
    }
}

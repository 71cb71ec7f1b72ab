/*
 * Holds a single-semester grade response with the same error flag and details pair as the other
 * response classes, plus the semester's session, credit total and per-subject grades. Its getters
 * for session, credits and grades return the same types that Gpa's setters take, so these values
 * can be copied onto a Gpa entry.
 */
package com.sollaza.websis.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class GpaDetailed implements Serializable {

    /**
     * False when the key is absent, so a missing flag reads as success.
     */
    @Expose
    @SerializedName("error")
    private boolean error;

    @Expose
    @SerializedName("errorDetails")
    private String errorDetails;

    @Expose
    @SerializedName("ordinalSemester")
    private String ordinalSemester;

    @Expose
    @SerializedName("semester")
    private String semester;

    @Expose
    @SerializedName("session")
    private String session;

    @Expose
    @SerializedName("credits")
    private int credits;

    /**
     * Null rather than an empty list when the key is absent.
     */
    @Expose
    @SerializedName("grades")
    private List<Grade> grades = null;

    @Override
    public String toString() {
        return "GpaDetailed{" +
                "error=" + error +
                ", errorDetails='" + errorDetails + '\'' +
                ", ordinalSemester='" + ordinalSemester + '\'' +
                ", semester='" + semester + '\'' +
                ", session='" + session + '\'' +
                ", credits=" + credits +
                ", grades=" + grades +
                '}';
    }

    public boolean isError() {
        return error;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public String getSession() {
        return session;
    }

    public int getCredits() {
        return credits;
    }

    public List<Grade> getGrades() {
        return grades;
    }
}

/*
 * Describes one semester entry in a grade point list: the grade point as text, a url, session,
 * credit total, two boolean flags and two optional lists. One list holds per-subject grades and
 * the other holds incomplete grades. Session, credits, grades and the detailed flag have setters,
 * so a caller can fill or replace them after Gson builds the object. The other fields keep their
 * parsed values.
 */
package com.sollaza.websis.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Gpa implements Serializable {

    @Expose
    @SerializedName("url")
    private String url;

    /**
     * Kept as text, so any arithmetic on the grade point needs the caller to parse it first.
     */
    @Expose
    @SerializedName("gpa")
    private String gpa;

    @Expose
    @SerializedName("ordinalSemester")
    private String ordinalSemester;

    @Expose
    @SerializedName("semester")
    private String semester;

    @Expose
    @SerializedName("session")
    private String session;

    /**
     * An int field, so Gson rejects a credits value with a non-zero fraction, such as 3.5, with a
     * parse error, while 3.0 parses to 3.
     */
    @Expose
    @SerializedName("credits")
    private int credits;

    /**
     * The JSON key is isDetailed, while the getter is isDetailed() and the setter is setDetailed.
     */
    @Expose
    @SerializedName("isDetailed")
    private boolean isDetailed;

    /**
     * Read through hasIncomplete() rather than an is-prefixed getter; false when the key is
     * absent.
     */
    @Expose
    @SerializedName("hasIncomplete")
    private boolean hasIncomplete;

    /**
     * Both lists stay null, not empty, when their keys are missing, so check before iterating.
     */
    @Expose
    @SerializedName("grades")
    private List<Grade> grades = null;

    @Expose
    @SerializedName("incompleteGrades")
    private List<IncompleteGrade> incompleteGrades = null;

    @Override
    public String toString() {
        return "Gpa{" +
                "url='" + url + '\'' +
                ", gpa='" + gpa + '\'' +
                ", ordinalSemester='" + ordinalSemester + '\'' +
                ", semester='" + semester + '\'' +
                ", session='" + session + '\'' +
                ", credits=" + credits +
                ", grades=" + grades +
                ", incompleteGrades=" + incompleteGrades +
                ", isDetailed=" + isDetailed +
                ", hasIncomplete=" + hasIncomplete +
                '}';
    }


    public String getUrl() {
        return url;
    }

    public String getGpa() {
        return gpa;
    }

    public String getOrdinalSemester() {
        return ordinalSemester;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public int getCredits() {
        return credits;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    public List<Grade> getGrades() {
        return grades;
    }

    public void setGrades(List<Grade> grades) {
        this.grades = grades;
    }

    public boolean isDetailed() {
        return isDetailed;
    }

    public void setDetailed(boolean detailed) {
        isDetailed = detailed;
    }

    public List<IncompleteGrade> getIncompleteGrades() {
        return incompleteGrades;
    }

    public boolean hasIncomplete() {
        return hasIncomplete;
    }
}

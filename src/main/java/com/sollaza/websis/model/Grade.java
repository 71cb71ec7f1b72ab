/*
 * Holds one subject's result in a semester: code, name, credits, the grade as text and session.
 * All of these are read-only once Gson has parsed them.
 */
package com.sollaza.websis.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Grade implements Serializable {

    @Expose
    @SerializedName("subjectCode")
    private String subjectCode;

    @Expose
    @SerializedName("subjectName")
    private String subjectName;

    /**
     * The only numeric field; a missing key leaves it at zero, which a caller summing credits
     * cannot tell from a real zero.
     */
    @Expose
    @SerializedName("credits")
    private int credits;

    /**
     * A string, so no ordering or point value is attached here.
     */
    @Expose
    @SerializedName("grade")
    private String grade;

    @Expose
    @SerializedName("session")
    private String session;

    @Override
    public String toString() {
        return "Grades{" +
                "subjectCode='" + subjectCode + '\'' +
                ", subjectName='" + subjectName + '\'' +
                ", credits=" + credits +
                ", grade='" + grade + '\'' +
                ", session='" + session + '\'' +
                '}';
    }

    public String getSubjectCode() {
        return subjectCode;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public int getCredits() {
        return credits;
    }

    public String getGrade() {
        return grade;
    }

    public String getSession() {
        return session;
    }

}

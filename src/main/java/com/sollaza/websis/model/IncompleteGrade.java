/*
 * Holds one incomplete assessment for a subject: code, name, the assessment component, its marks
 * and session. Only name, component and marks have getters; code and session appear only through
 * toString.
 */
package com.sollaza.websis.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IncompleteGrade implements Serializable {

    @Expose
    @SerializedName("subjectCode")
    private String subjectCode;

    @Expose
    @SerializedName("subjectName")
    private String subjectName;

    @Expose
    @SerializedName("component")
    private String component;

    /**
     * A double, so fractional marks keep their fraction; zero when the key is absent.
     */
    @Expose
    @SerializedName("marks")
    private double marks;

    @Expose
    @SerializedName("session")
    private String session;

    @Override
    public String toString() {
        return "IncompleteGrades{" +
                "subjectCode='" + subjectCode + '\'' +
                ", subjectName='" + subjectName + '\'' +
                ", component='" + component + '\'' +
                ", marks=" + marks +
                ", session='" + session + '\'' +
                '}';
    }


    public String getSubjectName() {
        return subjectName;
    }


    public String getComponent() {
        return component;
    }

    public double getMarks() {
        return marks;
    }

}

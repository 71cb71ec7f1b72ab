/*
 * Holds a student's personal details as six strings parsed from JSON: name, branch, semester,
 * section, gender and date of birth. It is nested in StudentData and offers getters only.
 */
package com.sollaza.websis.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StudentInformation implements Serializable {


    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("branch")
    private String branch;

    /**
     * Semester is a string here, while Academics keeps the selected semester as an int alongside
     * an ordinal string.
     */
    @Expose
    @SerializedName("semester")
    private String semester;

    @Expose
    @SerializedName("section")
    private String section;

    @Expose
    @SerializedName("gender")
    private String gender;

    /**
     * A missing key leaves null; no date parsing happens, so the text keeps whatever format the
     * response sends.
     */
    @Expose
    @SerializedName("dateOfBirth")
    private String dateOfBirth;

    @Override
    public String toString() {
        return "StudentInformation{" +
                "name='" + name + '\'' +
                ", branch='" + branch + '\'' +
                ", semester='" + semester + '\'' +
                ", section='" + section + '\'' +
                ", gender='" + gender + '\'' +
                ", dateOfBirth='" + dateOfBirth + '\'' +
                '}';
    }


    public String getName() {
        return name;
    }

    public String getBranch() {
        return branch;
    }

    public String getSemester() {
        return semester;
    }

    public String getSection() {
        return section;
    }

    public String getGender() {
        return gender;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

}

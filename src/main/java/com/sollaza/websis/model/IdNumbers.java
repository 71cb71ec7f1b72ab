/*
 * Holds a student's roll and admission numbers as strings parsed from JSON, reached from
 * StudentData through its ID_NUMBERS key; getters only.
 */
package com.sollaza.websis.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IdNumbers implements Serializable {

    /**
     * A missing key leaves this null rather than an empty string.
     */
    @Expose
    @SerializedName("rollNumber")
    private String rollNumber;

    @Expose
    @SerializedName("admissionNumber")
    private String admissionNumber;

    @Override
    public String toString() {
        return "IdNumbers{" +
                "rollNumber='" + rollNumber + '\'' +
                ", admissionNumber='" + admissionNumber + '\'' +
                '}';
    }

    public String getRollNumber() {
        return rollNumber;
    }

    public String getAdmissionNumber() {
        return admissionNumber;
    }
}

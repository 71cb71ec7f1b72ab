/*
 * Groups a student's profile records. It holds three nested objects, for personal details, contact
 * details and identity numbers, each bound to an upper-case JSON key. It also keeps the
 * registration number and birth date as plain strings.
 */
package com.sollaza.websis.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StudentData implements Serializable {

    /**
     * These three keys are upper-case with underscores, unlike the camel-case keys elsewhere, so
     * each string must match the JSON exactly.
     */
    @Expose
    @SerializedName("STUDENT_INFORMATION")
    private StudentInformation studentInformation;

    @Expose
    @SerializedName("CONTACT_INFORMATION")
    private ContactInformation contactInformation;

    @Expose
    @SerializedName("ID_NUMBERS")
    private IdNumbers idNumbers;

    /**
     * A string, so any leading zeros or letters in the value survive parsing.
     */
    @Expose
    @SerializedName("registrationNumber")
    private String registrationNumber;

    /**
     * Kept as unparsed text; StudentInformation also carries a dateOfBirth string under a
     * different key.
     */
    @Expose
    @SerializedName("birthDate")
    private String birthDate;

    @Override
    public String toString() {
        return "Data{" +
                "studentInformation=" + studentInformation +
                ", contactInformation=" + contactInformation +
                ", idNumbers=" + idNumbers +
                ", registrationNumber='" + registrationNumber + '\'' +
                ", birthDate='" + birthDate + '\'' +
                '}';
    }

    public StudentInformation getStudentInformation() {
        return studentInformation;
    }

    public ContactInformation getContactInformation() {
        return contactInformation;
    }

    public IdNumbers getIdNumbers() {
        return idNumbers;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }

    public String getBirthDate() {
        return birthDate;
    }
}

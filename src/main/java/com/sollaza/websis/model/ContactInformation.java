/*
 * Carries a student's contact details as parsed from JSON. It keeps home phone, email and mobile
 * as plain strings, the permanent address as one string and the hostel address as its own nested
 * object. The class offers only getters, so values stay as parsed.
 */
package com.sollaza.websis.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContactInformation implements Serializable {

    @Expose
    @SerializedName("homePhone")
    private String homePhone;

    @Expose
    @SerializedName("email")
    private String email;

    /**
     * Unlike permanentAddress, this key holds a nested object; if the key is absent the getter
     * returns null.
     */
    @Expose
    @SerializedName("hostelAddress")
    private HostelAddress hostelAddress;

    @Expose
    @SerializedName("mobile")
    private String mobile;

    @Expose
    @SerializedName("permanentAddress")
    private String permanentAddress;

    @Override
    public String toString() {
        return "ContactInformation{" +
                "homePhone='" + homePhone + '\'' +
                ", email='" + email + '\'' +
                ", hostelAddress=" + hostelAddress +
                ", mobile='" + mobile + '\'' +
                ", permanentAddress='" + permanentAddress + '\'' +
                '}';
    }

    public String getHomePhone() {
        return homePhone;
    }

    public String getEmail() {
        return email;
    }

    public HostelAddress getHostelAddress() {
        return hostelAddress;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPermanentAddress() {
        return permanentAddress;
    }
}

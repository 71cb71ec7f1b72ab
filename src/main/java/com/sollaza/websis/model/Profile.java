/*
 * Wraps a profile response: an error flag, its details and, under the data key, the nested
 * StudentData holding the student's records.
 */
package com.sollaza.websis.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Profile implements Serializable {

    @Expose
    @SerializedName("error")
    private boolean error;

    @Expose
    @SerializedName("errorDetails")
    private String errorDetails;

    /**
     * Null when the key is absent, so check isError and this value before reading nested fields.
     */
    @Expose
    @SerializedName("data")
    private StudentData data;

    @Override
    public String toString() {
        return "Profile{" +
                "error=" + error +
                ", errorDetails='" + errorDetails + '\'' +
                ", data=" + data +
                '}';
    }

    public boolean isError() {
        return error;
    }

    public String getErrorDetails() {
        return errorDetails;
    }


    public StudentData getData() {
        return data;
    }
}

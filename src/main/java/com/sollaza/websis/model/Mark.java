/*
 * Holds one subject's mark record: code, name, credits, a list of component marks, a total kept as
 * text and an integer percentage. Gson fills every field from its JSON key, and the class exposes
 * only getters.
 */
package com.sollaza.websis.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Mark implements Serializable {

    @Expose
    @SerializedName("credits")
    private int credits;

    @Expose
    @SerializedName("subjectCode")
    private String subjectCode;

    @Expose
    @SerializedName("subjectName")
    private String subjectName;

    /**
     * Stored as text rather than a number, so any numeric use needs parsing by the caller.
     */
    @Expose
    @SerializedName("total")
    private String total;

    /**
     * An int, so a value with a non-zero fraction fails to parse instead of being rounded.
     */
    @Expose
    @SerializedName("percentage")
    private int percentage;

    /**
     * Boxed Doubles, so a JSON null entry becomes a null element; the list itself is null when the
     * key is absent.
     */
    @Expose
    @SerializedName("marks")
    private List<Double> marks = null;

    @Override
    public String toString() {
        return "Marks{" +
                "credits=" + credits +
                ", subjectCode='" + subjectCode + '\'' +
                ", subjectName='" + subjectName + '\'' +
                ", marks=" + marks +
                ", total='" + total + '\'' +
                ", percentage=" + percentage +
                '}';
    }


    public int getCredits() {
        return credits;
    }

    public String getSubjectCode() {
        return subjectCode;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public List<Double> getMarks() {
        return marks;
    }

    public String getTotal() {
        return total;
    }

    public int getPercentage() {
        return percentage;
    }
}

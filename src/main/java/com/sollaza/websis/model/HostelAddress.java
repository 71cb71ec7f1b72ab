/*
 * Holds the room and block of a hostel address as two strings parsed from JSON, with getters only;
 * it sits nested inside ContactInformation.
 */
package com.sollaza.websis.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HostelAddress implements Serializable {

    /**
     * Kept as a string; Gson also accepts a JSON number here and stores its text.
     */
    @Expose
    @SerializedName("roomNumber")
    private String roomNumber;

    @Expose
    @SerializedName("blockNumber")
    private String blockNumber;

    @Override
    public String toString() {
        return "HostelAddress{" +
                "roomNumber='" + roomNumber + '\'' +
                ", blockNumber='" + blockNumber + '\'' +
                '}';
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public String getBlockNumber() {
        return blockNumber;
    }
}

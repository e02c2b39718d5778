package com.samsung.srjo.redemption.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Model class for the copyright information.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Copyright implements Parcelable {

    private String text;

    public Copyright() {

    }

    protected Copyright(Parcel in) {
        text = in.readString();
    }

    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Creator<Copyright> CREATOR = new Creator<Copyright>() {
        @Override
        public Copyright createFromParcel(Parcel in) {
            return new Copyright(in);
        }

        @Override
        public Copyright[] newArray(int size) {
            return new Copyright[size];
        }
    };

    @JsonProperty("pLineText")
    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Only text is written, so any added field must be written here and read back in the same
        // order.
        parcel.writeString(text);
    }
}

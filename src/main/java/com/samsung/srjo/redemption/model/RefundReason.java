/*
 * A refund reason, read from JSON with the keys "id" and "reason" and passed between Android
 * components as a Parcelable. Equality and hashing use only id, and toString gives the reason
 * text, which may be null.
 */
package com.samsung.srjo.redemption.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RefundReason implements Parcelable {

    private int id;
    private String reason;

    /**
     * Gives Jackson a no-argument constructor; the fields are then filled through the annotated
     * setters.
     */
    public RefundReason() {
        //do nothing
    }

    public int getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(int id) {
        this.id = id;
    }

    public String getReason() {
        return reason;
    }

    @JsonProperty("reason")
    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Two reasons with the same id are equal even if their texts differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RefundReason that = (RefundReason) o;

        return id == that.id;

    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return reason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id and then reason; the Parcel constructor must read them in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.reason);
    }

    /**
     * Required by Parcelable to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<RefundReason> CREATOR = new Parcelable.Creator<RefundReason>() {
        @Override
        public RefundReason createFromParcel(Parcel source) {
            return new RefundReason(source);
        }

        @Override
        public RefundReason[] newArray(int size) {
            return new RefundReason[size];
        }
    };

    protected RefundReason(Parcel in) {
        this.id = in.readInt();
        this.reason = in.readString();
    }
}

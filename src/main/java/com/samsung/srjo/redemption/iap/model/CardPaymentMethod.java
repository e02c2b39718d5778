/*
 * Holds a card's network name, id, hint, expiry month and year, and CVV, with helpers that format
 * these for display and requests. Parcelling depends on writeToParcel and the Parcel constructor
 * using the same field order.
 */
package com.samsung.srjo.redemption.iap.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.srjo.redemption.utilities.CardValidator;

import java.util.Locale;

public class CardPaymentMethod extends PaymentMethod implements Parcelable {

    /**
     * Equals the name under which PaymentMethod's Jackson subtypes map JSON to this class.
     */
    public static final String TYPE = "CREDIT_CARD";
    public static final Parcelable.Creator<CardPaymentMethod> CREATOR = new Parcelable.Creator<CardPaymentMethod>() {
        public CardPaymentMethod createFromParcel(Parcel in) {
            return new CardPaymentMethod(in);
        }

        public CardPaymentMethod[] newArray(int size) {
            return new CardPaymentMethod[size];
        }
    };
    protected String id;
    protected String hint;
    protected String month;
    protected String year;
    protected String cvv;

    public CardPaymentMethod() {
    }

    public CardPaymentMethod(String networkName, String id, String hint) {
        super(networkName);
        this.id = id;
        this.hint = hint;
    }

    public CardPaymentMethod(String networkName, String id, String hint, String month, String year) {
        super(networkName);
        this.id = id;
        this.hint = hint;
        this.month = month;
        this.year = year;
    }

    /**
     * Negates CardValidator.validateExpiryDate on the raw month and year strings. The
     * three-argument constructor leaves both of them null.
     */
    public boolean isExpired() {
        return !CardValidator.validateExpiryDate(month, year);
    }

    /**
     * Example: network "visa" and hint "1234" give "VISA xxx_1234". A null networkName throws
     * NullPointerException.
     */
    public String getLast4() {
        return networkName.toUpperCase() + " xxx_" + hint;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    /**
     * Zero-pads to two digits, so "3" becomes "03". A null or non-numeric month throws
     * NumberFormatException.
     */
    public String getMonth() {
        return String.format(Locale.ENGLISH, "%02d", Integer.parseInt(month));
    }

    public void setMonth(String month) {
        this.month = month;
    }

    /**
     * Keeps the value modulo 1000, so "2025" becomes "25". A null or non-numeric year throws
     * NumberFormatException.
     */
    public String getYear() {
        int y = Integer.parseInt(year);
        return String.valueOf(y % 1000);
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only networkName and the five card fields are written, so utilityId is not parcelled.
        // The Parcel constructor must read in this same order.
        out.writeString(networkName);
        out.writeString(id);
        out.writeString(hint);
        out.writeString(month);
        out.writeString(year);
        out.writeString(cvv);
    }

    /**
     * Reads fields in writeToParcel's order, and utilityId stays at its default of 0.
     */
    protected CardPaymentMethod(Parcel in) {
        networkName = in.readString();
        id = in.readString();
        hint = in.readString();
        month = in.readString();
        year = in.readString();
        cvv = in.readString();
    }
}
